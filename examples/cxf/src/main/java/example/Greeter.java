/*
 * SOAP contract with one greet operation that takes a Person sent as the person element.
 */
package example;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

@WebService
public interface Greeter {

  @WebMethod(operationName = "greet")
  String greet(@WebParam(name = "person") Person person);
}

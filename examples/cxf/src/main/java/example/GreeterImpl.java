/*
 * Serves greet at /soap as GreeterService and answers "Hello " followed by the person's name.
 */
package example;

import javax.jws.WebService;

@WebService(endpointInterface = "example.Greeter", serviceName = "GreeterService")
public class GreeterImpl implements Greeter {

  public String greet(Person person) {
    return "Hello " + person.getName();
  }
}

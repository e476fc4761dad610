/*
 * Resource under /api/hello: a GET on the root answers "hello", and a GET on /other answers
 * "other".
 */
package example.tomee;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("/hello")
public class HelloResource {

  @GET
  @Produces("text/plain")
  public String hello() {
    return "hello";
  }

  @GET
  @Path("/other")
  @Produces("text/plain")
  public String other() {
    return "other";
  }
}

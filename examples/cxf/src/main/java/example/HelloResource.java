/*
 * Root JAX-RS resource at /hello: a GET answers "hello", and items() passes the sub-paths under it
 * to an ItemResource.
 */
package example;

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

  @Path("items")
  public ItemResource items() {
    return new ItemResource();
  }
}

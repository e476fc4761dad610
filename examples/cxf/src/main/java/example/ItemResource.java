/*
 * Sub-resource under /hello/items: a GET on /{id} echoes the id back, so items/3 returns "item 3".
 */
package example;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

/** A sub-resource, reached through HelloResource's locator. */
public class ItemResource {

  @GET
  @Path("{id}")
  @Produces("text/plain")
  public String item(@PathParam("id") String id) {
    return "item " + id;
  }
}

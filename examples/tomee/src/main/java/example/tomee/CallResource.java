/*
 * Application-scoped resource at /call that calls the injected MicroProfile REST client. It puts
 * "called " in front of the reply, so a target that answers "hello" gives "called hello".
 */
package example.tomee;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.eclipse.microprofile.rest.client.inject.RestClient;

/** Calls HelloResource through the injected REST client. */
@Path("/call")
@ApplicationScoped
public class CallResource {

  @Inject
  @RestClient
  HelloClient client;

  @GET
  @Produces("text/plain")
  public String call() {
    return "called " + client.get();
  }
}

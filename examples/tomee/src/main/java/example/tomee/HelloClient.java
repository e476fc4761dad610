package example.tomee;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.eclipse.microprofile.rest.client.inject.RegisterRestClient;

/** A MicroProfile REST client of this web app's own HelloResource; its base URL is the hello/mp-rest/url system property. */
@RegisterRestClient(configKey = "hello")
@Path("/hello")
public interface HelloClient {

  @GET
  @Produces("text/plain")
  String get();
}

/*
 * An empty Application that mounts this web app's JAX-RS resources under /api.
 */
package example.tomee;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/api")
public class RestApplication extends Application {
}

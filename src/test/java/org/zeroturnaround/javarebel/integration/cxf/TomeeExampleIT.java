/*
 * Runs the tomee example's webapp in embedded TomEE under the agent. Each test edits a resource or
 * the REST client and checks which paths answer afterwards.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Jobs 6 and 7 in examples/tomee, run with the agent and the plugin. */
public class TomeeExampleIT {

  static AgentProcess start() throws Exception {
    // The REST client's base URL points back at this same server's /app/api, with {port} set to
    // the free port that was picked. The process counts as started once "REST Application:" is
    // logged. Changed classes compile into WEB-INF/classes of the copy.
    AgentProcess app = AgentProcess.example("tomee", "webapp", "WEB-INF/classes", "REST Application:",
        "-Dhello/mp-rest/url=http://localhost:{port}/app/api", "-cp", "{lib}", "org.apache.tomee.embedded.Main",
        "--port", "{port}", "--path", "{dir}", "--context", "app");
    // Polls up to 100 times, 100 ms apart, for a 200 from /app/api/hello. After that it returns
    // anyway, and the test's own asserts report the failure.
    for (int i = 0; i < 100 && !app.request("GET", "/app/api/hello", null).startsWith("200"); i++) {
      Thread.sleep(100);
    }
    return app;
  }

  @Test
  public void changedResourceIsRedeployed() throws Exception {
    try (AgentProcess app = start()) {
      assertEquals("200 other", app.request("GET", "/app/api/hello/other", null));
      app.change("example.tomee.HelloResource", "@Path(\"/other\")", "@Path(\"/more\")");
      assertEquals("200 other", app.request("GET", "/app/api/hello/more", null));
      assertEquals(404, Integer.parseInt(app.request("GET", "/app/api/hello/other", null).substring(0, 3)));
      // The log must show that the old REST service was undeployed before the new path was served.
      assertEquals(app.log(), true, app.log().contains("Undeploying service"));
    }
  }

  @Test
  public void changedRestClientCallsNewPath() throws Exception {
    try (AgentProcess app = start()) {
      assertEquals("200 called hello", app.request("GET", "/app/api/call", null));
      // The client now targets /hello/other, so the same call returns "called other".
      app.change("example.tomee.HelloClient", "@Path(\"/hello\")", "@Path(\"/hello/other\")");
      assertEquals("200 called other", app.request("GET", "/app/api/call", null));
    }
  }
}

/*
 * Each test starts the cxf example in its own JVM with the agent and the plugin. It then edits one
 * source line, compiles it into the running copy's classes, and checks over HTTP that the REST or
 * SOAP endpoints follow the change. start and startMain give every test a fresh process and wait
 * until its ready text is printed. The try-with-resources blocks end the process after each test.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.ws.Endpoint;

import org.junit.Test;

/** Jobs 2 to 5 in examples/cxf, run with the agent and the plugin. */
public class CxfExampleIT {

  /**
   * SOAP 1.1 request for greet with a person element holding the name Ann. Tests rename elements
   * with replace on the closing text, so replace("person>", "guest>") turns both <person> and
   * </person> into guest tags.
   */
  static final String GREET = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
      + "<ns:greet xmlns:ns=\"http://example/\"><person><name>Ann</name></person></ns:greet></soap:Body></soap:Envelope>";

  static AgentProcess start(String... options) throws Exception {
    return startMain("example.Main", "Started on port", options);
  }

  static AgentProcess startMain(String mainClass, String ready, String... options) throws Exception {
    List<String> arguments = new ArrayList<String>(Arrays.asList(options));
    // AgentProcess replaces {dir} and {lib} with the copied classes folder and the example's jars.
    // This module's test classes are added so that Republish can run as the main class.
    arguments.addAll(Arrays.asList("-cp", "{dir}" + File.pathSeparator + "{lib}" + File.pathSeparator + new File(AgentProcess.ROOT, "target/test-classes"), mainClass));
    // The copied target/classes folder is itself the root for changed classes, so recompiled files
    // land ahead of the jars on the class path.
    return AgentProcess.example("cxf", "classes", "", ready, arguments.toArray(new String[0]));
  }

  @Test
  public void changedResourceIsServed() throws Exception {
    try (AgentProcess app = start()) {
      assertEquals("200 hello", app.request("GET", "/rest/hello", null));
      app.change("example.HelloResource", "@Path(\"/hello\")", "@Path(\"/hi\")");
      // Only the path changes, so the old body now answers at /rest/hi. The response string is
      // "code body", so its first three characters give the status code.
      assertEquals("200 hello", app.request("GET", "/rest/hi", null));
      assertEquals(404, Integer.parseInt(app.request("GET", "/rest/hello", null).substring(0, 3)));
    }
  }

  @Test
  public void changedSubResourceIsServed() throws Exception {
    try (AgentProcess app = start()) {
      assertEquals("200 item 3", app.request("GET", "/rest/hello/items/3", null));
      app.change("example.ItemResource", "@Path(\"{id}\")", "@Path(\"detail/{id}\")");
      assertEquals("200 item 3", app.request("GET", "/rest/hello/items/detail/3", null));
      assertEquals(404, Integer.parseInt(app.request("GET", "/rest/hello/items/3", null).substring(0, 3)));
    }
  }

  @Test
  public void changeOfClassNoResourceUsesKeepsResourceModel() throws Exception {
    try (AgentProcess app = start("-Drebel.log.trace=true")) {
      app.request("GET", "/rest/hello", null);
      // split returns one more part than there are occurrences, so two logged lines give 3.
      // Comparing the count before and after the change therefore measures only new resource-model
      // creations.
      int creates = app.log().split("Monitor resource classes").length;
      // GreeterImpl is not a JAX-RS resource. Its reload must be logged, but it must not lead to
      // another "Monitor resource classes" line.
      app.change("example.GreeterImpl", "\"Hello \"", "\"Hi \"");
      assertEquals("200 hello", app.request("GET", "/rest/hello", null));
      assertTrue(app.log(), app.log().contains("Reloaded class example.GreeterImpl"));
      assertEquals(app.log(), creates, app.log().split("Monitor resource classes").length);
    }
  }

  @Test
  public void renamedParameterIsCalledAndPublished() throws Exception {
    try (AgentProcess app = start()) {
      assertTrue(app.request("POST", "/soap", GREET).contains("Hello Ann"));
      // Renaming the WebParam must change both the element the call accepts and the element the
      // WSDL publishes.
      app.change("example.Greeter", "name = \"person\"", "name = \"guest\"");
      assertTrue(app.log(), app.request("POST", "/soap", GREET.replace("person>", "guest>")).contains("Hello Ann"));
      assertTrue(app.request("GET", "/soap?wsdl", null).contains("name=\"guest\""));
    }
  }

  @Test
  public void renamedJaxbElementIsCalledWithTestHacks() throws Exception {
    try (AgentProcess app = start("-Drebel.enable_test_hacks=true")) {
      app.change("example.Person", "name = \"name\"", "name = \"fullName\"");
      assertTrue(app.log(), app.request("POST", "/soap", GREET.replace("name>", "fullName>")).contains("Hello Ann"));
      assertTrue(app.request("GET", "/soap?wsdl", null).contains("name=\"fullName\""));
    }
  }

  @Test
  public void reloadKeepsServiceObjectOfFactoryTypeService() throws Exception {
    try (AgentProcess app = start()) {
      // The first change puts the service object's identity hash into the reply, so equal replies
      // mean the same object answered. The second change adds @FactoryType, and the reply must
      // stay the same across that reload.
      app.change("example.GreeterImpl", "\"Hello \"", "\"Hello \" + System.identityHashCode(this) + \" \"");
      String before = app.request("POST", "/soap", GREET);
      app.change("example.GreeterImpl", "@WebService(", "@org.apache.cxf.annotations.FactoryType @WebService(");
      assertEquals(app.log(), before, app.request("POST", "/soap", GREET));
    }
  }

  @Test
  public void unchangedServiceIsNotReCreated() throws Exception {
    try (AgentProcess app = start()) {
      String first = app.request("POST", "/soap", GREET);
      // The pause gives the agent time to act; an unchanged class must not trigger a JAX-WS
      // refresh.
      Thread.sleep(300);
      assertEquals(first, app.request("POST", "/soap", GREET));
      assertFalse(app.log(), app.log().contains("Refreshing jaxws deployments"));
    }
  }

  /** Publishes a second endpoint in the example, stops it and publishes it again at the same address. */
  public static class Republish {
    public static void main(String[] args) throws Exception {
      // Runs inside the example's JVM and reaches the example classes by name. Integer.getInteger
      // reads the -Dport value that AgentProcess passes.
      Class.forName("example.Main").getMethod("start", int.class).invoke(null, Integer.getInteger("port"));
      Endpoint endpoint = Endpoint.publish("/again", Class.forName("example.GreeterImpl").newInstance());
      endpoint.stop();
      // Publishes the stopped endpoint at its old address; the test then expects it to answer
      // greet.
      endpoint.publish("/again");
      System.out.println("Published again");
    }
  }

  @Test
  public void stoppedEndpointIsPublishedAgain() throws Exception {
    try (AgentProcess app = startMain(Republish.class.getName(), "Published again")) {
      assertTrue(app.log(), app.request("POST", "/again", GREET).contains("Hello Ann"));
    }
  }

  @Test
  public void transportFactoryReportsCxfVersion() throws Exception {
    try (AgentProcess app = start()) {
      // The log must report the CXF version found on the class path.
      assertTrue(app.log(), app.log().contains("Bundle cxf version 3.6.9"));
    }
  }
}

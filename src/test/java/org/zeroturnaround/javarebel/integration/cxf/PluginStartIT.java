package org.zeroturnaround.javarebel.integration.cxf;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Job 1: the host finds the plugin in its jar and enables it only where CXF is. */
public class PluginStartIT {

  /** Prints whether JAXRSServerFactoryBean, as defined under the agent, carries what its processor adds. */
  public static class Probe {
    public static void main(String[] args) throws Exception {
      System.out.println("JrReCreator: " + JrReCreator.class.isAssignableFrom(Class.forName("org.apache.cxf.jaxrs.JAXRSServerFactoryBean")));
    }
  }

  @Test
  public void pluginIsEnabledAndProcessesCxfClasses() throws Exception {
    String log = AgentProcess.run(System.getProperty("surefire.test.class.path"), Probe.class.getName());
    assertTrue(log, log.contains("Plugin cxf_plugin loaded"));
    assertTrue(log, log.contains("JrReCreator: true"));
    assertTrue(log, !log.contains("failed on"));
  }

  @Test
  public void pluginIsDisabledWithoutCxf() throws Exception {
    String log = AgentProcess.run(new File(AgentProcess.ROOT, "target/test-classes").getPath(), Probe.class.getName());
    assertTrue(log, log.contains("Plugin cxf_plugin disabled"));
  }
}

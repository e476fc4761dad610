/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public class RequestIntegrationFactory {
  private static final RequestIntegration INSTANCE = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }
}

/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public interface RequestListener {
  boolean rawRequest(Object request, Object response, Object arg);
  void beforeRequest();
  void requestFinally();
  int priority();
}

/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RequestIntegration {
  private final List<RequestListener> listeners = new CopyOnWriteArrayList<RequestListener>();

  public void addRequestListener(RequestListener listener) {
    listeners.add(listener);
  }

  /** The listeners, highest priority first. */
  List<RequestListener> getRequestListeners() {
    List<RequestListener> result = new ArrayList<RequestListener>(listeners);
    result.sort(Comparator.comparingInt(RequestListener::priority).reversed());
    return result;
  }
}

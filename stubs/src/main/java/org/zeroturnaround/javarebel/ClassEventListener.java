/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 1;
  int PRIORITY_CORE = 1000;
  int PRIORITY_WEB = 500;

  void onClassEvent(int eventType, Class<?> klass);

  /** Listeners with a higher priority hear of a class event first. */
  int priority();
}

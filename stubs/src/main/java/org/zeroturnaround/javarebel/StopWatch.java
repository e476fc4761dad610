/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public class StopWatch {
  private final Logger log;
  private final String name;
  private final long start = System.currentTimeMillis();

  StopWatch(Logger log, String name) {
    this.log = log;
    this.name = name;
  }

  /** Traces the time since the watch was created. */
  public void stop() {
    log.trace("{} took {} ms", name, System.currentTimeMillis() - start);
  }
}

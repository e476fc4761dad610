/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/** Lets a run through at most once per interval. */
public class ReRunThrottler {
  private final long interval;
  private long last;

  public ReRunThrottler() {
    this(ConfigurationFactory.getInstance().getCheckInterval());
  }

  public ReRunThrottler(long interval) {
    this.interval = interval;
  }

  /** True when the last run let through was less than the interval ago; otherwise this run counts. */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (last != 0 && now - last < interval) {
      return true;
    }
    last = now;
    return false;
  }
}

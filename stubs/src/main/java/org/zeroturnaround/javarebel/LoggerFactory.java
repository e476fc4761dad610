/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final LoggerFactory INSTANCE = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String productPrefix) {
    return new Logger(productPrefix);
  }

  public Logger productPrefix(String productPrefix) {
    return getLogger(productPrefix);
  }
}

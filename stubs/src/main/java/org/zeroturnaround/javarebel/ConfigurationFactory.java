/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

/** Configuration read from system properties. */
public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }

  /** Milliseconds between two checks for changed classes: rebel.check_interval, 100 by default. */
  public long getCheckInterval() {
    return Long.getLong("rebel.check_interval", 100L);
  }
}

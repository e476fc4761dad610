/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {

  /** Logs the bundle's name and the version that the given class's jar declares. */
  public static void reportBundleVersion(String bundle, Class<?> c) {
    Package p = c.getPackage();
    String version = p == null ? null : p.getImplementationVersion();
    LoggerFactory.getLogger("VersionStats").info("Bundle {} version {}", bundle, version);
  }
}

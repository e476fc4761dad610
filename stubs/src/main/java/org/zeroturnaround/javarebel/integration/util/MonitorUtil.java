/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/** Per-thread, re-entrant markers by key. */
public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> depths = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String key) {
    depths.get().merge(key, 1, Integer::sum);
  }

  public static void exit(String key) {
    depths.get().computeIfPresent(key, (k, depth) -> depth > 1 ? depth - 1 : null);
  }

  public static boolean isActive(String key) {
    return depths.get().containsKey(key);
  }
}

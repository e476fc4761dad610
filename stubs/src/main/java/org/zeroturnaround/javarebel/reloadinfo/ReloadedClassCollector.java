/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** Collects, for each registered key, the classes reloaded since that key last asked. */
public class ReloadedClassCollector {
  private static final Map<Object, Map<Class<?>, Boolean>> reloaded = new WeakHashMap<Object, Map<Class<?>, Boolean>>();

  /** The first call registers the key and returns nothing; later calls return and forget. */
  public static synchronized Map<Class<?>, Boolean> getReloadedClasses(Object key) {
    Map<Class<?>, Boolean> classes = reloaded.put(key, new LinkedHashMap<Class<?>, Boolean>());
    return classes == null ? new LinkedHashMap<Class<?>, Boolean>() : classes;
  }

  public static synchronized void classReloaded(Class<?> c) {
    for (Map<Class<?>, Boolean> classes : reloaded.values()) {
      classes.put(c, Boolean.TRUE);
    }
  }
}

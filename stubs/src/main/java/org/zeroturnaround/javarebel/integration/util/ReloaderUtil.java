/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

  public static void checkAndReload(Collection<Class<?>> classes) {
    for (Class<?> c : classes) {
      ReloaderFactory.getInstance().checkAndReload(c);
    }
  }

  /** The reloadable classes of the class's hierarchy. */
  public static Set<Class<?>> getReloadableClassHierarchy(Class<?> c) {
    return getReloadableClassHierarchies(ClassReflectionUtil.getClassHierarchy(c));
  }

  public static Set<Class<?>> getReloadableClassHierarchies(Collection<Class<?>> classes) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Class<?> c : ClassReflectionUtil.getClassHierarchies(classes)) {
      if (ReloaderFactory.getInstance().isReloadableClass(c)) {
        result.add(c);
      }
    }
    return result;
  }
}

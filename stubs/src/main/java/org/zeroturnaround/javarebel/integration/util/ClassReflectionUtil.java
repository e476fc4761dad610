/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {

  /** The class, its superclasses and all the interfaces they implement. */
  public static Set<Class<?>> getClassHierarchy(Class<?> c) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    if (c != null && result.add(c)) {
      result.addAll(getClassHierarchy(c.getSuperclass()));
      for (Class<?> i : c.getInterfaces()) {
        result.addAll(getClassHierarchy(i));
      }
    }
    return result;
  }

  public static Set<Class<?>> getClassHierarchies(Collection<Class<?>> classes) {
    Set<Class<?>> result = new LinkedHashSet<Class<?>>();
    for (Class<?> c : classes) {
      result.addAll(getClassHierarchy(c));
    }
    return result;
  }
}

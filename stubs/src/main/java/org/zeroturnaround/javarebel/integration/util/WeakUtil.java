/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.RequestListener;

/** Listeners that hold their target weakly, and do nothing once it is collected. */
public class WeakUtil {

  public static RequestListener weak(RequestListener listener) {
    final WeakReference<RequestListener> ref = new WeakReference<RequestListener>(listener);
    final int priority = listener.priority();
    return new RequestListener() {
      public boolean rawRequest(Object request, Object response, Object arg) {
        RequestListener l = ref.get();
        return l != null && l.rawRequest(request, response, arg);
      }

      public void beforeRequest() {
        RequestListener l = ref.get();
        if (l != null) {
          l.beforeRequest();
        }
      }

      public void requestFinally() {
        RequestListener l = ref.get();
        if (l != null) {
          l.requestFinally();
        }
      }

      public int priority() {
        return priority;
      }
    };
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l == null ? 0 : l.priority();
      }
    };
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }
}

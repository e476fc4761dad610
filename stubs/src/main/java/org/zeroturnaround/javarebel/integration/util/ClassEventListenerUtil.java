/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ClassEventListener;

public class ClassEventListenerUtil {

  /** The listener, run with the context class loader of the thread that binds it. */
  public static ClassEventListener bindContextClassLoader(final ClassEventListener listener) {
    final ClassLoader bound = Thread.currentThread().getContextClassLoader();
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(bound);
        try {
          listener.onClassEvent(eventType, klass);
        } finally {
          thread.setContextClassLoader(old);
        }
      }

      public int priority() {
        return listener.priority();
      }
    };
  }
}

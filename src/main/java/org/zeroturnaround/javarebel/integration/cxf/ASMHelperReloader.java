package org.zeroturnaround.javarebel.integration.cxf;

import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

/**
 * Empties the generated-class cache of CXF's ASMHelper or ClassGeneratorClassLoader whenever a
 * class is reloaded, so that CXF generates its helper classes (JAX-WS wrapper beans among them)
 * again for the reloaded classes.
 */
public class ASMHelperReloader extends ClassEventListenerAdapter {

  private static final Logger log = LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX);

  private final Class<?> owner;
  private final Map<?, ?> cache;

  private ASMHelperReloader(Class<?> owner, Map<?, ?> cache) {
    super(0);
    this.owner = owner;
    this.cache = cache;
  }

  /**
   * Called from the static initializer of the owner class. Held by the reloader as long as the
   * owner lives; a listener on Object hears of every reloaded class.
   */
  public static void create(Class<?> owner, Map<?, ?> cache) {
    ReloaderFactory.getInstance().addHierarchyReloadListener(Object.class, new ASMHelperReloader(owner, cache));
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    synchronized (owner) {
      log.trace("Clearing the generated classes of {} after {} was reloaded", owner.getName(), klass);
      cache.clear();
    }
  }
}

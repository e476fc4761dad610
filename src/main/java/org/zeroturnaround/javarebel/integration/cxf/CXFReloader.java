/*
 * Tracks classes of a CXF integration, checks them for changes on each request and tells a bound
 * Reloadable to reload, and also copies field state between two objects of the same class. Each
 * instance registers itself as a request listener when it is built. rawRequest asks a throttler
 * whether to run, checks the tracked classes if so, and stores that decision in a thread-local.
 * beforeRequest acts on the flag left on the same thread and then clears it. One shared default
 * instance has no Reloadable, and the others are cached weakly per Reloadable.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class CXFReloader implements RequestListener {

  private static final Logger log = LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX);

  /* Instance specific properties */
  private static final CXFReloader DEFAULT_INSTANCE = new CXFReloader(null);
  /**
   * Weak keys let a reloader be dropped once its Reloadable is no longer referenced elsewhere;
   * access is guarded by the synchronized getInstance.
   */
  private static final Map<Reloadable, CXFReloader> instances = new WeakHashMap<Reloadable, CXFReloader>();

  private final ReRunThrottler throttler = new ReRunThrottler();
  /**
   * Per-thread decision from rawRequest; beforeRequest removes it so a later request on the same
   * thread does not inherit it.
   */
  private final ThreadLocal<Boolean> shouldReload = new ThreadLocal<Boolean>();
  /**
   * Classes, with their whole hierarchies, that are checked on each request the throttler lets
   * through; held weakly and read by several threads.
   */
  private final Set<Class<?>> classes = Collections.synchronizedSet(WeakUtil.<Class<?>> createWeakHashSet());
  /**
   * Held weakly so the reloader does not keep its Reloadable alive; for DEFAULT_INSTANCE it holds
   * null, so beforeRequest never reloads anything.
   */
  private final WeakReference<Reloadable> reloadable;

  public static CXFReloader getInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Returns the cached reloader for this Reloadable or creates and caches one; synchronized
   * because a WeakHashMap is not thread-safe.
   */
  public static synchronized CXFReloader getInstance(Reloadable reloadable) {
    CXFReloader reloader = instances.get(reloadable);
    if (reloader == null) {
      reloader = new CXFReloader(reloadable);
      instances.put(reloadable, reloader);
      log.info("Reloader {} binded to {}", reloader, reloadable);
    }
    return reloader;
  }

  private CXFReloader(Reloadable reloadable) {
    this.reloadable = new WeakReference<Reloadable>(reloadable);
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));
  }

  /**
   * Built from this instance's identity, so each reloader has its own reloading monitor.
   */
  private final String reloadKey = "CXF_RELOAD_KEY-" + MiscUtil.identityToString(this);

  public void enterReloading() {
    MonitorUtil.enter(reloadKey);
  }

  public void exitReloading() {
    MonitorUtil.exit(reloadKey);
  }

  public boolean isReloading() {
    return MonitorUtil.isActive(reloadKey);
  }

  /**
   * Accepts either a Class or any object, whose runtime class is used; a null target passes null
   * on to the reloader factory.
   */
  public void checkAndReload(Object target) {
    Class<?> clazz = null;
    if (target instanceof Class) {
      clazz = (Class<?>) target;
    } else if (target != null) {
      clazz = target.getClass();
    }
    log.trace("Check and reload the {}", clazz);
    ReloaderFactory.getInstance().checkAndReload(clazz);
  }

  public void checkAndReloadList(List<?> classResourceInfos) throws SecurityException, NoSuchMethodException, IllegalArgumentException,
      IllegalAccessException, InvocationTargetException {
    // Iterates a copy of the caller's list rather than the list itself.
    List<Object> infos = new ArrayList<Object>(classResourceInfos);
    for (Object classResourceInfo : infos) {
      if (classResourceInfo != null) {
        // Each non-null element must expose a public no-argument getResourceClass; lookup and call
        // failures propagate as the declared exceptions.
        Method method = classResourceInfo.getClass().getMethod("getResourceClass");
        checkAndReload(method.invoke(classResourceInfo));
      }
    }
  }

  /**
   * copy all fields from original to modified
   * 
   * @param original
   * @param modified
   */
  @SuppressWarnings("unchecked")
  public void copyFieldValues(Object original, Object modified) {
    // Copies only when both objects have exactly the same runtime class; any other pair is ignored
    // without notice.
    if (original.getClass() != modified.getClass())
      return;
    copyState(original, modified, original.getClass());
  }

  /**
   * Walks from clazz up through its superclasses, stopping at Object or null, and copies each
   * non-static declared field from original into modified.
   */
  private void copyState(Object original, Object modified, Class<?> clazz) {
    if (clazz == null || clazz == Object.class)
      return;

    for (Field field : clazz.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      field.setAccessible(true);

      try {

        Object origValue = field.get(original);

        // interceptor lists are merged instead of being overwritten
        if (clazz.getName().equals("org.apache.cxf.interceptor.AbstractAttributedInterceptorProvider")
            && (field.getName().equals("in") || field.getName().equals("out"))) {

          List<Object> modifiedInterceptors = (List<Object>) field.get(modified);
          List<Object> originalInterceptors = (List<Object>) field.get(original);
          // For the in and out interceptor lists, modified receives the merge of its own list with
          // the original's, not the original list alone.
          origValue = InterceptorsMerger.merge(modifiedInterceptors, originalInterceptors);
        }

        field.set(modified, origValue);

      } catch (Exception ex) {

        // A failure on one field is logged, and copying goes on with the remaining fields.
        log.errorEcho(ex);
      }
    }

    copyState(original, modified, clazz.getSuperclass());
  }

  public void addClass(Class<?> c) {
    // Adds the whole class hierarchy, so changes in superclasses are also checked.
    classes.addAll(ClassReflectionUtil.getClassHierarchy(c));
  }

  public void addClasses(Collection<Class<?>> c) {
    classes.addAll(ClassReflectionUtil.getClassHierarchies(c));
  }

  public void beforeRequest() {
    Reloadable target = reloadable.get();
    // Reloads only if this thread's last rawRequest was not throttled and the Reloadable has not
    // been collected.
    if (Boolean.TRUE.equals(shouldReload.get()) && target != null) {
      target.reload();
    }
    shouldReload.remove();
  }

  public boolean rawRequest(Object request, Object response, Object arg2) {
    // When the throttler throttles, the flag is false, so neither the class check here nor the
    // reload in beforeRequest happens.
    shouldReload.set(!throttler.shouldThrottle());

    if (Boolean.TRUE.equals(shouldReload.get())) {
      // Checks a snapshot of the synchronized set, not the live set.
      List<Class<?>> l = new ArrayList<Class<?>>(classes);
      log.trace("BeforeRequest check: {} classes: {}", this, l);
      ReloaderUtil.checkAndReload(l);
    }
    return false;
  }

  public void requestFinally() {}

  public int priority() {
    return -10;
  }

  public String toString() {
    return "CXFReloader{" + "reloadable=" + reloadable.get() + '}';
  }
}

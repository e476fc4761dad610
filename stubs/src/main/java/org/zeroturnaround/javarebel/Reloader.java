/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;

/**
 * A class is reloadable when its class file lies in a directory. When that file has changed, the
 * class is redefined in place and the listeners registered for it, or for a supertype of it, hear
 * of it.
 */
public class Reloader {
  private static final Logger log = LoggerFactory.getLogger("Reloader");

  static Instrumentation instrumentation;

  /** Per class loader: class name to its class file and that file's time when last read. */
  private final Map<ClassLoader, Map<String, Object[]>> files = new WeakHashMap<ClassLoader, Map<String, Object[]>>();
  private final Map<Class<?>, List<ClassEventListener>> listeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final Map<Class<?>, List<ClassEventListener>> hierarchyListeners = new WeakHashMap<Class<?>, List<ClassEventListener>>();

  synchronized void record(ClassLoader loader, String internalName, ProtectionDomain domain) {
    CodeSource source = domain == null ? null : domain.getCodeSource();
    if (loader == null || source == null || source.getLocation() == null || !"file".equals(source.getLocation().getProtocol())) {
      return;
    }
    try {
      File file = new File(new File(source.getLocation().toURI()), internalName + ".class");
      if (file.isFile()) {
        files.computeIfAbsent(loader, k -> new HashMap<String, Object[]>()).put(internalName.replace('/', '.'), new Object[] {file, file.lastModified()});
      }
    } catch (Exception e) {
      // not a directory class path entry
    }
  }

  private synchronized Object[] fileOf(Class<?> c) {
    Map<String, Object[]> names = c == null ? null : files.get(c.getClassLoader());
    return names == null ? null : names.get(c.getName());
  }

  public boolean isReloadableClass(Class<?> c) {
    return fileOf(c) != null;
  }

  /** Reloads the class when its class file has changed; true when it was reloaded. */
  public boolean checkAndReload(Class<?> c) {
    Object[] entry = fileOf(c);
    if (entry == null) {
      return false;
    }
    synchronized (entry) {
      File file = (File) entry[0];
      long modified = file.lastModified();
      if (modified == (Long) entry[1]) {
        return false;
      }
      entry[1] = modified;
      try {
        instrumentation.redefineClasses(new ClassDefinition(c, Files.readAllBytes(file.toPath())));
      } catch (Throwable t) {
        log.error("Could not reload " + c.getName() + ": " + t);
        return false;
      }
    }
    log.info("Reloaded class {}", c.getName());
    fireReloaded(c);
    return true;
  }

  /** Checks every recorded class, as the host does at the start of each request; true when one was reloaded. */
  public boolean checkAll() {
    List<Class<?>> changed = new ArrayList<Class<?>>();
    synchronized (this) {
      for (Map.Entry<ClassLoader, Map<String, Object[]>> loader : files.entrySet()) {
        for (Map.Entry<String, Object[]> entry : loader.getValue().entrySet()) {
          if (((File) entry.getValue()[0]).lastModified() != (Long) entry.getValue()[1]) {
            try {
              changed.add(Class.forName(entry.getKey(), false, loader.getKey()));
            } catch (Throwable t) {
              // recorded while being defined, and never defined
            }
          }
        }
      }
    }
    boolean reloaded = false;
    for (Class<?> c : changed) {
      reloaded |= checkAndReload(c);
    }
    return reloaded;
  }

  public synchronized void addClassReloadListener(Class<?> c, ClassEventListener listener) {
    listeners.computeIfAbsent(c, k -> new ArrayList<ClassEventListener>()).add(listener);
  }

  public void addClassReloadListener(Class<?>[] classes, ClassEventListener listener) {
    for (Class<?> c : classes) {
      addClassReloadListener(c, listener);
    }
  }

  public synchronized void addHierarchyReloadListener(Class<?> c, ClassEventListener listener) {
    hierarchyListeners.computeIfAbsent(c, k -> new ArrayList<ClassEventListener>()).add(listener);
  }

  private void fireReloaded(Class<?> c) {
    ReloadedClassCollector.classReloaded(c);
    List<ClassEventListener> toCall = new ArrayList<ClassEventListener>();
    synchronized (this) {
      toCall.addAll(listeners.getOrDefault(c, new ArrayList<ClassEventListener>()));
      for (Map.Entry<Class<?>, List<ClassEventListener>> entry : hierarchyListeners.entrySet()) {
        if (entry.getKey().isAssignableFrom(c)) {
          toCall.addAll(entry.getValue());
        }
      }
    }
    toCall.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    for (ClassEventListener listener : toCall) {
      try {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, c);
      } catch (Throwable t) {
        log.errorEcho(t);
      }
    }
  }
}

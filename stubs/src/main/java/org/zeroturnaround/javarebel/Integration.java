/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Applies the processors registered for a class's name when that class is defined, in any class
 * loader, and records the classes that can be reloaded.
 */
public class Integration implements ClassFileTransformer {
  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<ClassBytecodeProcessor>()).add(processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(className, processor);
    }
  }

  /** The plugin's loader is the processor's own class loader, which the processor uses itself. */
  public void addIntegrationProcessor(ClassLoader pluginLoader, String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(className, processor);
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (internalName == null || redefined != null) {
      return null;
    }
    ReloaderFactory.getInstance().record(loader, internalName, domain);
    String className = internalName.replace('/', '.');
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      return null;
    }
    for (ClassBytecodeProcessor processor : list) {
      bytes = processor.process(loader, className, bytes);
    }
    return bytes;
  }
}

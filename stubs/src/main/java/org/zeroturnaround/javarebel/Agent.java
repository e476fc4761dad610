/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.jar.JarFile;

/**
 * The agent's start: loads each plugin jar named in -Drebel.plugins (a path-separator list) from
 * the system class path and starts the plugin named by its manifest when its dependencies are there.
 */
public class Agent {
  private static final Logger log = LoggerFactory.getLogger("Agent");

  public static void premain(String args, Instrumentation instrumentation) throws Exception {
    Reloader.instrumentation = instrumentation;
    instrumentation.addTransformer(IntegrationFactory.getInstance());
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    for (String path : System.getProperty("rebel.plugins", "").split(File.pathSeparator)) {
      if (path.isEmpty()) {
        continue;
      }
      JarFile jar = new JarFile(path);
      instrumentation.appendToSystemClassLoaderSearch(jar);
      String name = jar.getManifest().getMainAttributes().getValue("Plugin-Class");
      Plugin plugin = (Plugin) Class.forName(name, true, loader).newInstance();
      if (plugin.checkDependencies(loader, className -> loader.getResource(className.replace('.', '/') + ".class"))) {
        plugin.preinit();
        log.info("Plugin {} loaded from {}", plugin.getId(), path);
      } else {
        log.info("Plugin {} disabled: its dependencies are not on the class path", plugin.getId());
      }
    }
  }
}

/*
 * Patches a JAX-RS utility class so that selectResourceClass first passes its first argument, a
 * list of resource infos, to the default CXFReloader, which checks each info's resource class for
 * reload. Patching is skipped when the MultivaluedMap API type is not visible in the class pool.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.cxf.CXFPlugin;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JAXRSUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Without the JAX-RS API the class is left unmodified, and only an info message is logged.
    if (cp.getOrNull("javax.ws.rs.core.MultivaluedMap") == null) {
      LoggerFactory.getInstance().productPrefix(CXFPlugin.LOGGER_PRODUCT_PREFIX).info("JSR API not found");
      return;
    }

    ctClass.getDeclaredMethod("selectResourceClass").insertBefore(CXFReloader.class.getName() + ".getInstance().checkAndReloadList($1);");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader classLoader) {
    // Keys the cache on the same class whose presence process checks, so the cached result follows
    // whether that API is available.
    return CachingPolicy.keyOnClasses(cp, new String[] {"javax.ws.rs.core.MultivaluedMap"});
  }
}

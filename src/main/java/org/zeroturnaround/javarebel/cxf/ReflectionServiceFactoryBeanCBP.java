package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The factory keeps what it read from the annotations of the service methods across create()
 * calls; clear it whenever the service is created, so that a re-create reads the reloaded classes.
 */
public class ReflectionServiceFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    StringBuilder clear = new StringBuilder();
    if (JavassistUtil.hasDeclaredField(ctClass, "wrappedCache")) {
      clear.append("wrappedCache.clear();");
    }
    if (JavassistUtil.hasDeclaredField(ctClass, "isRpcCache")) {
      clear.append("isRpcCache.clear();");
    }
    if (JavassistUtil.hasDeclaredField(ctClass, "styleCache")) {
      clear.append("styleCache = null;");
    }
    if (JavassistUtil.hasDeclaredField(ctClass, "defWrappedCache")) {
      clear.append("defWrappedCache = null;");
    }
    ctClass.getDeclaredMethod("create").insertBefore(clear.toString());
  }

}

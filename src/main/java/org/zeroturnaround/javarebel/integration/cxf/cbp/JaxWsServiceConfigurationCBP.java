package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JaxWsServiceConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // clear the method annotation cache before each lookup so that it gets refreshed
    if (!JavassistUtil.hasDeclaredField(ctClass, "methodAnnotationCache")) {
      return; // no cache to clear
    }
    // The clear is inserted at entry, so it runs on every getWebParam call, including ones that
    // return early.
    ctClass.getDeclaredMethod("getWebParam").insertBefore("methodAnnotationCache.clear();");
  }

}

package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * The JAX-WS reload sends SERVER_CREATED again for a server that is already running. For a service
 * class with @FactoryType, setScope then gives the running invoker a new factory, and so a new
 * service object in place of the one that serves. A started server keeps its factory.
 */
public class AnnotationsFactoryBeanListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("setScope").insertBefore("if ($1.isStarted()) return;");
  }
}

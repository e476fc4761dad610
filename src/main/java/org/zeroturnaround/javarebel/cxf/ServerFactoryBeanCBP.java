package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * create() ends with getServiceFactory().reset(), which drops the service it has just created.
 * The JAX-WS reload needs that service, so that call is left out; the service factory resets
 * itself anyway at the start of its next create().
 */
public class ServerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("create").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("reset".equals(m.getMethodName()) && m.getClassName().endsWith("ServiceFactoryBean")) {
          m.replace("{}");
        }
      }
    });
  }
}

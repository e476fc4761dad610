package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EndpointInfoCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Give the endpoint info a hashCode based on its toString(), so that it can be
    // found again in hash based collections
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "hashCode")) {
      // Added only when the class declares no hashCode of its own, so an existing one is never
      // replaced.
      ctClass.addMethod(CtNewMethod.make("public int hashCode() {" +
          "  return toString().hashCode();" +
      "}", ctClass));
    }
  }
}

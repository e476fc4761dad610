/*
 * Makes the endpoint publishable again each time it is stopped, so a stopped endpoint can be
 * published once more, and adds a logger. If the class has no publishable field, only the logger
 * is added.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class EndpointImplCBP extends AbstractCBP {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    
    cp.importPackage("org.apache.cxf.endpoint");
    cp.importPackage("org.apache.cxf.jaxrs");
    cp.importPackage("org.apache.cxf.jaxrs.model");
    
    cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    addLogger(cp, ctClass);
    
    try {
      // The lookup only tests whether the field exists; a NotFoundException skips the patch of
      // stop.
      ctClass.getDeclaredField("publishable");
      // The empty String array gives an empty parameter list, so only the no-argument stop is
      // patched.
      ctClass.getDeclaredMethod("stop", cp.get(new String [] {})).insertBefore("  this.publishable = true;");
    }
    catch (NotFoundException e) {
      // No publishable field, nothing to reset
    }
  }
}

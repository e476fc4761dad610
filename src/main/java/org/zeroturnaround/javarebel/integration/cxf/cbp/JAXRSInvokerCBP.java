/*
 * Rewrites a class's bytecode so that each non-null result of its getServiceObject method is
 * handed to the CXFReloader singleton's checkAndReload before being returned.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JAXRSInvokerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist throws NotFoundException if this class does not declare getServiceObject, which
    // makes process fail.
    CtMethod m = ctClass.getDeclaredMethod("getServiceObject");
    // In the inserted source, $_ is the method's return value; the code runs only on normal
    // return, not when an exception is thrown.
    m.insertAfter(
        "if ($_ != null) { " +
        " " + CXFReloader.class.getName() + ".getInstance().checkAndReload($_);" +
        "}"
    );
  }
}

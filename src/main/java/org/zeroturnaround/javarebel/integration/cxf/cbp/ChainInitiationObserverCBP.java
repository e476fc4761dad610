/*
 * Patches a CXF chain-initiation observer so that, before onMessage runs, the service class of a
 * JAX-WS endpoint (read under the "endpoint.class" key) is passed to the default CXFReloader for a
 * reload check.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ChainInitiationObserverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the injected source name JAXWSMethodInvoker without its package.
    cp.importPackage("org.apache.cxf.jaxws");

    // The injected code reads the patched class's endpoint field, and only endpoints with a JAX-WS
    // invoker trigger the check.
    ctClass.getDeclaredMethod("onMessage").insertBefore(
      "if (endpoint.getService().getInvoker() instanceof JAXWSMethodInvoker) {" +
      "  Class svcClass = endpoint.getService().get(\"endpoint.class\");" +
      "  " + CXFReloader.class.getName() + ".getInstance().checkAndReload(svcClass);" +
      "}"
    );
  }
}

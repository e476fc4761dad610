/*
 * Patches a CXF transport factory class so each new instance reports the CXF bundle version,
 * passing its own runtime class.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class AbstractTransportFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(VersionStats.class.getName());
    // getClass() in the inserted statement gives the runtime class, so a subclass reports itself;
    // importing VersionStats first lets that statement use the short name.
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
        "VersionStats.reportBundleVersion(\"cxf\", getClass());");
  }
}

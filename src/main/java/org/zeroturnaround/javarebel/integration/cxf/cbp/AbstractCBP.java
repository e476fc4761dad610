/*
 * Base for the CXF bytecode processors that need a logger inside the class they patch; a subclass
 * calls addLogger from process before inserting source that writes to jrLogger.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public abstract class AbstractCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Importing the javarebel package lets the field source name Logger and LoggerFactory
   * unqualified; each call adds another field named jrLogger, so it runs once per class.
   */
  protected void addLogger(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"CXF\");", ctClass));
  }
}

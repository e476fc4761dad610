/*
 * Javassist bytecode processor that adds a jrProcessed marker field to each class it accepts and
 * appends a call to ASMHelperReloader.create to its static initializer. The call passes the class
 * and its CLASS_MAP or LOADER_MAP field. process first checks the class loader, and doProcess
 * skips classes already carrying the marker or whose pool cannot resolve the reloader.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.cxf.ASMHelperReloader;
import org.zeroturnaround.javarebel.integration.cxf.CXFPlugin;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ASMHelperCBP extends JavassistClassBytecodeProcessor {
  
  public ASMHelperCBP() {
    isSuitableClassLoader(this.getClass().getClassLoader());
  }
  
  private static final String RELOADER_CLASS = ASMHelperReloader.class.getName();

  @SuppressWarnings("rawtypes")
  private boolean isSuitableClassLoader(ClassLoader cl) {
    try {
      ClassLoader ourCl = this.getClass().getClassLoader();
      boolean sameLoader = ourCl == cl;
      // sanity check
      Class visibleReloader = Class.forName(RELOADER_CLASS, false, cl);
      boolean sameReloader = ASMHelperReloader.class == visibleReloader;
      return sameLoader || sameReloader;
    } catch(ClassNotFoundException ex) {
      return false;
    }
  }
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if(!isSuitableClassLoader(cl))
      return;
    doProcess(cp, cl, ctClass);
  }

  public void doProcess(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // Throws NotFoundException when the marker is absent, so the catch branch does the
      // instrumenting.
      ctClass.getDeclaredField("jrProcessed");
      LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX).trace("Skip, someone already processed '{}'", ctClass.getName());
    } catch (NotFoundException e) {
      // The inserted source names the reloader class, so it must be resolvable in the pool.
      if(cp.getOrNull(RELOADER_CLASS) == null) {
        LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX).warn("unsupported container, ignoring " + RELOADER_CLASS);  
        return;
      }
      // The marker makes a second pass over the same class take the skip branch.
      ctClass.addField(CtField.make("private static final boolean jrProcessed = true;", ctClass));
      String mapField = JavassistUtil.hasDeclaredField(ctClass, "CLASS_MAP")?"CLASS_MAP":"LOADER_MAP";// for version compatibility
      // insertAfter runs after existing static initialization, so the map field is already
      // assigned when create receives it.
      ctClass.getClassInitializer().insertAfter(
          "{  " +
              RELOADER_CLASS + ".create(" + ctClass.getName() + ".class, " + mapField + ");" +
          "}"
      );
    }
  }
  
}

/*
 * Makes the patched resource-info class implement JrClassResourceInfo and gives it a logger plus a
 * JrJAXRSServiceFactoryBean field with a generated getter and setter. When setParent receives a
 * parent that also carries such a bean, the child takes the same bean. It then registers its
 * resource class with that bean as a sub-resource class, and its service class as well when that
 * differs. The bean therefore spreads down a tree of resources one setParent call at a time.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.cxf.JrClassResourceInfo;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassResourceInfoCBP extends AbstractCBP {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
    
    ctClass.addInterface(cp.get(JrClassResourceInfo.class.getName()));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"CXF\");", ctClass));
    ctClass.addField(CtField.make("private JrJAXRSServiceFactoryBean jrJAXRSServiceFactoryBean;", ctClass));
    
    // getDeclaredMethod from JavassistUtil may return null; then nothing is propagated, but the
    // field and accessors are still added.
    CtMethod setParent = JavassistUtil.getDeclaredMethod(ctClass, "setParent");
    if (setParent != null)
    {
      // Runs before the original body, with $1 as the new parent. A parent that is not
      // JrClassResourceInfo, or whose bean is still null, leaves this instance unlinked.
      setParent.insertBefore("" +
          "if ($1 instanceof JrClassResourceInfo) {" +
          "  JrJAXRSServiceFactoryBean jrServiceFactoryBean = ((JrClassResourceInfo)$1).getJrJAXRSServiceFactoryBean();" +
          "  if (jrServiceFactoryBean != null) {" +
          "    setJrJAXRSServiceFactoryBean(jrServiceFactoryBean);" +
          "    jrLogger.trace(\"setParent this = {}, parent = {}\", this.getResourceClass(), $1.getResourceClass());" +
          "    jrServiceFactoryBean.jrAddSubResourceClass(this.getResourceClass());" +
          "    if (this.getServiceClass() != this.getResourceClass()) {" +
          "      jrLogger.trace(\"setParent, adding also {}\", this.getServiceClass());" +
          "      jrServiceFactoryBean.jrAddSubResourceClass(this.getServiceClass());" +
          "    }" +
          "  }" +
          "}");
    }
    // Add rest of the implementation
    ctClass.addMethod(CtNewMethod.make("public void setJrJAXRSServiceFactoryBean(JrJAXRSServiceFactoryBean jrJAXRSServiceFactoryBean) {" +
        "  this.jrJAXRSServiceFactoryBean = jrJAXRSServiceFactoryBean;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrJAXRSServiceFactoryBean getJrJAXRSServiceFactoryBean() {" +
        "  return this.jrJAXRSServiceFactoryBean;" +
        "}", ctClass));
  }
}

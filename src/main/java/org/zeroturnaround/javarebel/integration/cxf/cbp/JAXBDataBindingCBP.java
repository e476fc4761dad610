/*
 * Makes the JAXB data binding implement JrJAXBDataBinding and clears its two static caches at the
 * start of initialize, so a new initialization does not reuse earlier contexts or object
 * factories. It also adds getContextClasses, an unmodifiable view of contextClasses, when the
 * class lacks it. Each step first probes for the field or method and is skipped on
 * NotFoundException. In test mode, initialize also keeps creating the context until it is
 * non-null.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.cxf.JrJAXBDataBinding;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JAXBDataBindingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once when this processor class loads, so the same setting applies to every class it
   * processes.
   */
  private static final boolean TEST_MODE = 
    ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(JrJAXBDataBinding.class.getName()));
    
    try {
      ctClass.getDeclaredField("JAXBCONTEXT_CACHE");
      ctClass.getDeclaredMethod("initialize").insertBefore("JAXBCONTEXT_CACHE.clear();");
    }
    catch (NotFoundException e) {
      // CXF version without caching, no need to clear the caches
    }
    
    try {
      ctClass.getDeclaredField("OBJECT_FACTORY_CACHE");
      // insertBefore prepends code, so this clear ends up running before the JAXBCONTEXT_CACHE
      // clear inserted above.
      ctClass.getDeclaredMethod("initialize").insertBefore("OBJECT_FACTORY_CACHE.clear();");
    }
    catch (NotFoundException e) {
      // CXF version without caching, no need to clear the caches
    }
    
    try {
      ctClass.getDeclaredMethod("getContextClasses");
    }
    catch (NotFoundException e) {
      // CXF version not having required method
      ctClass.addMethod(CtNewMethod.make("public Set getContextClasses() {" +
      		"  return Collections.unmodifiableSet(this.contextClasses);" +
      "}", ctClass));
    }
    
    if (TEST_MODE) {
      // Test only: keep creating the context until one is available
      ctClass.getDeclaredMethod("initialize").instrument(new ExprEditor() {
        
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Each retry rebuilds cachedContextAndSchemas from contextClasses and tns, and only a
          // non-null context ends the loop.
          if ("getContext".equals(m.getMethodName()))
            m.replace("$_ = $proceed($$);" +
            		"while ($_ == null) {" +
            		"  cachedContextAndSchemas = createJAXBContextAndSchemas(this.contextClasses, tns);" +
            		"  $_ = cachedContextAndSchemas.getContext();" +
            		"}");
        }
      });      
    }
  }
}

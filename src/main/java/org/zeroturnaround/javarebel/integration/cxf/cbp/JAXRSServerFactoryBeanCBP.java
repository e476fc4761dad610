/*
 * Patches JAXRSServerFactoryBean so the factory can rebuild its server's resource providers on
 * request. It adds a logger and makes the class a JrReCreator, with jrReCreate and
 * jrGetResourceProviderFor. It makes create link the factory to the server it builds. It also
 * makes create first shut down and drop any server it built before. A class without
 * updateClassResourceProviders is left unchanged. The shutdown call is destroy when Server
 * declares it and stop otherwise, and getCachingPolicy keys the cache on that same check.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.cxf.CXFPlugin;
import org.zeroturnaround.javarebel.integration.cxf.JrReCreator;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JAXRSServerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
    cp.importPackage("org.apache.cxf.endpoint.Endpoint");
    
    try {
      // Only tests for existence; any Exception counts as missing and ends processing before
      // anything is added.
      ctClass.getDeclaredMethod("updateClassResourceProviders");
    }
    catch (Exception e)
    {
      // Without a method for updating providers the class is left as it is
      LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX).info("updateClassResourceProviders does not exist");
      return;
    }

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"CXF\");", ctClass));
    ctClass.addInterface(cp.get(JrReCreator.class.getName()));
    // The two variants of updateClassResourceProviders differ in arguments, so jrReCreate passes
    // server.getEndpoint() only when the Endpoint-taking variant exists.
    if (isCxf320OrUp(ctClass, cp)) {
      ctClass.addMethod(CtNewMethod.make("public void jrReCreate() { " +
          "  updateClassResourceProviders(server.getEndpoint()); " +
          "}", ctClass));
    }
    else {
      ctClass.addMethod(CtNewMethod.make("public void jrReCreate() { " +
          "  updateClassResourceProviders(); " +
      "}", ctClass));     
    }
    
    // Returns null for a class without a provider, which the listener's subclassProxy replacement
    // checks before using the result.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetResourceProviderFor(Class clazz) { " +
        "  return resourceProviders.get(clazz); " +
    "}", ctClass));
    
    
    CtMethod create = ctClass.getDeclaredMethod("create");
    
    // Register this factory with servers created inside create()
    create.instrument(new ExprEditor() {
      
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $0 is the receiver of the matched nested create call, not its result, so that receiver
        // is registered when it is JrReCreatable.
        if (m.getMethodName().equals("create")) {
            m.replace("$_ = $proceed($$);" +
            		"if ($0 instanceof JrReCreatable) {" +
                "  ((JrReCreatable)$0).jrRegister(this);" +
                "}");
        }
      }
    });
    
    // Register this factory with the returned server
    create.insertAfter("if ($_ != null && $_ instanceof JrReCreatable) {" +
        "  ((JrReCreatable)$_).jrRegister(this);" +
        "}");
    // Defaults to destroy and switches to stop when Server cannot be loaded or lacks destroy,
    // since any Exception is caught.
    String method = "destroy";
    try {
      cp.get("org.apache.cxf.endpoint.Server").getDeclaredMethod("destroy");
    } 
    catch (Exception e)
    {
      LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX).info("destroy does not exist on server");
      method = "stop";
    }
    // Clean the old server before we create new one. The old one must be undeployed (registry removal)
    create.insertBefore("if (server != null) {" +
        "  jrLogger.info(\"Possibly a re-create by JRebel, close the old server {} at {}\", MiscUtil.identityToString(server), MiscUtil.identityToString($0));" +
        "  server." + method + "();" +
        "  server = null;" +
        "}");
  }


  /**
   * Matches updateClassResourceProviders by a descriptor that starts with an Endpoint parameter;
   * both a null result and NotFoundException give false.
   */
  private boolean isCxf320OrUp(CtClass ctClass, ClassPool cp) {
    try {
      return JavassistUtil.getDeclaredMethodByDescriptor(ctClass, "updateClassResourceProviders", "(Lorg/apache/cxf/endpoint/Endpoint;)") != null;
    }
    catch (NotFoundException e) {
      return false;
    }
  }
  
  @SuppressWarnings("rawtypes")
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is kept apart by whether Server has destroy, because that choice changes the
    // call inserted into create.
    return CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(cp, "org.apache.cxf.endpoint.Server", "destroy"));
  }

}

/*
 * Patches the JAX-RS HTTP listener so that deploying again replaces the running server instead of
 * adding another one. When deployApplication exists, it undeploys the current server and clears
 * jmxNames first, and newFactory hands back the factory linked to the old server. While reloading,
 * subclassProxy results come from that factory's existing resource providers. After deploying, the
 * new server's service factory bean is rebuilt through jrCreate. Without deployApplication, only
 * deploy is made to undeploy the old server first.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.cxf.JrReCreator;

public class CxfRsHttpListenerCBP extends AbstractCBP {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.apache.cxf.jaxrs");
    cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
    cp.importPackage("org.apache.cxf.jaxrs.lifecycle.ResourceProvider");
    
    addLogger(cp, ctClass);
    // First we change JAXRSServerFactoryBean, it's used to create server
    prepareDependencies(cp);
    
    try {
      // deployApplication() also utilizes the newFactory method
      CtMethod deployApplication = ctClass.getDeclaredMethod("deployApplication");
      deployApplication.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // A call is replaced only when reloading and when the factory holds a provider for
          // clazz. In that case the provider's instance is used, and otherwise the original
          // subclassProxy call runs unchanged.
          if ("subclassProxy".equals(m.getMethodName()))
            m.replace("if ("+CXFReloader.class.getName()+".getInstance().isReloading() && ((JrReCreator) factory).jrGetResourceProviderFor(clazz) != null) { " +
            		" $_ = ((ResourceProvider) ((JrReCreator) factory).jrGetResourceProviderFor(clazz)).getInstance(null);" +
                "} else $_ = $proceed($$);");
        }
      });
      // undeploy and clearing jmxNames run only when a server already exists, so a first deploy is
      // unaffected.
      deployApplication.insertBefore("if (server != null) " +
      		" undeploy(); " +
          " jmxNames.clear();");
      
      // When reloading, create the service factory bean of the new server again
      deployApplication.insertAfter("if ("+CXFReloader.class.getName()+".getInstance().isReloading() && server != null && (server instanceof JrReCreatable)) {"  +
          "  JAXRSServerFactoryBean serverFactoryBean = (JAXRSServerFactoryBean)((JrReCreatable)server).getJrReCreator();" +
          "  JAXRSServiceFactoryBean serviceFactoryBean = serverFactoryBean.getServiceFactory();" +
          "  if (serviceFactoryBean instanceof JrJAXRSServiceFactoryBean) {" +
          "    ((JrJAXRSServiceFactoryBean) serviceFactoryBean).jrCreate();" +
          "  }" +
          "}");
      
      CtMethod newFactory = ctClass.getDeclaredMethod("newFactory");
      // Returning the server's recreator skips building a new factory, so the redeployed server
      // keeps the same factory and its resource providers.
      newFactory.insertBefore("if (server != null && (server instanceof JrReCreatable)) " +
          " return (JAXRSServerFactoryBean)((JrReCreatable)server).getJrReCreator();");      
    }
    catch (NotFoundException e) {
      // Without deployApplication the old server is undeployed before deploying
        ctClass.getDeclaredMethod("deploy").insertBefore(
          "if (server != null) " +
          " undeploy();");
    }
  }

  /**
   * Changes the JAXRSServerFactoryBean class in the pool, not the listener class being processed.
   */
  private void prepareDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass factoryBean = cp.get("org.apache.cxf.jaxrs.JAXRSServerFactoryBean");
    factoryBean.addInterface(cp.get(JrReCreator.class.getName()));
  }
}

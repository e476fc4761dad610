/*
 * Registers bytecode processors with the JRebel integration for Apache CXF, TomEE and MicroProfile
 * REST client classes, each keyed by its fully qualified class name. preinit does all of the
 * registration in one pass. checkDependencies decides from class resources alone whether the
 * plugin applies, and needs either the JAX-RS or the JAX-WS server factory bean to be present. The
 * remaining getters return fixed identity strings or null.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.cxf.AnnotationsFactoryBeanListenerCBP;
import org.zeroturnaround.javarebel.cxf.ReflectionServiceFactoryBeanCBP;
import org.zeroturnaround.javarebel.cxf.ServerFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.ASMHelperCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.AbstractTransportFactoryCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.ChainInitiationObserverCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.ClassResourceInfoCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.CxfRsHttpListenerCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.EndpointImplCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.EndpointInfoCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JAXBDataBindingCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JAXRSInvokerCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JAXRSServerFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JAXRSServiceFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JAXRSUtilsCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JaxWsServerFactoryBeanCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.JaxWsServiceConfigurationCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.RESTServiceCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.RestClientBeanCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.ServerImplCBP;
import org.zeroturnaround.javarebel.integration.cxf.cbp.TomcatRsRegistryCBP;

public class CXFPlugin implements Plugin {

  /**
   * Shared with ReloadableRestClient, which passes it to LoggerFactory as its logger name, so both
   * classes log under the same prefix.
   */
  public static final String LOGGER_PRODUCT_PREFIX = "CXF";

  /**
   * Target classes are named by string rather than by class literal, so this method does not need
   * CXF on its own classpath to run.
   */
  public void preinit() {
    // The plugin's own class loader, passed to every registration after the first four; those four
    // use the overload without a loader.
    ClassLoader cl = CXFPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // A single ASMHelperCBP instance is registered for both named classes.
    integration.addIntegrationProcessor(new String[] {"org.apache.cxf.common.util.ASMHelper", "org.apache.cxf.common.spi.ClassGeneratorClassLoader"}, new ASMHelperCBP());
    integration.addIntegrationProcessor("org.apache.cxf.frontend.ServerFactoryBean", new ServerFactoryBeanCBP());
    integration.addIntegrationProcessor("org.apache.cxf.wsdl.service.factory.ReflectionServiceFactoryBean", new ReflectionServiceFactoryBeanCBP());
    integration.addIntegrationProcessor("org.apache.cxf.service.factory.AnnotationsFactoryBeanListener", new AnnotationsFactoryBeanListenerCBP());
    // From here on, each processor is registered together with cl. The targets here cover JAX-RS
    // service and server factory setup, the server implementation, the resource model, invocation
    // and utility classes.
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxrs.JAXRSServiceFactoryBean", new JAXRSServiceFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxrs.JAXRSServerFactoryBean", new JAXRSServerFactoryBeanCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.endpoint.ServerImpl", new ServerImplCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxrs.model.ClassResourceInfo", new ClassResourceInfoCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxrs.JAXRSInvoker", new JAXRSInvokerCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxrs.utils.JAXRSUtils", new JAXRSUtilsCBP());
    // TomEE
    integration.addIntegrationProcessor(cl, "org.apache.openejb.server.rest.RESTService", new RESTServiceCBP());
    integration.addIntegrationProcessor(cl, "org.apache.openejb.server.cxf.rs.CxfRsHttpListener", new CxfRsHttpListenerCBP());
    integration.addIntegrationProcessor(cl, "org.apache.tomee.webservices.TomcatRsRegistry", new TomcatRsRegistryCBP());
    //microprofile-rest-client
    integration.addIntegrationProcessor(cl, "org.apache.cxf.microprofile.client.cdi.RestClientBean", new RestClientBeanCBP());
    //jaxws.EndPointImpl
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxws.EndpointImpl", new EndpointImplCBP());
    //jaxws.JaxWsServerFactoryBean
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxws.JaxWsServerFactoryBean", new JaxWsServerFactoryBeanCBP());
    //jaxws
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxws.support.JaxWsServiceConfiguration", new JaxWsServiceConfigurationCBP());

    // These four have no group comment. They target the core CXF JAXB data binding, endpoint model
    // and transport classes rather than a single frontend.
    integration.addIntegrationProcessor(cl, "org.apache.cxf.jaxb.JAXBDataBinding", new JAXBDataBindingCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.service.model.EndpointInfo", new EndpointInfoCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.transport.ChainInitiationObserver", new ChainInitiationObserverCBP());
    integration.addIntegrationProcessor(cl, "org.apache.cxf.transport.AbstractTransportFactory", new AbstractTransportFactoryCBP());
  }

  /**
   * Applicability is decided only through crs lookups. Either server factory bean being resolvable
   * as a resource is enough, so an application that uses only JAX-WS still enables the plugin.
   */
  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    return crs.getClassResource("org.apache.cxf.jaxrs.JAXRSServerFactoryBean") != null ||
            crs.getClassResource("org.apache.cxf.jaxws.JaxWsServerFactoryBean") != null;
  }

  /**
   * A constant id string; getName returns the human-readable name.
   */
  public String getId() {
    return "cxf_plugin";
  }

  public String getName() {
    return "CXF Plugin";
  }

  /**
   * The description is an HTML list item fragment, not plain text.
   */
  public String getDescription() {
    return "<li>Tracks changes in the configuration of Apache CXF REST/WS applications.</li>";
  }

  /**
   * No author or website is reported: both this method and getWebsite return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}

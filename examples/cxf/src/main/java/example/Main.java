/*
 * Starts embedded Jetty with one CXF servlet mapped to every path, behind the host's request
 * filter. After the server starts, the servlet's bus becomes the default bus. The JAX-RS resource
 * at /rest and the SOAP endpoint at /soap then register relative addresses on that servlet. This
 * order matters: the bus is read from the servlet only after server.start() has initialized it.
 */
package example;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.xml.ws.Endpoint;

import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.zeroturnaround.javarebel.RequestFilter;

/**
 * A CXF application in embedded Jetty: a JAX-RS resource under /rest and a JAX-WS service under
 * /soap, served by one CXFNonSpringServlet, behind the host's request filter.
 */
public class Main {

  public static void main(String[] args) throws Exception {
    // The port comes from the system property "port" and defaults to 8080; join() blocks until the
    // server stops.
    start(Integer.getInteger("port", 8080)).join();
  }

  public static Server start(int port) throws Exception {
    Server server = new Server(port);
    ServletContextHandler context = new ServletContextHandler();
    context.addFilter(RequestFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    CXFNonSpringServlet servlet = new CXFNonSpringServlet();
    ServletHolder holder = new ServletHolder(servlet);
    // A non-negative init order makes the servlet initialize during server.start(), not on its
    // first request.
    holder.setInitOrder(1);
    context.addServlet(holder, "/*");
    server.setHandler(context);
    server.start();

    BusFactory.setDefaultBus(servlet.getBus());
    JAXRSServerFactoryBean rest = new JAXRSServerFactoryBean();
    rest.setResourceClasses(HelloResource.class);
    rest.setAddress("/rest");
    rest.create();
    Endpoint.publish("/soap", new GreeterImpl());
    // The actual port is printed, and the tests wait for this line as their ready signal.
    System.out.println("Started on port " + server.getURI().getPort());
    return server;
  }
}

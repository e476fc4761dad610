/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * The host's request hook: reloads changed classes, then runs the request listeners around the
 * request. The host does this before the container picks the filters and servlet of a request; a
 * filter comes after that, so a request that reloaded classes is dispatched again, to what
 * serves its path now (a web app may have re-deployed its services).
 */
public class RequestFilter implements Filter {

  public void init(FilterConfig config) {}

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    boolean reloaded = ReloaderFactory.getInstance().checkAll();
    List<RequestListener> listeners = RequestIntegrationFactory.getInstance().getRequestListeners();
    for (RequestListener listener : listeners) {
      listener.rawRequest(request, response, null);
    }
    for (RequestListener listener : listeners) {
      listener.beforeRequest();
    }
    try {
      if (reloaded && request instanceof HttpServletRequest) {
        HttpServletRequest http = (HttpServletRequest) request;
        String query = http.getQueryString() == null ? "" : "?" + http.getQueryString();
        request.getRequestDispatcher(http.getRequestURI().substring(http.getContextPath().length()) + query).forward(request, response);
      } else {
        chain.doFilter(request, response);
      }
    } finally {
      for (RequestListener listener : listeners) {
        listener.requestFinally();
      }
    }
  }

  public void destroy() {}
}

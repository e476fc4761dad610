package org.zeroturnaround.javarebel.integration.cxf;

/**
 * Helpers for the code that RESTServiceCBP adds to TomEE's RESTService.
 */
public class RESTServiceUtil {

  /**
   * Whether a deployed REST service of the given webapp belongs to the web app with that context
   * root. A leading "/" does not count: "/api" and "api" are the same.
   */
  public static boolean isInWebApp(String contextRoot, String webapp) {
    return withoutSlash(contextRoot).equals(withoutSlash(webapp));
  }

  private static String withoutSlash(String path) {
    if (path == null) {
      return "";
    }
    return path.startsWith("/") ? path.substring(1) : path;
  }
}

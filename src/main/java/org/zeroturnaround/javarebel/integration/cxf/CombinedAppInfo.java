package org.zeroturnaround.javarebel.integration.cxf;

/**
 * A TomEE AppInfo and one of its WebAppInfos. Typed Object, as the TomEE classes are not visible
 * to the plugin.
 */
public class CombinedAppInfo {

  private final Object appInfo;
  private final Object webAppInfo;

  public CombinedAppInfo(Object appInfo, Object webAppInfo) {
    this.appInfo = appInfo;
    this.webAppInfo = webAppInfo;
  }

  public Object getAppInfo() {
    return appInfo;
  }

  public Object getWebAppInfo() {
    return webAppInfo;
  }
}

package org.zeroturnaround.javarebel.integration.cxf;

/**
 * A class resource info that knows the service factory bean that created it.
 */
public interface JrClassResourceInfo {

  public void setJrJAXRSServiceFactoryBean(JrJAXRSServiceFactoryBean jrJAXRSServiceFactoryBean);

  public JrJAXRSServiceFactoryBean getJrJAXRSServiceFactoryBean();

}

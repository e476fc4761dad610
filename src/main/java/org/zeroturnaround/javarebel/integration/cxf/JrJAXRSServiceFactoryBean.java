package org.zeroturnaround.javarebel.integration.cxf;

/**
 * A JAX-RS service factory bean that re-creates its resource model and tracks its sub-resource
 * classes.
 */
public interface JrJAXRSServiceFactoryBean {

  public void jrCreate();

  public void jrAddSubResourceClass(Class cls);

}

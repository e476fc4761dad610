package org.zeroturnaround.javarebel.integration.cxf;

import org.apache.cxf.jaxrs.lifecycle.ResourceProvider;

/**
 * Contract for an object that can be re-created in place and can return the ResourceProvider for a
 * given resource class.
 */
public interface JrReCreator {

  public void jrReCreate();

  public ResourceProvider jrGetResourceProviderFor(Class klazz);
  
}

/*
 * Declares a no-argument re-create hook and a per-class lookup returning an Object.
 */
package org.zeroturnaround.javarebel.integration.cxf;

public interface JrReCreator {

  public void jrReCreate();

  public Object jrGetResourceProviderFor(Class klazz);
  
}

package org.zeroturnaround.javarebel.integration.cxf;

/**
 * A factory bean that can rebuild what it created after its classes are reloaded.
 */
public interface Reloadable {

  public void reload();

}

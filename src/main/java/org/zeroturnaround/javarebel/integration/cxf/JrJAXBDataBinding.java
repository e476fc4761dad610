package org.zeroturnaround.javarebel.integration.cxf;

import java.util.Set;

/**
 * A JAXB data binding that tells the classes of its context.
 */
public interface JrJAXBDataBinding {

  public Set getContextClasses();

}

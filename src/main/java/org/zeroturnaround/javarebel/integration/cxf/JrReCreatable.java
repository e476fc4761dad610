package org.zeroturnaround.javarebel.integration.cxf;

/**
 * Holds the JrReCreator to call back when it is re-created.
 */
public interface JrReCreatable {

  public void jrRegister(JrReCreator target);

  public JrReCreator getJrReCreator();

}

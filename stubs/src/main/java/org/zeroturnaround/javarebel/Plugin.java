/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();
  boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource);
  String getId();
  String getName();
  String getDescription();
  String getAuthor();
  String getWebsite();
}

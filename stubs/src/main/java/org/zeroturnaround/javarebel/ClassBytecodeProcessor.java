/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  /** Returns the bytes to define in place of the given ones. */
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}

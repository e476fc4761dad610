/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Hands the class to process(ClassPool, ClassLoader, CtClass) with a pool that sees the defining
 * loader and the plugin's loader. A processor that throws leaves the class as it was.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      if (cl != null) {
        cp.appendClassPath(new LoaderClassPath(cl));
      }
      cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Throwable t) {
      LoggerFactory.getLogger("Integration").error("Processor " + getClass().getName() + " failed on " + className + ": " + t);
      return bytecode;
    }
  }
}

/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    for (CtField f : ctClass.getDeclaredFields()) {
      if (f.getName().equals(name)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredField(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredField(ctClass, name);
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, name);
  }

  /** The first declared method of that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  /** The declared method of that name whose descriptor starts with the given one, or null. */
  public static CtMethod getDeclaredMethodByDescriptor(CtClass ctClass, String name, String descriptor) throws NotFoundException {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getSignature().startsWith(descriptor)) {
        return m;
      }
    }
    return null;
  }

  /** Replaces each call of the named method with the given code. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String code;

    public MethodCallReplaceEditor(String methodName, String code) {
      this.methodName = methodName;
      this.code = code;
    }

    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(code);
      }
    }
  }
}

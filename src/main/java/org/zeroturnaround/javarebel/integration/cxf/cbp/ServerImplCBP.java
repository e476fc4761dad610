/*
 * Makes the server implementation class implement JrReCreatable by adding a jrReCreator field with
 * jrRegister as its setter and getJrReCreator as its getter.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.cxf.JrReCreatable;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ServerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
				
		ctClass.addInterface(cp.get(JrReCreatable.class.getName()));
		
		// Stays null until jrRegister is called, and each later call replaces the earlier target,
		// so callers of getJrReCreator must handle null.
		ctClass.addField(CtField.make("private JrReCreator jrReCreator = null;", ctClass));		
		ctClass.addMethod(CtNewMethod.make("public void jrRegister(JrReCreator target) { " +
				"  this.jrReCreator=target; " +
				"}", ctClass)); 		
		ctClass.addMethod(CtNewMethod.make(
				"public JrReCreator getJrReCreator() { " +
				"  return jrReCreator; " +
				"}", ctClass));
	}
}

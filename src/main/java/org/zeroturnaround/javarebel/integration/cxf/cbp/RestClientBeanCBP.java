/*
 * Makes the client bean's create method return ReloadableRestClient.createWrapper, built from the
 * client interface, the bean and create's first argument, whenever shouldWrap is true; otherwise
 * create runs unchanged.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RestClientBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
		ctClass.getDeclaredMethod("create").insertBefore(
				"if (ReloadableRestClient.shouldWrap()) {" +
				"  return ReloadableRestClient.createWrapper(this.clientInterface, this, $1);" +
				"}");
		
	}

}

/*
 * Records, per listener built in createRsHttpListener, the Tomcat context and the servlet mapping
 * pattern or filter map installed for it, and undoes them when removeListener returns that
 * listener. Two edits wrap the addServletMapping and addFilterMap calls and fill three maps keyed
 * by the listener variable; code appended to removeListener takes the entries out again and
 * removes the matching filter map, or the child servlet and its mapping, from the context. The
 * FilterMap class name is chosen from the package present, and cached output is keyed on the same
 * test.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class TomcatRsRegistryCBP extends AbstractCBP {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		
		addLogger(cp, ctClass);
		
		ctClass.addField(CtField.make("private Map jrContexts = new HashMap();", ctClass));
		ctClass.addField(CtField.make("private Map jrFilterMaps = new HashMap();", ctClass));
		ctClass.addField(CtField.make("private Map jrServletMappings = new HashMap();", ctClass));
				
		// remember state
		ctClass.getDeclaredMethod("createRsHttpListener")
			.instrument(new JavassistUtil.MethodCallReplaceEditor(
					"addServletMapping",
					"{" +
					"  $_ = $proceed($$);" +
					"  jrContexts.put(listener, $0); " +
					"  jrServletMappings.put(listener, $1);" +
					"}")); 
		// A second pass over the same method; both edits read a variable named listener, which
		// createRsHttpListener must have in scope.
		ctClass.getDeclaredMethod("createRsHttpListener")
			.instrument(new JavassistUtil.MethodCallReplaceEditor(
					"addFilterMap",
					"{" +
					"  $_ = $proceed($$);" +
					"  jrFilterMaps.put(listener, $1); " +
					"  jrContexts.put(listener, $0); " +
					"}"));
		
		// the FilterMap package differs between Tomcat versions
		String filterMapClass;
		// Chooses the class name used in the cast generated below, so the cast compiles against
		// whichever package is present.
		if (JavassistUtil.hasClass(cp, "org.apache.catalina.deploy.FilterMap")) {
			filterMapClass = "org.apache.catalina.deploy.FilterMap";
		}
		else {
			filterMapClass = "org.apache.tomcat.util.descriptor.web.FilterMap";
		}
		
		CtMethod method = ctClass.getDeclaredMethod("removeListener");
		// $_ is the listener removeListener returned; null means nothing was removed. All three
		// entries are removed whichever branch runs. A filter map wins; otherwise, with a context
		// and pattern known, the child named "rest_" plus the listener's hashCode, such as
		// "rest_12345", is removed along with the pattern.
		method.insertAfter(
			"{" +
			"  if ($_ != null) {" +
			"    String pattern = (String) jrServletMappings.remove((Object)$_);" +
			"    org.apache.catalina.core.StandardContext context = (org.apache.catalina.core.StandardContext) jrContexts.remove((Object)$_);" +			
			"    " + filterMapClass + " filterMap = (" + filterMapClass + ") jrFilterMaps.remove((Object)$_);" +
			"    if (filterMap != null) {" +
			"      jrLogger.info(\"Removing filter mapping: {}, {}\", context, filterMap);" +
			"      context.removeFilterMap(filterMap);" +
			"    } else if (context != null && pattern != null) {" +
			"      String name = \"rest_\" + $_.hashCode();" +
			"      jrLogger.info(\"Removing servlet mapping: {}, {}\", context, name);" +
			"      context.removeChild(context.findChild(name));" +
			"      context.removeServletMapping(pattern);" +			
			"    }" +
			"  }" +
			"}");		
	}
	
	@Override
	protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		
		// The FilterMap class name compiled into the bytecode depends on this test, so it forms
		// the cache key.
		return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(JavassistUtil.hasClass(cp, "org.apache.catalina.deploy.FilterMap"));
	}	
}

/*
 * Rewrites the REST service class as it loads so that it becomes a class event listener: when a
 * recorded resource class is reloaded, the web app that deployed it is undeployed and deployed
 * again. Hooks placed around deployment calls register each resource class with ReloaderFactory
 * and record it in a static weak map from class to a weak reference to its WebAppInfo.
 * onClassEvent looks the class up, and jrReCreateApplication finds the deployed app with the same
 * moduleId, removes its services through jrRemoveExistingWebApp, then calls
 * afterApplicationCreated again inside the CXFReloader reloading bracket. Which form of the hooks,
 * the membership test and the undeploy call is generated depends on the methods and fields the
 * loaded classes declare.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.cxf.CombinedAppInfo;
import org.zeroturnaround.javarebel.integration.cxf.RESTServiceUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class RESTServiceCBP extends AbstractCBP {

	@Override
	public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the source strings compiled below use short names, so they must be in
		// place before the first CtNewMethod.make or CtField.make.
		cp.importPackage("java.util");
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.apache.openejb.core");
		cp.importPackage("org.apache.openejb.server.rest");
		cp.importPackage("org.apache.openejb.assembler.classic");
		cp.importPackage("org.apache.openejb.assembler.classic.AppInfo");
		cp.importPackage("org.apache.openejb.assembler.classic.event");
		cp.importPackage(CombinedAppInfo.class.getName());

		// Added before the generated methods that log through jrLogger are compiled.
		addLogger(cp, ctClass);
		
		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_WEB; }", ctClass));
		// WeakHashMap keys do not keep the resource classes alive, and the WeakReference values do
		// not keep the WebAppInfo alive, so a lookup can yield a reference whose get returns null.
		ctClass.addField(CtField.make("private static final Map jrClassToWebAppInfo = new WeakHashMap();", ctClass));		
		// Checked at the start of each recreation; when shouldThrottle returns true the class
		// event is dropped.
		ctClass.addField(CtField.make("private final ReRunThrottler throttler = new ReRunThrottler(ConfigurationFactory.getInstance().getCheckInterval());", ctClass));
		
		// Scans every web app of every deployed application and returns the first whose moduleId
		// equals the new one, or null when none matches, in which case no recreation happens.
		ctClass.addMethod(CtNewMethod.make("private CombinedAppInfo jrGetExistingCombinedAppInfo(WebAppInfo newWebApp){" +
				"  for (Iterator it2 = deployedApplications.iterator(); it2.hasNext();) {" +
				"    AppInfo appInfo = (AppInfo) it2.next();" +
				"    for (Iterator it = appInfo.webApps.iterator(); it.hasNext();) {" +
				"      WebAppInfo existingWebAppInfo = (WebAppInfo) it.next();" +
				"      if (existingWebAppInfo.moduleId.equals(newWebApp.moduleId)) {" +
				"        return new CombinedAppInfo(appInfo, existingWebAppInfo);" +
				"      }" +
				"    }" +
				"  }" +
				"  return null;" +
				"}", ctClass));

		// Javassist resolves called methods when a body is compiled, so the helpers must be added
		// before jrReCreateApplication, which calls them.
		implementJrRemoveExistingWebApp(cp, ctClass);		
		
		// exitReloading sits in finally so the reloading state is left even when
		// afterApplicationCreated throws.
		ctClass.addMethod(CtNewMethod.make("private void jrReCreateWebApp(AppInfo appInfo, WebAppInfo webApp) {" +
				"  " + CXFReloader.class.getName() + ".getInstance().enterReloading();" +
				"  try {" +
				"    afterApplicationCreated(appInfo, webApp);" +
				"  }" +
				"  finally {" +
				"    " + CXFReloader.class.getName() + ".getInstance().exitReloading();" +
				"  }" +
				"}", ctClass));

		// A cleared weak reference reaches here as a null webApp and is ignored; a context root
		// "api" becomes "/api", while "/api" and null stay as they are. The old services are
		// removed before the redeploy, and a null newAppInfo, as passed from onClassEvent, means
		// the existing AppInfo is reused.
		ctClass.addMethod(CtNewMethod.make("public void jrReCreateApplication(WebAppInfo webApp, AppInfo newAppInfo) {" +
				"  if (webApp == null || throttler.shouldThrottle()) {" +
				"    return;" +
				"  }" +
				"  " +
				"  if (webApp.contextRoot != null && !webApp.contextRoot.startsWith(\"/\")) { " +
				"     webApp.contextRoot = \"/\" + webApp.contextRoot;" +
				"  }" +
				"  " +
				"  CombinedAppInfo existingCombinedAppInfo = jrGetExistingCombinedAppInfo(webApp);" +
				"  if (existingCombinedAppInfo == null) {" +
				"    return;" +
				"  }" +
				"  " +
				"  jrRemoveExistingWebApp(existingCombinedAppInfo, webApp);" +
				"  " +
				"  AppInfo appInfoToUse = newAppInfo == null ? (AppInfo) existingCombinedAppInfo.getAppInfo() : newAppInfo;" +
				"  " +
				"  jrReCreateWebApp(appInfoToUse, webApp);" +
				"}", ctClass));

		// The event type is not examined; classes never recorded in jrClassToWebAppInfo are
		// ignored.
		ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
				"  WeakReference weak = (WeakReference) jrClassToWebAppInfo.get(clazz);" +
				"  if (weak == null) return;" +
				"  jrReCreateApplication((WebAppInfo) weak.get(), null);" +
				"}", ctClass));

		// Any NotFoundException from a lookup in this block switches to the fallback
		// instrumentation in the catch.
		try {
			CtMethod appPrefix = ctClass.getDeclaredMethod("appPrefix");
			
		    // The copy takes an extra ClassEventListener parameter; insertBefore reads it as $3,
		    // which presumes appPrefix itself has two parameters.
		    CtMethod appPrefixCopy = CtNewMethod.copy(appPrefix, "_appPrefix", ctClass, null);
		    appPrefixCopy.addParameter(cp.get(ClassEventListener.class.getName()));
		    appPrefixCopy.addLocalVariable("cel", cp.get(ClassEventListener.class.getName())); // holds the listener passed as the extra parameter
		    appPrefixCopy.insertBefore("cel = $3;");
		    ctClass.addMethod(appPrefixCopy);
		    
		    // Each non-null getAnnotation result marks its receiver ($0) as a resource class: it
		    // is registered for reloads with a listener bound to the context class loader and
		    // mapped to a weak reference to the info variable in scope.
		    appPrefixCopy.instrument(new ExprEditor() {
		    	public void edit(MethodCall m) throws CannotCompileException {
		    		if (m.getMethodName().equals("getAnnotation")) {
		    			m.replace("$_ = $proceed($$);" +
		    					"if ($_ != null) {" +
		    					"  ReloaderFactory.getInstance().addClassReloadListener($0, " + ClassEventListenerUtil.class.getName() + ".bindContextClassLoader(cel));" +
		    					"  jrClassToWebAppInfo.put($0, new WeakReference(info));" +
		    					"}");
		    		}
		    	};
		    });
		    
			// Looked up by exact parameter types, so a different signature lands in the catch.
			CtMethod afterApplicationCreated = ctClass.getDeclaredMethod("afterApplicationCreated", cp.get(new String[] { "org.apache.openejb.assembler.classic.AppInfo", "org.apache.openejb.assembler.classic.WebAppInfo" }));

			// The deployed class is the first Class argument of deployPojo: the third in older TomEE,
			// the fourth in TomEE 8.
			final String clazzArg = "$" + (Arrays.asList(ctClass.getDeclaredMethod("deployPojo").getParameterTypes()).indexOf(cp.get(Class.class.getName())) + 1);
			// TomEE 8 deploys the resource classes of a web app together, as the classes of one
			// Application handed to deployApplication.
			CtMethod deployApplication = JavassistUtil.getDeclaredMethod(ctClass, "deployApplication");
			// indexOf is zero-based while Javassist parameters start at $1; for parameters
			// (String, Application) the index 1 becomes "$2". Null when the class has no
			// deployApplication.
			final String applicationArg = deployApplication == null ? null
					: "$" + (Arrays.asList(deployApplication.getParameterTypes()).indexOf(cp.get("javax.ws.rs.core.Application")) + 1);
			// One editor is shared by every instrumented method; its deployPojo and
			// deployApplication replacements refer to a variable named webApp, which must be in
			// scope in each of them.
			ExprEditor editor = new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ("appPrefix".equals(m.getMethodName())) {
						// route appPrefix through the instrumented copy
						m.replace("{" +
							"  $_ = _appPrefix($$, this);" +
							"}");
					}
					else if ("deployPojo".equals(m.getMethodName())) {
						// The deployed class is mapped to the calling method's webApp parameter.
						m.replace("$_ = $proceed($$);" +
							"ReloaderFactory.getInstance().addClassReloadListener(" + clazzArg + ", WeakUtil.weakCEL(this));" +
							"jrClassToWebAppInfo.put(" + clazzArg + ", new WeakReference(webApp));");
					}
					else if ("deployApplication".equals(m.getMethodName()) && applicationArg != null) {
						// Every class the Application returns from getClasses is registered and
						// mapped to the same web app.
						m.replace("$_ = $proceed($$);" +
							"for (Iterator it = " + applicationArg + ".getClasses().iterator(); it.hasNext();) {" +
							"  Class c = (Class) it.next();" +
							"  ReloaderFactory.getInstance().addClassReloadListener(c, WeakUtil.weakCEL(this));" +
							"  jrClassToWebAppInfo.put(c, new WeakReference(webApp));" +
							"}");
					}
				}
			};
			// appPrefix calls are routed to _appPrefix here, passing this as the listener.
			afterApplicationCreated.instrument(editor);
			// TomEE 8 deploys the pojos of a web app from fullServletDeployment.
			if (JavassistUtil.hasDeclaredMethod(ctClass, "fullServletDeployment")) {
				// Checked first so a missing method does not raise NotFoundException into the
				// fallback after afterApplicationCreated has been instrumented.
				ctClass.getDeclaredMethod("fullServletDeployment").instrument(editor);
			}
		} catch (NotFoundException e) {
			// Fallback: afterApplicationCreated is found by name alone, and one weak reference to
			// its second parameter is shared by every class recorded during that call.
			CtMethod m = ctClass.getDeclaredMethod("afterApplicationCreated");
			m.addLocalVariable("jrCel", cp.get(ClassEventListener.class.getName()));
			m.addLocalVariable("jrWeakInfo", cp.get(WeakReference.class.getName()));
			m.insertBefore("jrCel = null;" +
					"jrWeakInfo = new WeakReference($2);");
			
			m.instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					// jrCel is reassigned after each setContextClassLoader call, so registrations
					// use the listener bound to the loader set most recently.
					if ("setContextClassLoader".equals(m.getMethodName())) {
						// bind the listener to the context class loader just set
						m.replace("$_ = $proceed($$);" +
								"jrCel = " + ClassEventListenerUtil.class.getName() + ".bindContextClassLoader(this);");
					}
					else if ("getAnnotation".equals(m.getMethodName())) {
						// A non-null annotation marks the receiver class as a resource class of
						// this web app.
						m.replace("$_ = $proceed($$);" +
								"if ($_ != null) {" +
								"  ReloaderFactory.getInstance().addClassReloadListener($0, jrCel);" +
								"  jrClassToWebAppInfo.put($0, jrWeakInfo);" +
								"}");
					}
					else if ("deployPojo".equals(m.getMethodName())) {
						// the class argument position differs between versions
						try {
							// The class is taken as the second argument first; if that replacement
							// fails to compile it is taken as the third.
							m.replace("$_ = $proceed($$);" +
									"ReloaderFactory.getInstance().addClassReloadListener($2, jrCel);" +
									"jrClassToWebAppInfo.put($2, jrWeakInfo);");
						} catch (Exception e) {
							m.replace("$_ = $proceed($$);" +
									"ReloaderFactory.getInstance().addClassReloadListener($3, jrCel);" +
									"jrClassToWebAppInfo.put($3, jrWeakInfo);");
						}
					}
				}
			});
		}		
		ctClass.addField(CtField.make("private final Map jrListener = new HashMap();", ctClass));
		ctClass.addField(CtField.make("private final Map jrAddressInfo = new HashMap();", ctClass));		
	}

	/**
	 * The undeploy call form follows undeployRestObject's arity: one parameter takes the address
	 * only, otherwise the app id is passed as well.
	 */
	private void implementJrRemoveExistingWebApp(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
		String serviceClassName = "org.apache.openejb.server.rest.RESTService$DeployedService";
		
		// jrIsInWebApp must exist before jrRemoveExistingWebApp, which calls it, is compiled.
		implementJrIsWebApp(cp, ctClass, serviceClassName);

		CtMethod undeployMethod = ctClass.getDeclaredMethod("undeployRestObject");
		String undeploy;
		
		if (undeployMethod.getParameterTypes().length == 1) {
			undeploy = "undeployRestObject(service.address);";
		}
		else {
			undeploy = "undeployRestObject(existingAppInfo.appId, service.address);";
		}
		
		// Matching services are collected first and removed with removeAll after the loop, so
		// services is not changed while its iterator is in use; the old WebAppInfo is then dropped
		// from deployedWebApps.
		ctClass.addMethod(CtNewMethod.make("private void jrRemoveExistingWebApp(CombinedAppInfo existingCombinedAppInfo, WebAppInfo newWebAppInfo) {" +
				"  AppInfo existingAppInfo = (AppInfo) existingCombinedAppInfo.getAppInfo();" +
				"  WebAppInfo existingWebAppInfo = (WebAppInfo) existingCombinedAppInfo.getWebAppInfo();" +
				"  jrLogger.info(\"Clearing services for {}\", existingWebAppInfo.contextRoot);" +
				"  List toRemove = new ArrayList();" + 
				"  for (Iterator it2 = services.iterator(); it2.hasNext(); ) {" +
				"    " + serviceClassName + " service = (" + serviceClassName + ") it2.next(); " + 
				"    jrLogger.trace(\"   service: {}, {}, {}\", new Object[] {service.address, service.webapp, service.origin});" +
				"    if (jrIsInWebApp(existingAppInfo, newWebAppInfo, service)) { " +
				"      jrLogger.info(\"Undeploying service: {}, {}, {}\", new Object[] {service.address, service.webapp, service.origin});" +
				"      " + undeploy +
				"      toRemove.add(service); " + 
				"    }" + 
				"  }" + 
				"  services.removeAll(toRemove); " + 
				"  deployedWebApps.remove(existingWebAppInfo);" + 
				"}", ctClass));		
	}

	/**
	 * When DeployedService has an appId field, membership is decided by its isInWebApp, using the
	 * app field's appId if the class has one and the existing AppInfo's otherwise; without it the
	 * new context root is compared with service.webapp through RESTServiceUtil.
	 */
	private void implementJrIsWebApp(final ClassPool cp, final CtClass ctClass, String serviceClassName) throws NotFoundException, CannotCompileException {
		boolean isJaxrsFixed = JavassistUtil.hasDeclaredField(cp.get(serviceClassName), "appId");
		if (isJaxrsFixed) {
			if (JavassistUtil.hasDeclaredField(ctClass, "app")) {
				ctClass.addMethod(CtNewMethod.make("private boolean jrIsInWebApp(AppInfo existingAppInfo, WebAppInfo newWebAppInfo, " + serviceClassName + " service) {" +
						"  return service.isInWebApp(app.appId, newWebAppInfo);" +
						"}", ctClass));				
			}
			else {
				ctClass.addMethod(CtNewMethod.make("private boolean jrIsInWebApp(AppInfo existingAppInfo, WebAppInfo newWebAppInfo, " + serviceClassName + " service) {" +
						"  return service.isInWebApp(existingAppInfo.appId, newWebAppInfo);" +
						"}", ctClass));				
			}
		}
		else { // jaxrs.fixed == false
			ctClass.addMethod(CtNewMethod.make("private boolean jrIsInWebApp(AppInfo existingAppInfo, WebAppInfo newWebAppInfo, " + serviceClassName + " service) {" +
					"  return " + RESTServiceUtil.class.getName() + ".isInWebApp(newWebAppInfo.contextRoot, service.webapp);" +
					"}", ctClass));	
		}
	}
	
	@Override
	protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
		
		// The generated bytecode depends on whether DeployedService declares appId, so cached
		// results are keyed on that flag.
		return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredField(cp, "org.apache.openejb.server.rest.RESTService$DeployedService", "appId"));
	}	
}

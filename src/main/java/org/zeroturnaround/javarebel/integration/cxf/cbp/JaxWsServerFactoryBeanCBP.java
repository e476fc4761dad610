/*
 * Rewrites CXF JaxWsServerFactoryBean so that a created JAX-WS server can be refreshed after its
 * service classes change. After create(), a factory whose service bean class is reloadable
 * registers with CXFReloader and listens for changes to the reloadable hierarchy of that class and
 * to the JAXB context classes. The returned server is mapped to its factory in a static weak map.
 * Class events only set a volatile dirty flag; reload() later rebuilds the service and endpoint
 * and copies their state into the running server. Optional code fragments depend on which CXF
 * types and methods exist, and the caching policy is keyed on the same probes.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.cxf.JrJAXBDataBinding;
import org.zeroturnaround.javarebel.integration.cxf.Reloadable;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassEventListenerUtil;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Instruments JaxWsServerFactoryBean.
 */
public class JaxWsServerFactoryBeanCBP extends AbstractCBP {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.cxf.interceptor");
    cp.importPackage("org.apache.cxf.common.util");
    cp.importPackage("org.apache.cxf.databinding");
    cp.importPackage("org.apache.cxf.jaxb");
    cp.importPackage("org.apache.cxf.service");
    cp.importPackage("org.apache.cxf.service.factory");
    cp.importPackage("org.apache.cxf.service.model");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // add own logger
    addLogger(cp, ctClass);
    // add method to get service bean class
    ctClass.addMethod(CtNewMethod.make("public Class getJrServiceBeanClass() {" +
        "  Class klass = null;" +
        "  if (getServiceBean() instanceof Class) {" +
        "    klass = (Class)getServiceBean();" +
        "  } else if (getServiceBean() != null) {" +
        "    klass = getServiceBean().getClass();" +
        "  }" +
        "  return klass;" +
        "}", ctClass));

    // add fields
    ctClass.addField(CtField.make("private " + CXFReloader.class.getName() + " reloader;", ctClass));
    // Shared by all instances. Keys are the Server objects returned by create() and are weakly
    // held; values point to the factory that created them, and reload() scans this map when
    // getServer() returns null.
    ctClass.addField(CtField.make("private static Map jrServerToFactory = new WeakHashMap();", ctClass));

    // Must come before implementReloadable, because the reload() source reads the _dirty field
    // that this call adds and would otherwise fail to compile.
    implementClassEventListener(cp, ctClass);
    implementReloadable(cp, ctClass);
    
    // $_ is the Server returned by create(). The reloader == null test registers the listener only
    // on the first qualifying create() call, while the map entry is added on every call with a
    // reloadable bean class. The HashSet removes classes shared between the bean hierarchy and the
    // JAXB context classes.
    ctClass
        .getDeclaredMethod("create", cp.get(new String[0]))
        .insertAfter(
            "if (reloader == null && ReloaderFactory.getInstance().isReloadableClass(getJrServiceBeanClass())) {" +
            "  reloader = " + CXFReloader.class.getName() + ".getInstance((" + Reloadable.class.getName() + ")this);" + 
            "  Set allClasses = new HashSet();" +
            "  allClasses.addAll(ReloaderUtil.getReloadableClassHierarchy(getJrServiceBeanClass()));" +
            "  DataBinding b = $_.getEndpoint().getService().getDataBinding();"+
            "  if (b instanceof " + JrJAXBDataBinding.class.getName() + ") {" + 
            "    Set classes = ((" + JrJAXBDataBinding.class.getName() + ")b).getContextClasses();" +
            "    allClasses.addAll(ReloaderUtil.getReloadableClassHierarchies(classes));" +
            "  }" +
            "  Reloader r = ReloaderFactory.getInstance();" +
            "  jrLogger.trace(\"Listening for class change : {} with \" + allClasses.size() + \" classes\", getJrServiceBeanClass());" +
            "  ClassEventListener cel = " + ClassEventListenerUtil.class.getName() + ".bindContextClassLoader($0);" +
            "  r.addClassReloadListener((Class[])allClasses.toArray(new Class[allClasses.size()]), cel);" +
            "}" +
            "if (ReloaderFactory.getInstance().isReloadableClass(getJrServiceBeanClass())) {" +
            "  jrServerToFactory.put($_, this);" +
            "}"
            );
  }
  
  /**
   * The generated reload() returns at once when _dirty is false and a reloader exists, so a
   * factory that never registered runs regardless of the flag. Otherwise it clears the JAXB cache
   * if found, rebuilds service and endpoint, and finds the server through getServer() or the first
   * map entry whose value is this factory. The new invoker is kept only when it is non-null and of
   * the old invoker's class; otherwise the old one is reused. The finally block resets _dirty even
   * after the early error returns.
   */
  private void implementReloadable(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(Reloadable.class.getName()));

    // Stays empty when neither cache class exists; the common.jaxb location is tried only when the
    // first probe fails.
    String clearCache = "";
    try {
      cp.get("org.apache.cxf.jaxb.JAXBContextCache");
      clearCache = "org.apache.cxf.jaxb.JAXBContextCache.clearCaches();";
    } catch (NotFoundException nfe) {};
    if ("".equals(clearCache)) {
      try {
        cp.get("org.apache.cxf.common.jaxb.JAXBContextCache");
        clearCache = "org.apache.cxf.common.jaxb.JAXBContextCache.clearCaches();";
      } catch (NotFoundException nfe) {};
    }

    // The data binding is reset before create() unless ReflectionServiceFactoryBean is present
    // without a declared createDefaultDataBinding.
    String clearDataBinding = "getServiceFactory().setDataBinding(null);";
    CtClass c = cp.getOrNull("org.apache.cxf.service.factory.ReflectionServiceFactoryBean");
    if (c != null) {
      if (!JavassistUtil.hasDeclaredMethod(c, "createDefaultDataBinding")) {
        clearDataBinding = "";
      }
    }
    
    // recreates the service and endpoint and copies the new state into the running server
    ctClass.addMethod(CtNewMethod.make("public void reload() {" +
      "  if (!_dirty && reloader != null) return;" + // skip unless a class event marked this dirty
      "  StopWatch sw = jrLogger.createStopWatch(\"JaxWs-ReCreate\");" +
      "  try {" +
      "    jrLogger.info(\"Refreshing jaxws deployments: {}\", MiscUtil.identityToString(this)); " +
      "    " + clearCache +
      "    Service olds = getServiceFactory().getService();" +
      "    if (olds == null) {" +
      "      jrLogger.error(\"Can't reload JAX-WS: olds == null \" + this);" +
      "      return;" + 
      "    }" +
      clearDataBinding +
      "    Service news = getServiceFactory().create();" +
      "    org.apache.cxf.endpoint.Endpoint ep = createEndpoint();" +
      "    Set annotatedClasses = new HashSet();" +
      "    Class cls = ClassHelper.getRealClass(getServiceBean());" +
      "    if (cls != null) annotatedClasses.add(cls);" +
      "    Class serviceClass = getServiceClass();" +
      "    if (serviceClass != null) annotatedClasses.add(serviceClass);" +
      "    AnnotationInterceptors provider = new AnnotationInterceptors((Class[]) annotatedClasses.toArray(new Class[0]));" +
      "    initializeAnnotationInterceptors(provider, ep);" +
      "    org.apache.cxf.endpoint.Server _server = getServer();" +
      // Only Spring and Blueprint factories hold their server; the others are found in the map.
      "    for (Iterator it = jrServerToFactory.keySet().iterator(); _server == null && it.hasNext();) {" +
      "      Object s = it.next();" +
      "      if (jrServerToFactory.get(s) == this) _server = (org.apache.cxf.endpoint.Server) s;" +
      "    }" +
      "    if (_server == null) {" +
      "      jrLogger.error(\"Can't reload JAX-WS: _server == null \" + this);" +
      "      return;" + 
      "    }" +
      "    " + CXFReloader.class.getName() + ".getInstance().copyFieldValues(ep.getEndpointInfo().getService(), _server.getEndpoint().getEndpointInfo().getService());" +
      "    " + CXFReloader.class.getName() + ".getInstance().copyFieldValues(ep, _server.getEndpoint());" +
      ((JavassistUtil.hasDeclaredMethod(cp, "org.apache.cxf.service.factory.AbstractServiceFactoryBean", "sendEvent")) ?
        "getServiceFactory().sendEvent(FactoryBeanListener.Event.SERVER_CREATED, new Object[]{_server, getServiceBean(), getJrServiceBeanClass()});" : "") +
      "    olds.setDataBinding(news.getDataBinding());" +
      "    if (news.getInvoker() == null)" +
      "      news.setInvoker(olds.getInvoker());" +
      "    else if (news.getInvoker().getClass() != olds.getInvoker().getClass())" +
      "      news.setInvoker(olds.getInvoker());" +
      "    " + (isCxf2(ctClass) ? "applyFeatures();" : "") +
      "  } finally {" +
      "    sw.stop();" +
      "    _dirty = false;" + 
      "  }" +
      "}"
      , ctClass));
  }

  /**
   * Events only set the flag, so several class events before the next reload() lead to a single
   * rebuild.
   */
  private void implementClassEventListener(ClassPool cp, CtClass ctClass)
  throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return ClassEventListener.PRIORITY_CORE - 900;" +
        "}"
        , ctClass));
    // volatile makes a write by onClassEvent visible to a reload() running on another thread.
    ctClass.addField(CtField.make("private volatile boolean _dirty = false;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class clazz) {" +
        "  jrLogger.trace(\"Setting _dirty=true in {}\", this);" +
        "  _dirty = true;" +
        "}"
        , ctClass));
  }

  /**
   * getMethod also searches superclasses, so an inherited no-argument applyFeatures counts; a
   * missing one yields false.
   */
  private boolean isCxf2(CtClass ctClass) {
    try {
      ctClass.getMethod("applyFeatures", "()V");
      return true;
    } catch (NotFoundException nfe) {
      return false;
    }
  }

  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on the five probes that choose the optional fragments in reload().
    // A cached class is therefore reused only where the same flags, and so the same generated
    // code, apply.
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(new boolean[] {
        JavassistUtil.hasDeclaredMethod(cp, "org.apache.cxf.jaxb.JAXBContextCache", "clearCaches"),
        JavassistUtil.hasDeclaredMethod(cp, "org.apache.cxf.common.jaxb.JAXBContextCache", "clearCaches"),
        JavassistUtil.hasDeclaredMethod(cp, "org.apache.cxf.service.factory.ReflectionServiceFactoryBean", "createDefaultDataBinding"),
        JavassistUtil.hasDeclaredMethod(cp, "org.apache.cxf.service.factory.AbstractServiceFactoryBean", "sendEvent"),
        isCxf2(cp.getOrNull("org.apache.cxf.jaxws.JaxWsServerFactoryBean"))
    });
  }

}

/*
 * Rewrites a CXF JAX-RS service factory bean class at load time with Javassist so that it can
 * rebuild its resource model after classes change. The setters are patched to record the beans,
 * the class list and the single class they receive. Injected methods replay those recordings, call
 * create() and notify a registered JrReCreator. Each constructed instance registers with
 * ReloadedClassCollector and CXFReloader. On reload(), the collected changed classes are matched
 * against the recorded classes, and a match triggers the rebuild. Each ClassResourceInfo that is a
 * JrClassResourceInfo gets a back-reference to the factory that created it.
 */
package org.zeroturnaround.javarebel.integration.cxf.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.cxf.CXFReloader;
import org.zeroturnaround.javarebel.integration.cxf.JrJAXRSServiceFactoryBean;
import org.zeroturnaround.javarebel.integration.cxf.JrReCreatable;
import org.zeroturnaround.javarebel.integration.cxf.Reloadable;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Instruments JAXRSServiceFactoryBean.
 */
public class JAXRSServiceFactoryBeanCBP extends AbstractCBP {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the injected source strings against these imports, so simple names such
    // as Logger, ClassResourceInfo or ReloadedClassCollector resolve only because these calls come
    // before the make() calls below.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.apache.cxf.jaxrs");
    cp.importPackage("org.apache.cxf.jaxrs.model");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.cxf");
    cp.importPackage("org.zeroturnaround.javarebel.reloadinfo");

    // add fields for logger, recreate on reload and track resource classes
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"CXF\");", ctClass));

    // Stays null until setResourceClassesFromBeans runs, and then holds the caller's own list
    // reference rather than a copy.
    ctClass.addField(CtField.make("private List jrResourceBeans;", ctClass));
    // Final and initialised here, so it is never null; it accumulates distinct classes over every
    // setResourceClasses call.
    ctClass.addField(CtField.make("private final List jrResourceClasses = new ArrayList();", ctClass));
    ctClass.addField(CtField.make("private Class jrResourceClass;", ctClass)); 
    // Filled only through jrAddSubResourceClass and read only by jrShouldReCreate.
    ctClass.addField(CtField.make("private final List jrSubResourceClasses = new ArrayList();", ctClass));
    // Single slot set by jrRegister; a later registration replaces the earlier target.
    ctClass.addField(CtField.make("private JrReCreator jrReCreator;", ctClass));
    ctClass.addInterface(cp.get(JrReCreatable.class.getName()));
    ctClass.addInterface(cp.get(Reloadable.class.getName()));
    ctClass.addInterface(cp.get(JrJAXRSServiceFactoryBean.class.getName()));
    
    // Must run before the setResourceClass lookup further down, because it adds the stub that the
    // lookup needs when the class declares no such method.
    implementReloadListener(cp, ctClass);
    addReloadListenerToConstructors(ctClass);

    // remember the beans and guard the add / setResourceProvider calls against null
    CtMethod m = ctClass.getDeclaredMethod("setResourceClassesFromBeans");
    m.insertBefore("jrResourceBeans = $1;");
    // Matches every call named add inside the method, whatever the receiver type, and skips it
    // when its first argument is null.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("add")) {
          m.replace("if ($1 != null) {" +
          "   $_ = $proceed($$);" +
          "}");
        }
      }
    });
    // Here the guard is on $0, the call's receiver, so setResourceProvider is skipped when the
    // object it would be called on is null.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("setResourceProvider")) {
          m.replace("if ($0 != null) {" +
          "   $proceed($$);" +
          "}");
        }
      }
    });
    
    m = ctClass.getDeclaredMethod("setResourceClasses", cp.get(new String[] {List.class.getName()}));
    // Before the original body runs, each passed class is recorded once, and existing infos with
    // the same class name are dropped so that a replay does not duplicate them. Example: the infos
    // hold one for Foo and [Foo] is passed again, so the old Foo info is removed before the body
    // adds a fresh one. When jrCreate passes jrResourceClasses itself, the contains check keeps
    // the list from being modified while it is being iterated.
    m.insertBefore("List duplicateCRIs = new ArrayList();" +
      "for (Iterator it = $1.iterator(); it.hasNext();) {" +
        "  Class t = (Class) it.next();" +
        "  if (!jrResourceClasses.contains(t)) {" +
        "    jrResourceClasses.add(t); " +
        "  }" +
        "  for (Iterator it2 = classResourceInfos.iterator(); it2.hasNext();) {" +
        "    ClassResourceInfo cri = (ClassResourceInfo) it2.next();" +
        "    if (cri.getResourceClass().getName().equals(t.getName())) duplicateCRIs.add(cri);" +
        "  }" +
        "}" +
        "classResourceInfos.removeAll(duplicateCRIs);" +
      "jrLogger.trace(\"Monitor resource classes from the list \" + jrResourceClasses + \" added a max of \" + $1.size());");
    
    m = ctClass.getDeclaredMethod("setResourceClass");
    m.insertBefore("jrResourceClass = $1;");
  }

  /**
   * Constructors that delegate to this(...) are skipped, so each instance runs the registration
   * code once, at the normal exit of the super-calling constructor.
   */
  protected void addReloadListenerToConstructors(CtClass ctClass) throws CannotCompileException {
    for (CtConstructor c : ctClass.getConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter("jrLogger.trace(\"Start listen JRebel reload messages...\");" +
            "ReloadedClassCollector.getReloadedClasses(this);" +
            CXFReloader.class.getName() + ".getInstance($0);");
      }
    }
  }

  private void implementReloadListener(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    // $0 is the factory itself; the info log names both objects by identity.
    ctClass.addMethod(CtNewMethod.make("public void jrRegister(JrReCreator target) {" +
        "   jrLogger.info(\"Add call-back from {} to {}\", MiscUtil.identityToString($0), MiscUtil.identityToString(target));" +
        "  this.jrReCreator = target;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public JrReCreator getJrReCreator() { " +
        " return jrReCreator; }", ctClass));

    if (!JavassistUtil.hasDeclaredMethod(ctClass, "setResourceClass")) {
      // add a no-op stub so that jrCreate can always call it
      ctClass.addMethod(CtMethod.make("private void setResourceClass(Class c) { }", ctClass));
    }
    
    // jrCreate must know all the resources
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void jrCreate() {" +
                "  if (jrResourceBeans != null || jrResourceClasses != null || jrResourceClass != null) {"+
                "    synchronized(this) {" +
                "      classResourceInfos.clear();" +
                "      if (jrResourceBeans != null) {" +
                "        setResourceClassesFromBeans(jrResourceBeans);" +
                "      }" +
                "      if (jrResourceClasses != null) {" +
                "        setResourceClasses(jrResourceClasses);" +
                "      }" +
                "      if (jrResourceClass != null) {" +
                "        setResourceClass(jrResourceClass);" +
                "      }" +
                "      create();" + // super.create()
                "      if (jrReCreator != null) {" +
                "        jrReCreator.jrReCreate();" +
                "      }" +
                "    }" +
                "  }" +
                "}"
            , ctClass));

    // also takes sub-resources into consideration
    ctClass.addMethod(CtNewMethod.make("public boolean jrShouldReCreate(Class clazz) {" +
        "  if (jrResourceClass != null && clazz.isAssignableFrom(jrResourceClass))" +
        "    return true;" +
        "  if (jrResourceBeans != null) {" +
        "    for (Iterator it = jrResourceBeans.iterator(); it.hasNext(); ) {" +
        "      Object obj = it.next();" +
        "      if (clazz.isAssignableFrom(obj.getClass())) {" +
        "        return true;" +
        "      }" +
        "    }" +      
        "  }" +
        "  if (jrResourceClasses != null) {" +
        "    for (Iterator it2 = jrResourceClasses.iterator(); it2.hasNext(); ) {" +
        "      Class resourceClass = (Class)it2.next();" +
        "      if (clazz.isAssignableFrom(resourceClass)) {" +
        "        return true;" +
        "      }" +
        "    }" +      
        "  }" +
        "  for (Iterator it3 = jrSubResourceClasses.iterator(); it3.hasNext(); ) {" +
        "    Class subResourceClass = (Class)it3.next();" +
        "    if (clazz.isAssignableFrom(subResourceClass)) {" +
        "      return true;" +
        "    }" +
        "  }" +
        "  return false;" +
        "}", ctClass));
    
    // Any changed class that is the same as, or a supertype of, a recorded resource bean's class,
    // resource class or sub-resource class triggers a rebuild. Example: changing interface Api
    // with recorded class ApiImpl makes isAssignableFrom true. The || short-circuits, so after the
    // first match the remaining classes are no longer tested. The stopwatch is stopped in finally
    // even if jrCreate throws.
    ctClass.addMethod(CtNewMethod.make("public void reload() {" +
        "  StopWatch sw = jrLogger.createStopWatch(\"jaxrs-recreate\");" +
        "  try {" +
        "    boolean recreate = false;" +
        "    Iterator it = ReloadedClassCollector.getReloadedClasses(this).keySet().iterator();" +
        "    while (it.hasNext()) {" +
        "      Class clazz = (Class)it.next();" +
        "      recreate = recreate || jrShouldReCreate(clazz);" +
        "    }" +
        "    if (recreate) {" +
        "      jrCreate();" + 
        "    }" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}"
        , ctClass));

    // Duplicate classes are ignored, so repeated registration neither grows the list nor logs
    // again.
    ctClass.addMethod(CtNewMethod.make("public void jrAddSubResourceClass(Class cls) {" +
      "  if (!jrSubResourceClasses.contains(cls)) {" +
      "    jrSubResourceClasses.add(cls);" +
      "    jrLogger.trace(\"Monitor sub-resource class {}\", cls);" +
      "  }" +
      "}", ctClass));

    // The helper returns null when the class does not declare this method, and in that case only
    // setResourceClassesFromBeans is instrumented.
    CtMethod createResourceInfo = JavassistUtil.getDeclaredMethod(ctClass, "createResourceInfo");
    if (createResourceInfo != null) {
      createResourceInfo.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          editResourceUtilsCreateClassResourceInfo(m);
        }
      });
    }
    
    // This runs before process adds its null guards, so those guards then wrap the original add
    // and setResourceProvider calls of this method.
    ctClass.getDeclaredMethod("setResourceClassesFromBeans").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        editResourceUtilsCreateClassResourceInfo(m);
      }
    });
  }

  private void editResourceUtilsCreateClassResourceInfo(MethodCall m) throws CannotCompileException {
    // Matches on the declaring class name and method name only. The original result is kept in $_,
    // and only JrClassResourceInfo results are linked back to this factory.
    if (m.getClassName().equals("org.apache.cxf.jaxrs.utils.ResourceUtils") && m.getMethodName().equals("createClassResourceInfo")) {
      m.replace("$_ = $proceed($$);" +
          "if ($_ instanceof JrClassResourceInfo) {" +
          "  ((JrClassResourceInfo)$_).setJrJAXRSServiceFactoryBean(this);" +
          "}");
    }
  }
}

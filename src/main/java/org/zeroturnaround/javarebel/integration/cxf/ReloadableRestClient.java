/*
 * Acts as a dynamic proxy handler in front of a client created through a CDI Contextual, and
 * rebuilds that client after a class change. A hierarchy reload listener on the client interface
 * marks the handler dirty. The next invoke creates a fresh instance, swaps it in, destroys the old
 * one and then forwards the call reflectively. Creation runs under the class loader captured at
 * construction, and it flags the thread so that shouldWrap reports false in the meantime.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ReloadableRestClient implements InvocationHandler {

  /**
   * Set only while createRestClient runs on this thread; shouldWrap reads it.
   */
  private static final ThreadLocal<Boolean> isCreating = new ThreadLocal<>();

  private static final Logger log = LoggerFactory.getLogger(CXFPlugin.LOGGER_PRODUCT_PREFIX);
  private final ClassLoader tccl;
  private final Class<?> clientInterface;
  private final Contextual<Object> contextual;
  private final CreationalContext<Object> creationalContext;
  /**
   * Written by cel and cleared in invoke, possibly on different threads, which is why it is
   * volatile.
   */
  private volatile boolean dirty;
  private volatile Object delegate;
  private final ClassEventListenerAdapter cel = new ClassEventListenerAdapter(0) {
    public void onClassEvent(int eventType, Class<?> klass) {
      dirty = true;
    }
  };

  public ReloadableRestClient(Class<?> clientInterface, Contextual<Object> contextual, CreationalContext<Object> cc) {
    super();
    this.tccl = Thread.currentThread().getContextClassLoader();
    this.clientInterface = clientInterface;
    this.contextual = contextual;
    this.creationalContext = cc;
    // The first client is built eagerly, before the listener is registered, so that createWrapper
    // can read the delegate's class.
    this.delegate = createRestClient();
    ReloaderFactory.getInstance().addHierarchyReloadListener(clientInterface, this.cel.weak);
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // The lock lets a single thread recreate the client and destroy the previous one. The delegate
    // is read outside the lock, so a concurrent call may still reach the previous client.
    synchronized (this) {
      if (this.dirty) {
        // Cleared before the client is recreated, so a class event that arrives during create sets
        // it again and the next call rebuilds once more.
        this.dirty = false;
        log.info("recreating rest client for " + this.clientInterface + " in " + MiscUtil.identityToString(this));
        Object old = this.delegate;
        this.delegate = createRestClient();
        // The old client is destroyed only after the new one has been stored.
        this.contextual.destroy(old, this.creationalContext);
      }
    }
    try {
      return method.invoke(this.delegate, args);
    } catch (InvocationTargetException e) {
      // Unwraps the reflection wrapper so that callers see the client's own exception.
      throw e.getCause();
    }
  }

  public static Object createWrapper(Class<?> clientInterface, Contextual<Object> contextual,
          CreationalContext<Object> cc) {
    ReloadableRestClient handler = new ReloadableRestClient(clientInterface, contextual, cc);

    Class<?> delegateClass = handler.delegate.getClass();
    // The proxy exposes only the interfaces that the first delegate's class declares directly, and
    // it uses that class's loader.
    return Proxy.newProxyInstance(delegateClass.getClassLoader(), delegateClass.getInterfaces(), handler);
  }

  public static boolean shouldWrap() {
    return isCreating.get() == null;
  }

  private Object createRestClient() {
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    // Restores the construction-time context loader, so a rebuild triggered from another thread
    // resolves classes the same way the first creation did.
    Thread.currentThread().setContextClassLoader(this.tccl);
    isCreating.set(Boolean.TRUE);
    try {
      return this.contextual.create(this.creationalContext);
    } finally {
      isCreating.remove();
      Thread.currentThread().setContextClassLoader(old);
    }
  }

}

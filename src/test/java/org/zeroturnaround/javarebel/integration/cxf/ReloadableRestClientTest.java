/*
 * Checks that an exception thrown by the client inside the wrapper that
 * ReloadableRestClient.createWrapper returns reaches the caller as the very same object.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;

import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;

import org.junit.Test;

/** Calls through the reloadable REST client wrapper. */
public class ReloadableRestClientTest {

  /**
   * One shared instance, so that assertSame can tell it apart from a wrapped or newly built
   * exception.
   */
  private static final IllegalStateException FAILURE = new IllegalStateException("client failed");

  @Test
  @SuppressWarnings("unchecked")
  public void exceptionOfClientReachesCallerUnchanged() throws Exception {
    // The Contextual yields the wrapped client instance: a Callable whose call() always throws
    // FAILURE.
    Contextual<Object> contextual = new Contextual<Object>() {
      public Object create(CreationalContext<Object> cc) {
        return new Callable<String>() {
          public String call() {
            throw FAILURE;
          }
        };
      }

      public void destroy(Object instance, CreationalContext<Object> cc) {
      }
    };
    Callable<String> client = (Callable<String>) ReloadableRestClient.createWrapper(Callable.class, contextual, null);
    try {
      client.call();
      // Reached only if no exception comes out of the wrapper.
      fail();
    } catch (IllegalStateException e) {
      assertSame(FAILURE, e);
    }
  }
}

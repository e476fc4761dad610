/*
 * Unit tests of InterceptorsMerger.merge, using strings and integers as interceptors and
 * MEXInInterceptor as the class that is never merged.
 */
package org.zeroturnaround.javarebel.integration.cxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cxf.ws.mex.MEXInInterceptor;
import org.junit.Test;

/** The rules by which a JAX-WS reload merges the running endpoint's interceptors with the new ones. */
public class InterceptorsMergerTest {

  @Test
  public void sameClassesKeepRunningInterceptorsIgnoringNonMergeable() {
    List<Object> running = new ArrayList<Object>(Arrays.asList("a", new MEXInInterceptor(), 1));
    List<Object> created = new ArrayList<Object>(Arrays.asList("b", 2));
    // Leaving out MEX, both lists hold a String and an Integer. The running list itself is
    // therefore returned, not the created one.
    assertSame(running, InterceptorsMerger.merge(running, created));
  }

  @Test
  public void otherClassesTakeNewInterceptorsWithNonMergeableCarriedOver() {
    MEXInInterceptor mex = new MEXInInterceptor();
    List<Object> running = new ArrayList<Object>(Arrays.asList("a", mex));
    List<Object> created = new ArrayList<Object>(Arrays.asList(1, 2));
    // The classes differ: the running list has a String, the created list has only Integers. The
    // created interceptors win, and the running MEX interceptor is appended after them.
    assertEquals(Arrays.asList(1, 2, mex), InterceptorsMerger.merge(running, created));
  }
}

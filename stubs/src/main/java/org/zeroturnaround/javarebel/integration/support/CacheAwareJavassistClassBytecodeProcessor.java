/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

/** The host caches processed classes under the processor's caching policy; this stand-in keeps no cache. */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader classLoader) {
    return null;
  }

  public static class CachingPolicy {

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy();
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      return new CachingPolicy();
    }
  }
}

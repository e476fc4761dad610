/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public abstract class ClassEventListenerAdapter implements ClassEventListener {
  private final int priority;
  /** This listener, held weakly: register it so that the registration does not keep this alive. */
  public final ClassEventListener weak = WeakUtil.weakCEL(this);

  public ClassEventListenerAdapter(int priority) {
    this.priority = priority;
  }

  public int priority() {
    return priority;
  }
}

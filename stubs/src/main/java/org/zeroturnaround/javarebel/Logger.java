/* Stand-in for the host agent's SDK (class-reloading Java agent): a plain replacement so that the plugin builds and runs. */
package org.zeroturnaround.javarebel;

/**
 * Prints to standard out. Injected source cannot call varargs, so each argument count has its own
 * overload. Trace lines are printed only with -Drebel.log.trace=true.
 */
public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  private boolean isTraceEnabled() {
    return Boolean.getBoolean("rebel.log.trace");
  }

  public void trace(String message) {
    trace(message, new Object[0]);
  }

  public void trace(String message, Object arg) {
    trace(message, new Object[] {arg});
  }

  public void trace(String message, Object arg1, Object arg2) {
    trace(message, new Object[] {arg1, arg2});
  }

  public void trace(String message, Object[] args) {
    if (isTraceEnabled()) {
      print("TRACE", message, args);
    }
  }

  public void info(String message) {
    info(message, new Object[0]);
  }

  public void info(String message, Object arg) {
    info(message, new Object[] {arg});
  }

  public void info(String message, Object arg1, Object arg2) {
    info(message, new Object[] {arg1, arg2});
  }

  public void info(String message, Object[] args) {
    print("INFO", message, args);
  }

  public void warn(String message) {
    print("WARN", message, new Object[0]);
  }

  public void error(String message) {
    print("ERROR", message, new Object[0]);
  }

  public void errorEcho(Throwable t) {
    print("ERROR", String.valueOf(t), new Object[0]);
    t.printStackTrace(System.out);
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  private void print(String level, String message, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    for (Object arg : args) {
      int at = message.indexOf("{}", from);
      if (at < 0) {
        break;
      }
      sb.append(message, from, at).append(arg);
      from = at + 2;
    }
    sb.append(message.substring(from));
    System.out.println("[" + prefix + "] " + level + " " + sb);
  }
}

package org.zeroturnaround.javarebel.integration.cxf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

/**
 * A JVM started with the stand-in agent and the plugin jar, as the README starts an example: its
 * classes are copied to a folder of their own, where a changed class is compiled as a user would.
 */
class AgentProcess implements AutoCloseable {

  static final File ROOT = new File(System.getProperty("basedir", "."));

  final int port;
  private final File sources;
  private final File classes;
  private final String classpath;
  private final Process process;
  private final StringBuffer log = new StringBuffer();
  private final Map<String, String> edited = new HashMap<String, String>();

  private AgentProcess(File sources, File classes, String classpath, List<String> arguments) throws Exception {
    this.sources = sources;
    this.classes = classes;
    this.classpath = classpath;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED",
        "-javaagent:" + new File(ROOT, "stubs/target/host-stub-1.0.jar"), "-Drebel.plugins=" + new File(ROOT, "target/cxf-plugin-1.0.jar"),
        "-Dport=" + port));
    for (String argument : arguments) {
      command.add(argument.replace("{port}", String.valueOf(port)));
    }
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null;) {
          log.append(line).append('\n');
        }
      } catch (Exception e) {
        // the process ended
      }
    });
    reader.setDaemon(true);
    reader.start();
  }

  /** Runs the main class on the given class path to its end and returns what it printed. */
  static String run(String classpath, String mainClass) throws Exception {
    try (AgentProcess p = new AgentProcess(null, null, classpath, Arrays.asList("-cp", classpath, mainClass))) {
      p.process.waitFor();
      Thread.sleep(200);
      return p.log();
    }
  }

  /**
   * Copies examples/{example}/target/{built} to a folder of its own and starts the command there
   * ("{dir}" and "{lib}" stand for that folder and the example's jars), until it prints ready.
   * Changed classes are compiled into {classes} of that folder.
   */
  static AgentProcess example(String example, String built, String classes, String ready, String... arguments) throws Exception {
    File dir = new File(ROOT, "examples/" + example);
    Path copy = Files.createTempDirectory(built);
    Path from = new File(dir, "target/" + built).toPath();
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, copy.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    String lib = Arrays.stream(new File(dir, "target/lib").listFiles()).map(File::getPath).collect(Collectors.joining(File.pathSeparator));
    List<String> command = new ArrayList<String>();
    for (String argument : arguments) {
      command.add(argument.replace("{dir}", copy.toString()).replace("{lib}", lib));
    }
    File classesDir = copy.resolve(classes).toFile();
    AgentProcess p = new AgentProcess(new File(dir, "src/main/java"), classesDir, classesDir + File.pathSeparator + lib, command);
    for (long end = System.currentTimeMillis() + 120000; !p.log().contains(ready); Thread.sleep(100)) {
      if (!p.process.isAlive() || System.currentTimeMillis() > end) {
        p.close();
        fail("Did not start:\n" + p.log());
      }
    }
    return p;
  }

  String log() {
    return log.toString();
  }

  /** Replaces text in the source of the class, as last changed, and compiles it into the running example's classes. */
  void change(String className, String from, String to) throws Exception {
    String source = edited.get(className);
    if (source == null) {
      source = new String(Files.readAllBytes(new File(sources, className.replace('.', '/') + ".java").toPath()), StandardCharsets.UTF_8);
    }
    assertEquals("source contains " + from, true, source.contains(from));
    edited.put(className, source.replace(from, to));
    File changed = new File(Files.createTempDirectory("src").toFile(), className.substring(className.lastIndexOf('.') + 1) + ".java");
    Files.write(changed.toPath(), edited.get(className).getBytes(StandardCharsets.UTF_8));
    int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", "-cp", classpath, "-d", classes.getPath(), changed.getPath());
    assertEquals("javac exit code", 0, result);
  }

  /** The response code, a space and the body. */
  String request(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    c.setRequestMethod(method);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/xml");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    try (Scanner s = new Scanner(in == null ? new ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A")) {
      return c.getResponseCode() + " " + (s.hasNext() ? s.next() : "");
    }
  }

  public void close() throws Exception {
    process.destroy();
    process.waitFor();
  }
}

/*
 * Launches the program in a separate JVM built from this test's class path and reads its merged
 * console output. It does so three times: once with the URL as a system property, once as a
 * URL-encoded launch query that also carries a question id, and once with an empty --service value
 * that must end with exit status 255 and a usage message.
 */
package org.evlelin.variability.fx.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Starts the program as its own process, to see where it finds the service URL.
 */
class StartTest {

  static final String URL = "http://localhost:8080/instantiate";

  @Test
  void findsTheUrlInThePropertyOrTheLaunchQuery() throws Exception {
    assertTrue(start("-Dservice=" + URL).contains("using URL " + URL));
    String out = start(Gui.class.getName(), "?service=http%3A%2F%2Flocalhost%3A8080%2Finstantiate&question_id=7");
    assertTrue(out.contains("using URL " + URL) && out.contains("Question ID found: 7"), out);
  }

  @Test
  void printsUsageAndExitsWithoutUrl() throws Exception {
    Process p = process(Gui.class.getName(), "--service=");
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(255, p.waitFor());
    assertTrue(out.contains("No value for URL for instantiating service found"), out);
  }

  /** Reads the console up to the line that names the URL, then ends the program. */
  static String start(String... args) throws Exception {
    Process p = process(args);
    StringBuilder out = new StringBuilder();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      // Stops reading as soon as the collected output contains "using URL", so the program is
      // destroyed without waiting for it to exit; a program that closes its output first also ends
      // the loop.
      for (String line; out.indexOf("using URL") < 0 && (line = in.readLine()) != null; ) {
        out.append(line).append('\n');
      }
    } finally {
      p.destroy();
    }
    return out.toString();
  }

  /** JavaFX goes on the module path, as a launcher needs it for an Application main class. */
  static Process process(String... args) throws Exception {
    List<String> path = Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator));
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
        "--module-path", path.stream().filter(e -> e.contains("javafx")).collect(Collectors.joining(File.pathSeparator)),
        "--add-modules", "javafx.controls,javafx.fxml",
        "-cp", path.stream().filter(e -> !e.contains("javafx")).collect(Collectors.joining(File.pathSeparator))));
    command.addAll(Arrays.asList(args));
    // A -D option must come before the class name, so only in that case is the main class appended
    // here; other calls pass the class name as their first argument.
    if (args[0].startsWith("-D")) {
      command.add(Gui.class.getName());
    }
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }
}

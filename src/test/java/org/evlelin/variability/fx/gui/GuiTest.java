/*
 * Runs the whole program inside this JVM through Gui.main, against the stub service started as its
 * own process on a free port, and checks the window by looking up nodes by id. The tests share
 * static state (the stage, controller, task zips and recent list), so each depends on where the
 * one before left the window. fx runs a call on the JavaFX thread and waits for its result, and
 * dialog reads and closes whatever alert a step raises.
 */
package org.evlelin.variability.fx.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.evlelin.variability.fx.VariabilityView;
import org.evlelin.variability.fx.gui.exec.Controller;
import org.evlelin.variability.fx.gui.model.Model;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program once through Gui.main, against the stand-in service, and drives the window's
 * jobs in order; the last one quits.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GuiTest {

  /**
   * Two variation points and two variants, so the table gets columns n and op and rows (3, plus)
   * and (5, minus), which test 5 expects to see substituted into Main.java.
   */
  static final String SPEC = "<var-spec><vp name=\"n\"/><vp name=\"op\"/>"
      + "<cv><v>3</v><v>plus</v></cv><cv><v>5</v><v>minus</v></cv></var-spec>";

  @TempDir
  static Path dir;
  static Process service;
  static String url;
  static String console;
  static Stage stage;
  static Controller controller;
  static String template;
  static String plain;

  @BeforeAll
  static void start() throws Exception {
    int port = freePort();
    // The stub source file is run directly by this JDK's java launcher. Reading one byte blocks
    // until the stub prints its listening line, so no request goes out before its server is up.
    service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/InstantiatingService.java", "" + port).start();
    service.getInputStream().read();
    url = "http://localhost:" + port + "/instantiate?key=a";
    template = zip("template.zip", Map.of("Main.java", "n=${n} op=${op}", "var-spec.xml", SPEC));
    plain = zip("plain.zip", Map.of("Main.java", "plain"));
    // Overwrites any preferences file in this JVM's user.home, so the program starts with a 700 by
    // 500 window and the temporary directory, the values test 8 expects back.
    Path home = Path.of(System.getProperty("user.home"));
    Files.createDirectories(home);
    Files.writeString(home.resolve(".variability-gui.properties"),
        "windowWidth=700\nwindowHeight=500\ndirectory=" + dir + "\n");

    // System.out is replaced only until the window shows, so console holds just the start-up
    // output in which test 1 looks for the URL line.
    PrintStream out = System.out;
    ByteArrayOutputStream captured = new ByteArrayOutputStream();
    System.setOut(new PrintStream(captured, true));
    // A daemon thread leaves the test thread free to wait for the window and does not keep the JVM
    // alive after the tests.
    Thread main = new Thread(() -> Gui.main(new String[] {"--service=" + url}));
    main.setDaemon(true);
    main.start();
    // The first showing window is taken as the main stage. Until the toolkit is up,
    // Platform.runLater throws IllegalStateException, which waitFor swallows and retries.
    stage = waitFor(() -> (Stage) fx(() -> Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null)));
    System.setOut(out);
    console = captured.toString();
    controller = (Controller) stage.getScene().getRoot().getUserData();
  }

  @AfterAll
  static void stop() {
    service.destroy();
  }

  @Test
  @Order(1)
  void startsWithTitleIconsAndWholeUrl() {
    assertEquals("ProFormA Variability GUI", stage.getTitle());
    assertEquals(List.of(16.0, 32.0, 48.0, 96.0), stage.getIcons().stream().map(i -> i.getWidth()).toList());
    assertTrue(console.contains("using URL " + url), console);
  }

  @Test
  @Order(2)
  void opensTasksAndKeepsThePreviousOneOnError() throws Exception {
    bindTask(plain);
    assertTrue(node("#fieldsetVariability").isDisabled());
    bindTask(template);
    assertFalse(node("#fieldsetVariability").isDisabled());
    assertEquals(List.of("n", "op"), fx(() -> table().getColumns().stream().map(c -> c.getText()).toList()));
    assertEquals(2, table().getItems().size());
    bindTask(plain);
    bindTask(template);
    assertEquals(List.of(template, plain), combo().getItems());

    String junk = zip("junk.zip", Map.of());
    Files.writeString(Path.of(junk), "not a zip");
    // Queued with runLater rather than run through fx, so this thread does not wait on the call
    // and can go on to find and close the alert.
    Platform.runLater(() -> controller.bindTask(new File(junk)));
    String error = dialog();
    assertTrue(error.contains("error") && error.contains(junk), error);
    assertEquals(template, fx(() -> combo().getValue()));
    assertEquals(List.of(template, plain), combo().getItems());
  }

  @Test
  @Order(3)
  void picksARecentTask() throws Exception {
    fx(() -> { combo().getSelectionModel().select(plain); return null; });
    // The empty task runs only after everything the selection queued on the JavaFX thread before
    // it, so the checks below see the switch complete; bindTask pairs its calls the same way.
    fx(() -> null);
    assertEquals(List.of(plain, template), combo().getItems());
    assertTrue(node("#fieldsetVariability").isDisabled());
    fx(() -> { combo().getSelectionModel().select(template); return null; });
    fx(() -> null);
    assertEquals(List.of(template, plain), combo().getItems());
    assertEquals(2, table().getItems().size());
  }

  @Test
  @Order(4)
  void failedInstantiationsWriteNothing() throws Exception {
    fx(() -> { table().getSelectionModel().clearSelection(); return null; });
    assertTrue(instantiate().contains("No variant selected"));

    fx(() -> { table().getSelectionModel().select(0); return null; });
    // freePort gives a port whose socket is already closed, so nothing listens there and the
    // request fails with an error alert.
    controller.setInstantiatorUrl("http://localhost:" + freePort() + "/instantiate");
    assertTrue(instantiate().contains("error"));
    controller.setInstantiatorUrl(url);

    // broken is bound while it is still a valid template, so the table offers variants, and only
    // then is it overwritten. The request then carries a file that is no longer a zip, the stub
    // answers 400, the alert must show it, and no instantiated.zip may appear.
    String broken = zip("broken.zip", Map.of("Main.java", "${n}", "var-spec.xml", SPEC));
    bindTask(broken);
    Files.writeString(Path.of(broken), "no longer a zip");
    fx(() -> { table().getSelectionModel().select(0); return null; });
    String error = instantiate();
    assertTrue(error.contains("error") && error.contains("400"), error);
    assertFalse(Files.exists(dir.resolve("instantiated.zip")));
    bindTask(template);
  }

  @Test
  @Order(5)
  void instantiatesTheChosenVariant() throws Exception {
    Path result = dir.resolve("instantiated.zip");
    for (int row = 0; row < 2; row++) {
      int r = row;
      fx(() -> { table().getSelectionModel().select(r); return null; });
      String info = instantiate();
      assertTrue(info.contains("information") && info.contains(result.toString()), info);
      try (ZipFile zip = new ZipFile(result.toFile())) {
        assertEquals(null, zip.getEntry("var-spec.xml"));
        assertEquals(row == 0 ? "n=3 op=plus" : "n=5 op=minus", new String(zip.getInputStream(zip.getEntry("Main.java")).readAllBytes()));
      }
    }
  }

  @Test
  @Order(6)
  void opensTheHyperlink() throws Exception {
    fx(() -> { controller.onHyperlinkGraja(null); return null; });
  }

  @Test
  @Order(7)
  void longPathShowsEllipsisAndTooltip() throws Exception {
    // A 200-character directory name makes the path too long for the combo's button cell, so its
    // text gets an ellipsis while the tooltip keeps the whole path; waitFor polls until the
    // clipped text shows.
    Path deep = Files.createDirectories(dir.resolve("d".repeat(200)));
    String path = Files.copy(Path.of(template), deep.resolve("task.zip")).toString();
    bindTask(path);
    waitFor(() -> fx(() -> ((Text) combo().getButtonCell().lookup(".text")).getText().contains("...") ? true : null));
    assertEquals(path, fx(() -> combo().getTooltip().getText()));
  }

  @Test
  @Order(8)
  void quitSavesPreferencesForTheNextStart() throws Exception {
    // A directory where the preferences file belongs makes saving fail, so closing must show the
    // error and keep the window open. Once it is removed, Quit saves, and a fresh Model read from
    // the file must give back the recent list, its first entry as the current task, and the 700 by
    // 500 size.
    List<String> recent = List.copyOf(combo().getItems());
    Path preferences = Path.of(System.getProperty("user.home"), ".variability-gui.properties");
    Files.deleteIfExists(preferences);
    Files.createDirectory(preferences);
    Platform.runLater(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
    assertTrue(dialog().contains("Cannot save preferences"));
    assertTrue(fx(() -> stage.isShowing()));
    Files.delete(preferences);
    fx(() -> { ((Button) node("#btnQuit")).fire(); return null; });
    Model next = Model.createFromPreferencesFile();
    assertEquals(recent, next.getTask().getRecentPaths());
    assertEquals(recent.get(0), next.getTask().getCurrentPath());
    assertEquals(700, next.getUserPref().getWindowWidth());
    assertEquals(500, next.getUserPref().getWindowHeight());
  }

  static String instantiate() throws Exception {
    Platform.runLater(() -> ((Button) node("#btnInstiateTask")).fire());
    return dialog();
  }

  static void bindTask(String path) throws Exception {
    fx(() -> { controller.bindTask(new File(path)); return null; });
    fx(() -> null);
  }

  /** Waits for an alert, closes it with OK or else Cancel, and gives its kind and text. */
  static String dialog() throws Exception {
    // Any showing window whose root is a DialogPane counts as the alert. Its style classes, which
    // for an Alert include its type such as error or information, lead the returned text that the
    // tests search.
    DialogPane pane = waitFor(() -> fx(() -> Window.getWindows().stream()
        .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
        .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null)));
    String text = pane.getStyleClass() + ": " + pane.getContentText();
    ButtonType button = pane.getButtonTypes().contains(ButtonType.OK) ? ButtonType.OK : ButtonType.CANCEL;
    fx(() -> { ((Button) pane.lookupButton(button)).fire(); return null; });
    return text;
  }

  static javafx.scene.Node node(String selector) {
    return stage.getScene().lookup(selector);
  }

  @SuppressWarnings("unchecked")
  static ComboBox<String> combo() {
    return (ComboBox<String>) node("#cbTask");
  }

  static VariabilityView table() {
    return (VariabilityView) node("#tblVariability");
  }

  static String zip(String name, Map<String, String> entries) throws Exception {
    Path path = dir.resolve(name);
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
      for (Map.Entry<String, String> e : entries.entrySet()) {
        out.putNextEntry(new ZipEntry(e.getKey()));
        out.write(e.getValue().getBytes());
      }
    }
    return path.toString();
  }

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static <T> T fx(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<>(call);
    Platform.runLater(task);
    return task.get();
  }

  static <T> T waitFor(Callable<T> call) throws Exception {
    for (int i = 0; i < 300; i++) {
      try {
        T t = call.call();
        if (t != null) {
          return t;
        }
      } catch (IllegalStateException e) {
        // the toolkit is not up yet
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }
}

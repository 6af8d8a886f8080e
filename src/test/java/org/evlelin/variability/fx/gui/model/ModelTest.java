/*
 * Checks Model on its own, with no window. Tasks that cannot be read must throw a ModelException
 * naming the path and leave the current task unchanged, and preferences read from an empty home
 * must give defaults. The home directory is swapped for a temporary one through the user.home
 * property and restored afterwards.
 */
package org.evlelin.variability.fx.gui.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The model's rules for tasks it cannot read and for preferences it lacks.
 */
class ModelTest {

  @TempDir
  Path dir;

  @Test
  void unreadableTasksLeaveTheModelAsItWas() throws Exception {
    Path plain = zip("plain.zip", "Main.java", "class Main {}");
    // A var-spec.xml cut off after its opening tag fails in JAXB, while missing.zip does not
    // exist; both fail before the model changes.
    Path badSpec = zip("bad.zip", "var-spec.xml", "<var-spec>");
    Model model = new Model();
    model.setCurrentTaskPath(plain.toString());
    for (Path path : List.of(badSpec, dir.resolve("missing.zip"))) {
      ModelException e = assertThrows(ModelException.class, () -> model.setCurrentTaskPath(path.toString()));
      assertTrue(e.getMessage().contains(path.toString()), e.getMessage());
      assertEquals(plain.toString(), model.getTask().getCurrentPath());
    }
    // plain has no var-spec.xml, so the model is not a template and instantiate fails before any
    // request is sent.
    assertEquals("No task template loaded", assertThrows(ModelException.class, () -> model.instantiate("x.zip", "http://localhost:1/")).getMessage());
  }

  @Test
  void missingPreferencesGiveDefaultsAndAStaleTaskIsDropped() throws Exception {
    String home = System.getProperty("user.home");
    System.setProperty("user.home", dir.toString());
    try {
      Model defaults = Model.createFromPreferencesFile();
      assertEquals(dir.toString(), defaults.getUserPref().getDirectory());
      assertEquals(800, defaults.getUserPref().getWindowWidth());
      assertTrue(defaults.getTask().getRecentPaths().isEmpty());

      // A currentPath that no longer exists is dropped on load rather than thrown, leaving no
      // current task and no template.
      Files.writeString(dir.resolve(".variability-gui.properties"), "currentPath=" + dir.resolve("gone.zip"));
      Model stale = Model.createFromPreferencesFile();
      assertNull(stale.getTask().getCurrentPath());
      assertFalse(stale.getVariability().templateProperty().get());
    } finally {
      System.setProperty("user.home", home);
    }
  }

  Path zip(String name, String entry, String text) throws Exception {
    Path path = dir.resolve(name);
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(path))) {
      out.putNextEntry(new ZipEntry(entry));
      out.write(text.getBytes());
    }
    return path;
  }
}

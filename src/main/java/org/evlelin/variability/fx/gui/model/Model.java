/*
 * Holds the main window's state as JavaFX properties in three groups: user preferences, the
 * current and recent task paths, and the current task's variability. createFromPreferencesFile
 * reads a properties file in the user's home, and saveToPreferencesFile writes the same keys back,
 * with recent paths joined by newlines. setCurrentTaskPath reads a task zip and then sets the
 * path, specification and template flag together. instantiate needs a template and a selected
 * variant before it hands the current path to the service client.
 */
package org.evlelin.variability.fx.gui.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.evlelin.variability.fx.client.InstantiatingServiceClient;
import org.evlelin.variability.transfer.CV;
import org.evlelin.variability.transfer.VarSpec;

/**
 * State of the main window: the user's preferences, the current and recent tasks, and the
 * variability of the current task. Preferences persist in a properties file in the user's home.
 */
public class Model {

  /**
   * A task zip counts as a template only when it has an entry named exactly VAR_SPEC_ENTRY; the
   * preferences file sits directly in user.home.
   */
  private static final String PREFERENCES_FILE = ".variability-gui.properties";
  private static final String VAR_SPEC_ENTRY = "var-spec.xml";

  private final UserPref userPref = new UserPref();
  private final Task task = new Task();
  private final Variability variability = new Variability();


  /**
   * Defaults stand for whatever the file lacks; a stored current task that can no longer be read
   * leaves no current task.
   */
  public static Model createFromPreferencesFile() {
    // When the file is missing, p stays empty and every getProperty below falls back to its
    // default, for example 800 by 600 for the window.
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(preferencesFile())) {
      p.load(in);
    } catch (IOException e) {
      // no preferences yet: the defaults below
    }
    Model m = new Model();
    m.userPref.directory.set(p.getProperty("directory", System.getProperty("user.home")));
    m.userPref.format.set(p.getProperty("format"));
    m.userPref.windowWidth.set(Double.parseDouble(p.getProperty("windowWidth", "800")));
    m.userPref.windowHeight.set(Double.parseDouble(p.getProperty("windowHeight", "600")));
    String recent = p.getProperty("recentPaths", "");
    // The empty check is needed because "".split("\n") gives one empty string, which would become
    // a recent path; "a\nb" gives a and b in stored order.
    m.task.setRecentPaths(recent.isEmpty() ? List.of() : Arrays.asList(recent.split("\n")));
    // An absent currentPath gives null, which clears the task without error. An unreadable one is
    // printed to standard error, and since setCurrentTaskPath changes nothing on failure, the
    // fresh model keeps no current task.
    try {
      m.setCurrentTaskPath(p.getProperty("currentPath"));
    } catch (ModelException e) {
      System.err.println(e.getMessage());
    }
    return m;
  }

  private static File preferencesFile() {
    return new File(System.getProperty("user.home"), PREFERENCES_FILE);
  }

  public void saveToPreferencesFile() {
    Properties p = new Properties();
    // Properties rejects null values, so format and currentPath are stored only when set, while
    // directory is written as it is.
    p.setProperty("directory", userPref.getDirectory());
    if (userPref.format.get() != null) {
      p.setProperty("format", userPref.format.get());
    }
    p.setProperty("windowWidth", Double.toString(userPref.getWindowWidth()));
    p.setProperty("windowHeight", Double.toString(userPref.getWindowHeight()));
    // Matches the split in createFromPreferencesFile; an empty list stores an empty string, which
    // reads back as no paths.
    p.setProperty("recentPaths", String.join("\n", task.getRecentPaths()));
    if (task.getCurrentPath() != null) {
      p.setProperty("currentPath", task.getCurrentPath());
    }
    File file = preferencesFile();
    try (OutputStream out = new FileOutputStream(file)) {
      p.store(out, "Variability GUI preferences");
    } catch (IOException e) {
      throw new ModelException("Cannot write preferences " + file + ": " + e.getMessage(), e);
    }
  }

  public UserPref getUserPref() {
    return userPref;
  }

  public Task getTask() {
    return task;
  }

  public Variability getVariability() {
    return variability;
  }

  /**
   * Reads the task zip at path, a template when it holds var-spec.xml; null clears the task. On
   * failure the model stays as it was.
   */
  public void setCurrentTaskPath(String path) {
    // The zip and its specification are read into locals first, and the three properties are set
    // only afterwards, so any throw leaves the model as it was.
    VarSpec varSpec = null;
    if (path != null) {
      try (ZipFile zip = new ZipFile(path)) {
        ZipEntry entry = zip.getEntry(VAR_SPEC_ENTRY);
        if (entry != null) {
          try (InputStream in = zip.getInputStream(entry)) {
            // JAXB calls VarSpec.afterUnmarshal during this read, so each variant already knows
            // its variation points when the specification is published.
            varSpec = JAXB.unmarshal(in, VarSpec.class);
          }
        }
      } catch (IOException | DataBindingException e) {
        throw new ModelException("Cannot read task " + path + ": " + e, e);
      }
    }
    task.currentPath.set(path);
    variability.varSpec.set(varSpec);
    variability.template.set(varSpec != null);
  }

  /**
   * With neither a template nor a selection the message is "No task template loaded", because that
   * check comes first.
   */
  public void instantiate(String destination, String url) throws IOException {
    if (!variability.template.get()) {
      throw new ModelException("No task template loaded");
    }
    if (variability.selected.get() == null) {
      throw new ModelException("No variant selected");
    }
    new InstantiatingServiceClient(url).instantiate(task.getCurrentPath(), destination, variability.selected.get());
  }

  /**
   * The user's preferences: working directory, file format and window size.
   */
  public static class UserPref {

    private final StringProperty directory = new SimpleStringProperty();
    private final StringProperty format = new SimpleStringProperty();
    private final DoubleProperty windowWidth = new SimpleDoubleProperty();
    private final DoubleProperty windowHeight = new SimpleDoubleProperty();

    public StringProperty directoryProperty() {
      return directory;
    }

    public String getDirectory() {
      return directory.get();
    }

    public StringProperty formatProperty() {
      return format;
    }

    public DoubleProperty windowWidth() {
      return windowWidth;
    }

    public double getWindowWidth() {
      return windowWidth.get();
    }

    public DoubleProperty windowHeight() {
      return windowHeight;
    }

    public double getWindowHeight() {
      return windowHeight.get();
    }
  }

  /**
   * The current task's path and the recently opened ones, most recent first.
   */
  public static class Task {

    private final StringProperty currentPath = new SimpleStringProperty();
    /**
     * Starts as an empty list, so getRecentPaths never returns null. setRecentPaths swaps in a new
     * observable copy, which changes the property's value rather than the old list.
     */
    private final ListProperty<String> recentPaths = new SimpleListProperty<>(FXCollections.observableArrayList());

    public StringProperty currentPathProperty() {
      return currentPath;
    }

    public String getCurrentPath() {
      return currentPath.get();
    }

    public ListProperty<String> recentPathsProperty() {
      return recentPaths;
    }

    public List<String> getRecentPaths() {
      return recentPaths.get();
    }

    public void setRecentPaths(List<String> paths) {
      recentPaths.set(FXCollections.observableArrayList(paths));
    }
  }

  /**
   * The current task's variability: whether it is a template, its specification and the chosen
   * variant.
   */
  public static class Variability {

    /**
     * After setCurrentTaskPath, template is true exactly when varSpec is non-null. selected is
     * never set by this class and must be filled from outside before instantiate.
     */
    private final BooleanProperty template = new SimpleBooleanProperty();
    private final ObjectProperty<VarSpec> varSpec = new SimpleObjectProperty<>();
    private final ObjectProperty<CV> selected = new SimpleObjectProperty<>();

    public BooleanProperty templateProperty() {
      return template;
    }

    public ObjectProperty<VarSpec> varSpecProperty() {
      return varSpec;
    }

    public ObjectProperty<CV> selectedProperty() {
      return selected;
    }
  }
}

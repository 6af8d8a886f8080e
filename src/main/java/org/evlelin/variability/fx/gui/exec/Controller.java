/*
 * Drives the main window. It wires the FXML controls to a Model loaded from the preferences file,
 * keeps the task combo box, the file choosers and the window size in step with the stored
 * preferences, and runs button actions behind a wait cursor, showing any error in an alert.
 * initialize binds everything once the FXML fields are injected. Task changes go through the model
 * and move the chosen path to the front of the recent-paths list. Closing the window saves
 * preferences and asks whether to close anyway if saving fails.
 */
package org.evlelin.variability.fx.gui.exec;

import static javafx.scene.control.ButtonType.CANCEL;
import static javafx.scene.control.ButtonType.CLOSE;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.evlelin.variability.fx.VariabilityView;
import org.evlelin.variability.fx.gui.Gui;
import org.evlelin.variability.fx.gui.model.Model;
import org.evlelin.variability.fx.gui.model.ModelException;
import org.evlelin.variability.util.io.DebugUtils;
import org.evlelin.variability.util.io.Logging;

public class Controller {

  /**
   * Created at construction, before initialize reads its properties.
   */
  private Model model = Model.createFromPreferencesFile();
  private HostServices hostServices;
  /**
   * Copied when the controller is constructed, so Gui.log must already be set at that point.
   */
  private Logging log = Gui.log;
  private FileChooser fcLoadSave;
  // Bidirectional bindings hold their properties weakly, so the intermediate ones are kept here.
  private final List<ObjectProperty<?>> boundProperties = new ArrayList<>();

  @FXML
  private Pane root;
  @FXML
  private Hyperlink hlGraja;
  @FXML
  private Button btnTaskOpen;
  @FXML
  private ComboBox<String> cbTask;
  private FileChooser fcTask;
  @FXML
  private Button btnQuit;
  @FXML
  private VBox fieldsetVariability;
  @FXML
  private VariabilityView tblVariability;
  /**
   * Set by Gui after FXML loading, so it is still null during initialize.
   */
  private String instantiatorUrl;
  @FXML
  private Button btnInstiateTask;
  /**
   * Captured once the root is attached to a window, and used as the owner of the open dialog.
   */
  private Stage stage;
  /**
   * Created once and reused, so that the same instance can be removed and re-added whenever the
   * bindings are rebuilt.
   */
  private ChangeListener<String> taskSelectionChangeListener;


  private void configureFileChoosers() {
    fcLoadSave = new FileChooser();
    fcLoadSave.getExtensionFilters().addAll(
        new ExtensionFilter("json", "*.json"),
        new ExtensionFilter("xml", "*.xml"));
    // The chooser's starting directory and the stored directory string follow each other in both
    // directions.
    fcLoadSave.initialDirectoryProperty().bindBidirectional(createBoundFileProperty(model.getUserPref().directoryProperty()));
    fcLoadSave.selectedExtensionFilterProperty().bindBidirectional(createBoundFileFormatFilterProperty(model.getUserPref().formatProperty()));
    fcTask = new FileChooser();
    fcTask.setTitle("Open task");
    fcTask.getExtensionFilters().addAll(
        new ExtensionFilter("ZIP", "*.zip"),
        new ExtensionFilter("All Files", "*.*"));
    // One-way binding: the open dialog starts in the folder of the current task path.
    bindDirToFileOrDir(fcTask.initialDirectoryProperty(), createBoundFileProperty(model.getTask().currentPathProperty()));
  }

  private <T> ObjectProperty<T> createBoundProperty(StringProperty stringProperty, StringConverter<T> converter) {
    ObjectProperty<T> f = new SimpleObjectProperty<>();
    // Seeding the object from the string first matters. Binding with a converter overwrites the
    // string from the object's value, which would otherwise replace the stored preference with
    // null.
    f.set(converter.fromString(stringProperty.get()));
    Bindings.bindBidirectional(stringProperty, f, converter);
    boundProperties.add(f);
    return f;
  }

  private ObjectProperty<ExtensionFilter> createBoundFileFormatFilterProperty(StringProperty stringProperty) {

    return createBoundProperty(stringProperty, new StringConverter<ExtensionFilter>() {

      @Override
      public String toString(ExtensionFilter f) {
        if (f == null) {
          return null;
        }
        // Keeps only the first pattern without its "*." prefix, so a filter for "*.json" is stored
        // as "json".
        return f.getExtensions().get(0).substring(2);
      }

      @Override
      public ExtensionFilter fromString(String string) {
        if (string == null) {
          return null;
        }
        // Builds a fresh filter whose description is the stored name and whose pattern is derived
        // from it, so "xml" becomes "*.xml".
        return new ExtensionFilter(string, "*." + string);
      }

    });

  }

  private ObjectProperty<File> createBoundFileProperty(StringProperty stringProperty) {

    return createBoundProperty(stringProperty, new StringConverter<File>() {

      @Override
      public String toString(File file) {
        if (file == null) {
          return null;
        }
        // Files are stored as absolute paths, so a relative path read back is saved in absolute
        // form.
        return file.getAbsolutePath();
      }

      @Override
      public File fromString(String string) {
        if (string == null) {
          return null;
        }
        return new File(string);
      }
    });

  }

  private void bindDirToFileOrDir(ObjectProperty<File> parent, ObjectProperty<File> fileOrDir) {
    // A null path stays null, and a directory is used as it is. Anything else, including a path
    // that no longer exists, maps to its parent: "/home/u/tasks/a.zip" gives "/home/u/tasks".
    parent.bind(Bindings.createObjectBinding(() -> fileOrDir.get() == null ? null : fileOrDir.get().isDirectory() ? fileOrDir.get() : fileOrDir.get().getParentFile(),
            fileOrDir));
  }

  /**
   * Gives every popup cell a tooltipped, centre-ellipsized cell whose list width tracks the combo
   * box width, so long paths are clipped and shown in full on hover. The button cell's tooltip is
   * mirrored onto the combo box itself.
   */
  private static <T> void configureTooltipsOnOverrun(ComboBox<T> cb) {
    Callback<ListView<T>, ListCell<T>> cellFactory = new Callback<ListView<T>, ListCell<T>>() {
      @Override
      public ListCell<T> call(ListView<T> lv) {
        // The button cell is created with a null list view, so width tracking applies only to the
        // popup list.
        if (lv != null) {
          lv.setMaxWidth(cb.getWidth());
          lv.setPrefWidth(cb.getWidth());
          cb.widthProperty().addListener((obs, oldWidth, newWidth) -> {
            lv.setMaxWidth(newWidth.doubleValue());
            lv.setPrefWidth(newWidth.doubleValue());
          });
        }
        TooltippedListCell<T> cell = new TooltippedListCell<>(cb.getConverter());
        cell.setId(cb.getId() + "-listcell");
        cell.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        cell.getTooltipper().setWrapText(true);
        return cell;
      }
    };
    cb.setCellFactory(cellFactory);
    // Registered before setButtonCell, so that the first button cell already triggers the tooltip
    // binding.
    cb.buttonCellProperty().addListener(new ChangeListener<ListCell<T>>() {

      @Override
      public void changed(ObservableValue<? extends ListCell<T>> bc, ListCell<T> ov, ListCell<T> nv) {
        cb.tooltipProperty().bind(nv.tooltipProperty());
      }
    });

    cb.setButtonCell(cellFactory.call(null));
  }

  /**
   * The argument sets the order of binding and listening. With true, the listener is attached
   * first, so binding the value fires it and the model loads the initial path. With false, the
   * value is bound first, so rebinding does not push the same path into the model again.
   */
  private void bindTaskSelection(boolean triggerSelectedItemChange) {
    cbTask.itemsProperty().bind(model.getTask().recentPathsProperty());
    if (taskSelectionChangeListener == null) {
      taskSelectionChangeListener = new ChangeListener<String>() {
        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
          try {
            model.setCurrentTaskPath(newValue);
            // Deferred, so the combo box's items and bindings are not changed while it is still
            // dispatching this selection change.
            Platform.runLater(() -> {
              unbindTaskSelection();
              ArrayList<String> newList = new ArrayList<String>();
              newList.addAll(model.getTask().getRecentPaths());
              newList.remove(newValue);
              // Moves the chosen path to the front: selecting b in [a, b, c] gives [b, a, c].
              // remove drops only the first duplicate.
              newList.add(0, newValue);
              model.getTask().setRecentPaths(newList);
              bindTaskSelection(false);
            });
          } catch (ModelException ex) {
            log.debug("%s", DebugUtils.getStackTraceOf(ex));
            new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait();
            // Reverts the selection to the previous path, which fires this listener again for that
            // path.
            cbTask.getSelectionModel().select(oldValue);
          }
        }
      };
    }
    if (triggerSelectedItemChange) {
      cbTask.getSelectionModel().selectedItemProperty().addListener(taskSelectionChangeListener);
      cbTask.valueProperty().bind(model.getTask().currentPathProperty());
    } else {
      cbTask.valueProperty().bind(model.getTask().currentPathProperty());
      cbTask.getSelectionModel().selectedItemProperty().addListener(taskSelectionChangeListener);
    }
  }

  /**
   * Removing the listener together with the bindings lets the model's path and list be changed
   * without re-entering the selection handler.
   */
  private void unbindTaskSelection() {
    cbTask.valueProperty().unbind();
    cbTask.getSelectionModel().selectedItemProperty().removeListener(taskSelectionChangeListener);
    cbTask.itemsProperty().unbind();
  }

  private void layoutRoot() {
    // Setting min, max and preferred size to the stored values pins the root to the saved window
    // size. The stored size then tracks the root's actual size and is saved on quit.
    root.setMinWidth(model.getUserPref().getWindowWidth());
    root.setMinHeight(model.getUserPref().getWindowHeight());
    root.setMaxWidth(model.getUserPref().getWindowWidth());
    root.setMaxHeight(model.getUserPref().getWindowHeight());
    root.setPrefWidth(model.getUserPref().getWindowWidth());
    root.setPrefHeight(model.getUserPref().getWindowHeight());
    model.getUserPref().windowWidth().bind(root.widthProperty());
    model.getUserPref().windowHeight().bind(root.heightProperty());
  }

  @FXML
  void initialize() {
    log.debug("Initializing Controller");
    layoutRoot();
    configureTooltipsOnOverrun(cbTask);
    bindTaskSelection(true);
    
    // The variability fieldset stays disabled until the model reports a template.
    fieldsetVariability.disableProperty().bind(model.getVariability().templateProperty().not());
    tblVariability.varSpecProperty().bind(model.getVariability().varSpecProperty());
    // The spec flows from the model to the table, and the selection flows back from the table to
    // the model.
    model.getVariability().selectedProperty().bind(tblVariability.selectedProperty());

    configureFileChoosers();

    // No stage exists during initialize, so this waits for the scene and then the window. It
    // routes the window's close button through onQuit, so closing also saves preferences and can
    // be cancelled.
    root.sceneProperty().addListener((obs, oldScene, scene) -> {
      if (scene == null) {
        return;
      }
      scene.windowProperty().addListener((wobs, oldStage, stage) -> {
        if (stage == null) {
          return;
        }
        this.stage = (Stage) stage;
        stage.setOnCloseRequest(this::onQuit);
      });
    });
  }

  @FXML
  void onTaskOpen(ActionEvent event) {
    act(event, source -> {
      // A cancelled dialog returns null, which bindTask ignores.
      File file = fcTask.showOpenDialog(stage);
      bindTask(file);
    });
  }

  public void bindTask(File file) {
    if (file != null) {
      // Unbinding first keeps the model updates below from firing the selection listener. The
      // bindings are restored with false, so the new path is not set twice.
      unbindTaskSelection();

      String oldCurrentPath = model.getTask().getCurrentPath();
      try {
        String newValue = file.getAbsolutePath();
        model.setCurrentTaskPath(newValue);

        ArrayList<String> newList = new ArrayList<String>();
        newList.addAll(model.getTask().getRecentPaths());
        newList.remove(newValue);
        newList.add(0, newValue);
        model.getTask().setRecentPaths(newList);
      } catch (ModelException ex) {
        log.debug("%s", DebugUtils.getStackTraceOf(ex));
        new Alert(Alert.AlertType.ERROR, ex.getMessage()).showAndWait();
        // On failure both the combo box and the model are put back to the path that was current
        // before.
        cbTask.getSelectionModel().select(oldCurrentPath);
        model.setCurrentTaskPath(oldCurrentPath);
      }

      bindTaskSelection(false);
    }
  }

  @FXML
  void onInstiateTask(ActionEvent event) {
    act(event, source -> {
      // The result always goes to the same file name in the stored directory and is overwritten
      // each time: "/home/u/out" gives "/home/u/out/instantiated.zip".
      String taskZipDestination = model.getUserPref().getDirectory()+"/instantiated.zip";
      model.instantiate(taskZipDestination, instantiatorUrl);
      Alert alert = new Alert(Alert.AlertType.INFORMATION, "Task successfully instantiated at\n"+ taskZipDestination);
      alert.setResizable(true);
      alert.showAndWait();
    });
  }

  /**
   * Runs the action synchronously on the event thread under a wait cursor. Any exception becomes
   * an error alert headed with its class name, and the cursor is reset in finally even after an
   * error.
   */
  private void act(ActionEvent event, Action action) {
    Node node = null;
    try {
      node = (Node) event.getSource();
      node.getScene().setCursor(Cursor.WAIT);
      action.act(node);
    } catch (Exception ex) {
      log.debug("%s", DebugUtils.getStackTraceOf(ex));
      Alert a = new Alert(AlertType.ERROR, ex.getMessage());
      a.setHeaderText(ex.getClass().toString());
      a.showAndWait();
    } finally {
      if (node != null) {
        node.getScene().setCursor(Cursor.DEFAULT);
      }
    }
  }

  @FXML
  public void onQuit(Event event) {
    boolean doClose;
    try {
      model.saveToPreferencesFile();
      doClose = true;
    } catch (ModelException ex) {
      log.debug("%s", DebugUtils.getStackTraceOf(ex));
      Alert alert = new Alert(AlertType.CONFIRMATION, "Cannot save preferences (" + ex + "). Close client anyway?", CLOSE, CANCEL);
      Optional<ButtonType> result = alert.showAndWait();
      // Only an explicit CLOSE closes; dismissing the dialog counts as cancel.
      doClose = result.isPresent() && result.get() == CLOSE;
    }
    if (doClose) {
      int cnt = Thread.activeCount();
      // The count includes the current thread, so a value above one means other threads are still
      // alive.
      if (cnt > 1) {
        System.err.println("Terminating (there are " + cnt + " running threads)");
      }
      Platform.exit();
    } else {
      // Keeps the window open when a close request is cancelled.
      event.consume();
    }
  }

  @FXML
  public void onHyperlinkGraja(ActionEvent event) {
    hostServices.showDocument("http://grader-project.example");
  }

  /**
   * Lets action lambdas throw checked exceptions, which act catches and reports.
   */
  private interface Action {

    void act(Node node) throws Exception;

  }

  /**
   * Called by Gui after the FXML is loaded and before any handler runs.
   */
  public void setInstantiatorUrl(String url) {
    this.instantiatorUrl = url;
  }

  public void setHostServices(HostServices hostServices) {
    this.hostServices = hostServices;
  }
  
}

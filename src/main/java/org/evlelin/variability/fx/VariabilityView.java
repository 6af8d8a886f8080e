/*
 * Keeps the table in step with a variability specification. Each time varSpecProperty gets a new
 * value, the columns are rebuilt with one per variation point, and the rows become the spec's
 * allowed variants. Each cell shows the variant's value at its column's index, and
 * selectedProperty exposes the selected row.
 */
package org.evlelin.variability.fx;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.evlelin.variability.transfer.CV;
import org.evlelin.variability.transfer.VarSpec;

/**
 * Table of the variants a variability specification allows: a column per variation point and a
 * row per variant.
 */
public class VariabilityView extends TableView<CV> {

  private final ObjectProperty<VarSpec> varSpec = new SimpleObjectProperty<>();

  public VariabilityView() {
    varSpec.addListener((obs, oldSpec, spec) -> {
      // Old columns and rows are cleared first, so a null spec leaves an empty table rather than
      // the previous one.
      getColumns().clear();
      getItems().clear();
      if (spec == null) {
        return;
      }
      for (int i = 0; i < spec.getVps().size(); i++) {
        int index = i;
        TableColumn<CV, String> column = new TableColumn<>(spec.getVps().get(i).getName());
        column.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getValues().get(index)));
        getColumns().add(column);
      }
      getItems().setAll(spec.getCvs());
    });
  }

  public ObjectProperty<VarSpec> varSpecProperty() {
    return varSpec;
  }

  public ReadOnlyObjectProperty<CV> selectedProperty() {
    return getSelectionModel().selectedItemProperty();
  }
}

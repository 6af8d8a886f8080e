package org.evlelin.variability.fx.gui.exec;

import javafx.scene.control.ListCell;
import javafx.util.StringConverter;

/**
 * List cell that shows its item through a converter and gives the full text as a tooltip when it
 * is clipped.
 */
public class TooltippedListCell<T> extends ListCell<T> {

  private final StringConverter<T> converter;
  private final CellOverrunTooltipper<T> tooltipper = new CellOverrunTooltipper<>(this);


  public TooltippedListCell(StringConverter<T> converter) {
    this.converter = converter;
  }

  public CellOverrunTooltipper<T> getTooltipper() {
    return tooltipper;
  }

  @Override
  protected void updateItem(T item, boolean empty) {
    super.updateItem(item, empty);
    // Empty or null items clear the text, so a reused cell drops the text of its previous item;
    // the converter only ever gets non-null items.
    setText(empty || item == null ? null : converter.toString(item));
  }
}

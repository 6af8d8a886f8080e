/*
 * Specializes the overrun tooltip helper for cells. A cell that is being edited gets no tooltip;
 * otherwise the base class decides by comparing the shown text with the full text.
 */
package org.evlelin.variability.fx.gui.exec;

import javafx.scene.control.Cell;

public class CellOverrunTooltipper<T> extends LabeledOverrunTooltipper {
    public CellOverrunTooltipper(Cell<T> cell) {
        super(cell);
    }

    public Cell<T> getCell() {
        return (Cell<T>) super.getLabeled();
    }

    @Override
    protected void updateTooltip() {
        if (getCell().isEditing()) {
            getCell().setTooltip(null);
        } else {
            super.updateTooltip();
        }
    }
}

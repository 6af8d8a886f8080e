/*
 * Shows the full text of a Labeled control as a tooltip only when the displayed text differs from
 * it, as when the control clips the text with an ellipsis. It rechecks whenever the text changes
 * or the control's layout flag flips, comparing the text property with the text of the skin's
 * internal Text node. dispose removes both listeners and the tooltip.
 */
package org.evlelin.variability.fx.gui.exec;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Labeled;
import javafx.scene.control.Tooltip;
import javafx.scene.text.Text;

public class LabeledOverrunTooltipper {
    private BooleanProperty wrapTooltipText;
    private Labeled labeled;
    private ChangeListener<Object> changeListener;
    private Tooltip tt;
    private Text textNode;

    public LabeledOverrunTooltipper(Labeled labeled) {
        this.labeled = labeled;
        wrapTooltipText = new SimpleBooleanProperty(true);
        // Watching needsLayout catches resizes that clip or unclip the text without changing it.
        changeListener = (obs, ov, nv) -> {updateTooltip();};
        labeled.textProperty().addListener(changeListener);
        labeled.needsLayoutProperty().addListener(changeListener);
    }

    public void dispose() {
        labeled.textProperty().removeListener(changeListener);
        labeled.needsLayoutProperty().removeListener(changeListener);
        labeled.setTooltip(null);
    }

    public Labeled getLabeled() {
        return labeled;
    }

    protected void updateTooltip() {
        String originalString = labeled.getText();
        if (textNode == null) {
            // The ".text" node exists only once a skin has been created. Until it is found no
            // tooltip is set, and once found it is cached.
            textNode = (Text)labeled.lookup(".text");
        }
        if (textNode != null) {
            String actualString = textNode.getText();
            boolean contentHasBeenClipped;
            if (originalString != null) {
                // A clipped label shows different text from its property: "very long name"
                // displayed as "very…name" counts as clipped, while a null text never does.
                contentHasBeenClipped = !originalString.equals(actualString);
            } else {
                contentHasBeenClipped = false;
            }
            if (contentHasBeenClipped) {
                // A single tooltip is created lazily and reused on every update.
                if (tt == null) {
                    tt = new Tooltip();
                }
                tt.setText(labeled.getText());
                tt.setWrapText(wrapTooltipText.get());
                // Matching the label's width makes wrapped tooltip text break at the label's
                // width.
                tt.setPrefWidth(labeled.getWidth());
                tt.setMaxWidth(labeled.getWidth());
                labeled.setTooltip(tt);
            } else {
                labeled.setTooltip(null);
            }
        }
    }

    public BooleanProperty wrapTooltipTextProperty() {
        return wrapTooltipText;
    }

    public boolean getWrapTooltipText() {
        return wrapTooltipText.get();
    }

    public void setWrapText(boolean wrap) {
        // Takes effect only at the next update, which runs on a text or layout change.
        wrapTooltipText.set(wrap);
    }
}

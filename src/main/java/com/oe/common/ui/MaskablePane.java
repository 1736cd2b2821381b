/*
 * StackPane that covers its content with a masker node by adding the masker as the top child, and
 * removes it to unmask. Unless another node was set, the first setMaskEnabled call creates a
 * ControlsFX MaskerPane; text and progress are applied only when the masker is a MaskerPane.
 */
package com.oe.common.ui;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

import org.controlsfx.control.MaskerPane;

/**
 * For pane that can be masked by another node (like busy indicator or something to indicate waiting process).
 */
public class MaskablePane extends StackPane {

    private Node masker;

    public MaskablePane(Node content) {
        super(content);
    }

    /**
     * A node set here takes effect only if set before the first setMaskEnabled call, because
     * initMasker creates the default only when none is set.
     */
    public void setMasker(Node masker) {
        this.masker = masker;
    }

    public void setMaskEnabled(boolean enabled, String text) {
        initMasker();
        if (masker != null && masker instanceof MaskerPane) {
            ((MaskerPane) masker).setText(text);
        }
        if (enabled) {
            // Prevents adding the same node twice, which the children list rejects with an
            // exception.
            if (getChildren().contains(masker)) {
                return;
            }
            getChildren().add(masker);
        } else {
            getChildren().remove(masker);
        }
    }

    public void setMaskEnabled(boolean enabled) {
        setMaskEnabled(enabled, "");
    }

    private void initMasker() {
        if (masker == null) {
            masker = new MaskerPane();
        }
    }

    public void setBusyProgress(long progress, long max) {
        if (masker != null && masker instanceof MaskerPane) {
            ((MaskerPane) masker).setProgress((double) progress / (double) max);
        }
    }

}

/*
 * A small undecorated, application-modal dialog that shows an SVG icon, a message label and a row
 * of buttons. The with methods return this so they can be chained, and they are called before
 * showModal. Each button added by withButton closes the stage with its own integer result, and
 * Escape closes it with -1. showModal blocks until the stage closes and returns the stored result.
 * Growing spacer boxes placed around each button spread the buttons evenly across the row.
 */
package com.oe.common.ui.dialogs;

import com.jfoenix.controls.JFXButton;

import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A very basic flat dialog.
 */
@SuppressWarnings("SameParameterValue")
public class FlatDialog extends VBox {
    private final DialogIcon icon;
    private final String message;
    private final HBox iconHBox = new HBox();
    private final HBox messageHBox = new HBox();
    private final HBox buttonsHBox = new HBox();
    private final Stage stage = new Stage(StageStyle.UNDECORATED);
    /**
     * Stays 0 unless a button or Escape sets it through closeDialog.
     */
    private int dialogResult;

    public FlatDialog(DialogIcon icon, String message) {
        this.icon = icon;
        this.message = message;
        this.getStylesheets().add("FlatDialog.css");
        this.getStyleClass().add("flat-dialog");
        this.getChildren().addAll(iconHBox, messageHBox, buttonsHBox);
        // The scene must exist before configureKeyboardEvents, which calls getScene().
        this.stage.setScene(new Scene(this, 500, 300));
        this.stage.initModality(Modality.APPLICATION_MODAL);
        this.configureIconBox();
        this.configureMessageBox();
        this.configureButtonsBox();
        this.configureKeyboardEvents();
    }

    private void configureKeyboardEvents() {
        this.getScene().setOnKeyPressed(event -> {
            if (event.getCode().equals(KeyCode.ESCAPE)) {
                // Escape yields -1, so give buttons results other than -1 to tell the two apart.
                this.closeDialog(-1);
                event.consume();
            }
        });
    }

    private void closeDialog(int result) {
        this.dialogResult = result;
        this.stage.close();
    }

    private void configureIconBox() {
        this.iconHBox.getStyleClass().add("icon-box");
        final SVGPath path = new SVGPath();
        path.getStyleClass().add("icon");
        path.setContent(icon.svgPath);
        // Color.valueOf parses a color name such as "yellow".
        path.setFill(Color.valueOf(icon.fillColor));
        this.iconHBox.getChildren().add(path);
    }

    private void configureMessageBox() {
        this.messageHBox.getStyleClass().add("message-box");
        // The message row takes all extra height, which keeps the buttons at the bottom.
        VBox.setVgrow(this.messageHBox, Priority.ALWAYS);
        this.messageHBox.getChildren().add(new Label(message));
    }

    private void configureButtonsBox() {
        this.buttonsHBox.getStyleClass().add("buttons-box");
        // Leading spacer; withButton adds a trailing spacer after each button. With two buttons
        // the row is spacer, button, spacer, button, spacer, so three equal growing gaps split the
        // free width.
        final HBox h = new HBox();
        HBox.setHgrow(h, Priority.ALWAYS);
        this.buttonsHBox.getChildren().add(h);
    }

    /**
     * The given result is returned by showModal when this button is clicked.
     */
    public FlatDialog withButton(String text, int result) {
        final JFXButton b = new JFXButton(text);
        b.setOnAction(event -> closeDialog(result));
        final HBox h = new HBox();
        HBox.setHgrow(h, Priority.ALWAYS);
        this.buttonsHBox.getChildren().addAll(b, h);
        return this;
    }

    public FlatDialog withStyleSheet(String styleSheet) {
        this.getStylesheets().add(styleSheet);
        return this;
    }

    public FlatDialog withStyleClass(String styleClass) {
        this.getStyleClass().add(styleClass);
        return this;
    }

    public int showModal() {
        // Blocks until a button or Escape closes the stage.
        stage.showAndWait();
        return dialogResult;
    }

    public enum DialogIcon {
        WARNING("M0 50.155h56.435L28.218 0zm29.878-8.647h-3.32v-3.459h3.32zm0-8.647h-3.32V20.754h3.32z", "yellow"),
        INFORMATION("M0 50.155h56.435L28.218 0zm29.878-8.647h-3.32v-3.459h3.32zm0-8.647h-3.32V20.754h3.32z", "yellow"),
        CONFIRMATION("M0 50.155h56.435L28.218 0zm29.878-8.647h-3.32v-3.459h3.32zm0-8.647h-3.32V20.754h3.32z", "yellow");

        final String svgPath;
        private final String fillColor;

        DialogIcon(String svgPath, String fillColor) {
            this.svgPath = svgPath;
            this.fillColor = fillColor;
        }
    }
}

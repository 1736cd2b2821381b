/*
 * Static factory and helper methods that build JavaFX controls with the form style classes,
 * spacing and size rules used across forms. Overloads build on each other, for example
 * createLabel(text, helpText) calls createLabel(text), which calls createLabel() for the class and
 * minimum width, then adds the help icon with its tooltip. The install methods attach a private
 * key filter that limits typed characters to a given set and text to a maximum length. TimeFilter
 * is a public key filter for time fields that callers attach themselves.
 */
package com.oe.common.ui;

import com.oe.common.Const;
import com.oe.common.util.TextUtil;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains methods to help in form creation.
 */
public class Forms {
    private static final Logger log = LoggerFactory.getLogger(Forms.class);

    /**
     * Temporary block applying a css border and logging the region sizes on mouse hover.
     */
    public static void debug(Region n, String colorName) {
        // setStyle replaces any inline style the region already had.
        n.setStyle("-fx-border-width: 2; -fx-border-color: "+colorName);
        // Replaces any mouse-entered handler already set on the region.
        n.setOnMouseEntered(event-> {
            log.info(n.getClass().getSimpleName()+"\n" +
                "min: " + n.getMinWidth() + " " + n.getMinHeight() + "\n" +
                "pref: " + n.getPrefWidth() + " " + n.getPrefHeight() + "\n" +
                "max: " + n.getMaxWidth() + " " + n.getMaxHeight() + "\n");
        });
        if (n instanceof GridPane) {
            GridPane g = (GridPane) n;
            g.setGridLinesVisible(true);
        }
    }

    /**
     * Creates button with form styling
     */
    public static Button createButton() {
        Button btn = new Button();
        btn.getStyleClass().add("button-form");
        // The minimum width equals the preferred width, so the text is not cut to an ellipsis when
        // space is short.
        btn.setMinWidth(Region.USE_PREF_SIZE);
        return btn;
    }
    /**
     * Creates button with form styling
     */
    public static Button createButton(String text) {
        // Delegates so both overloads share the style class and minimum width.
        Button btn = createButton();
        btn.setText(text);
        return btn;
    }
    public static BorderPane createBorderPane() {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("border-pane-form");
        return pane;
    }
    /**
     * Creates HBox with form styling
     */
    public static HBox createHBox() {
        HBox hbox = new HBox();
        hbox.getStyleClass().add("hbox-form");
        hbox.setSpacing(10);
        return hbox;
    }

  /**
     * Creates HBox with controls styling
     */
    public static HBox createControlsBox() {
        HBox hbox = new HBox();
        hbox.getStyleClass().add("hbox-controls");
        hbox.setSpacing(10);
        return hbox;
    }

    /**
     * Creates VBox with form styling
     */
    public static VBox createVBox() {
        VBox vbox = new VBox();
        vbox.getStyleClass().add("vbox-form");
        vbox.setSpacing(10);
        return vbox;
    }
    /**
     * Unlike the other containers it adds no style class, only 10-pixel gaps in both directions.
     */
    public static GridPane createGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        return grid;
    }
    /**
     * Creates Label with form styling
     */
    public static Label createLabel() {
        Label label = new Label();
        label.getStyleClass().add("label-form");
        // As with buttons, keeps the label at least its preferred width so its text is not
        // truncated.
        label.setMinWidth(Region.USE_PREF_SIZE);
        return label;
    }
    public static Label createLabel(String text) {
        Label label = createLabel();
            label.setText(text);
            return label;
    }
    public static Label createLabel(String text, String helpText) {
        Label label = createLabel(text);
        ImageView helpIcon = createHelpIcon(helpText);
        // The help icon becomes the label's graphic, shown beside the text.
        label.setGraphic(helpIcon);
        return label;
    }

    public static Label createClickableGlyphiconLabel(String text, EventHandler<? super MouseEvent> onClick) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("label-glyphicon");
        lbl.setOnMouseClicked(onClick);
        lbl.setCursor(Cursor.HAND);
        return lbl;
    }

    public static Label createClickableLabel(String text, String imageURL, EventHandler<? super MouseEvent> onClick) {
        Label lbl = new Label(text, new ImageView(new Image(imageURL)));
        lbl.setOnMouseClicked(onClick);
        lbl.setCursor(Cursor.HAND);
        return lbl;
    }

    public static Label createClickableLabel(String text, String imageURL, double width, double height,
        EventHandler<? super MouseEvent> onClick) {
        // The image is scaled to exactly width by height without keeping its aspect ratio, with
        // smooth filtering.
        Label lbl = new Label(text, new ImageView(new Image(imageURL, width, height, false, true)));
        lbl.setOnMouseClicked(onClick);
        lbl.setCursor(Cursor.HAND);
        return lbl;
    }

    public static Tooltip createTooltip(String text) {
        return new Tooltip(TextUtil.helpFormat(text, Const.TOOLTIP_NARROW_WIDTH));
    }
    public static ImageView createHelpIcon(String helpText) {
        // A URL without a scheme is resolved by JavaFX as a classpath resource.
        ImageView helpIcon = new ImageView("image/iconHelp.png");
        helpIcon.getStyleClass().add("image-help");
        // Tooltip.install is needed because an ImageView is not a Control and has no setTooltip.
        Tooltip.install(helpIcon, Forms.createTooltip(helpText));
        return helpIcon;
    }

    public static TextField createTextField() {
        return new TextField();
    }

    public static TextField createTextField(String prompt) {
        TextField tf = createTextField();
        tf.setPromptText(prompt);
        return tf;
    }

    public static Label createSubtitle(String txt) {
        Label label = new Label(txt);
        label.getStyleClass().add("subtitle-form");
        return label;
    }

    public static Label createTitle(String txt) {
        Label label = new Label(txt);
        label.getStyleClass().add("title-form");
        return label;
    }

    public static void installFilenameFilter(TextField textField) {
        // A KEY_TYPED filter runs before the field inserts the character, so consuming the event
        // drops it.
        textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_FILENAME_LENGTH, Const.ALLOWED_FILENAME));
    }

    public static void installProjectNameFilter(TextField textField) {
        textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_PROJNAME_LENGTH, Const.ALLOWED_PROJNAME));
    }

    public static void installTrajectoryNameFilter(TextField textField) {
        textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_TRAJNAME_LENGTH, Const.ALLOWED_TRAJNAME));
    }

    public static void installGroupNameFilter(TextField textField) {
        textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, Const.MAX_GROUPNAME_LENGTH, Const.ALLOWED_GROUPNAME));
    }

    public static void installPositiveIntegerFilter(TextField textField, int maxLength) {
        // Digits only; for example, with maxLength 3 the largest typed value is "999".
        textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, maxLength, "0123456789"));
    }

    public static void installLicenseKeySegmentFilter(TextField textField) {
        // license key segments leave out the characters o, O and 0
        textField.addEventFilter(KeyEvent.KEY_TYPED, new NameFilter(textField, 4,
            "abcdefghijklmnpqrstuvwxyzABCDEFGHIJKLMNPQRSTUVWXYZ123456789#&"));
    }

    /**
     * Drops a typed character that is not in the allowed set, or that would make the text longer
     * than maxLength.
     */
    private static class NameFilter implements EventHandler<KeyEvent> {
        TextField textField;
        int maxLength;
        String allowed;
        NameFilter(TextField textField, int maxLength, String allowed) {
            this.textField = textField;
            this.maxLength = maxLength;
            this.allowed = allowed;
        }
        @Override
        public void handle(KeyEvent event) {
            if (!allowed.contains(event.getCharacter())) {
                event.consume();
            } else if (textField.getLength() >= maxLength) {
                if ( textField.getSelectedText().isEmpty() ) {
                    event.consume();
                }
            }
        }
    }

    /**
     * Key filter for time entry that accepts digits and ':' and stops input once the text is full
     * length and does not parse as a time.
     */
    public static class TimeFilter implements EventHandler<KeyEvent> {
        TextField textField;

        public TimeFilter(TextField textField) {
            this.textField = textField;
        }

        @Override
        public void handle(KeyEvent event) {
            // For a single typed character the pattern accepts one digit or one colon and rejects
            // anything else.
            if (!event.getCharacter().matches("[0-9]*|:*")) {
                event.consume();
            } else if (textField.getLength() >= "XX:XX".length()) {
                try {
                    DateTimeFormatter.ISO_LOCAL_TIME.parse(textField.getText());
                } catch (DateTimeParseException ex) {
                    event.consume();
                }
            }
        }
    }

    public static Label createHint(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("forms-hint");
        label.setWrapText(true);
        return label;
    }

    /**
     * Builds a row with the label centred between two separators, whose maximum widths are
     * unbounded.
     */
    public static HBox createSeparator(String text) {
        HBox labeledSeparator = new HBox();
        labeledSeparator.setMinWidth(Region.USE_PREF_SIZE);
        labeledSeparator.setMaxWidth(Double.MAX_VALUE);
        Label label = new Label(text);
        Separator leftSeparator = new Separator();
        leftSeparator.setMaxWidth(Double.MAX_VALUE);
        Separator rightSeparator = new Separator();
        rightSeparator.setMaxWidth(Double.MAX_VALUE);
        labeledSeparator.getChildren().add(leftSeparator);
        labeledSeparator.getChildren().add(label);
        labeledSeparator.getChildren().add(rightSeparator);
        labeledSeparator.setAlignment(Pos.CENTER);
        return labeledSeparator;
    }
}

/*
 * Shows a PDDocument in its own application-modal window, with a row of buttons on top and the
 * first page below it, rendered as an image that scales with the window. The constructor builds
 * the scene around this VBox and lays out the content at once, so the dialog is complete before
 * showModal opens it and blocks. Save writes the same document to a file the user picks and then
 * closes the window. Print, unless a property turns it off, hands the document to a Java printer
 * job on a background task.
 */
package com.oe.common.ui.dialogs;

import com.jfoenix.controls.JFXButton;
import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPrintable;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFViewDialog extends VBox {
    private static final Logger log = LoggerFactory.getLogger(PDFViewDialog.class);
    /**
     * Created with the dialog so the constructor can set its scene and modality before showModal.
     * Save uses its window as the file chooser's owner and closes it after a successful write.
     */
    private final Stage stage = new Stage(StageStyle.DECORATED);
    private PDDocument pdfDocument;
    private final String buttonStyle;

    public PDFViewDialog(PDDocument pdfDocument, double width,double height, String styleSheet, String buttonStyle) {
        this.pdfDocument = pdfDocument;
        this.buttonStyle = buttonStyle;
        // Calling isEmpty means styleSheet must not be null; pass an empty string when no extra
        // stylesheet is wanted.
        if (!styleSheet.isEmpty())
            this.getStylesheets().add(styleSheet);
        this.getStyleClass().add("pdf-dialog");

        // The scene's root is this VBox, so width and height set the window's first size and,
        // through the bindings in addPDFImage, the image size.
        stage.setScene(new Scene(this, width, height));
        stage.initModality(Modality.APPLICATION_MODAL);
        createContent();
    }

    private void createContent() {
        setAlignment(Pos.CENTER);
        setFillWidth(true);
        setSpacing(20);

        HBox buttonsBox = new HBox();
        buttonsBox.setSpacing(30);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);
        buttonsBox.setPadding(new Insets(20, 30, 0, 30));
        createButtons(buttonsBox);

        VBox imageBox = new VBox();
        imageBox.setAlignment(Pos.CENTER);
        VBox.setVgrow(imageBox, Priority.ALWAYS);

        this.getChildren().addAll(buttonsBox, imageBox);
        // The image is added after both boxes are in place, and its fit bindings follow this
        // VBox's size, not the image box's.
        addPDFImage(imageBox);
    }

    /**
     * Protected so a subclass can add or replace buttons; each button gets the style class passed
     * to the constructor.
     */
    protected void createButtons(HBox buttonsBox) {
        JFXButton butSave = new JFXButton(Res.get("report.button.save.pdf"));
        butSave.getStyleClass().add(buttonStyle);
        butSave.setOnAction(actionEvent -> save(actionEvent));
        buttonsBox.getChildren().add(butSave);

        // Printing can be switched off by a property
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        if (!props.isTrue("print.prohibited")) {
            JFXButton butPrint = new JFXButton(Res.get("report.button.print"));
            butPrint.getStyleClass().add(buttonStyle);
            butPrint.setOnAction(actionEvent -> print(actionEvent));
            buttonsBox.getChildren().add(butPrint);
        }
    }

    private void print(ActionEvent actionEvent) {
        // The printer dialog and the print job both run inside a CommonTask started by TaskUtil,
        // not directly in the button handler.
        CommonTask<Void> printTask = new CommonTask<Void>("PrintCertificateTask", "print") {
            @Override
            protected Void call() throws Exception {
                PrinterJob job = PrinterJob.getPrinterJob();
                log.info("Showing print certificate dialog");
                // Cancelling the printer dialog returns false and nothing is printed. Failures
                // while printing are shown to the user and logged, not thrown out of the task.
                if (job.printDialog()) {
                    try {
                        log.info("Starting print job");
                        job.setPrintable(new PDFPrintable(pdfDocument));
                        job.print();
                    } catch (Exception ex) {
                        Message.exception(Res.get("report.button.print.error"), ex);
                        log.error("Error printing PDF", ex);
                    }
                }
                return null;
            }
        };
        TaskUtil.start(printTask);
    }

    /**
     * Kept per dialog instance, so a second save in the same dialog opens where the last file
     * went; it starts at the user's home directory.
     */
    private File initialDirectory = new File(System.getProperty("user.home"));

    private void save(ActionEvent actionEvent) {

        FileChooser f = new FileChooser();
        FileChooser.ExtensionFilter pdf = new FileChooser.ExtensionFilter("PDF", "*.pdf");
        f.getExtensionFilters().add(pdf);
        f.setSelectedExtensionFilter(pdf);
        f.setInitialDirectory(initialDirectory);

        f.setInitialFileName("Certificate.pdf");
        // Returns null when the user cancels, which leaves the dialog open and the directory
        // unchanged.
        File file = f.showSaveDialog(stage.getScene().getWindow());
        if (file != null) {
            try {
                // Updated before writing, so the chooser remembers the folder even if the save
                // then fails. On IOException the window stays open and an error is shown.
                initialDirectory = file.getParentFile();
                pdfDocument.save(file);
                stage.close();
            } catch (IOException e) {
                Message.exception(Res.get("message.title.error"), e);
            }
        }
    }

    private void addPDFImage(Pane parent) {
        try {
            PDFRenderer pdfRenderer = new PDFRenderer(pdfDocument);
            // Only page 0 is rendered, at 300 DPI. An 8.5 by 11 inch page becomes a 2550 by 3300
            // pixel image, which the view then scales down.
            BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(0, 300, ImageType.RGB);
            Image image = SwingFXUtils.toFXImage(bufferedImage, null);
            ImageView imageView = new ImageView(image);
            imageView.setPreserveRatio(true);
            parent.getChildren().add(imageView);

            VBox.setVgrow(imageView, Priority.ALWAYS);
            // With preserveRatio on, the image takes the largest size that fits both bounds. In an
            // 800 by 600 window the bounds are 770 by 520, so a portrait page is limited by the
            // height.
            imageView.fitWidthProperty().bind(this.widthProperty().subtract(30)); // fudge for the padding
            imageView.fitHeightProperty().bind(this.heightProperty().subtract(80)); // fudge for the padding and buttons
        } catch (IOException e) {
            // A rendering failure still leaves the buttons working, so the document can be saved
            // or printed even when no preview is shown.
            parent.getChildren().add(new Label("Error rendering PDF"));
            parent.getChildren().add(new Label(e.getLocalizedMessage()));
            log.error("Error rendering PDF", e);
        }
    }

    /**
     * Blocks the caller until the window closes, either by the user or after a successful save.
     */
    public void showModal() {
        stage.showAndWait();
    }
}

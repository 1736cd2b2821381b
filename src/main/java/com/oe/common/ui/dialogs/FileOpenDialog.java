/*
 * A resizable stage for picking a file from either the local project tree or the server tree of a
 * ProjectCollaborationPane, returned by select(). Two radio buttons switch the pane's storage mode
 * and move a single selection listener onto the active tree. That listener enables OK only while a
 * FILE entry is selected. In local mode OK uses the entry's path directly. In remote mode OK asks
 * the pane to retrieve the entry, and the result is set from the callback with the retrieved
 * entry's path. setResult stores the file and closes the stage, which ends the showAndWait call in
 * select().
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.ui.projects.ProjectCollaborationPane;
import com.oe.common.ui.projects.ProjectEntry;
import com.oe.common.ui.projects.ProjectTreeItem;

import java.io.File;
import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * provide a File Open Dialog where a file can be selected either locally or on the server
 */
public class FileOpenDialog extends Stage {

    private static final Logger log = LoggerFactory.getLogger(FileOpenDialog.class);
    /**
     * Root layout of the scene; fillContent adds the mode row, the pane and the buttons to it.
     */
    VBox content = new VBox();
    ProjectCollaborationPane pane;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Disables OK when there is no selection, the item has no value, or the entry type is anything
     * but FILE. It is registered on only one tree at a time.
     */
    ChangeListener<TreeItem<ProjectEntry>> treeListener = (observable, oldValue, newValue) ->
            btnOk.setDisable(newValue == null || newValue.getValue() == null || !newValue.getValue().getEntryType().equals(ProjectEntry.EntryType.FILE));
    /**
     * Stays null on Cancel or a window close, so select() then returns an empty Optional.
     */
    private File selectedFile = null;

    public FileOpenDialog(String product) {
        // Built before fillContent, which adds the pane to the layout and whose mode listener
        // calls into it.
        pane = new ProjectCollaborationPane(true, product);

        setResizable(true);
        // fillContent creates btnOk and btnCancel, so it must run before the handlers below are
        // attached.
        fillContent();
        setScene(new Scene(content));
        getScene().getStylesheets().add("style.css");
        // Escape triggers Cancel and Enter triggers OK.
        btnCancel.setCancelButton(true);
        btnOk.setDefaultButton(true);
        btnCancel.setOnAction(event -> close());
        btnOk.setOnAction(event -> {
            // In LOCAL mode with nothing selected, OK does nothing and the dialog stays open.
            if (pane.getStorageMode().equals(ProjectCollaborationPane.StorageMode.LOCAL)
                    && pane.getLocalTree().getSelectionModel().getSelectedItem() != null) {
                setResult(new File(pane.getLocalTree().getSelectionModel().getSelectedItem().getValue().getPathToEntry(true).toString()));
            } else if (pane.getStorageMode().equals(ProjectCollaborationPane.StorageMode.REMOTE)) {
                try {
                    if (pane.getServerTree().getSelectionModel().getSelectedItem() != null) {
                        // The dialog closes only when this callback runs, so the result arrives
                        // after retrieval rather than on the click itself.
                        pane.retrieveEntry((ProjectTreeItem) pane.getServerTree().getSelectionModel().getSelectedItem(), false, true, localEntry -> {
                            setResult(localEntry.getPathToEntry(true).toFile());
                        });
                    }
                } catch (NotLoggedInException e) {
                    // When not logged in, the error is logged and the dialog stays open with no
                    // result.
                    log.error("Error retrieving server item", e);
                }
            }
        });
        // Projects are loaded only after all handlers are attached.
        pane.loadAllProjects(null);
    }

    private void setResult(File file) {
        selectedFile = file;
        // Closing ends the showAndWait in select(), which then reads selectedFile.
        close();
    }

    private void fillContent() {
        content.setSpacing(10);
        content.setPadding(new Insets(10));

        HBox hbMode = new HBox(10);
        hbMode.setAlignment(Pos.CENTER);
        hbMode.setPadding(new Insets(10));
        RadioButton rbLocal = new RadioButton(Res.get("collaboration.mode.local"));
        rbLocal.getStyleClass().add("label");
        RadioButton rbRemote = new RadioButton(Res.get("collaboration.mode.remote"));
        rbRemote.getStyleClass().add("label");
        ToggleGroup tgMode = new ToggleGroup();
        rbLocal.setToggleGroup(tgMode);
        rbRemote.setToggleGroup(tgMode);
        hbMode.getChildren().addAll(rbLocal, rbRemote);
        tgMode.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                pane.setStorageMode(newValue.equals(rbLocal) ? ProjectCollaborationPane.StorageMode.LOCAL : ProjectCollaborationPane.StorageMode.REMOTE);
                //de/register treeListener
                pane.getLocalTree().getSelectionModel().selectedItemProperty().removeListener(treeListener);
                pane.getServerTree().getSelectionModel().selectedItemProperty().removeListener(treeListener);
                if (newValue.equals(rbLocal)) {
                    pane.getLocalTree().getSelectionModel().selectedItemProperty().addListener(treeListener);
                } else {
                    pane.getServerTree().getSelectionModel().selectedItemProperty().addListener(treeListener);
                }
            }
        });
        // The dialog starts in LOCAL mode, which also attaches the listener to the local tree.
        tgMode.selectToggle(rbLocal);

        HBox buttons = new HBox();
        buttons.setSpacing(10);
        btnOk = new Button(Res.get("dialog.button.ok"));
        btnCancel = new Button(Res.get("dialog.button.cancel"));
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.getChildren().addAll(btnOk, btnCancel);

        // Mode row on top, tree pane in the middle, buttons at the bottom.
        content.getChildren().addAll(hbMode, pane, buttons);
    }

    /**
     * shows the dialog and waits for the user to make a choice
     *
     * @return will be empty on Cancel
     */
    public Optional<File> select() {
        // Blocks until OK sets a result or the stage is closed.
        showAndWait();
        return Optional.ofNullable(selectedFile);
    }
}

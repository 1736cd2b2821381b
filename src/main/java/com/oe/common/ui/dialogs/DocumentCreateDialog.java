/*
 * Modal form for a new document. It offers a project combo, filled from ProjectManager, and a
 * filtered file-name field. The caller reads getProjectName and getFileName after the dialog
 * returns OK. The project list is read once, in the constructor, so a project created while the
 * dialog is open does not appear in it. The fields are protected so that subclasses such as the
 * Save As dialog can preselect values.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.project.ProjectManager;
import com.oe.common.ui.Forms;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Asks for the project and the file name of a new document. OK stays disabled while either is
 * empty.
 */
public class DocumentCreateDialog extends Dialog<ButtonType> {

	protected final ComboBox<String> cbProject = new ComboBox<>();
	protected final TextField tfName = Forms.createTextField();

	public DocumentCreateDialog() {
		setTitle(Res.get("document.create.title"));
		setResizable(true);
		getDialogPane().getStylesheets().add(Const.STYLE_CSS);

		cbProject.getItems().setAll(ProjectManager.inst().listProjectNames());
		// The filter limits what can be typed into the name field to characters that Forms accepts
		// for file names.
		Forms.installFilenameFilter(tfName);

		GridPane grid = Forms.createGrid();
		grid.setPadding(new Insets(10));
		grid.addRow(0, Forms.createLabel(Res.get("document.project")), cbProject);
		grid.addRow(1, Forms.createLabel(Res.get("document.name")), tfName);
		getDialogPane().setContent(grid);

		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		// The binding is live: OK becomes enabled as soon as a project is chosen and the name has
		// at least one character, and it is disabled again if either is cleared.
		getDialogPane().lookupButton(ButtonType.OK).disableProperty()
				.bind(cbProject.valueProperty().isNull().or(tfName.textProperty().isEmpty()));
	}

	public String getProjectName() {
		return cbProject.getValue();
	}

	public String getFileName() {
		return tfName.getText();
	}
}

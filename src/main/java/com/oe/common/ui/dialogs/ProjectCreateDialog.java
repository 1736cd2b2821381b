/*
 * Single-field dialog whose result is the typed project name. The editor is filtered so that only
 * characters Forms accepts for project names can be entered.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.ui.Forms;

import javafx.scene.control.TextInputDialog;

/**
 * Asks for the name of a new project; the result is the name.
 */
public class ProjectCreateDialog extends TextInputDialog {

	public ProjectCreateDialog() {
		setTitle(Res.get("project.create.title"));
		// A null header removes the default header area of TextInputDialog and leaves only the
		// label and field.
		setHeaderText(null);
		setContentText(Res.get("project.create.name"));
		getDialogPane().getStylesheets().add(Const.STYLE_CSS);
		Forms.installProjectNameFilter(getEditor());
	}
}

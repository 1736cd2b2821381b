package com.oe.common.ui.dialogs;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class DocumentCreateDialog extends Dialog<ButtonType> {

	public String getProjectName() {
		return null;
	}

	public String getFileName() {
		return null;
	}
}

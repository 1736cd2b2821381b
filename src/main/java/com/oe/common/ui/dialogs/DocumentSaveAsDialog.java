package com.oe.common.ui.dialogs;

import com.oe.common.model.ClientDocumentId;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

public class DocumentSaveAsDialog extends Dialog<ButtonType> {

	public DocumentSaveAsDialog(Optional<ClientDocumentId> source) {
	}

	public ClientDocumentId getDestId() {
		return null;
	}
}

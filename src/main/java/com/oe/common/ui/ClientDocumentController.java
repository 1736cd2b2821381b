package com.oe.common.ui;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;

import javafx.scene.Node;

public class ClientDocumentController {

	private final IClientDocument document;
	private final IClientDocumentEditor editor;

	public ClientDocumentController(IClientDocument document, IClientDocumentEditor editor) {
		this.document = document;
		this.editor = editor;
	}

	public void onAfterCreate() {
	}

	public void onBeforeDestroy() {
	}

	public ClientDocumentId getId() {
		return document.getClientDocumentId();
	}

	public String getWorkspaceKey() {
		return getId().getValue();
	}

	public Node getTopNode() {
		return editor.getNode();
	}
}

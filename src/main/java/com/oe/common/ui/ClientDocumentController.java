/*
 * Pairs an open document with its editor: lifecycle calls go straight to the editor, and the
 * identity comes from the document. Keys and ids are read again from the document on every call,
 * so they follow the document's current id. Two controllers for documents with the same id value
 * get the same workspace key.
 */
package com.oe.common.ui;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;

import javafx.scene.Node;

/**
 * An open document with its editor; its workspace key is the document id's value.
 */
public class ClientDocumentController {

	private final IClientDocument document;
	private final IClientDocumentEditor editor;

	public ClientDocumentController(IClientDocument document, IClientDocumentEditor editor) {
		this.document = document;
		this.editor = editor;
	}

	public void onAfterCreate() {
		editor.onAfterCreate();
	}

	public void onBeforeDestroy() {
		editor.onBeforeDestroy();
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

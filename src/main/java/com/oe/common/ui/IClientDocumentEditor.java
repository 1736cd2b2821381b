/*
 * Editor contract for one document: the node to display and two optional lifecycle hooks. The
 * hooks do nothing by default, so an editor overrides only the ones it needs.
 */
package com.oe.common.ui;

import javafx.scene.Node;

/**
 * The editor of a document, supplied by the application.
 */
public interface IClientDocumentEditor {

	Node getNode();

	/** Called once the document's controller exists, before the editor is shown. */
	default void onAfterCreate() {
	}

	/** Called when the document is closed. */
	default void onBeforeDestroy() {
	}
}

package com.oe.common.ui;

import javafx.scene.Node;

/**
 * The editor of a document, supplied by the application.
 */
public interface IClientDocumentEditor {

	Node getNode();
}

/*
 * Swaps cached nodes in a single work-area pane. cache stores a node under a key, show unloads the
 * current node and puts the keyed node in its place, and free forgets a key. Controller nodes are
 * told their manager and root, and get load and unload hooks around each swap; onBeforeUnload can
 * veto it.
 */
package com.oe.common.framework.workspace;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one node per key and shows one of them at a time in the work area pane. Nodes that
 * implement IWorkspaceController get their hooks called.
 */
public class WorkspaceManager<K> {

	private static final Logger log = LoggerFactory.getLogger(WorkspaceManager.class);

	private final Pane workArea;

	private final Map<K, Node> cache = new HashMap<>();

	/**
	 * The node in the work area. A key cached again (a reloaded document) maps to a new node, so
	 * the shown node is kept rather than its key.
	 */
	private Node current;

	public WorkspaceManager(Pane workArea) {
		this.workArea = workArea;
	}

	/**
	 * Caching under a key that already exists replaces its node, but does not change what is
	 * shown.
	 */
	public void cache(K key, Node node) {
		cache.put(key, node);
		if (node instanceof IWorkspaceController) {
			((IWorkspaceController) node).setManager(this);
			((IWorkspaceController) node).setRoot(workArea);
		}
	}

	public void show(K key) {
		Node node = cache.get(key);
		if (node == null) {
			log.error("Nothing cached for " + key);
			return;
		}
		// Showing the node that is already shown does nothing, so its hooks never fire twice.
		if (current == node) {
			return;
		}
		// With nothing shown yet, current is null and unload lets the swap proceed; if the shown
		// node vetoes, the new node is left untouched and nothing changes.
		if (!unload(current)) {
			return;
		}
		if (node instanceof IWorkspaceController) {
			((IWorkspaceController) node).setManager(this);
			((IWorkspaceController) node).setRoot(workArea);
			((IWorkspaceController) node).onBeforeLoad();
		}
		// setAll replaces every child, so the pane only ever holds the node that is shown.
		workArea.getChildren().setAll(node);
		current = node;
		if (node instanceof IWorkspaceController) {
			((IWorkspaceController) node).onAfterLoad(workArea);
		}
	}

	public void free(K key) {
		Node node = cache.remove(key);
		// Freeing a hidden key only forgets it. Freeing the shown key empties the pane and calls
		// onAfterUnload without first calling onBeforeUnload.
		if (node != null && node == current) {
			workArea.getChildren().remove(node);
			current = null;
			if (node instanceof IWorkspaceController) {
				((IWorkspaceController) node).onAfterUnload();
			}
		}
	}

	/**
	 * Asks the shown node to let go; false when it refuses.
	 */
	private boolean unload(Node shown) {
		if (shown instanceof IWorkspaceController) {
			try {
				((IWorkspaceController) shown).onBeforeUnload();
			} catch (CantUnloadPaneException ex) {
				log.info(ex.getMessage());
				return false;
			}
			((IWorkspaceController) shown).onAfterUnload();
		}
		return true;
	}
}

/*
 * A checked exception whose message WorkspaceManager logs at info level when a pane refuses to be
 * unloaded.
 */
package com.oe.common.framework.workspace;

/**
 * Thrown by IWorkspaceController.onBeforeUnload to keep the current pane shown.
 */
public class CantUnloadPaneException extends Exception {

	public CantUnloadPaneException(String message) {
		super(message);
	}
}

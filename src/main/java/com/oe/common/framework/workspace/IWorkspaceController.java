/*
 * Lifecycle hooks, in the order they are called: setManager and setRoot on caching and showing,
 * then onBeforeLoad and onAfterLoad with the work area, then onBeforeUnload, which may veto, and
 * finally onAfterUnload.
 */
package com.oe.common.framework.workspace;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;

/**
 * Hooks that WorkspaceManager calls on a node that implements this interface.
 */
public interface IWorkspaceController {

	void setManager(WorkspaceManager mgr);

	void setRoot(Parent root);

	void onBeforeLoad();

	void onAfterLoad(Pane pane);

	void onBeforeUnload() throws CantUnloadPaneException;

	void onAfterUnload();
}

/*
 * Tree node type of the project trees, each holding one ProjectEntry.
 */
package com.oe.common.ui.projects;

import javafx.scene.control.TreeItem;

public class ProjectTreeItem extends TreeItem<ProjectEntry> {

	public ProjectTreeItem(ProjectEntry entry) {
		super(entry);
	}
}

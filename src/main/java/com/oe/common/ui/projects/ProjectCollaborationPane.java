package com.oe.common.ui.projects;

import com.oe.common.services.NotLoggedInException;

import java.util.function.Consumer;

import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

public class ProjectCollaborationPane extends VBox {

	public enum StorageMode {
		LOCAL, REMOTE
	}

	private StorageMode storageMode = StorageMode.LOCAL;
	private final TreeView<ProjectEntry> localTree = new TreeView<>();
	private final TreeView<ProjectEntry> serverTree = new TreeView<>();

	public ProjectCollaborationPane(boolean fileOpenMode, String product) {
	}

	public StorageMode getStorageMode() {
		return storageMode;
	}

	public void setStorageMode(StorageMode storageMode) {
		this.storageMode = storageMode;
	}

	public TreeView<ProjectEntry> getLocalTree() {
		return localTree;
	}

	public TreeView<ProjectEntry> getServerTree() {
		return serverTree;
	}

	public void retrieveEntry(ProjectTreeItem item, boolean a, boolean b, Consumer<ProjectEntry> onLocalCopy) throws NotLoggedInException {
	}

	public void loadAllProjects(String projectName) {
	}

	public void selectProject(String projectName) {
	}
}

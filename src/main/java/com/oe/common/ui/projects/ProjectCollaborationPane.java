/*
 * Builds and shows trees of local and server projects for one product, ordered by user, project,
 * file and attachment. All disk and server access goes through ProjectPresenter. Server data
 * arrives as observable values, so each server step is chained with whenSet callbacks instead of
 * being awaited. Copies and tree fills therefore finish later, on whichever thread sets those
 * values. In file-open mode the constructor loads nothing, so loadAllProjects or setStorageMode
 * must be called before a tree has content.
 */
package com.oe.common.ui.projects;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.model.LoginContext;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.project.ServerResponse;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.services.RestClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local projects and the server projects of a product as trees of user, project, file and
 * attachment. In file-open mode it shows the tree of the storage mode; in project-manager mode
 * both. The server tree is loaded (after a login check) only when it is shown.
 */
public class ProjectCollaborationPane extends VBox {

	private static final Logger log = LoggerFactory.getLogger(ProjectCollaborationPane.class);

	public enum StorageMode {
		LOCAL, REMOTE
	}

	private final boolean fileOpenMode;
	private final String product;
	private final ProjectPresenter presenter = ProjectPresenter.inst();
	private StorageMode storageMode = StorageMode.LOCAL;
	private final TreeView<ProjectEntry> localTree = new TreeView<>(new ProjectTreeItem(null));
	private final TreeView<ProjectEntry> serverTree = new TreeView<>(new ProjectTreeItem(null));
	private final VBox localBox = new VBox(5, new Label(Res.get("collaboration.mode.local")), localTree);
	private final VBox serverBox = new VBox(5, new Label(Res.get("collaboration.mode.remote")), serverTree);
	private final HBox trees = new HBox(10);
	/**
	 * Set as soon as checkLogin passes, before the server data arrives, so that switching modes
	 * again does not start a second load. A failed login check leaves it false, so the next switch
	 * to REMOTE tries again.
	 */
	private boolean serverLoaded;
	/**
	 * The last name given to selectProject. It is kept so that loadServerTree can apply it once
	 * its projects have arrived.
	 */
	private String projectToSelect;

	public ProjectCollaborationPane(boolean fileOpenMode, String product) {
		this.fileOpenMode = fileOpenMode;
		this.product = product;
		setSpacing(10);
		localTree.setShowRoot(false);
		serverTree.setShowRoot(false);
		VBox.setVgrow(localTree, Priority.ALWAYS);
		VBox.setVgrow(serverTree, Priority.ALWAYS);
		HBox.setHgrow(localBox, Priority.ALWAYS);
		HBox.setHgrow(serverBox, Priority.ALWAYS);
		getChildren().add(trees);
		showTrees();
		// In project-manager mode both trees are shown, so both are filled at once. In file-open
		// mode the caller picks a mode first.
		if (!fileOpenMode) {
			loadAllProjects(null);
		}
	}

	public StorageMode getStorageMode() {
		return storageMode;
	}

	/**
	 * In file-open mode, shows the tree of the mode; REMOTE loads the server tree the first time.
	 */
	public void setStorageMode(StorageMode storageMode) {
		this.storageMode = storageMode;
		showTrees();
		// Only the first switch that needs the server tree loads it. Later switches just show the
		// tree that was already built.
		if (serverTreeNeeded() && !serverLoaded) {
			loadServerTree();
		}
	}

	public TreeView<ProjectEntry> getLocalTree() {
		return localTree;
	}

	public TreeView<ProjectEntry> getServerTree() {
		return serverTree;
	}

	/**
	 * Copies a server file into the local project at the same path and hands the local entry to
	 * onLocalCopy.
	 *
	 * @param refreshLocalTree reload the local tree after the copy
	 * @param withAttaches     copy the file's attachments as well
	 */
	public void retrieveEntry(ProjectTreeItem item, boolean refreshLocalTree, boolean withAttaches,
			Consumer<ProjectEntry> onLocalCopy) throws NotLoggedInException {
		ProjectEntry entry = item.getValue();
		// The local twin uses the server entry's absolute local path and the same parent. Linking
		// it to the server entry lets getModifiedStatus compare the two hashes.
		ProjectEntry local = new ProjectEntry(entry.getPathToEntry(true), entry.getEntryType(), entry.getParentEntry());
		local.setOtherEntry(entry);
		// Called only after the file, and any attachments, have been copied, so the refreshed
		// local tree already contains them.
		Runnable done = () -> {
			if (refreshLocalTree) {
				loadLocalTree();
			}
			onLocalCopy.accept(local);
		};
		copyToLocal(entry, copied -> {
			// If the main file cannot be copied, the chain stops: it does not refresh the tree,
			// does not copy attachments and does not call onLocalCopy.
			if (!copied) {
				return;
			}
			if (!withAttaches) {
				done.run();
				return;
			}
			// Only a NotLoggedInException from the first request reaches the caller. Any later one
			// happens inside a callback, is logged here, and ends the chain without calling
			// onLocalCopy.
			try {
				loadAttaches(entry, attaches -> copyAll(attaches, done));
			} catch (NotLoggedInException e) {
				log.error("Error retrieving attaches of " + entry.getFilename(), e);
			}
		});
	}

	/**
	 * Copies the attachments one at a time. Each copy starts in the callback of the one before it,
	 * so the done step runs only after the last copy.
	 */
	private void copyAll(List<ProjectEntry> entries, Runnable done) {
		if (entries.isEmpty()) {
			done.run();
			return;
		}
		try {
			// The copied flag is ignored, so a failed attachment is skipped and the rest are still
			// copied. With three attachments the calls are copy 0, copy 1, copy 2, and then the
			// list is empty and done runs.
			copyToLocal(entries.get(0), copied -> copyAll(entries.subList(1, entries.size()), done));
		} catch (NotLoggedInException e) {
			log.error("Error retrieving attach " + entries.get(0).getFilename(), e);
		}
	}

	/** Saves the server entry's bytes at its local path, then tells whether that worked. */
	private void copyToLocal(ProjectEntry entry, Consumer<Boolean> then) throws NotLoggedInException {
		// Waits for a non-null response. If the value is already there, the block runs at once on
		// the calling thread.
		whenSet(presenter.retrieveEntry(entry.getId(), entry.getFilename()), Objects::nonNull, response -> {
			try {
				// Any status outside the 2xx range counts as a failure and is turned into an
				// IOException, so all failures end in the same catch and report false.
				if (!successful(response)) {
					throw new IOException("Server answered " + response.getResponse().getStatus());
				}
				if (response.getValue() == null) {
					throw new IOException("Server sent no content for " + entry.getFilename());
				}
				presenter.saveEntry(response.getValue(), entry);
				then.accept(true);
			} catch (IOException e) {
				log.error("Error retrieving " + entry.getFilename(), e);
				then.accept(false);
			}
		});
	}

	/**
	 * Loads the local tree, the server tree when it is shown, and selects the project when one is
	 * given.
	 */
	public void loadAllProjects(String projectName) {
		loadLocalTree();
		// The server tree is reloaded on every call where it is needed, even when it has been
		// loaded before.
		if (serverTreeNeeded()) {
			loadServerTree();
		}
		// Selection runs last so that the rebuilt local tree can be searched at once. The server
		// tree picks up the name when its data arrives.
		if (projectName != null) {
			selectProject(projectName);
		}
	}

	/** Selects the project of that name in each tree, also once the server tree has loaded. */
	public void selectProject(String projectName) {
		projectToSelect = projectName;
		select(localTree);
		select(serverTree);
	}

	private boolean serverTreeNeeded() {
		// Project-manager mode always needs the server tree. File-open mode needs it only for
		// REMOTE.
		return !fileOpenMode || storageMode == StorageMode.REMOTE;
	}

	private void showTrees() {
		if (!fileOpenMode) {
			trees.getChildren().setAll(localBox, serverBox);
		} else {
			// File-open mode shows the bare tree without its heading box, and it swaps trees when
			// the mode changes.
			trees.getChildren().setAll(storageMode == StorageMode.LOCAL ? localTree : serverTree);
		}
	}

	private void select(TreeView<ProjectEntry> tree) {
		// Only the project level under each user is searched. The first project with a matching
		// name is selected, and a null name matches nothing.
		for (TreeItem<ProjectEntry> user : tree.getRoot().getChildren()) {
			for (TreeItem<ProjectEntry> project : user.getChildren()) {
				if (project.getValue().getFilename().equals(projectToSelect)) {
					tree.getSelectionModel().select(project);
					return;
				}
			}
		}
	}

	private static ProjectTreeItem add(TreeItem<ProjectEntry> parent, ProjectEntry entry) {
		ProjectTreeItem item = new ProjectTreeItem(entry);
		parent.getChildren().add(item);
		return item;
	}

	private void loadLocalTree() {
		// The tree is built on a new root and installed in one step, which replaces the old
		// contents completely.
		ProjectTreeItem root = new ProjectTreeItem(null);
		presenter.loadLocalProjects(product).forEach((userID, projects) -> {
			ProjectEntry user = ProjectEntry.createUser(userID, product, presenter);
			ProjectTreeItem userItem = add(root, user);
			for (String name : projects) {
				ProjectEntry project = ProjectEntry.createProject(name, user, presenter);
				ProjectTreeItem projectItem = add(userItem, project);
				// A project that fails to load is logged and stays in the tree with no children,
				// so the other projects still load.
				try {
					addLocalFiles(projectItem, presenter.loadLocalProject(userID, name, product));
				} catch (Exception e) {
					log.error("Error loading local project " + name, e);
				}
			}
		});
		localTree.setRoot(root);
	}

	/** Files of the project, each with the attachments of its attach folder. */
	private static void addLocalFiles(ProjectTreeItem projectItem, List<File> files) {
		// Keyed by each file's absolute attachment folder path, so that an attachment can be
		// matched by its parent folder.
		Map<String, ProjectTreeItem> byAttachFolder = new HashMap<>();
		List<File> attaches = new ArrayList<>();
		// The first pass adds only files that are not attachments. Attachments wait for the second
		// pass, so their file's item exists whatever order the list is in.
		for (File file : files) {
			if (file.getParentFile().getName().endsWith(Const.ATTACH_FOLDER_SUFFIX)) {
				attaches.add(file);
			} else {
				ProjectEntry entry = new ProjectEntry(file.toPath(), ProjectEntry.EntryType.FILE, projectItem.getValue());
				byAttachFolder.put(entry.getAttachesPath(true), add(projectItem, entry));
			}
		}
		for (File file : attaches) {
			ProjectTreeItem fileItem = byAttachFolder.get(file.getParentFile().getAbsolutePath());
			// An attachment whose folder has no matching file is dropped from the tree.
			if (fileItem != null) {
				ProjectEntry attach = new ProjectEntry(file.toPath(), ProjectEntry.EntryType.ATTACH, fileItem.getValue());
				fileItem.getValue().getAttaches().add(attach);
				add(fileItem, attach);
			}
		}
	}

	/** The logged-in user's server projects, their files and attachments. */
	private void loadServerTree() {
		try {
			// If the login check fails, nothing changes and the catch only logs. The tree keeps
			// its previous root.
			RestClient.getInstance().checkLogin();
			serverLoaded = true;
			String userID = String.valueOf(LoginContext.inst().getCurrentUserId());
			ProjectTreeItem root = new ProjectTreeItem(null);
			ProjectEntry user = ProjectEntry.createUser(userID, product, presenter);
			ProjectTreeItem userItem = add(root, user);
			// The root with only the user item is shown at once. Projects are added under it when
			// the server answers.
			serverTree.setRoot(root);
			whenSet(presenter.loadServerProjects(userID, product), Objects::nonNull, projects -> {
				for (JSONObject record : projects) {
					ProjectEntry project = new ProjectEntry(record, ProjectEntry.EntryType.PROJECT, user);
					try {
						loadServerFiles(add(userItem, project), userID);
					} catch (NotLoggedInException e) {
						log.error("Error loading server project " + project.getFilename(), e);
					}
				}
				// Selection runs after the projects are added. Their files are still loading at
				// that point, but selection only looks at the project level.
				select(serverTree);
			});
		} catch (NotLoggedInException e) {
			log.error("Not logged in, the server projects are not shown", e);
		}
	}

	private void loadServerFiles(ProjectTreeItem projectItem, String userID) throws NotLoggedInException {
		ProjectEntry project = projectItem.getValue();
		// Waits until the response's status is no longer 100 (HTTP Continue). The predicate reads
		// the status, so the observable must hold a non-null response from the start.
		whenSet(presenter.retrieveEntries(userID, project.getFilename(), product),
				response -> response.getResponse().getStatus() != 100, response -> {
					// If the server refuses the file list, the project stays in the tree without
					// files, and nothing is logged.
					if (!successful(response)) {
						return;
					}
					for (JSONObject record : response.getValue()) {
						ProjectEntry file = new ProjectEntry(record, ProjectEntry.EntryType.FILE, project);
						ProjectTreeItem fileItem = add(projectItem, file);
						try {
							// Attachments are appended to each file item as their own requests
							// finish, so the order between files is not fixed.
							loadAttaches(file, attaches -> attaches.forEach(attach -> add(fileItem, attach)));
						} catch (NotLoggedInException e) {
							log.error("Error loading attaches of " + file.getFilename(), e);
						}
					}
				});
	}

	/** The attachments (files of the attach folder) of a server file. */
	private void loadAttaches(ProjectEntry file, Consumer<List<ProjectEntry>> then) throws NotLoggedInException {
		whenSet(presenter.retrieveAttaches(file, product), Objects::nonNull, response -> {
			List<ProjectEntry> attaches = new ArrayList<>();
			if (successful(response)) {
				for (JSONObject record : response.getValue()) {
					// Only records whose file_type is "file" become attachments. Other record
					// types in the attachment folder are skipped.
					if (record.getString("file_type").equals("file")) {
						attaches.add(new ProjectEntry(record, ProjectEntry.EntryType.ATTACH, file));
					}
				}
			}
			// This is always called, with an empty list if the request failed, so chains waiting
			// for attachments still continue.
			then.accept(attaches);
		});
	}

	private static boolean successful(ServerResponse<?> response) {
		// Success means any 2xx status, judged by the status family rather than by one exact code.
		return response.getResponse().getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
	}

	/** Runs the action with the value once done accepts it: at once, or when it changes to such. */
	private static <T> void whenSet(ObservableValue<T> value, Predicate<T> done, Consumer<T> action) {
		// If the value already satisfies the predicate, the action runs at once, on the calling
		// thread.
		if (done.test(value.getValue())) {
			action.accept(value.getValue());
			return;
		}
		value.addListener(new ChangeListener<T>() {
			@Override
			public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
				if (done.test(newValue)) {
					// The listener removes itself before acting, so the action runs at most once
					// even if the value keeps changing.
					value.removeListener(this);
					action.accept(newValue);
				}
			}
		});
	}
}

/*
 * Models one node of the project trees. It derives all its parts from a path relative to the home
 * path: the first name element is the user ID, the last is the filename and the rest is the
 * folder. Server records and local files map onto the same relative path, so one entry can find
 * its twin on the other side. otherEntry links the two sides, and getModifiedStatus compares their
 * hashes. Entries take the presenter from their parent, and toString uses it to show user names.
 */
package com.oe.common.ui.projects;

import com.oe.common.Const;
import com.oe.common.project.ProjectPresenter;
import com.oe.common.services.IConstService;
import com.oe.common.util.ServiceUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * One entry of the project tree: user, project, file or attachment. Local and server entries share
 * one layout, <home>/<userID>/<product>/<project>/<file>, with the attachments of a file in the
 * folder <file without the document suffix>-attach beside it. The server keeps the same path
 * below /users.
 */
public class ProjectEntry {

	public enum EntryType {
		USER, PROJECT, FILE, ATTACH
	}

	/** The product folder of createUser when none is given, where ProjectManager keeps projects. */
	private static final String DEFAULT_PRODUCT = "trajectories";

	private EntryType entryType;
	private ProjectEntry parentEntry;
	private ProjectEntry otherEntry;
	/** The folder of the entry, relative to the home path. */
	private Path folder;
	private String filename;
	private String hash = "";
	private String id;
	private String userID;
	private String attachFolderId;
	/** Of a user entry: the product folder that holds its projects. */
	private String product;
	private ProjectPresenter presenter;
	private final List<ProjectEntry> attaches = new ArrayList<>();

	private ProjectEntry(EntryType type, ProjectEntry parent, Path relativePath) {
		this.entryType = type;
		this.parentEntry = parent;
		// For a user entry built from the path 42, the parent is null, so the folder becomes an
		// empty path. The filename and userID are both 42.
		this.folder = relativePath.getParent() == null ? Paths.get("") : relativePath.getParent();
		this.filename = relativePath.getFileName().toString();
		// For 42/trajectories/alpha/plan, the userID is 42, the folder is 42/trajectories/alpha
		// and the filename is plan. A path that does not start with the user ID would give a
		// different userID.
		this.userID = relativePath.getName(0).toString();
		this.presenter = parent == null ? null : parent.presenter;
	}

	/**
	 * An entry from a server file record: id, path (below /users), filename, content_hash.
	 */
	public ProjectEntry(JSONObject serverRecord, EntryType type, ProjectEntry parent) {
		// The path /users/42/p/alpha first loses /users and then the leading slash, giving
		// 42/p/alpha, and the filename is added to that. getString throws if path or filename is
		// missing.
		this(type, parent, Paths.get(StringUtils.removeStart(StringUtils.removeStart(serverRecord.getString("path"), "/users"), "/"),
				serverRecord.getString("filename")));
		// String.valueOf accepts both numeric and text ids. A missing content_hash leaves the hash
		// empty.
		this.id = String.valueOf(serverRecord.get("id"));
		this.hash = serverRecord.optString("content_hash", "");
	}

	public ProjectEntry(Path localPath, EntryType type, ProjectEntry parent) {
		// The local path must lie under the home path. The result is relative to the home path, so
		// a local file and its server record produce the same relative path.
		this(type, parent, ProjectPresenter.getHomePath().toAbsolutePath().relativize(localPath.toAbsolutePath()));
	}

	public ProjectEntry(ProjectEntry other) {
		// The parent, the other entry and the attachment entries are shared with the source, not
		// copied. The attachment list itself is new. The folder, filename and userID are derived
		// again from the source's current path, so a renamed filename carries over.
		this(other.entryType, other.parentEntry, other.getPathToEntry(false));
		this.otherEntry = other.otherEntry;
		this.hash = other.hash;
		this.id = other.id;
		this.attachFolderId = other.attachFolderId;
		this.product = other.product;
		this.presenter = other.presenter;
		this.attaches.addAll(other.attaches);
	}

	/**
	 * The user entry, root of that user's projects of the product (null: the default product folder).
	 */
	public static ProjectEntry createUser(String userID, String product, ProjectPresenter presenter) {
		ProjectEntry user = new ProjectEntry(EntryType.USER, null, Paths.get(userID));
		// The product must be set here, because createProject builds the project's path from it.
		user.product = product == null ? DEFAULT_PRODUCT : product;
		user.presenter = presenter;
		return user;
	}

	public static ProjectEntry createProject(String projectName, ProjectEntry userEntry, ProjectPresenter presenter) {
		// The project's path is userID/product/projectName. For example, user 42 with no product
		// gives 42/trajectories/alpha.
		ProjectEntry project = new ProjectEntry(EntryType.PROJECT, userEntry,
				Paths.get(userEntry.userID, userEntry.product, projectName));
		project.presenter = presenter;
		return project;
	}

	public EntryType getEntryType() {
		return entryType;
	}

	/**
	 * @param local true: the absolute local path; false: the path relative to the home path, which is
	 *              also the path on the server below /users
	 */
	public Path getPathToEntry(boolean local) {
		// Both forms start from the same relative path. The local form only places the home path
		// in front of it.
		Path relative = folder.resolve(filename);
		return local ? ProjectPresenter.getHomePath().toAbsolutePath().resolve(relative) : relative;
	}

	/**
	 * The attachments folder beside the entry, absolute (local) or relative to the home path.
	 */
	public String getAttachesPath(boolean local) {
		// The document suffix is removed only when the filename ends with it, and a filename
		// without it is used whole. This needs an IConstService from ServiceUtil. If the filename
		// is plan followed by the suffix, the folder is plan followed by the attach folder suffix,
		// placed beside the file.
		String name = StringUtils.removeEnd(filename, ServiceUtil.get(IConstService.class).getDocSuffix());
		return getPathToEntry(local).resolveSibling(name + Const.ATTACH_FOLDER_SUFFIX).toString();
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		// Only the name changes. The folder stays the same, so the entry's path moves within its
		// folder.
		this.filename = filename;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserID() {
		return userID;
	}

	public List<ProjectEntry> getAttaches() {
		// This is the live list. Callers such as the local tree loader add attachments to it
		// directly.
		return attaches;
	}

	/**
	 * NEW while the other side has no such entry, SAME when both hashes agree, else MODIFIED.
	 */
	public EntryModifiedStatus getModifiedStatus() {
		if (otherEntry == null) {
			return EntryModifiedStatus.NEW;
		}
		// For example, hashes abc and abc give SAME, and abc and abd give MODIFIED. A local entry
		// whose hash was never set stays empty, so it matches only an empty hash on the other
		// side.
		return otherEntry.hash.equals(hash) ? EntryModifiedStatus.SAME : EntryModifiedStatus.MODIFIED;
	}

	public ProjectEntry getOtherEntry() {
		return otherEntry;
	}

	public void setOtherEntry(ProjectEntry otherEntry) {
		this.otherEntry = otherEntry;
	}

	public ProjectEntry getParentEntry() {
		return parentEntry;
	}

	public void setAttachFolderId(String attachFolderId) {
		this.attachFolderId = attachFolderId;
	}

	/** The text of the entry in the project trees: the user's name, else the filename. */
	@Override
	public String toString() {
		// Without a presenter, a user entry shows its filename, which for a user is the userID.
		return entryType == EntryType.USER && presenter != null ? presenter.getUserName(userID) : filename;
	}
}

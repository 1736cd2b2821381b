package com.oe.common.ui.projects;

import com.oe.common.project.ProjectPresenter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProjectEntry {

	public enum EntryType {
		USER, PROJECT, FILE, ATTACH
	}

	private EntryType entryType;
	private ProjectEntry parentEntry;
	private ProjectEntry otherEntry;
	private String filename;
	private String hash = "";
	private String id;
	private String userID;
	private String attachFolderId;
	private EntryModifiedStatus modifiedStatus;
	private final List<ProjectEntry> attaches = new ArrayList<>();

	public ProjectEntry(JSONObject serverRecord, EntryType type, ProjectEntry parent) {
	}

	public ProjectEntry(Path localPath, EntryType type, ProjectEntry parent) {
	}

	public ProjectEntry(ProjectEntry other) {
	}

	public static ProjectEntry createUser(String userID, Object unused, ProjectPresenter presenter) {
		return null;
	}

	public static ProjectEntry createProject(String projectName, ProjectEntry userEntry, ProjectPresenter presenter) {
		return null;
	}

	public EntryType getEntryType() {
		return entryType;
	}

	public Path getPathToEntry(boolean local) {
		return null;
	}

	public String getAttachesPath(boolean local) {
		return null;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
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
		return attaches;
	}

	public EntryModifiedStatus getModifiedStatus() {
		return modifiedStatus;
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
}

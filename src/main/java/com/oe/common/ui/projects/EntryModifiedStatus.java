/*
 * Result of comparing an entry's content hash with its counterpart on the other side.
 */
package com.oe.common.ui.projects;

/**
 * State of an entry compared with the other side (local or server).
 */
public enum EntryModifiedStatus {
	NEW, MODIFIED, SAME
}

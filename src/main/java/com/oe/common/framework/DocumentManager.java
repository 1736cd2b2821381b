/*
 * Keeps the documents of the running UI in one shared instance, keyed by ClientDocumentId, and
 * moves them between memory and document files. load, createNew and saveAs each put a document
 * into the live map and store a snapshot copy beside it. write persists the live document and
 * refreshes that snapshot, and isDirty and countDirty compare the two with equals. close and
 * remove drop both entries together. Every public method is synchronized on the instance, and
 * creating the instance also schedules a background SyncAllTask.
 */
package com.oe.common.framework;

import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.model.IClientDocument;
import com.oe.common.project.ProjectManager;
import com.oe.common.services.IConstService;
import com.oe.common.tasks.SyncAllTask;
import com.oe.common.util.FileUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main singleton that holds documents in memory while the UI is being used.
 */
public class DocumentManager {

	private static final Logger log = LoggerFactory.getLogger(DocumentManager.class);

	/**
	 * Built eagerly when the class loads, so the sync scheduling in the constructor starts on the
	 * first use of DocumentManager.
	 */
	private static final DocumentManager instance = new DocumentManager();

	/**
	 * Supplies the file suffix and the accepted XmlVersion range that load checks.
	 */
	private final IConstService constService = ServiceUtil.get(IConstService.class);

	/**
	 * Live documents; being observable, it notifies listeners added through
	 * addMapIdToDocumentListener of each put and remove, including those made by load, close and
	 * saveAs.
	 */
	private ObservableMap<ClientDocumentId, IClientDocument> mapIdToDocument = FXCollections.observableHashMap();
	

	/**
	 * This holds a snapshot copy of each document, taken when it enters memory through load,
	 * createNew or saveAs, and again after each successful write. isDirty compares the live
	 * document against it with equals.
	 */
	protected ObservableMap<ClientDocumentId, IClientDocument> mapIdToOriginal = FXCollections.observableHashMap();
	
	/** Scheduled files synchronizing **/
	private volatile ScheduledFuture scheduledSync;

	protected DocumentManager() {
		scheduleSynchronizing();
	}

	/**
	 * Cancels any earlier scheduled sync with cancel(false), which lets a run already in progress
	 * finish, then schedules a new SyncAllTask by passing Const.AUTO_SYNC_INTERVAL (5 * 60 = 300)
	 * to TaskUtil.schedule.
	 */
	private void scheduleSynchronizing() {
		if (scheduledSync == null) {
			log.info("Initial scheduling synchronizing");
		} else {
			log.info("Rescheduling synchronizing");
		}

		if (scheduledSync != null) {
			scheduledSync.cancel(false);
		}
		
		scheduledSync = TaskUtil.schedule(new SyncAllTask("trajectories"), Const.AUTO_SYNC_INTERVAL);
	}


	public static DocumentManager inst() {
		return instance;
	}

	public synchronized void addMapIdToDocumentListener(MapChangeListener<ClientDocumentId, ? super IClientDocument> listener) {
		mapIdToDocument.addListener(listener);
	}

	public synchronized void removeMapIdToDocumentListener(MapChangeListener<ClientDocumentId, ? super IClientDocument> listener) {
		mapIdToDocument.removeListener(listener);
	}

	/**
	 * Wraps the lookup in Optional, which is empty when no document is held under the id.
	 */
	public synchronized Optional<IClientDocument> get(ClientDocumentId id) {
		IClientDocument data = mapIdToDocument.get(id);
		return data == null ? Optional.empty() : Optional.of(data);
	}

	/**
	 * Adds or replaces the live document only and stores no snapshot, so isDirty reports true for
	 * an id first added here until write or one of the loaders stores a snapshot.
	 */
	public synchronized void put(ClientDocumentId id, IClientDocument data) {
		mapIdToDocument.put(id, data);
	}

	/**
	 * Returns a copy of the values, so callers can iterate it while documents are added or
	 * removed.
	 */
	public synchronized List<IClientDocument> list() {
		return new ArrayList<>(mapIdToDocument.values());
	}

	/**
	 * Write a document to file.
	 *
	 * @param id
	 * @throws Exception
	 */
	public synchronized void write(ClientDocumentId id) throws Exception {

		// The license check comes first, so with an invalid license nothing is written and the
		// snapshot stays as it was; this case throws a plain Exception, not an IOException.
		if (!ProjectManager.inst().getLicenseState().equals(ProjectManager.LicenseState.VALID)) {
			throw new Exception(Res.get("home.license.invalid.desc"));
		}

		IClientDocument data = mapIdToDocument.get(id);

		if (data == null) {
			String msg = String.format(Res.get("docmgr.error.load.failed"), id.getValue());
			throw new IOException(msg);
		}

		try {
			// The file path comes from the document's own id, not from the id argument. The
			// snapshot is refreshed only after the write returns, so a failed write leaves the
			// document dirty. Any failure here is rethrown as an IOException that carries only the
			// message.
			IO.write(data, data.getClientDocumentId().getValue());
			mapIdToOriginal.put(id, data.documentCopy());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Extract document as XML.
	 *
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public synchronized String asXml(ClientDocumentId id) throws Exception {
		IClientDocument data = mapIdToDocument.get(id);

		if (data == null) {
			String msg = String.format(Res.get("docmgr.error.load.failed"), id.getValue());
			throw new Exception(msg);
		}

		try {
			return IO.writeToText(data);
		} catch (Exception ex) {
			String msg = String.format(Res.get("docmgr.error.asxml.failed"));
			log.error(msg, ex);
			throw new Exception(msg);
		}
	}

	public synchronized void close(ClientDocumentId id) throws IOException {

		// write and remove, but finally throw any errors
		Exception exception = null;
		try {
			// Any failure of write, including the license check, is held back so the document is
			// still removed from memory; its unsaved changes are then gone and the caller gets
			// only the IOException.
			write(id);
		} catch (Exception ex) {
			exception = ex;
			log.error(ex.getMessage(), ex);
		}

		remove(id);

		if (exception != null) {
			throw new IOException(exception.getMessage());
		}
	}

	public synchronized void closeAll() throws Exception {
		// Iterates a copy because close removes entries from the live map; the first close that
		// throws ends the loop and leaves the remaining documents open.
		Collection<IClientDocument> values = new ArrayList<>(mapIdToDocument.values());
		for (IClientDocument doc : values) {
			close(doc.getClientDocumentId());
		}
	}

	/**
	 * Remove a document from memory. Will lose unsaved changes.
	 *
	 * @param id
	 */
	public synchronized void remove(ClientDocumentId id) {
		// Both maps lose the entry together; otherwise a later document under the same id would be
		// compared against an old snapshot.
		mapIdToDocument.remove(id);
		mapIdToOriginal.remove(id);
	}

	/**
	 * Overwrites document in memory by loading from file. Will overwrite unsaved changes.
	 *
	 * @param file
	 * @param clazz
	 * @return
	 * @throws IOException
	 */
	public synchronized IClientDocument load(File file, Class<? extends IClientDocument> clazz) throws IOException {

		// Checks run in this order: suffix, readable UTF-8 text, XmlVersion tag, version range,
		// then parsing. Each failure is reported as an IOException with a localized message.
		if (!file.getName().endsWith(constService.getDocSuffix())) {
			String msg = String.format(Res.get("docmgr.error.suffix"), constService.getDocSuffix());
			throw new IOException(msg);
		}

		String contents = null;
		try {
			contents = FileUtils.readFileToString(file, "UTF-8");
		} catch (IOException e) {
			String systempath = FilenameUtils.separatorsToSystem(file.getAbsolutePath());
			String projectName = FileUtil.extractParentDirectoryName(systempath);
			String fileName = FileUtil.extractDocumentName(systempath);
			String msg = String.format(Res.get("docmgr.error.read"), projectName + File.separator + fileName);
			throw new IOException(msg);
		}

		// substringBetween returns null when either tag is missing, and parseInt then throws, so a
		// file without the tag fails with the same version message as a non-numeric version.
		String versionStr = StringUtils.substringBetween(contents, "<XmlVersion>", "</XmlVersion>");

		int version = 0;
		try {
			version = Integer.parseInt(versionStr);
		} catch (Exception ex) {
			String msg = Res.get("docmgr.error.version");
			throw new IOException(msg);
		}

		// The range includes both ends: with a minimum of 1 and a maximum of 3, versions 1 to 3
		// load and version 4 is rejected.
		if (version < constService.getDocVersionMin() || version > constService.getDocVersionMax()) {
			String msg = Res.get("docmgr.error.version");
			throw new IOException(msg);
		}

		IClientDocument data = null;
		try {
			data = (IClientDocument) IO.readFromText(clazz, contents);
			// The id is the path as given by file.getPath(), while createNew uses getAbsolutePath,
			// so a relative File yields a different id here than createNew would build.
			data.setClientDocumentId(new ClientDocumentId(file.getPath()));
			// onAfterLoad runs before the document is put into the map, so it runs before any
			// listener is told about the document.
			data.onAfterLoad();

			put(data.getClientDocumentId(), data);
			// Storing the snapshot right after put makes a freshly loaded document clean; loading
			// over an open id replaces both entries and discards unsaved changes.
			mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());
			return data;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			String systempath = FilenameUtils.separatorsToSystem(file.getAbsolutePath());
			String projectName = FileUtil.extractParentDirectoryName(systempath);
			String fileName = FileUtil.extractDocumentName(systempath);
			String msg = String.format(Res.get("docmgr.error.read"), projectName + File.separator + fileName);
			throw new IOException(msg);
		}
	}

	public synchronized void createNew(File file, IClientDocument data) throws Exception {
		// The document is named after the file, and its snapshot is stored before write, so if
		// write fails the document stays in memory but counts as clean.
		ClientDocumentId id = new ClientDocumentId(file.getAbsolutePath());

		data.setClientDocumentId(id);
		
		String fileName = FileUtil.extractDocumentName(file.getAbsolutePath());
		data.documentSetName(fileName);

		put(id, data);
		mapIdToOriginal.put(data.getClientDocumentId(), data.documentCopy());

		write(id);
	}

	/**
	 * Copies the source document into a new document file; fails if the destination already exists.
	 *
	 * @param srcId
	 * @param destId
	 * @throws Exception
	 */
	public synchronized void saveAs(ClientDocumentId srcId, ClientDocumentId destId) throws Exception {

		Optional<IClientDocument> srcData = get(srcId);

		// basic validation

		if (!srcData.isPresent()) {
			String msg = String.format(Res.get("docmgr.error.no.source"), srcId.getValue());
			throw new IOException(msg);
		}

		// The destination id value is used directly as the file path.
		File destFile = new File(destId.getValue());
		if (destFile.exists()) {
			String msg = Res.get("docmgr.error.dest.exists");
			throw new IOException(msg);
		}

		try {
			// createNewFile creates an empty file and returns false when a file has appeared since
			// the exists check; that case and an IOException both give the same cannot-create
			// message.
			if (!destFile.createNewFile()) {
				String msg = String.format(Res.get("docmgr.error.cannot.create.dest"), destId.getValue());
				throw new IOException(msg);
			}
		} catch (IOException e) {
			String msg = String.format(Res.get("docmgr.error.cannot.create.dest"), destId.getValue());
			throw new IOException(msg);
		}

		IClientDocument copy;
		try {
			// The new document comes from uniqueCopy, not from documentCopy, which is used for
			// snapshots. The copy is then named after the destination file and written there,
			// while the source stays open and unchanged.
			copy = srcData.get().uniqueCopy();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			String msg = Res.get("docmgr.error.cannot.clone");
			throw new IOException(msg);
		}

		copy.setClientDocumentId(destId);
		copy.documentSetName(FileUtil.extractDocumentName(destId.getValue()));
		put(destId, copy);
		mapIdToOriginal.put(destId, copy.documentCopy());
		write(destId);

	}

	@SuppressWarnings("unused")
	private void load(ClientDocumentId id, Class<? extends IClientDocument> clazz) throws IOException {
		File file = new File(id.getValue());
		load(file, clazz);
	}

	/**
	 * A missing live document or a missing snapshot counts as dirty, so anything without a
	 * snapshot is treated as having unsaved changes.
	 */
	public synchronized boolean isDirty(ClientDocumentId id) {
		IClientDocument current = mapIdToDocument.get(id);
		IClientDocument original = mapIdToOriginal.get(id);

		if (current == null || original == null) {
			// Shouldn't ever happen, but make it fail safe anyway
			return true;
		} else {
			return !current.equals(original);
		}
	}

	/**
	 * Counts only ids present in the live map, calling isDirty for each one.
	 */
	public synchronized int countDirty() {
		int count = 0;
		for (ClientDocumentId id : mapIdToDocument.keySet()) {
			if (isDirty(id))
				count++;
		}

		return count;
	}
}

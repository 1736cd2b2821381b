/*
 * Generates Word and PDF reports into a temporary "reports" directory and reuses them as a cache
 * keyed on the report type plus the document's XML. generate hashes that pair into a base name and
 * only asks the generator service to write both files when either one is missing. It always
 * returns the Word file first and the PDF second. cleanup trims that same directory under a
 * configurable limit, using FileDateComparator to keep the newest files. init sets up fonts and a
 * color-management property and starts a background task.
 */
package com.oe.common.reports;

import com.oe.common.framework.DocumentManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.services.IPropertyService;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.docx4j.fonts.PhysicalFonts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReportService implements IReportService {

	private final static Logger log = LoggerFactory.getLogger(DefaultReportService.class);

	/**
	 * Shared cache directory for generate and cleanup. It is resolved once in the constructor.
	 */
	private File reportTmp;
	private int maxReports = 10;

	public DefaultReportService() {
		File tmp = OsUtil.getAppTmp();
		reportTmp = new File(tmp, "reports");
		if (!reportTmp.exists()) {
			// A failed mkdirs is only logged, so later writes into this directory are what fail.
			boolean result = reportTmp.mkdirs();
			if (!result) {
				log.error("Could not create temporary directory for reports: " + reportTmp.getAbsolutePath());
			}
		}
	}

	/**
	 * @see com.oe.common.reports.IReportService#init()
	 */
	@Override
	public void init() {
		String regex;
		// The Windows pattern matches font file-name fragments, while the other pattern matches
		// full family names.
		if (OsUtil.isWindows()) {
			regex = ".*(calibri|cour|arial|times|comic|georgia|LSANS|pala|tahoma|trebuc|verdana|symbol|webdings|wingding).*";
		} else {
			regex = ".*(Courier New|Arial|Times New Roman|Comic Sans|Georgia|Impact|Lucida Console|Lucida Sans Unicode|Palatino Linotype|Tahoma|Trebuchet|Verdana|Symbol|Webdings|Wingdings|MS Sans Serif|MS Serif).*";
		}
		PhysicalFonts.setRegex(regex);
		System.setProperty("sun.java2d.cmm", "sun.java2d.cmm.kcms.KcmsServiceProvider");

		// PreloadTask's call returns null at once, so this starts a task that does no work.
		PreloadTask task = new PreloadTask();
		TaskUtil.start(task);
	}

	/**
	 * @see com.oe.common.reports.IReportService#generate(com.oe.common.reports.ReportType, com.oe.common.model.ClientDocumentId)
	 */
	@Override
	public List<File> generate(ReportType reportType, ClientDocumentId id) throws Exception {
		String xml = DocumentManager.inst().asXml(id);

		// Determine the file name
		String baseName = createBaseName(xml, reportType);
		// Identical type and XML give the same hash, so these paths point at any files a previous
		// call produced.
		File wordFile = createWordFile(baseName);
		File pdfFile = createPdfFile(baseName);

		// Regeneration happens when either file is missing, so a lone leftover .docx or .pdf is
		// rewritten along with its pair.
		if (!wordFile.exists() || !pdfFile.exists()) {
			IReportGenerator generatorFromService = ServiceUtil.get(IReportGenerator.class);
			IReportGenerator generator = generatorFromService.createGenerator(wordFile.getAbsolutePath(), pdfFile.getAbsolutePath(),
					DocumentManager.inst().get(id).get(), reportType);
			generator.generate();
		}

		// The order matters to callers that take index 1 as the PDF.
		List<File> results = new ArrayList<>();
		results.add(wordFile);
		results.add(pdfFile);
		return results;
	}

	/**
	 * @see com.oe.common.reports.IReportService#cleanup()
	 */
	@Override
	public void cleanup() {
		IPropertyService prop = ServiceUtil.get(IPropertyService.class);

		// Caching: a negative value is off, 0 clears the cache, greater determines how many reports will be cached
		String cacheSizeStr = prop.get("report.service.cache.size");
		int cacheSize;
		try {
			// A missing or non-numeric value makes parseInt throw, which falls back to 20.
			cacheSize = Integer.parseInt(cacheSizeStr);
		} catch (Exception ex) {
			cacheSize = 20;
		}

		if (cacheSize < 0) {
			return;

		} else if (cacheSize == 0) {
			// Clean everything out
			try {
				FileUtils.cleanDirectory(reportTmp);
			} catch (IOException iox) {
				log.error(iox.getMessage(), iox);
			}
			return;

		} else {
			// Only delete old reports
			List<File> files = new ArrayList<>();
			// listFiles returns null when the directory is absent or unreadable, so there is
			// nothing to trim.
			File[] allFiles = reportTmp.listFiles();
			if (allFiles == null) {
				return;
			}
			for (File f : allFiles) {
				// The limit counts files rather than reports, so a Word/PDF pair uses two slots.
				if (f.getName().endsWith(".docx") || f.getName().endsWith(".pdf")) {
					files.add(f);
				}
			}
			if (files.size() < cacheSize) {
				return;
			}

			// Sort by date, newest first
			Collections.sort(files, new FileDateComparator());

			// Delete older files
			for (int i = cacheSize; i < files.size(); i++) {
				log.info("Deleting report cache file: " + files.get(i).getName());
				files.get(i).delete();
			}
		}
	}

	protected String createBaseName(String xml, ReportType reportType) throws Exception {
		// create array with space for report type and document
		byte[] reportTypeBytes = reportType.toString().getBytes();
		byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buf = ByteBuffer.allocate(reportTypeBytes.length + xmlBytes.length);
		buf.put(reportTypeBytes);
		buf.put(xmlBytes);

		try (InputStream stream = new ByteArrayInputStream(buf.array())) {
			// The MD5 result is 32 lowercase hex characters, which becomes the shared base name of
			// both files.
			return DigestUtils.md5Hex(stream);
		} catch (Exception ex) {
			throw ex;
		}
	}

	protected File createWordFile(String baseName) {
		return new File(reportTmp, baseName + ".docx");
	}

	protected File createPdfFile(String baseName) {
		return new File(reportTmp, baseName + ".pdf");
	}

	/*
	 * Placeholder task started during init.
	 */
	protected class PreloadTask extends CommonTask<Void> {

		public PreloadTask() {
			super("PreloadTask", "preload");
		}

		@Override
		protected Void call() throws Exception {
			return null;
		}

	}

	/**
	 * Passing o2 before o1 reverses the natural order, so the most recently modified file sorts
	 * first.
	 */
	protected class FileDateComparator implements Comparator<File> {

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(File o1, File o2) {
			// File list according to date, newest first
			return Long.compare(o2.lastModified(), o1.lastModified());
		}

	}

}

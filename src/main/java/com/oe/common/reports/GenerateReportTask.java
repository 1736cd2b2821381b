package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.PdfUtil;
import com.oe.common.util.ServiceUtil;

import java.io.File;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that generates a report using the required {@link IReportService}.
 */
public class GenerateReportTask extends CommonTask<Boolean> {

	/** Logging support. */
	private static final Logger log = LoggerFactory.getLogger(GenerateReportTask.class);

	/**
	 * The lists are the caller's own; call() appends to them rather than replacing them.
	 */
	private IntegerProperty pageResults;
	private List<File> resultFiles;
	private List<ImageView> resultImages;
	private ReportType reportType;
	private ClientDocumentId id;
	private String errorMessage;
	private int maxPages;

	/**
	 * Creates a new instance.
	 * 
	 * @param pageResults The property for page results.
	 * @param resultFiles A list of results stored as local files on disk.
	 * @param resultImages A list of results stored as images for viewing.
	 * @param reportType The report type to generate.
	 * @param id The document id.
	 * @param maxPages The maximum pages for images.
	 */
	public GenerateReportTask(IntegerProperty pageResults, List<File> resultFiles, List<ImageView> resultImages, ReportType reportType,
			ClientDocumentId id, int maxPages) {
		super("GenerateReportTask", "generate");
		this.pageResults = pageResults;
		this.resultFiles = resultFiles;
		this.resultImages = resultImages;
		this.reportType = reportType;
		this.id = id;
		this.maxPages = maxPages;
	}

	/**
	 * Returns the error message if the report generation failed.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @see com.oe.common.tasks.CommonTask#call()
	 */
	@Override
	protected Boolean call() throws Exception {
		try {
			IReportService reportService = ServiceUtil.get(IReportService.class);
			List<File> results = reportService.generate(reportType, id);
			// Appends to whatever list is set when the task runs; earlier contents stay.
			resultFiles.addAll(results);

			// Index 1 is the PDF because generate returns Word then PDF. At most maxPages images
			// are produced at 300 dpi, and pageResults is handed to the renderer.
			List<ImageView> images = PdfUtil.pdfToImageViews(pageResults, results.get(1), 300.0F, maxPages);
			resultImages.addAll(images);

		} catch (Exception ex) {
			// A failure in either generation or rendering returns false and keeps the message. If
			// rendering fails, resultFiles may already hold the files.
			errorMessage = ex.getMessage();
			log.error(ex.getMessage(), ex);
			return false;
		}

		return true;
	}

	/**
	 * @return the pageResults
	 */
	public int getPageResults() {
		// Requires a non-null pageResults property.
		return pageResults.get();
	}

	/**
	 * Returns the property value.
	 * 
	 * @return The property value.
	 */
	public IntegerProperty pageResultsProperty() {
		return pageResults;
	}

	/**
	 * @param pageResults the pageResults to set
	 */
	public void setPageResults(int pageResults) {
		this.pageResults.set(pageResults);
	}

	/**
	 * @return the resultFiles
	 */
	public List<File> getResultFiles() {
		return resultFiles;
	}

	/**
	 * @param resultFiles the resultFiles to set
	 */
	public void setResultFiles(List<File> resultFiles) {
		// Only replaces the reference; a running call() may already have appended to the previous
		// list.
		this.resultFiles = resultFiles;
	}

	/**
	 * @return the resultImages
	 */
	public List<ImageView> getResultImages() {
		return resultImages;
	}

	/**
	 * @param resultImages the resultImages to set
	 */
	public void setResultImages(List<ImageView> resultImages) {
		this.resultImages = resultImages;
	}

	/**
	 * @return the reportType
	 */
	public ReportType getReportType() {
		return reportType;
	}

	/**
	 * @param reportType the reportType to set
	 */
	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	/**
	 * @return the id
	 */
	public ClientDocumentId getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(ClientDocumentId id) {
		this.id = id;
	}

	/**
	 * @param errorMessage the errorMessage to set
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the maxPages
	 */
	public int getMaxPages() {
		return maxPages;
	}

	/**
	 * @param maxPages the maxPages to set
	 */
	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

}

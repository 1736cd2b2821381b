/*
 * Report service lifecycle: init before use, generate for each document and type, then cleanup.
 */
package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;

import java.io.File;
import java.util.List;

public interface IReportService {

	void init();

	/**
	 * @return the Word file and the PDF file, in that order
	 */
	List<File> generate(ReportType type, ClientDocumentId id) throws Exception;

	void cleanup();
}

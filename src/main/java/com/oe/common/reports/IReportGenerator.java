/*
 * The registered object acts as a factory; generate is called on the instance that createGenerator
 * returns, which holds the paths and the document.
 */
package com.oe.common.reports;

import com.oe.common.model.IClientDocument;

/**
 * Supplied by the application: a factory (registered with ServiceUtil) of generators, each writing
 * one document's report to a Word and a PDF file.
 */
public interface IReportGenerator {

	IReportGenerator createGenerator(String wordFilePath, String pdfFilePath, IClientDocument document, ReportType type);

	void generate() throws Exception;
}

/*
 * Names the report formats a document can be printed as.
 */
package com.oe.common.reports;

/**
 * Kinds of report a document can be printed as.
 */
public enum ReportType {
	COMPREHENSIVE
}

package com.oe.common.framework;

import io.honeybadger.reporter.NoticeReportResult;

public class UncaughtExceptionReporter {

	public NoticeReportResult reportError(Throwable t, String userComment) {
		throw new UnsupportedOperationException();
	}
}

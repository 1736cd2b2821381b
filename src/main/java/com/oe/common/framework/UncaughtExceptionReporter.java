/*
 * Builds a Honeybadger reporter from the URL and API key read through the registered property
 * service. It then sends an exception with the user's comment merged into the notice's message.
 */
package com.oe.common.framework;

import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

import io.honeybadger.reporter.HoneybadgerReporter;
import io.honeybadger.reporter.NoticeReportResult;
import io.honeybadger.reporter.config.MapConfigContext;
import io.honeybadger.reporter.config.StandardConfigContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends an error with the user's comment to the error-report service. Its base URL and API key
 * are the settings honeybadger.url and honeybadger.api_key.
 */
public class UncaughtExceptionReporter {

	private final HoneybadgerReporter reporter;

	public UncaughtExceptionReporter() {
		// Needs the property service to be registered first; the same map keys name both the
		// settings that are read and the reporter's configuration entries.
		IPropertyService props = ServiceUtil.get(IPropertyService.class);
		Map<String, String> config = new HashMap<>();
		config.put(MapConfigContext.HONEYBADGER_URL_KEY, props.get(MapConfigContext.HONEYBADGER_URL_KEY));
		config.put(MapConfigContext.HONEYBADGER_API_KEY, props.get(MapConfigContext.HONEYBADGER_API_KEY));
		reporter = new HoneybadgerReporter(new StandardConfigContext(config));
	}

	/**
	 * The notice's error message is the exception's message followed by the comment: the reporter
	 * drops a String given as its request argument.
	 */
	public NoticeReportResult reportError(Throwable t, String userComment) {
		// Without an exception message the comment alone is sent; with message m and comment c,
		// the text is m, a newline, then c.
		return reporter.reportError(t, null, t.getMessage() == null ? userComment : t.getMessage() + "\n" + userComment);
	}
}

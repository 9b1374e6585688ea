/*
 * Formats each loggable record as one line and hands it to a caller-supplied Delegate, sending
 * records that carry a throwable to publishError and all others to publishLog.
 */
package com.welvotec.library.logging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A java.util.logging {@link Handler} that delegates to an interface.
 */
public class DelegatingLogHandler extends Handler {

	/**
	 * Single-letter level prefixes; FINE and FINER share D, and any level not listed, such as
	 * CONFIG, is printed as ?.
	 */
	private static final Map<Level, String> LOG_LEVEL_DESCRIPTIONS;

	static {
		final Map<Level, String> levels = new HashMap<Level, String>();
		levels.put(Level.SEVERE, "E");
		levels.put(Level.WARNING, "W");
		levels.put(Level.INFO, "I");
		levels.put(Level.FINE, "D");
		levels.put(Level.FINER, "D");
		levels.put(Level.FINEST, "V");
		LOG_LEVEL_DESCRIPTIONS = Collections.unmodifiableMap(levels);
	}

	public static interface Delegate {

		public void publishLog(String message);

		public void publishError(String message, Throwable t);

	}

	private Delegate delegate;

	public DelegatingLogHandler(Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void publish(LogRecord record) {
		// Logger.addDelegatingHandler sets this handler to FINEST, so there every level passes
		// this check.
		if (!isLoggable(record)) {
			return;
		}

		final String level = LOG_LEVEL_DESCRIPTIONS.containsKey(record.getLevel()) ? LOG_LEVEL_DESCRIPTIONS.get(record.getLevel()) : "?";
		// For example, a WARNING from logger net.Sync with message timeout yields W/net.Sync:
		// timeout.
		final String text = String.format(null, "%s/%s: %s",
				new Object[] { level, record.getLoggerName(), record.getMessage() });

		if (record.getThrown() != null) {
			delegate.publishError(text, record.getThrown());
		} else {
			delegate.publishLog(text);
		}

	}

	@Override
	public void close() {
		// NO-OP
	}

	@Override
	public void flush() {
		// NO-OP
	}

}

/*
 * Forwards java.util.logging records to android.util.Log, choosing the android method by record
 * level. A static block looks up, once and by reflection, the two-argument and the three-argument
 * (with Throwable) variants of the android method for each of five levels. publish truncates the
 * logger name into a tag, picks the variant by whether the record carries a throwable, and invokes
 * it statically. Levels without an entry, such as FINER or CONFIG, are written through Log.w with
 * a marker prefix.
 */
package com.welvotec.library.logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CustomLogHandler extends Handler {

	/**
	 * Holds the reflected plain and throwable-taking android.util.Log methods for one level.
	 */
	private static class LogMethods {

		public final Method log;

		public final Method logWithThrowable;

		public LogMethods(Method log, Method logWithThrowable) {
			this.log = log;
			this.logWithThrowable = logWithThrowable;
		}

	}

	/**
	 * Unmodifiable after class initialisation; a level whose lookup failed simply has no entry, so
	 * publish sends it down its warning path.
	 */
	static final Map<Level, LogMethods> LOG_METHODS_FOR_LEVEL;

	static {
		Map<Level, LogMethods> levelToMethod = new HashMap<Level, LogMethods>();
		Map<Level, String> levelToMethodNames = new HashMap<Level, String>();
		levelToMethodNames.put(Level.FINEST, "v");
		levelToMethodNames.put(Level.FINE, "d");
		levelToMethodNames.put(Level.INFO, "i");
		levelToMethodNames.put(Level.WARNING, "w");
		levelToMethodNames.put(Level.SEVERE, "e");
		for (Map.Entry<Level, String> entry : levelToMethodNames.entrySet()) {
			try {
				// Both variants are static on android.util.Log, so publish invokes them with a
				// null receiver.
				Method log = android.util.Log.class.getMethod(entry.getValue(), String.class, String.class);
				Method logWithThrowable = android.util.Log.class.getMethod(entry.getValue(), String.class, String.class, Throwable.class);
				levelToMethod.put(entry.getKey(), new LogMethods(log, logWithThrowable));
			} catch (NoSuchMethodException nsme) {
				System.err.println(String.format(null, "Couldn't look up method %s for log level %s:",
						new Object[] { entry.getValue(), entry.getKey() }));
				nsme.printStackTrace();
			}
		}
		LOG_METHODS_FOR_LEVEL = Collections.unmodifiableMap(levelToMethod);
	}

	private static String getAndroidConformingLoggerName(LogRecord record) {
		String tag = record.getLoggerName();
		// Android Log Tags are limited to 23 characters, so if we're longer,
		// truncate.
		if (tag.length() > 23) {
			// For example, a 30-character logger name keeps only its first 23 characters.
			tag = tag.substring(0, 23);
		}
		return tag;
	}

	@Override
	public void publish(LogRecord record) {
		// isLoggable checks the level set on this handler by Logger.initialize, plus any filter.
		if (!isLoggable(record)) {
			return;
		}
		final String androidConformingTag = getAndroidConformingLoggerName(record);
		final Level level = record.getLevel();
		final Throwable thrown = record.getThrown();
		if (LOG_METHODS_FOR_LEVEL.containsKey(level)) {
			final LogMethods logMethods = LOG_METHODS_FOR_LEVEL.get(level);
			try {
				if (thrown == null) {
					logMethods.log.invoke(null, androidConformingTag, record.getMessage());
				} else {
					logMethods.logWithThrowable.invoke(null, androidConformingTag, record.getMessage(), thrown);
				}
			} catch (IllegalAccessException iae) {
				iae.printStackTrace();
			} catch (InvocationTargetException ite) {
				ite.printStackTrace();
			}
		} else {
			final String message = String.format(null, "(unable to find android Log name!) %s",
					new Object[] { record.getMessage() });
			if (thrown == null) {
				android.util.Log.w(androidConformingTag, message);
			} else {
				android.util.Log.w(androidConformingTag, message, thrown);
			}
		}
	}

	@Override
	public void flush() {
		// NO-OP
	}

	@Override
	public void close() {
		// NO-OP
	}

}

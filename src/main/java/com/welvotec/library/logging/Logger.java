/*
 * Wraps java.util.logging behind tag-based v/d/i/w/e calls and sets up the root logger for
 * Android. initialize should run first: it replaces every root handler with a CustomLogHandler, so
 * records from any named logger propagate up to it. addDelegatingHandler can then add more root
 * handlers. Each instance keeps only a tag and looks up the named java.util.logging logger on
 * every call.
 */
package com.welvotec.library.logging;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class Logger {

	public static void initialize(Context context) {
		final CustomLogHandler handler = new CustomLogHandler();
		// If the package lookup fails, the build counts as non-development, so only WARNING and
		// SEVERE get through.
		boolean isDevelopmentBuild = false;
		try {
			isDevelopmentBuild = Packages.isDevelopmentBuild(context);
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore
		}

		if (isDevelopmentBuild) {
			handler.setLevel(Level.FINEST);
		} else {
			handler.setLevel(Level.WARNING);
		}

		final java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
		// The root stays at FINEST so that each handler's own level does the filtering.
		rootLogger.setLevel(Level.FINEST);
		// Iterates over a separate list while removing handlers from the root.
		for (Handler hand : new ArrayList<Handler>(Arrays.asList(rootLogger.getHandlers()))) {
			rootLogger.removeHandler(hand);
		}
		rootLogger.addHandler(handler);
	}

	/**
	 * Add a custom {@link DelegatingLogHandler} to forward log messages to
	 * other sources.
	 * 
	 * @param handler
	 *            - the handler to attach to the root logger
	 */
	public static void addDelegatingHandler(DelegatingLogHandler handler) {
		final java.util.logging.Logger rootLogger = LogManager.getLogManager().getLogger("");
		// FINEST lets the delegate receive every record that reaches the root, regardless of the
		// WARNING threshold the Android handler uses outside development builds.
		handler.setLevel(Level.FINEST);
		rootLogger.addHandler(handler);
	}

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getLogger(String tag) {
		return new Logger(tag);
	}

	private static String formattedString(String format, Object... args) {
		// With no arguments the format is returned untouched, so a message such as 100% done is
		// logged as it is rather than being parsed as a format string.
		if (args == null || args.length <= 0) {
			return format;
		} else {
			return String.format(null, format, args);
		}
	}

	private java.util.logging.Logger getJavaLogger() {
		return java.util.logging.Logger.getLogger(tag);
	}

	public void v(String format, Object... args) {
		getJavaLogger().finest(formattedString(format, args));
	}

	public void d(String format, Object... args) {
		getJavaLogger().fine(formattedString(format, args));
	}

	public void i(String format, Object... args) {
		getJavaLogger().info(formattedString(format, args));
	}

	public void w(String format, Object... args) {
		getJavaLogger().warning(formattedString(format, args));
	}

	public void e(String format, Object... args) {
		getJavaLogger().severe(formattedString(format, args));
	}

	public void exception(Throwable t, String format, Object... args) {
		getJavaLogger().log(Level.SEVERE, formattedString(format, args), t);
	}

	public static void verbose(String theTag, String theFormat, Object... args) {
		getLogger(theTag).v(theFormat, args);
	}

	public static void debug(String theTag, String theFormat, Object... args) {
		getLogger(theTag).d(theFormat, args);
	}

	public static void info(String theTag, String theFormat, Object... args) {
		getLogger(theTag).i(theFormat, args);
	}

	public static void warning(String theTag, String theFormat, Object... args) {
		getLogger(theTag).w(theFormat, args);
	}

	public static void error(String theTag, String theFormat, Object... args) {
		getLogger(theTag).e(theFormat, args);
	}

	public static void exception(Throwable t, String theTag, String theFormat, Object... args) {
		getLogger(theTag).exception(t, theFormat, args);
	}

}

/*
 * Static logging calls that build the tag from the calling class and method, then forward to
 * Logger at the matching level.
 */
package com.welvotec.library.logging;

/**
 * Static logging methods that tag each message with the calling class and
 * method.
 */
public class Log {

	/**
	 * Relies on a fixed stack depth, so it must be called directly from one of the public methods
	 * below; adding another helper in between shifts the frame. The tag is the simple class name
	 * plus the method, e.g. a.b.Widget in method draw gives Widget:draw.
	 */
	private static String findTag() {
		final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		final String tag;
		// Element 4 is the code that called one of the public logging methods.
		if (stackTrace.length >= 5) {
			final String className = stackTrace[4].getClassName();
			final String lastPart = className.substring(className.lastIndexOf('.') + 1);
			tag = lastPart + ":" + stackTrace[4].getMethodName();
		} else {
			tag = "(unknown)";
		}
		return tag;
	}

	public static void v(String format, Object... args) {
		final String tag = findTag();
		// Each call makes a new Logger; the tag selects the java.util.logging logger by name.
		Logger.getLogger(tag).v(format, args);
	}

	public static void d(String format, Object... args) {
		final String tag = findTag();
		Logger.getLogger(tag).d(format, args);
	}

	public static void i(String format, Object... args) {
		final String tag = findTag();
		Logger.getLogger(tag).i(format, args);
	}

	public static void w(String format, Object... args) {
		final String tag = findTag();
		Logger.getLogger(tag).w(format, args);
	}

	public static void e(String format, Object... args) {
		final String tag = findTag();
		Logger.getLogger(tag).e(format, args);
	}

	public static void exception(Throwable t, String format, Object... args) {
		final String tag = findTag();
		Logger.getLogger(tag).exception(t, format, args);
	}

}

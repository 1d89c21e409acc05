/*
 * Wraps Android's Log calls at error, warning, info and debug level behind one static switch, so a
 * message reaches the system log only while logging is true.
 */
package com.renlenix.quotepedia.utils;

import android.util.Log;

public class LogUtil {
	/**
	 * Fixed at false and never reassigned in this class, so all six methods currently drop their
	 * messages.
	 */
	private static boolean logging = false;

	public static void e(String tag, String string) {
		if (logging) {
			Log.e(tag, string);
		}
	}

	public static void e(String tag, String string, Throwable t) {
		if (logging) {
			Log.e(tag, string, t);
		}
	}

	public static void w(String tag, String string) {
		if (logging) {
			Log.w(tag, string);
		}
	}

	public static void w(String tag, String string, Throwable t) {
		if (logging) {
			Log.w(tag, string, t);
		}
	}

	public static void i(String tag, String string) {
		if (logging) {
			Log.i(tag, string);
		}
	}

	public static void d(String tag, String string) {
		if (logging) {
			Log.d(tag, string);
		}
	}
}

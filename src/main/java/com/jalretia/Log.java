/*
 * Gives the app a logging facade with the same method shapes as android.util.Log. Error, warn and
 * info calls go to android.util.Log, and debug and verbose calls do nothing.
 */
package com.jalretia;

import android.content.Context;

import com.github.tony19.loggly.ILogglyClient;

public class Log {

	public static final boolean LOG_TO_SERVER = false;
	private static ILogglyClient loggly;

	private enum LEVEL {
		error, warn, info, debug, verbose
	}

	public static void init(Context ctx) {}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		// The two-argument forms pass a null throwable, which android.util.Log accepts and which
		// logs no stack trace.
		e(tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		w(tag, msg, null);
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		i(tag, msg, null);
	}

	// debug output is disabled
	public static void d(String tag, String msg, Throwable tr) {}

	public static void d(String tag, String msg) {
		d(tag, msg, null);
	}

	// verbose output is disabled
	public static void v(String tag, String msg, Throwable tr) {}

	public static void v(String tag, String msg) {
		v(tag, msg, null);
	}

	private static void sendToService(String tag, String payload) {
		loggly.setTags(tag);
        loggly.log(payload);
	}
}

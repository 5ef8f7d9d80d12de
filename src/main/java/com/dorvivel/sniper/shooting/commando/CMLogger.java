/*
 * Sends error and info messages to the Android log under one fixed tag. Every call is dropped
 * unless the shared static debugging switch is on; it starts on, and setDebuggingMode changes it
 * for all callers.
 */
package com.dorvivel.sniper.shooting.commando;

import android.util.Log;

public class CMLogger {

	private static final String TAG = "GCMNotification";
	private static boolean isDebuggingMode = true;

	/**
	 * <p>
	 * This routine print Exception info
	 * </p>
	 * 
	 * @param exception
	 *            exception object
	 */
	public static void e(Exception exception) {
		if (isDebuggingMode) {
			try {
				// If logging the message throws, the fallback messages below are logged instead,
				// and a failure there is caught once more.
				Log.e(TAG, exception.getMessage());
			} catch (Exception ex) {
				try {
					Log.e(TAG,
							"Some Exception occured and unable to print Exception Message");
					Log.e(TAG, "Cause = " + ex.getMessage());
				} catch (Exception e) {
					Log.e(TAG,
							"Some Exception occured and unable to print Exception Cause");
				}

			}
		}
	}

	public static void e(String message) {
		if (isDebuggingMode) {
			Log.e(TAG, message);
		}
	}

	public static void i(String message) {
		if (isDebuggingMode) {
			Log.i(TAG, message);
		}
	}

	public static void setDebuggingMode(boolean isDebuggingMode) {
		CMLogger.isDebuggingMode = isDebuggingMode;
	}
}

package com.zentefen.ToolBox;

import android.util.Log;

// No debug-log server is named anywhere, so the report is recorded in the device log.
public class DebugLog {
	private static final String TAG = "DebugLog";

	public static void sendDebugLog(String bundleID, String version, String message) {
		Log.w(TAG, bundleID + " " + version + ": " + message);
	}
}

package com.sylelor.activity;

/**
 * Calls from the billing page into the native game.
 */
public class GSJSNativeMethod {
	public static native void postNotificationMessage(String message);
}

package com.sylelor;

/**
 * Calls into the native game, which handles them on its game thread.
 */
public class GSNativeMethod {
	public static native void postNotificationMessage(String message);

	public static native void postNotificationMessageWithValue(String message, String value);

	public static native void webViewParseSylelorScheme(String url);

	public static native void sendSocketString(String string);

	public static native String getNativeLocalizedString(String string);
}

package com.zentefen.ToolBox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Receives the install referrer that Google Play broadcasts at install (the query string of the
 * store link, e.g. "utm_source=x&enc=abc") and keeps it in preferences.
 */
public class ZenteFenInstallReferrer extends BroadcastReceiver {
	private static final String PREFS_NAME = "ZenteFenInstallReferrer";
	private static final String KEY_REFERRER = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra(KEY_REFERRER);
		if (referrer == null) {
			return;
		}
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).commit();
	}

	/**
	 * The key/value pairs of the kept referrer, URL-decoded. A pair without '=' gets the value "".
	 * Empty when no referrer arrived.
	 */
	public static HashMap<String, String> getInstallReferrerValues(Context context) {
		HashMap<String, String> values = new HashMap<String, String>();
		String referrer = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REFERRER, "");
		for (String pair : referrer.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int index = pair.indexOf('=');
			String key = index >= 0 ? pair.substring(0, index) : pair;
			String value = index >= 0 ? pair.substring(index + 1) : "";
			try {
				values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception ex) {
			}
		}
		return values;
	}
}

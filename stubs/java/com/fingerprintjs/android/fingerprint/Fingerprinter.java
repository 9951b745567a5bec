// Stand-in for the fingerprintjs Android library's Fingerprinter (not served by any registry
// here). The device id is the SHA-256 (hex) of the device's ANDROID_ID and build fingerprint,
// so it stays the same for the device across installs of the app; it is handed to the callback
// before getDeviceId returns.
package com.fingerprintjs.android.fingerprint;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class Fingerprinter {
	private final Context context;
	private final Configuration configuration;

	Fingerprinter(Context context, Configuration configuration) {
		this.context = context;
		this.configuration = configuration;
	}

	public void getDeviceId(Function1<DeviceIdResult, Unit> listener) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String source = androidId + "|" + Build.FINGERPRINT + "|" + configuration.getVersion();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			listener.invoke(new DeviceIdResult(hex.toString()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

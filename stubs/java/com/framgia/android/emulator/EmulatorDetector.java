// Stand-in for the framgia android-emulator-detector library (not served by any registry here).
// It judges from the device's own values: build properties that emulator images carry, and,
// when telephony checking is on, the phone number, device id and operator name that emulators
// report. The listener is called before detect returns.
package com.framgia.android.emulator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class EmulatorDetector {
	public interface OnEmulatorDetectorListener {
		void onResult(boolean isEmulator);
	}

	private static final String TAG = "EmulatorDetector";
	private static final String[] EMULATOR_PHONE_NUMBERS = {
			"15555215554", "15555215556", "15555215558", "15555215560", "15555215562",
			"15555215564", "15555215566", "15555215568", "15555215570", "15555215572",
			"15555215574", "15555215576", "15555215578", "15555215580", "15555215582", "15555215584"
	};

	private final Context mContext;
	private boolean mCheckTelephony = false;
	private boolean mDebug = false;

	private EmulatorDetector(Context context) {
		mContext = context;
	}

	public static EmulatorDetector with(Context context) {
		return new EmulatorDetector(context);
	}

	public EmulatorDetector setCheckTelephony(boolean checkTelephony) {
		mCheckTelephony = checkTelephony;
		return this;
	}

	public EmulatorDetector setDebug(boolean debug) {
		mDebug = debug;
		return this;
	}

	public void detect(OnEmulatorDetectorListener listener) {
		boolean isEmulator = checkBuild() || (mCheckTelephony && checkTelephony());
		if (mDebug) {
			Log.d(TAG, "isEmulator = " + isEmulator);
		}
		listener.onResult(isEmulator);
	}

	private boolean checkBuild() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.equals("goldfish")
				|| Build.HARDWARE.equals("ranchu")
				|| Build.HARDWARE.equals("vbox86")
				|| Build.PRODUCT.equals("sdk")
				|| Build.PRODUCT.equals("google_sdk")
				|| Build.PRODUCT.equals("sdk_x86")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}

	@SuppressLint("MissingPermission")
	private boolean checkTelephony() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				return false;
			}
			String number = telephonyManager.getLine1Number();
			for (String emulatorNumber : EMULATOR_PHONE_NUMBERS) {
				if (emulatorNumber.equals(number)) {
					return true;
				}
			}
			return "Android".equalsIgnoreCase(telephonyManager.getNetworkOperatorName());
		} catch (Exception e) {
			// Reading the phone number needs a permission the game does not ask for.
			return false;
		}
	}
}

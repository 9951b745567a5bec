package com.sylelor;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.HashMap;

/**
 * Asks for a runtime permission and answers a listener once: at once when the permission is
 * already held, otherwise from the activity's permission result, which the activity hands to
 * onRequestPermissionsResult.
 */
public class GSPermission {

	public interface RequestListener {
		void onResult(boolean success);
	}

	public enum GSPermissionName {
		CAMERA(Manifest.permission.CAMERA, GSPermissionEnum.CAMERA_GSPermission);

		private final String permission;
		private final GSPermissionEnum requestCode;

		GSPermissionName(String permission, GSPermissionEnum requestCode) {
			this.permission = permission;
			this.requestCode = requestCode;
		}
	}

	// Listeners waiting for Android's answer, by request code.
	private static final HashMap<Integer, RequestListener> s_listeners = new HashMap<Integer, RequestListener>();

	public static void requestPermission(GSPermissionName name, RequestListener listener) {
		Activity activity = GSGameInstance.getSharedInstance().getActivity();
		if (activity.checkSelfPermission(name.permission) == PackageManager.PERMISSION_GRANTED) {
			listener.onResult(true);
			return;
		}

		int requestCode = name.requestCode.ordinal();
		s_listeners.put(requestCode, listener);
		activity.requestPermissions(new String[] { name.permission }, requestCode);
	}

	/**
	 * Answers the listener waiting on requestCode: true only when every asked permission was
	 * granted (an empty result, a cancelled request, is false). Other request codes are ignored.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		RequestListener listener = s_listeners.remove(requestCode);
		if (listener == null) {
			return;
		}

		boolean success = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				success = false;
			}
		}
		listener.onResult(success);
	}
}

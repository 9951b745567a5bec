// Stand-in for the fingerprintjs Android library's DeviceIdResult (not served by any registry
// here): the device id handed to getDeviceId's callback.
package com.fingerprintjs.android.fingerprint;

public class DeviceIdResult {
	private final String deviceId;

	public DeviceIdResult(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}
}

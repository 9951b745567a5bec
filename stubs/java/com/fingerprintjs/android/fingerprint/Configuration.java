// Stand-in for the fingerprintjs Android library's Configuration (not served by any registry
// here): only the version the game passes is kept.
package com.fingerprintjs.android.fingerprint;

public class Configuration {
	private final int version;

	public Configuration(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}
}

// Stand-in for the fingerprintjs Android library's FingerprinterFactory (not served by any
// registry here).
package com.fingerprintjs.android.fingerprint;

import android.content.Context;

public class FingerprinterFactory {
	public static Fingerprinter getInstance(Context context, Configuration configuration) {
		return new Fingerprinter(context, configuration);
	}
}

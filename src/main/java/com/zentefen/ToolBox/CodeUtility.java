/*
 * Holds independent static device queries: the Wi-Fi MAC from the network interface list, the
 * screen size class, ANDROID_ID, and total RAM from /proc/meminfo. The MAC and RAM lookups swallow
 * any failure and return null or 0. There is also a helper that switches a view between hardware
 * and software layers.
 */
package com.zentefen.ToolBox;

import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.NetworkInterface;
import java.util.Collections;

public class CodeUtility {

	/**
	 * The MAC of the Wi-Fi interface (wlan0) as "aa:bb:cc:dd:ee:ff", null when there is none.
	 */
	public static String getWifiMacAddress() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// Only the interface named wlan0, in any letter case, is looked at; the first
				// match decides the result.
				if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					// A wlan0 that has no hardware address ends the search with null; other
					// interfaces are not tried.
					return null;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					// Masking with 0xff keeps a negative byte to two digits; for example,
					// (byte)0xAB prints as "ab" and not "ffffffab".
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * A large or extra-large screen counts as a pad.
	 */
	public static boolean isPad(Context context) {
		// The size constants rise from small to extra-large, so the >= LARGE check also counts
		// extra-large screens.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Total RAM in MB, from the MemTotal line of /proc/meminfo; 0 when it cannot be read.
	 */
	public static Integer getTotalMemory() {
		int totalMB = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// All non-digits are stripped, so "MemTotal:  3809328 kB" gives 3809328 kB,
					// and 3809328/1024 is 3720 MB.
					long kB = Long.parseLong(line.replaceAll("[^0-9]", ""));
					totalMB = (int) (kB / 1024);
					break;
				}
			}
			reader.close();
		} catch (Exception ex) {
		}
		return totalMB;
	}

	public static void setViewLayerTypeHardwareAccelerated(View view, boolean hardwareAccelerated) {
		// A null paint means the layer is drawn without any extra paint settings.
		view.setLayerType(hardwareAccelerated ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
	}
}

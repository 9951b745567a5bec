package com.sylelor;

import android.content.SharedPreferences;

import com.zentefen.ToolBox.Base64Coder;

/**
 * The player's device and account info, kept in GSDeviceInfo's preferences.
 */
public class GSAccount {
    public static final String SP_KEY_SESSION_KEY = "sessionKey";

    private static String sSessionKey = "";

    /**
     * Loads the device UUID through GSDeviceInfo.getUUID(). When the preferences hold no UUID
     * yet, it is stored under GSDeviceInfo.SP_KEY_UUID encoded with the alternate Base64Coder
     * map, the form getUUID reads back. Then the session key is loaded.
     */
    public static void loadDeviceAndAccountInfo() {
        SharedPreferences preferences = GSDeviceInfo.getSharedPreferences();
        String uuid = GSDeviceInfo.getUUID();
        String stored = preferences.getString(GSDeviceInfo.SP_KEY_UUID, null);
        if (stored == null || stored.length() == 0) {
            Base64Coder.setMapType(true);
            String encoded = Base64Coder.encodeString(uuid);
            Base64Coder.setMapType(false);
            preferences.edit().putString(GSDeviceInfo.SP_KEY_UUID, encoded).commit();
        }
        sSessionKey = preferences.getString(SP_KEY_SESSION_KEY, "");
    }

    public static String getSessionKey() {
        return sSessionKey;
    }
}

/*
 * Collects device, locale, install-source and app-identity values for the game through static
 * getters. Most of them read from the context of GSGameInstance's shared instance, and several
 * cache their result in the static fields below. init() runs at launch: it checks a stored id and
 * sets the emulator and PC flags. initDeviceID and fetchFCMPushNotifyToken fill sDeviceID and
 * sPushNotifyToken from asynchronous callbacks, so getters that read these fields see empty
 * strings until the callbacks fire. reportAppOpen gathers most of these values on a background
 * thread and sends them as query parameters in two GET requests to the given domain.
 */
package com.sylelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.fingerprintjs.android.fingerprint.Configuration;
import com.fingerprintjs.android.fingerprint.DeviceIdResult;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.framgia.android.emulator.EmulatorDetector;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.ZenteFenInstallReferrer;
import com.google.WebViewVersionChecker;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public class GSDeviceInfo {
    /**
     * Preference key for the stored device id; getUUID Base64Coder-decodes whatever it finds under
     * this key.
     */
    public static final String SP_KEY_UUID = "u";
    /**
     * Preference key for how the id was derived: "MAC", "FINGERPRINT" or "RND".
     */
    public static final String SP_KEY_UUID_TYPE = "uuidType";
    
    /**
     * Cached id; once non-empty, getUUID returns it without touching preferences again.
     */
    private static String sUUID = "";

    /**
     * Null until getUUID derives an id or getUUIDType loads the stored type, which is why
     * getUUIDType checks for null rather than for empty.
     */
    private static String sUUIDType;
    private static String sNotifyID = "";
    private static String sPushNotifyToken = "";
    private static String sSignedKeyHash = "";
    /**
     * Written only by the fingerprint callback in initDeviceID, so it stays empty until that
     * callback has run.
     */
    private static String sDeviceID = "";
    /**
     * Only ever switched to true, by the light-sensor check or the detector callback in init;
     * nothing resets it.
     */
    private static boolean sIsEmulator = false;
    private static boolean sIsPC = false;
    /**
     * Cached, URL-encoded hardware string from /proc/cpuinfo; empty means not read yet or no
     * matching line.
     */
    private static String sCPUInfo = "";

    public static native String getGameBundleID();

    public static native void clearNotifyID();

    private static native int getNativeIsContainer();

    private static native int getNativeGameNumber();
    
    // for launch
    public static void init() {
        // The comparison on the next line needs getUUID to run after this load. When the id equals
        // that fixed value, the stored entry and the cache are both emptied before the second
        // load, so the next getUUID call derives a new id instead of returning the cached one.
        GSAccount.loadDeviceAndAccountInfo();
        if (getUUID().equalsIgnoreCase("0f607264-fc63-38a9-ab9e-13c65db7cd3c")) {
            getSharedPreferences().edit().putString(GSDeviceInfo.SP_KEY_UUID, "").commit();
            sUUID = "";
            GSAccount.loadDeviceAndAccountInfo();
            
            // After 500 ms, sets AndroidFakeMacAddress to 1 in the "Cocos2dxPrefsFile"
            // preferences. A no-argument Handler binds to the calling thread's Looper, so init
            // must be called from a thread that has one.
            new Handler().postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    SharedPreferences sharedPreferences = GSGameInstance.getSharedInstance().getActivity().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("AndroidFakeMacAddress", 1);
                    editor.apply();
                }
            }, 500);
        }

        // A device that reports no light sensor is treated as an emulator. Any exception, such as
        // a missing activity, is swallowed and leaves the flag unchanged.
        try {
            SensorManager sensorManager = (SensorManager) GSGameInstance.getSharedInstance().getActivity().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                Sensor lightSensor =  sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
                if (lightSensor == null) {
                    sIsEmulator = true;
                }
            }
        }
        catch (Exception ex){
        }



        // The detector's verdict is OR-ed in, so a true from the light-sensor check is never
        // overwritten by a false here.
        EmulatorDetector.with(GSGameInstance.getSharedInstance().getContext())
                .setCheckTelephony(true)
                .setDebug(false)
                .detect(new EmulatorDetector.OnEmulatorDetectorListener() {
                    @Override
                    public void onResult(boolean isEmulator) {
                        sIsEmulator |= isEmulator;
                    }
                });

        PackageManager packageManager = GSGameInstance.getSharedInstance().getContext().getPackageManager();
        // True only when the package manager declares this Play system feature.
        sIsPC = packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    /**
     * The preferences file is named after the app's package name, so the stored id and type live
     * in a per-package private file.
     */
    public static SharedPreferences getSharedPreferences() {
        Context context = GSGameInstance.getSharedInstance().getContext();
        return context.getSharedPreferences(getContainerBundleID(), Context.MODE_PRIVATE);
    }

    /**
     * Expects a String[] with the message at index 0 and the version at index 1. The version is
     * passed twice to showNeedUpdateDialog. A wrong type or a short array throws inside the try
     * and is swallowed, so no dialog appears.
     */
    private static void needUpdateGame(final Object _messageAndVersion) {
        try {
            final String[] arrayText = (String[]) _messageAndVersion;
            final String message = arrayText[0];
            final String version = arrayText[1];
            GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

                @Override
                public void run() {
                    GSUpdateAPK.showNeedUpdateDialog(message, version, version, GSGameInstance.getSharedInstance().getContext());
                }
            });
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Starts from the full locale string and collapses any Chinese locale: with "CN" it becomes
     * "zh_CN", otherwise "zh_TW" (for example "zh_HK" becomes "zh_TW"). Other locales pass through
     * unchanged, e.g. "en_US". The return inside finally discards any exception.
     */
    private static String getCountry() {
        String country = "";
        try {
            country = getLanguage();
            if(country != null && country.indexOf("zh") >= 0)
            {
                if(country.indexOf("CN") >= 0)
                {
                    country = "zh_CN";
                }
                else
                {
                    country = "zh_TW";
                }
            }
        } catch (Exception e) {

        } finally {
            return country;
        }
    }

    /**
     * On API 24 (N) and above uses the first locale in the system configuration, otherwise the
     * single legacy locale. toString gives a form like "en_US". Because the return sits in
     * finally, a failure yields "".
     */
    private static String getLanguage() {
        String language = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = Resources.getSystem().getConfiguration().getLocales().get(0).toString();
            } else {
                language = Resources.getSystem().getConfiguration().locale.toString();
            }
        } catch (Exception e) {

        } finally {
            return language;
        }
    }

    /**
     * Uses the same locale choice as getLanguage but returns only the region, e.g. "US" for en_US,
     * or "" when the locale has no region.
     */
    private static String getCountryCode() {
        String language = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                language = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
            } else {
                language = Resources.getSystem().getConfiguration().locale.getCountry();
            }
        } catch (Exception e) {

        } finally {
            return language;
        }
    }

    /**
     * versionName of the installed package; "" if the package lookup throws.
     */
    public static String getGameVersion() {
        String version = "";
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (Exception e) {

        }
        return version;
    }

    /**
     * Delegates to the native side. This can differ from getContainerBundleID, which returns the
     * Android package name.
     */
    public static String getBundleID() {
        return getGameBundleID();
    }

    public static String getContainerBundleID() {
        String containerBundleID = "";
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            containerBundleID = context.getPackageName();
        } catch (Exception e) {
            ;
        }
        return containerBundleID;
    }

    /**
     * Requests a device id from the fingerprint library with configuration version 3. The id
     * arrives later in the callback, so it must be requested early enough for getUUID's
     * fingerprint fallback to see it. The callback returns null because Kotlin's Function1 must
     * return a Unit value.
     */
    public static void initDeviceID(Context context) {
        try {
            Configuration configuration = new Configuration(3);
            FingerprinterFactory.getInstance(context.getApplicationContext(), configuration)
                    .getDeviceId(new Function1<DeviceIdResult, Unit>() {
                        @Override
                        public Unit invoke(DeviceIdResult deviceIdResult) {
                            sDeviceID = deviceIdResult.getDeviceId();
                            return null;
                        }
                    });
        } catch (Exception ex) {
        }
    }

    /**
     * Resolution order: the cached value, then the stored value decoded, then a new id built from
     * the Wi-Fi MAC, sDeviceID or a random UUID, in that order. A new id is the name-based (MD5,
     * version 3) UUID of the source string, so the same MAC or fingerprint always yields the same
     * id, while the random source gives a different one each time. In this path only the type is
     * committed to preferences.
     */
    public static String getUUID() {
        if (sUUID.length() > 0) {
            return sUUID;
        }
        try {
            SharedPreferences preferences = getSharedPreferences();
            String s = preferences.getString(SP_KEY_UUID, null);
            if (s == null || s.length() == 0) {
                String mac = getMacAddress();
                if (mac != null && mac.length() > 0) {
                    s = mac;
                    sUUIDType = "MAC";
                } else if (!sDeviceID.isEmpty()) {
                    s = sDeviceID;
                    sUUIDType = "FINGERPRINT";
                } else {
                    s = UUID.randomUUID().toString();
                    sUUIDType = "RND";
                }
                sUUID = UUID.nameUUIDFromBytes(s.getBytes()).toString();
                preferences.edit().putString(SP_KEY_UUID_TYPE, sUUIDType).commit();
            } else {
                // Decodes with the alternate Base64Coder map and then switches back, so later
                // Base64Coder callers get the default mode again.
                Base64Coder.setMapType(true);
                sUUID = Base64Coder.decodeString(s);
                Base64Coder.setMapType(false);
                // The decoded id may contain only letters, digits and hyphens. Any other character
                // clears the stored entry and rebuilds the id from the same MAC, fingerprint,
                // random chain.
                Pattern pattern = Pattern.compile("[^-A-Za-z0-9]");
                Matcher matcher = pattern.matcher(sUUID);
                if (matcher.find()) {
                    // 特殊字元
                    preferences.edit().putString(SP_KEY_UUID, "").apply();
                    String mac = getMacAddress();
                    if (mac != null && mac.length() > 0) {
                        sUUIDType = "MAC";
                        s = mac;
                    }
                    else if (!sDeviceID.isEmpty()) {
                        s = sDeviceID;
                        sUUIDType = "FINGERPRINT";
                    }
                    else {
                        s = UUID.randomUUID().toString();
                        sUUIDType = "RND";
                        preferences.edit().putString(SP_KEY_UUID_TYPE, sUUIDType).commit();
                    }

                    sUUID = UUID.nameUUIDFromBytes(s.getBytes()).toString();
                }
            }
        } catch (Exception ex) {
        }
        return sUUID;
    }

    /**
     * Returns the cached type. Otherwise reads SP_KEY_UUID_TYPE, gets "" if it was never saved,
     * and caches that result too.
     */
    public static String getUUIDType() {
        if (sUUIDType != null) {
            return sUUIDType;
        }
        SharedPreferences preferences = getSharedPreferences();
        sUUIDType = preferences.getString(SP_KEY_UUID_TYPE, "");
        return sUUIDType;
    }

    /**
     * Uses the same source order as getUUID but never caches or stores anything. MAC and
     * fingerprint inputs give a repeatable value; the random fallback gives a new UUID on every
     * call.
     */
    public static String getMachineUUID() {
        String s = getMacAddress();
        if (s == null || s.length() <= 0) {
            //usually uuid type = mac address

            if(!sDeviceID.isEmpty()) {
                s = sDeviceID;
            }
            else {
                s = UUID.randomUUID().toString();
            }
        }

        s = UUID.nameUUIDFromBytes(s.getBytes()).toString();

        return s;
    }

    /**
     * Name-based UUID of the Wi-Fi MAC reported by CodeUtility. If that call or getBytes throws,
     * for example on a null MAC, the result is getUUID's value.
     */
    public static String getAnotherUUID() {
        String s = getUUID();
        try {
            String macAddress = CodeUtility.getWifiMacAddress();
            s = UUID.nameUUIDFromBytes(macAddress.getBytes()).toString();
        } catch (Exception ex) {

        }

        return s;
    }

    /**
     * Reads Build.SERIAL by reflection and lower-cases it with Locale.US, so the hash does not
     * depend on the user's locale. It then turns the serial into a name-based UUID; any failure
     * leaves "".
     */
    public static String getSerialID() {
        String serialID = "";
        try {
            String serialStr = Build.class.getField("SERIAL").get(null).toString();
            serialID = UUID.nameUUIDFromBytes(serialStr.toLowerCase(Locale.US).getBytes()).toString();
        } catch (Exception ex) {

        }
        return serialID;
    }

    /**
     * Falls back to "AndroidPhone" when the tablet check throws.
     */
    public static String getDevice() {
        String device = "AndroidPhone";
        try {
            device = CodeUtility.isPad(GSGameInstance.getSharedInstance().getContext()) ? "AndroidPad" : "AndroidPhone";
        } catch (Exception e) {

        }
        return device;
    }

    public static String getDeviceManufacturer() {
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        }
        catch (Exception ex) {

        }
        return manufacturer;
    }


    public static String getDeviceModel() {
        String model = "";
        try {
            model = Build.MODEL;
        }
        catch (Exception ex) {

        }
        return model;
    }

    public static String getDeviceVersion() {
        String version = "";
        try {
            version = Build.VERSION.RELEASE;
        }
        catch (Exception ex) {
        }
        return version;
    }

    /**
     * URL-encodes "manufacturer model" in UTF-8, so spaces become "+": "Maker Model5" becomes
     * "Maker+Model5".
     */
    public static String getDeviceManufacturerAndModel() {
        String result = "";
        try {
            result = URLEncoder.encode(String.format("%s %s", Build.MANUFACTURER, Build.MODEL), "UTF-8");
        }
        catch (Exception ex) {

        }
        return result;
    }

    /**
     * Same encoding with the OS release appended, e.g. "Maker+Model5+13". reportAppOpen puts this
     * already-encoded value straight into the query string.
     */
    public static String getDeviceName() {
        String name = "";
        try {
            name = URLEncoder.encode(String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE), "UTF-8");
        }
        catch (Exception ex) {

        }
        return name;
    }

    /**
     * Uses the label string resource when one is set (labelRes non-zero); otherwise uses the
     * non-localized label.
     */
    public static String getAppName() {
        Context context = GSGameInstance.getSharedInstance().getContext();
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * The token arrives asynchronously; an unsuccessful task returns early and leaves
     * sPushNotifyToken at its previous value.
     */
    public static void fetchFCMPushNotifyToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            sPushNotifyToken = token;
                        }
                    });
        } catch (Exception ex) {
        }
    }

    /**
     * Returns "" until fetchFCMPushNotifyToken's listener has stored a token.
     */
    private static String getPushNotifyToken() {
        // token should be from firebase sdk
        return sPushNotifyToken;
    }

    /**
     * The "enc" entry from the install-referrer map: null when the key is absent, "" when the
     * lookup throws.
     */
    private static String getEncToken() {
        String token = "";
        try {
            token = ZenteFenInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext()).get("enc");
        } catch (Exception ex) {

        }
        return token;
    }

    /**
     * Plain setter for sNotifyID.
     */
    public static void setNotifyID(String notifyID) {
        sNotifyID = notifyID;
    }

    private static String getNotifyID() {
        return sNotifyID;
    }

    /**
     * On API 29 (Q) and above, any network with non-null capabilities counts as connected. Older
     * versions require a NetworkInfo that is both isConnected and in the CONNECTED state.
     * Exceptions inside the try leave the result false.
     */
    private static boolean checkInternetConnection() {
        boolean connected = false;

        ConnectivityManager cm =
                (ConnectivityManager)GSGameInstance.getSharedInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities ntwkCapabilities = cm.getNetworkCapabilities(network);
                    if (network != null && ntwkCapabilities != null) {
                        connected = true;
                        break;
                    }
                }
            }
            else {
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                for (NetworkInfo ni : netInfo) {
                    if (ni != null) {
                        if (ni.isConnected()) {
                            if (ni.getState() == NetworkInfo.State.CONNECTED) {
                                connected = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
        }

        return connected;
    }

    /**
     * Returns false when the installer check throws.
     */
    public static boolean getIsDownloadFromGooglePlay() {
        boolean fromGoogle = false;
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            fromGoogle = GSUpdateAPK.checkIsDownloadFromGooglePlay(context);
        }
        catch (Exception ex) {

        }
        return fromGoogle;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so only meta-data explicitly set to 1 gives true.
     * A missing package logs the trace and returns false.
     */
    public static boolean getEncIsDownloadFormSylelor() {
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String IsAPKDownloadFromSylelorEnc = Integer.toString(bundle.getInt("IsAPKDownloadFromSylelorEnc"));
            if (IsAPKDownloadFromSylelorEnc != null && IsAPKDownloadFromSylelorEnc.compareTo("1") == 0) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Raw integer from the "IsThirdStore" meta-data, 0 when the key is absent or the package
     * lookup fails.
     */
    public static int getEncIsDownloadFromThirdStore() {
        int IsDownloadFromThirdStore = 0;
        try {
            Context context = GSGameInstance.getSharedInstance().getContext();
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            IsDownloadFromThirdStore = bundle.getInt("IsThirdStore");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return IsDownloadFromThirdStore;
    }

    /**
     * ANDROID_ID from secure settings, or "" if the lookup throws.
     */
    public static String getAndroidID() {
        String id = "";
        try {
            GSGameInstance gameInstance = GSGameInstance.getSharedInstance();
            Context context = gameInstance.getContext();

            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            ;
        }

        return id;
    }

    /**
     * Returns "" when the Wi-Fi service lookup throws or the service is null. If getConnectionInfo
     * throws, sMac stays null and null is returned, which is why callers check for both null and
     * empty.
     */
    private static String getMacAddress() {
        String mac = "";
        WifiManager wm;
        try {
            wm = (WifiManager) GSGameInstance.getSharedInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        } catch (Exception ex) {
            return mac;
        }
        String sMac;
        if (wm != null) {
            sMac = null;
            try {
                WifiInfo wifiInfo = wm.getConnectionInfo();
                sMac = wifiInfo.getMacAddress();
            } catch (Exception e) {
            }
        } else {
            sMac = "";
        }
        try {
            // placeholder address returned on newer Android versions
            if (sMac != null && sMac.equals("02:00:00:00:00:00")) {
                sMac = CodeUtility.getWifiMacAddress();
                if (sMac == null) {
                    return mac;
                }
            }
        } catch (Exception ex) {

        }
        mac = sMac;
        return mac;
    }

    private static String getIMEI() {
        String s = "";

        return s;
    }

    /**
     * Raw offset excludes daylight saving and is truncated to whole hours. UTC+5:30 is 19800000
     * ms, giving "5"; UTC-3:30 gives "-3".
     */
    private static String getTimeZoneRawZone() {
        long offsetLong = TimeZone.getDefault().getRawOffset();
        return String.valueOf(TimeUnit.HOURS.convert(offsetLong, TimeUnit.MILLISECONDS));
    }

    /**
     * The SIM operator code, or "" when the service is missing, the value is null, or the call
     * throws.
     */
    private static String getSimOperator() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) GSGameInstance.getSharedInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = "";
            if (telephonyManager != null) {
                operator = telephonyManager.getSimOperator();
            }
            return operator != null ? operator : "";
        } catch (Exception ex) {
            return "";
        }
    }

    public static boolean getIsEmulator() {
        return sIsEmulator;
    }

    public static boolean getIsPC() {
        return sIsPC;
    }

    /**
     * Serialises the install-referrer map as a JSON object string; "" on any failure.
     */
    public static String getInstallReferrerJson() {
        try {
            HashMap<String, String> map = ZenteFenInstallReferrer.getInstallReferrerValues(GSGameInstance.getSharedInstance().getContext());
            JSONObject jsonInfoList = new JSONObject(map);
            return jsonInfoList.toString();
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Builds and shows the dialog directly, so it must run on the UI thread. The positive button's
     * label depends on whether the Play Store is present, but both labels call
     * invokePlayStoreToUpdateWebView. The negative button only dismisses the dialog, and
     * setCancelable(false) blocks dismissal by back press.
     */
    public static void chectWebViewInfo() {
        Context context = GSGameInstance.getSharedInstance().getContext();
        boolean isWebviewUpdateAvailable = WebViewVersionChecker.currentWebViewHasCTProblem();
        if (isWebviewUpdateAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(com.zentefen.ToolBox.R.string.zentefen_game_update_android_system_webview))
                    .setCancelable(false)
                    .setPositiveButton(WebViewVersionChecker.hasPlayStore(context) ? context.getString(com.zentefen.ToolBox.R.string.zentefen_game_update_android_system_webview_google_play) : context.getString(com.zentefen.ToolBox.R.string.zentefen_game_update_android_system_webview_manually),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id)
                                {
                                    WebViewVersionChecker.invokePlayStoreToUpdateWebView(context);
                                }
                            })
                    .setNegativeButton(context.getString(com.zentefen.ToolBox.R.string.zentefen_game_update_android_system_webview_cancel),
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id)
                                {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Returns one '1' or '0' per requested package, in input order. For example, ["a.b","c.d"]
     * with only c.d installed gives "01". Each entry scans the full installed-application list.
     */
    private static String getInstalledGamesfaGames(final Object _gameList) {
        String[] strList = (String[]) _gameList;
        List<String> gameList = Arrays.asList(strList);
        String resultStr = "";

        PackageManager pkgManager = GSGameInstance.getSharedInstance().getContext().getPackageManager();
        List<ApplicationInfo> packages = pkgManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for(int i = 0; i < gameList.size(); ++i) {
            String gamePackageName = String.valueOf(gameList.get(i));
            Boolean exists = false;
            for (ApplicationInfo packageInfo : packages) {
                if (gamePackageName.equals(packageInfo.packageName)) {
                    exists = true;
                }
            }
            resultStr += exists?"1":"0";
        }

        return resultStr;
    }

    public static int getIsContainer() {
        return getNativeIsContainer();
    }

    public static int getGameNumber() {
        return getNativeGameNumber();
    }

    /**
     * Portrait is fixed; landscape follows the sensor, so either landscape side is allowed.
     */
    public static void setOrientation(final boolean bPortrait) {
        GSGameInstance.getSharedInstance().getActivity().setRequestedOrientation(bPortrait ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        );
    }

    /**
     * Full physical display size in pixels, including system bars, returned as floats: [width,
     * height].
     */
    public static float[] getScreenRealSize() {
        WindowManager wm = GSGameInstance.getSharedInstance().getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        return new float[] {
                realSize.x,
                realSize.y
        };
    }

    /**
     * Reads the isTablet boolean resource, which can vary by resource qualifier.
     */
    public static boolean getIsTablet() {
        return GSGameInstance.getSharedInstance().getActivity().getResources().getBoolean(com.zentefen.ToolBox.R.bool.isTablet);
    }

    /**
     * Turns on remote debugging for all WebViews in the process, posted to the UI thread.
     */
    public static void setWebContentsDebuggingEnabled() {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {

            @Override
            public void run() {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        });
    }

    public static void reportAppOpen(final String domain) {
        // Meta-data and the install-source code are read on the UI thread. The blocking
        // advertising-id call and the two requests then run on a new thread, because
        // getAdvertisingIdInfo must not be called on the main thread.
        GSGameInstance.getSharedInstance().runOnUIThread(() -> {
            Context context = GSGameInstance.getSharedInstance().getContext();
                    String enc = "";
                    try {
                        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                        Bundle bundle = ai.metaData;
                        // getInt gives 0 both when CustomENC is absent and when it is set to 0; in
                        // both cases enc stays "".
                        String customENC = Integer.toString(bundle.getInt("CustomENC"));
                        if (customENC == null || customENC.compareTo("0") == 0) {
                        }
                        else {
                            enc = customENC;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    final String encStr = enc;

                    // The flags are checked in a fixed order: the meta-data flag wins, then Play
                    // Store installation gives "1", and anything else gives "2".
                    String isDownload = GSDeviceInfo.getEncIsDownloadFormSylelor() ? "7168" : GSDeviceInfo.getIsDownloadFromGooglePlay() ? "1" : "2";
                    Thread reportThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Any of the three Play services failures leaves adInfo null, so AD_ID
                            // is sent as "".
                            AdvertisingIdClient.Info adInfo = null;
                            try {
                                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(GSGameInstance.getSharedInstance().getContext());
                            } catch (IOException exception) {
                                // Unrecoverable error connecting to Google Play services (e.g.,
                                // the old version of the service doesn't support getting AdvertisingId).
                            } catch (GooglePlayServicesNotAvailableException exception) {
                                // Google Play services is not available entirely.
                            } catch (GooglePlayServicesRepairableException e) {
                            }
                            final String adID = adInfo != null ? adInfo.getId() : "";

                            // String.format substitutes values raw. Only device and cpu_info come
                            // already URL-encoded from their getters; the other values are
                            // inserted as returned.
                            String apiUrl = domain + "/main/pregetdevice.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&rand=%d&totalRam=%d&isGooglePlay=%d&installer=%s&isApk=%s&uuidType=%s&afID=%s&cpu_info=%s&AD_ID=%s";

                            String uuid = GSDeviceInfo.getUUID();
                            String uuid2 = GSDeviceInfo.getAnotherUUID();
                            String bundleID = GSDeviceInfo.getContainerBundleID();
                            String clientVersion = GSDeviceInfo.getGameVersion();
                            String device = GSDeviceInfo.getDeviceName();
                            String token = encStr;
                            String androidID = CodeUtility.getAndroidID(context);
                            Integer nRand = GameRandom.getIntRandomZeroTo(10000);
                            Integer totalRam = CodeUtility.getTotalMemory();
                            Integer isGooglePlay = GSUpdateAPK.checkIsDownloadFromGooglePlay(context) ? 1 : 0;
                            String installer = GSUpdateAPK.getInstallerPackageName(context);
                            String isApk = isDownload;
                            String uuidType = GSDeviceInfo.getUUIDType();
                            String afID = GSAppsFlyer.s_customerID;
                            String cpuInfo = GSDeviceInfo.getCPUInfo();

                            String QueryStr = String.format(apiUrl, uuid, uuid2, bundleID, clientVersion, device, token, androidID, nRand, totalRam, isGooglePlay, installer, isApk, uuidType, afID, cpuInfo, adID);

                            // Fire-and-forget request: 8-second timeout, and an empty handler that
                            // ignores the response.
                            AsyncHttpClient http = new AsyncHttpClient();
                            http.setTimeout(8000);

                            http.get(QueryStr, new AsyncHttpResponseHandler() {

                            });



                            // Second request sends AD_ID before rand and drops the RAM and install
                            // fields. The getters are called again, but cached values such as
                            // sUUID and sCPUInfo return the same strings as before.
                            apiUrl = domain + "/main/preget_adID.php?uuid=%s&uuid2=%s&bundleID=%s&client_ver=%s&os=Android&device=%s&enc=%s&androidID=%s&AD_ID=%s&rand=%d&uuidType=%s&cpu_info=%s";

                            uuid = GSDeviceInfo.getUUID();
                            uuid2 = GSDeviceInfo.getAnotherUUID();
                            bundleID = GSDeviceInfo.getContainerBundleID();
                            clientVersion = GSDeviceInfo.getGameVersion();
                            device = GSDeviceInfo.getDeviceName();
                            token = encStr;
                            androidID = CodeUtility.getAndroidID(context);

                            nRand = GameRandom.getIntRandomZeroTo(10000);
                            uuidType = GSDeviceInfo.getUUIDType();
                            cpuInfo = GSDeviceInfo.getCPUInfo();

                            QueryStr = String.format(apiUrl, uuid, uuid2, bundleID, clientVersion, device, token, androidID, adID, nRand, uuidType, cpuInfo);
                            http = new AsyncHttpClient();
                            http.setTimeout(8000);

                            http.get(QueryStr, new AsyncHttpResponseHandler() {

                            });
                        }
                    });
                    reportThread.start();
        });
    }

    /**
     * Cached after the first success. On API 28 (P) and above: with multiple signers it hashes the
     * current APK signers, otherwise the signing-certificate history; older versions use the
     * legacy signatures. Each certificate is hashed with "SHA" (SHA-1), giving 20 bytes and so a
     * 28-character Base64 string without line breaks. The first signature therefore always wins.
     */
    public static String getSignedKeyHash() {
        if (sSignedKeyHash.length() > 0) {
            return sSignedKeyHash;
        }
        try {
            String sign = "";

            Context context = GSGameInstance.getSharedInstance().getContext();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

                boolean hasMultipleSigners = packageInfo.signingInfo.hasMultipleSigners();
                if (hasMultipleSigners) {

                    Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                    for (Signature signature : signatures) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        sign = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        if (sign.length() > 0) {
                            sSignedKeyHash = sign;
                            break;
                        }
                    }
                }
                else {
                    Signature[] signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                    for (Signature signature : signatures) {
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        sign = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                        if (sign.length() > 0) {
                            sSignedKeyHash = sign;
                            break;
                        }
                    }
                }
            }
            else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

                for (Signature signature : packageInfo.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    sign = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    if (sign.length() > 0) {
                        sSignedKeyHash = sign;
                        break;
                    }
                }
            }

        }
        catch (Exception ex) {

        }
        return sSignedKeyHash;
    }

    /**
     * Collects the value part of every line containing "Hardware", joined with no separator. For
     * example "Hardware\t: ABC123" contributes "ABC123", and a line the split cannot separate is
     * appended whole. The result is URL-encoded and cached; an empty result is not cached, so the
     * file is read again on the next call.
     */
    public static String getCPUInfo() {
        if (sCPUInfo.length() > 0) {
            return sCPUInfo;
        }
        try {
            File file = new File("/proc/cpuinfo");
            if (file.exists() && file.isFile()) {
                BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                StringBuilder cpuInfoBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("Hardware")) {
                        String[] splitedString = line.split("Hardware\\s*:\\s*");
                        if (splitedString.length > 1) {
                            cpuInfoBuilder.append(splitedString[1]);
                        } else {
                            cpuInfoBuilder.append(line);
                        }
                    }
                }
                sCPUInfo = URLEncoder.encode(cpuInfoBuilder.toString(), "UTF-8");
                reader.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return sCPUInfo;
    }

    /**
     * Opens the system app-details settings page for this package, posted to the UI thread.
     */
    public static void openAppSettingPage() {
        GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Context context = GSGameInstance.getSharedInstance().getContext();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
    }
}

/*
 * Runs GSDeviceInfo in Robolectric against the real GameInstance launch. Static caches are reset
 * by reflection before each test, and private methods are reached by name through call(). Each
 * test sets up device facts through shadows (build fingerprint, sensors, Wi-Fi MAC, package
 * manager, qualifiers) before start() runs onCreate, then checks the values, stored preferences,
 * dialogs and started intents that result. Results that depend on whether the host machine has a
 * wlan0 MAC are branched on hostMac.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.sylelor.activity.GameInstance;
import com.zentefen.ToolBox.Base64Coder;
import com.zentefen.ToolBox.CodeUtility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class GSDeviceInfoTest {
    private Context app;
    private SharedPreferences prefs;
    private GameInstance activity;
    // The host's own wlan0 MAC (null on most machines) comes before the fingerprint.
    private final String hostMac = CodeUtility.getWifiMacAddress();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The test reads stored UUIDs from the preferences named after the package, which is the
        // same file it seeds with the raw keys "u" and "uuidType".
        prefs = app.getSharedPreferences("com.sylelor.game", Context.MODE_PRIVATE);
        set("sUUID", "");
        set("sUUIDType", null);
        set("sDeviceID", "");
        set("sIsEmulator", false);
    }

    private static Field field(String name) throws Exception {
        Field f = GSDeviceInfo.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /**
     * Picks the first declared method with a matching name and argument count. A String[] argument
     * must be cast to Object so that varargs passes it as one argument.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GSDeviceInfo.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void start() {
        // setup() drives the activity through create, start and resume, so onCreate's GSDeviceInfo
        // calls have run when this returns.
        activity = Robolectric.buildActivity(GameInstance.class).setup().get();
    }

    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        // Installs a WifiInfo with the given MAC as the WifiManager's connection info, which the
        // UUID tests use as a UUID source.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static String alt(String s, boolean encode) {
        // Sets the alternate map and resets it afterwards, the same way GSAccount does, so that
        // later Base64 users see the standard map.
        Base64Coder.setMapType(true);
        String r = encode ? Base64Coder.encodeString(s) : Base64Coder.decodeString(s);
        Base64Coder.setMapType(false);
        return r;
    }

    private static String uuidOf(String s) {
        // Builds a name-based (MD5, version 3) UUID from the string's default-charset bytes; the
        // expected MAC- and fingerprint-derived UUIDs are built the same way.
        return UUID.nameUUIDFromBytes(s.getBytes()).toString();
    }

    private AlertDialog dialog() {
        // The dialog is shown from a posted task, so the main looper is drained first; the method
        // returns null when no dialog was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent clickPositive(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private String freshUUID() throws Exception {
        // Clearing the preferences and the cached sUUID makes getUUID work the UUID out again from
        // its sources.
        prefs.edit().clear().commit();
        set("sUUID", "");
        return GSDeviceInfo.getUUID();
    }

    @Test
    public void j1_launchInitStoresUuidAndDetectsEmulatorAndPc() {
        // A "generic" emulator fingerprint together with the PC-experience system feature is
        // expected to set both the emulator and the PC flags.
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15/AP/1:userdebug/test-keys");
        shadowOf(app.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        start();
        assertEquals(GSDeviceInfo.getUUID(), alt(prefs.getString(GSDeviceInfo.SP_KEY_UUID, ""), false));
        assertTrue(GSDeviceInfo.getIsEmulator());
        assertTrue(GSDeviceInfo.getIsPC());
    }

    @Test
    public void phoneWithLightSensorIsNoEmulator() throws Exception {
        ShadowBuild.setFingerprint("google/oriole/oriole:15/AP/1:user/release-keys");
        start();
        // With no light sensor registered, even a release-build fingerprint counts as an emulator.
        assertTrue(GSDeviceInfo.getIsEmulator());
        set("sIsEmulator", false);
        ActivityController<GameInstance> phone = Robolectric.buildActivity(GameInstance.class);
        // The sensor must be added to this activity's SensorManager before setup(), because the
        // check runs in onCreate.
        shadowOf((SensorManager) phone.get().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        phone.setup();
        assertFalse(GSDeviceInfo.getIsEmulator());
    }

    @Test
    public void j2_uuids() throws Exception {
        start();
        String deviceId = (String) field("sDeviceID").get(null);
        // The fingerprint-based device ID is expected to be 64 characters long.
        assertEquals(64, deviceId.length());
        assertEquals(hostMac != null ? "MAC" : "RND", GSDeviceInfo.getUUIDType());
        assertTrue(GSDeviceInfo.getUUID().matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
        assertEquals(uuidOf(hostMac != null ? hostMac : deviceId), GSDeviceInfo.getMachineUUID());
        // Without a host MAC, the second UUID is expected to be the same as the main UUID.
        assertEquals(hostMac != null ? uuidOf(hostMac) : GSDeviceInfo.getUUID(), GSDeviceInfo.getAnotherUUID());
    }

    @Test
    public void j3_deviceAndAppFacts() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.sylelor.game", null, "com.android.vending");
        // Kolkata is UTC+5:30, and the raw zone is expected to be "5", so the half hour is
        // dropped.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        start();
        assertEquals("robolectric+robolectric+15", GSDeviceInfo.getDeviceName());
        assertEquals("Sylelor Game", GSDeviceInfo.getAppName());
        assertEquals("1.0", GSDeviceInfo.getGameVersion());
        assertEquals("com.sylelor.game", GSDeviceInfo.getBundleID());
        assertEquals("a1b2", GSDeviceInfo.getAndroidID());
        // call() reaches this private method by reflection.
        assertEquals("5", call("getTimeZoneRawZone"));
        assertEquals("AndroidPhone", GSDeviceInfo.getDevice());
        assertFalse(GSDeviceInfo.getIsTablet());
        assertTrue((Boolean) call("checkInternetConnection"));
        assertTrue(GSDeviceInfo.getIsDownloadFromGooglePlay());
        assertFalse(GSDeviceInfo.getEncIsDownloadFormSylelor());
        assertEquals(0, GSDeviceInfo.getEncIsDownloadFromThirdStore());
        assertEquals(1, GSDeviceInfo.getGameNumber());
        assertEquals(0, GSDeviceInfo.getIsContainer());
        assertTrue(GSDeviceInfo.getScreenRealSize()[0] > 0);
        // An extra-large configuration is expected to switch the device kind to AndroidPad.
        RuntimeEnvironment.setQualifiers("+sw800dp-xlarge");
        assertEquals("AndroidPad", GSDeviceInfo.getDevice());
    }

    @Test
    public void j4_pushTokenAndNotifyId() throws Exception {
        start();
        GSDeviceInfo.fetchFCMPushNotifyToken();
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the push token is expected to be 32 hex digits.
        assertTrue(((String) call("getPushNotifyToken")).matches("\\p{XDigit}{32}"));
        GSDeviceInfo.setNotifyID("n7");
        assertEquals("n7", call("getNotifyID"));
    }

    @Test
    public void j5_installReferrerFromBroadcast() throws Exception {
        start();
        // Before any referrer broadcast arrives, the referrer JSON is an empty object.
        assertEquals("{}", GSDeviceInfo.getInstallReferrerJson());
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ad%20x&enc=a%2Bb=c&flag&"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a+b=c", call("getEncToken"));
        JSONObject json = new JSONObject(GSDeviceInfo.getInstallReferrerJson());
        assertEquals(3, json.length());
        assertEquals("ad x", json.getString("utm_source"));
        assertEquals("", json.getString("flag"));
    }

    @Test
    public void j6_reportAppOpenSendsBothRequests() throws Exception {
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.sylelor.game", null, "com.android.vending");
        start();
        LinkedBlockingQueue<String> hits = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port; the handler replies 200 with no body and
        // records each request's path and raw query.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
            hits.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getRawQuery());
        });
        server.start();
        try {
            GSDeviceInfo.reportAppOpen("http://127.0.0.1:" + server.getAddress().getPort());
            shadowOf(Looper.getMainLooper()).idle();
            String ids = "uuid=" + GSDeviceInfo.getUUID() + "&uuid2=" + GSDeviceInfo.getAnotherUUID()
                    + "&bundleID=com.sylelor.game&client_ver=1.0&os=Android&device=robolectric";
            // The two requests may arrive in either order, so they are swapped when the ad-ID
            // request comes first. Each poll waits up to 30 seconds.
            String a = hits.poll(30, TimeUnit.SECONDS), b = hits.poll(30, TimeUnit.SECONDS);
            if (a.startsWith("/main/preget_adID")) {
                String t = a; a = b; b = t;
            }
            assertTrue(a, a.startsWith("/main/pregetdevice.php?" + ids));
            // The installer set to the Play Store is expected to show up as isGooglePlay=1 and
            // installer=com.android.vending.
            assertTrue(a, a.matches(".*&enc=&.*&isGooglePlay=1&installer=com.android.vending&isApk=1&.*&AD_ID="));
            assertTrue(b, b.startsWith("/main/preget_adID.php?" + ids));
            assertTrue(b, b.matches(".*&enc=&.*&AD_ID=&rand=\\d+&uuidType=" + GSDeviceInfo.getUUIDType() + "&cpu_info=.*"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void j7_needUpdateGameDialogOpensStore() throws Exception {
        start();
        // A value that is not a string array is expected to show no dialog.
        call("needUpdateGame", (Object) "not an array");
        assertNull(dialog());
        call("needUpdateGame", (Object) new String[] {"Please update", "2.1"});
        AlertDialog d = dialog();
        assertEquals("Please update", shadowOf(d).getMessage());
        assertTrue(shadowOf(d).getTitle().toString().contains("2.1"));
        assertEquals("market://details?id=com.sylelor.game", clickPositive(d).getDataString());
    }

    @Test
    public void j8_outdatedWebViewDialog() {
        start();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        GSDeviceInfo.chectWebViewInfo();
        // Version 120 is outside 53 and 54, so no dialog appears.
        assertNull(dialog());
        webView.versionName = "54.0.2840.85";
        GSDeviceInfo.chectWebViewInfo();
        AlertDialog d = dialog();
        assertEquals(activity.getString(com.zentefen.ToolBox.R.string.zentefen_game_update_android_system_webview), shadowOf(d).getMessage());
        assertEquals("Update manually", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", clickPositive(d).getDataString());
    }

    @Test
    public void j9_orientationSettingsPageAndWebViewDebugging() {
        start();
        GSDeviceInfo.setOrientation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        GSDeviceInfo.setOrientation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        GSDeviceInfo.openAppSettingPage();
        GSDeviceInfo.setWebContentsDebuggingEnabled();
        GSWebView.enableWebViewDebug();
        // The debugging calls are only run here without any check; draining the looper lets the
        // posted settings intent start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.sylelor.game", settings.getDataString());
    }

    @Test
    public void uuidSourceOrderAndStoredBranch() throws Exception {
        start();
        setMac("aa:bb:cc:dd:ee:01");
        assertEquals(uuidOf("aa:bb:cc:dd:ee:01"), freshUUID());
        assertEquals("MAC", prefs.getString(GSDeviceInfo.SP_KEY_UUID_TYPE, null));
        // This MAC is expected to be passed over, so the UUID falls back to the host MAC or to the
        // device ID "fp-id", marked FINGERPRINT.
        setMac("02:00:00:00:00:00");
        set("sDeviceID", "fp-id");
        assertEquals(uuidOf(hostMac != null ? hostMac : "fp-id"), freshUUID());
        assertEquals(hostMac != null ? "MAC" : "FINGERPRINT", GSDeviceInfo.getUUIDType());
        set("sDeviceID", "");
        String rnd = freshUUID();
        assertEquals(hostMac != null ? "MAC" : "RND", GSDeviceInfo.getUUIDType());
        // Random UUIDs differ on each fresh derivation, so two in a row are expected to match only
        // when a host MAC is present.
        assertEquals(hostMac != null, rnd.equals(freshUUID()));
        // A stored value is decoded with the alternate map and wins over every source.
        set("sUUID", "");
        set("sUUIDType", null);
        // The test writes the raw keys, encoded with the alternate map, to act as an earlier
        // install's stored values.
        prefs.edit().putString("u", alt("stored-uuid-1", true)).putString("uuidType", "FINGERPRINT").commit();
        assertEquals("stored-uuid-1", GSDeviceInfo.getUUID());
        assertEquals("FINGERPRINT", GSDeviceInfo.getUUIDType());
        // A stored value holding other characters is dropped and made again from the sources.
        set("sUUID", "");
        setMac("aa:bb:cc:dd:ee:02");
        prefs.edit().putString("u", alt("ab$cd", true)).commit();
        assertEquals(uuidOf("aa:bb:cc:dd:ee:02"), GSDeviceInfo.getUUID());
    }

    @Test
    public void blacklistedUuidIsReplacedAndFakeMacFlagSet() {
        // This stored UUID is seeded before launch so onCreate meets it; it is expected to be
        // replaced and the new value stored encoded again.
        prefs.edit().putString("u", alt("0F607264-FC63-38A9-AB9E-13C65DB7CD3C", true)).commit();
        start();
        String uuid = GSDeviceInfo.getUUID();
        assertNotEquals("0f607264-fc63-38a9-ab9e-13c65db7cd3c", uuid.toLowerCase());
        assertEquals(uuid, alt(prefs.getString("u", ""), false));
        SharedPreferences cocos = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // The fake-MAC flag in Cocos2dxPrefsFile is still 0 right after launch; it is expected to
        // become 1 only after the main looper has run for 500 ms.
        assertEquals(0, cocos.getInt("AndroidFakeMacAddress", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, cocos.getInt("AndroidFakeMacAddress", 0));
    }

    @Test
    public void languageAndCountryMapping() throws Exception {
        start();
        RuntimeEnvironment.setQualifiers("zh-rTW");
        // For zh-rTW, language and country are both expected as "zh_TW" and the country code as
        // "TW".
        assertEquals("zh_TW", call("getLanguage"));
        assertEquals("zh_TW", call("getCountry"));
        assertEquals("TW", call("getCountryCode"));
        RuntimeEnvironment.setQualifiers("zh-rCN");
        assertEquals("zh_CN", call("getCountry"));
        RuntimeEnvironment.setQualifiers("fr-rCA");
        // fr-rCA is expected to give "fr_CA" and "CA", so the same language-underscore-region form
        // holds outside Chinese.
        assertEquals("fr_CA", call("getCountry"));
        assertEquals("CA", call("getCountryCode"));
    }

    @Test
    public void installedGamesString() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.game";
        shadowOf(app.getPackageManager()).installPackage(other);
        start();
        // The result has one character per package, "1" when installed and "0" when not. The
        // game's own package is installed by Robolectric, which gives "011"; an empty array gives
        // "".
        assertEquals("011", call("getInstalledGamesfaGames", (Object) new String[] {"com.absent", "com.other.game", "com.sylelor.game"}));
        assertEquals("", call("getInstalledGamesfaGames", (Object) new String[0]));
    }
}

/*
 * Tests ZenteFenLocalNotification end to end. makeAlarmNotify schedules an RTC_WAKEUP alarm whose
 * PendingIntent carries the message, and onReceive, given that intent back, posts a notification.
 * In argv, index 0 is the message, 1 is the serial, 3 is a picture URL and 4 is a sound file. Each
 * test opens a GameInstance and marks the app process as cached, so by default the game is not in
 * front. deliver() polls for the notification, because posting can complete after onReceive
 * returns, for example after fetching a picture.
 */
package com.zentefen.ToolBox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;
import com.sylelor.GSDeviceInfo;
import com.sylelor.activity.GameInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ZenteFenLocalNotificationTest {
    private GameInstance game;
    private Application app;
    private AlarmManager alarms;
    private NotificationManager nm;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameInstance.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        alarms = game.getSystemService(AlarmManager.class);
        nm = app.getSystemService(NotificationManager.class);
        // Alarms fire after the player has left the game.
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
    }

    private void setImportance(int importance) {
        // Replaces the process list with one entry for this package and pid at the given
        // importance, so each test decides whether the app counts as in front.
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    private Intent schedule(String... argv) {
        // Schedules with a 600-second delay and returns the intent saved in the next scheduled
        // alarm's PendingIntent, ready to pass to onReceive.
        ZenteFenLocalNotification.makeAlarmNotify(argv, 600);
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
    }

    private Notification deliver(Intent intent, int id) throws InterruptedException {
        new ZenteFenLocalNotification().onReceive(app, intent);
        // Checks every 10 ms, at most 500 times (about five seconds), and returns null if nothing
        // was posted under that id.
        for (int i = 0; i < 500 && shadowOf(nm).getNotification(id) == null; i++) {
            Thread.sleep(10);
        }
        return shadowOf(nm).getNotification(id);
    }

    @Test
    public void alarmIsScheduledBySerialAndCancelled() {
        long before = System.currentTimeMillis();
        // The delay is in seconds, so 3600 here must become a trigger 3,600,000 ms ahead.
        ZenteFenLocalNotification.makeAlarmNotify(new String[] {"Energy full", "42", "", "", "coin.mp3"}, 3600);
        ZenteFenLocalNotification.makeAlarmNotify(new String[] {"Chest ready", "43", "", "", ""}, 60);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The list order is not relied on; the alarm with the later trigger is the one-hour alarm.
        ScheduledAlarm alarm = scheduled.get(0).triggerAtTime > scheduled.get(1).triggerAtTime ? scheduled.get(0) : scheduled.get(1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger must lie between the clock readings taken before and after scheduling, each
        // plus one hour.
        assertTrue(alarm.triggerAtTime >= before + 3600_000 && alarm.triggerAtTime <= System.currentTimeMillis() + 3600_000);
        // The serial string "42" becomes the PendingIntent's request code.
        assertEquals(42, shadowOf(alarm.operation).getRequestCode());
        assertEquals("Energy full", shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"));

        // Removing by serial cancels only alarm 42 and leaves 43 scheduled.
        ZenteFenLocalNotification.removeAlarmNotify("42");
        scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(43, shadowOf(scheduled.get(0).operation).getRequestCode());
    }

    @Test
    public void firedAlarmPostsNotificationOnItsSoundChannel() throws Exception {
        // Sound coin.mp3 selects channel sylelor_channel_id_coin, whose sound is the raw resource
        // coin with the extension dropped; the title is the app's label.
        Notification n = deliver(schedule("Energy full", "42", "", "", "coin.mp3"), 42);
        assertNotNull(n);
        assertEquals(app.getString(app.getApplicationInfo().labelRes), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Energy full", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("sylelor_channel_id_coin", n.getChannelId());
        assertEquals("android.resource://" + app.getPackageName() + "/raw/coin",
                nm.getNotificationChannel("sylelor_channel_id_coin").getSound().toString());
        // Tapping opens GameInstance with the serial passed as GCM_NOTIFY_ID.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameInstance.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("GCM_NOTIFY_ID"));

        // "mute" gets its own channel with no sound at all.
        n = deliver(schedule("Quiet please", "44", "", "", "mute"), 44);
        assertEquals("sylelor_channel_id_mute", n.getChannelId());
        assertNull(nm.getNotificationChannel("sylelor_channel_id_mute").getSound());
        assertEquals("44", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("GCM_NOTIFY_ID"));
    }

    @Test
    public void rescheduledSerialShowsNewMessageAndTapHandsItsIdToTheGame() throws Exception {
        // Both schedules use serial 8; the second one is delivered, and its message is the one
        // shown.
        schedule("Energy full", "8", "", "", "");
        Notification n = deliver(schedule("Chest ready", "8", "", "", ""), 8);
        assertEquals("Chest ready", n.extras.getString(Notification.EXTRA_TEXT));

        // Launching the game with the tap intent stores the id, which is read back through
        // GSDeviceInfo's non-public static getNotifyID by reflection.
        Robolectric.buildActivity(GameInstance.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Method getNotifyID = GSDeviceInfo.class.getDeclaredMethod("getNotifyID");
        getNotifyID.setAccessible(true);
        assertEquals("8", getNotifyID.invoke(null));
    }

    @Test
    public void postsNothingWhenTurnedOffEmptyOrInFrontWithoutLink() throws Exception {
        Intent intent = schedule("Energy full", "42", "", "", "");
        // Three cases must post nothing: notifications turned off in preferences, an empty
        // message, and the game in front with no link; the 200 ms sleep gives any late posting
        // time to appear.
        app.getSharedPreferences("SYLELOR_PREFERENCES", 0).edit().putBoolean("UserDefaultNotify", false).commit();
        new ZenteFenLocalNotification().onReceive(app, intent);
        app.getSharedPreferences("SYLELOR_PREFERENCES", 0).edit().putBoolean("UserDefaultNotify", true).commit();
        new ZenteFenLocalNotification().onReceive(app, schedule("", "43", "", "", ""));
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        new ZenteFenLocalNotification().onReceive(app, intent);
        Thread.sleep(200);
        assertEquals(0, shadowOf(nm).size());

        // A link is posted even while the game is in front.
        intent.putExtra("GGLink", "sylelor://event/7");
        Notification n = deliver(intent, 42);
        assertEquals("sylelor://event/7", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void bigPictureIsFetched() throws Exception {
        // A 30×20 PNG is served locally as argv[3]; the notification's picture must be that
        // bitmap, fetched exactly once.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        AtomicInteger fetched = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.png", exchange -> {
            fetched.incrementAndGet();
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/big.png";
            Notification n = deliver(schedule("New event", "45", "", url, ""), 45);
            Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
            assertEquals(30, picture.getWidth());
            assertEquals(20, picture.getHeight());
            assertEquals(1, fetched.get());
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Drives the PurchaseLayout singleton inside a live GameInstance the way the billing page would.
 * It uses the static show, load and margin calls, and JSON commands sent through the web view's
 * "zentefen" JavaScript interface. Every test starts with the page shown at a fixed URL.
 * Assertions then read the shadow web view's last loaded URL, dialogs, started intents, saved
 * purchase data and log lines tagged GSNative. tearDown turns off InAppBillingService paying and
 * consumes gem100, so purchase state from one test does not carry into the next.
 */
package com.sylelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.GSAccount;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseLayoutTest {
	/**
	 * Kept so the paid-purchase test can take the activity through pause and resume.
	 */
	private ActivityController<GameInstance> controller;
	private GameInstance activity;
	private PurchaseLayout layout;
	/**
	 * Only the paid-purchase test starts a server; tearDown stops it only when one was set.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(GameInstance.class).setup();
		activity = controller.get();
		layout = PurchaseLayout.getInstance();
		// Flushes main-looper work queued by activity setup before the page is shown.
		idle();
		// Every test relies on this page being shown; the first test checks it is VISIBLE and
		// loaded with exactly this URL.
		PurchaseLayout.showWebView("https://bill.example/page?a=1", 1, 2, 3, 4);
	}

	@After
	public void tearDown() {
		InAppBillingService.setPaysPurchases(false);
		GSPurchase.consumeItem("gem100", false);
		if (server != null)
			server.stop(0);
	}

	private static void idle() {
		// Runs the tasks now due on the paused main looper; handler work the layout posts only
		// happens when this is called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first direct child of the layout with the given type, or null if there is none,
	 * as after destroyWebView or a closed popup.
	 */
	private <T extends View> T child(Class<T> type) {
		for (int i = 0; i < layout.getChildCount(); i++)
			if (type.isInstance(layout.getChildAt(i)))
				return type.cast(layout.getChildAt(i));
		return null;
	}

	private String loaded() {
		return shadowOf(child(GSWebViewBase.class)).getLastLoadedUrl();
	}

	/**
	 * Calls the page's JavaScript bridge directly, as page script would, then flushes the main
	 * looper so UI work the command posted has run before asserting.
	 */
	private void js(String json) throws Exception {
		Object js = shadowOf(child(GSWebViewBase.class)).getJavascriptInterface("zentefen");
		java.lang.reflect.Method run = js.getClass().getMethod("runOnAndroidJavaScript", String.class);
		// Lets invoke reach the method even when the bridge's own class is not public.
		run.setAccessible(true);
		run.invoke(js, json);
		idle();
	}

	/**
	 * Posts a marker to the GL thread and waits up to five seconds for it to run, so the log is
	 * read after the GL thread has reached it; it returns only message texts.
	 */
	private static List<String> log(String tag) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		GSGameInstance.getSharedInstance().runOnGLThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		List<String> log = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			log.add(item.msg);
		return log;
	}

	@Test
	public void showLoadMarginsVisibilityHomeAndDestroy() {
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals("https://bill.example/page?a=1", loaded());
		PurchaseLayout.setMargins(5, 6, 7, 8);
		// The second argument to setMargins, 6, becomes the page's top margin.
		assertEquals(6, ((ViewGroup.MarginLayoutParams) child(GSWebViewBase.class).getLayoutParams()).topMargin);
		PurchaseLayout.loadURL("https://bill.example/other");
		assertEquals("https://bill.example/other", loaded());
		// An empty URL is ignored, so the previous page stays the last one loaded.
		PurchaseLayout.loadURL("");
		assertEquals("https://bill.example/other", loaded());

		// The home URL combines the session key, game version and device UUID with fixed query
		// values; only its prefix and one middle section are pinned, leaving the rest free.
		layout.webviewGoHome();
		assertTrue(loaded().startsWith("https://www.billing.example/mobile/bill.php?game=1&drt=&go2Android=com.sylelor.game&PSKEY="
				+ GSAccount.getSessionKey() + "&bundleID=com.sylelor.game&version=" + GSDeviceInfo.getGameVersion() + "&payment_version=5&"));
		assertTrue(loaded().contains("&payment_bits=1&machineid=" + GSDeviceInfo.getUUID() + "&isApk=2&"));

		PurchaseLayout.setWebViewVisible(false);
		assertEquals(View.GONE, layout.getVisibility());
		// destroyWebView removes the page view from the layout entirely, not just hides it.
		PurchaseLayout.destroyWebView();
		assertNull(child(GSWebViewBase.class));
	}

	@Test
	public void pageCommands() throws Exception {
		// The URL already has a query, so the session key and rand are appended with '&'.
		js("{\"cmd\":\"browser\",\"url\":\"https://pay.example/card?x=1\"}");
		assertTrue(loaded().startsWith("https://pay.example/card?x=1&PSKEY=" + GSAccount.getSessionKey() + "&rand="));

		// An amount with surrounding spaces is accepted; after go_play, the GL thread logs the
		// purchase-record notification, a session_status socket string and the quick-play
		// notification.
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\" 1200 \"}");
		js("{\"cmd\":\"go_play\"}");
		List<String> log = log("GSNative");
		assertTrue(log.contains("postNotificationMessage(NotifyPurchaseRecord)"));
		assertTrue(log.contains("sendSocketString(session_status [1])"));
		assertTrue(log.contains("postNotificationMessage(NotifyPurchaseGoQuickPlay)"));
		ShadowLog.clear();
		// A non-numeric amount sends nothing to the native side and only logs the
		// NumberFormatException text.
		js("{\"cmd\":\"set_gmoney\",\"gmoney\":\"12a\"}");
		assertTrue(log("GSNative").isEmpty());
		assertTrue(log("DebugLog").get(0).endsWith("got numberformatexception in setmoney = 12a"));

		// smsapp opens an SMS composer with ACTION_SENDTO to smsto:<phone>, with the body as
		// sms_body.
		js("{\"cmd\":\"smsapp\",\"body\":\"PAY 5\",\"phone\":\"8123\"}");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:8123", sms.getDataString());
		assertEquals("PAY 5", sms.getStringExtra("sms_body"));
		// With activity checking on, nothing resolves that intent, so the same command shows the
		// unsupported-SMS alert instead of crashing.
		shadowOf(activity.getApplication()).checkActivities(true);
		js("{\"cmd\":\"smsapp\",\"body\":\"PAY 5\",\"phone\":\"8123\"}");
		assertEquals(activity.getString(com.zentefen.ToolBox.R.string.zentefen_purchase_sms_not_support),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		activity.savePurchaseData("INAPP_PURCHASE_DATA=x");
		js("{\"cmd\":\"del_purchase\"}");
		assertNull(activity.loadPurchaseData());

		// request_drt shows a progress dialog that is still showing after the looper flush.
		js("{\"cmd\":\"request_drt\",\"return\":\"https://bill.example/drt\"}");
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void unpaidPurchaseShowsTheMessageAndLoadsTheFailUrl() throws Exception {
		// The fail_url already ends in '?', so success=0, the session key, the form-encoded
		// message and rnd follow with no extra separator; nothing is saved and no purchase stays
		// owned.
		js("{\"cmd\":\"android_payment\",\"ret_url\":\"https://bill.example/ok\",\"fail_url\":\"https://bill.example/fail?\","
				+ "\"productId\":\"gem100\",\"payload\":\"order-1\"}");
		assertEquals("The purchase was not paid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(loaded().startsWith("https://bill.example/fail?success=0&PSKEY=" + GSAccount.getSessionKey() + "&msg=The+purchase+was+not+paid.&rnd="));
		assertNull(activity.loadPurchaseData());
		assertTrue(new InAppBillingService("x").getPurchases().isEmpty());
	}

	@Test
	public void paidPurchaseIsSavedReportedRestoredAndConsumed() throws Exception {
		List<String> queries = new ArrayList<>();
		CountDownLatch reported = new CountDownLatch(1);
		// Local server on an ephemeral port records the raw query of each /paid request and
		// answers 200 with no body (length -1).
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/paid", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			reported.countDown();
		});
		server.start();
		String paid = "http://127.0.0.1:" + server.getAddress().getPort() + "/paid";
		InAppBillingService.setPaysPurchases(true);

		// The ret_url is the local server, so the same URL is both loaded in the page and
		// requested over HTTP, and each is checked separately.
		js("{\"cmd\":\"android_payment\",\"ret_url\":\"" + paid + "\",\"fail_url\":\"https://bill.example/fail?\","
				+ "\"productId\":\"gem100\",\"payload\":\"order-1\"}");
		String saved = activity.loadPurchaseData();
		// The saved data has the form INAPP_PURCHASE_DATA=<encoded json>&INAPP_DATA_SIGNATURE=...,
		// and the page loads ret_url?<saved>&PSKEY=...&rnd=...&token=<purchaseToken>.
		assertTrue(saved.startsWith("INAPP_PURCHASE_DATA=") && saved.contains("&INAPP_DATA_SIGNATURE="));
		assertTrue(loaded().startsWith(paid + "?" + saved + "&PSKEY=" + GSAccount.getSessionKey() + "&rnd="));
		// 20 is the length of "INAPP_PURCHASE_DATA="; the value up to the first '&' URL-decodes
		// back to the purchase JSON, which carries the order's payload as developerPayload.
		String json = URLDecoder.decode(saved.substring(20, saved.indexOf('&')), "UTF-8");
		assertEquals("order-1", new JSONObject(json).getString("developerPayload"));
		String token = new JSONObject(json).getString("purchaseToken");
		assertTrue(loaded().endsWith("&token=" + token));
		// The report may arrive asynchronously, so the test waits up to 30 seconds, then checks it
		// carries the same query as the loaded URL.
		assertTrue(reported.await(30, TimeUnit.SECONDS));
		assertTrue(queries.get(0), queries.get(0).startsWith(saved + "&PSKEY="));
		assertTrue(queries.get(0).endsWith("&token=" + token));

		// not consumed yet: back from a pause with the page hidden, it is saved again
		js("{\"cmd\":\"del_purchase\"}");
		PurchaseLayout.setWebViewVisible(false);
		controller.pause().resume();
		assertEquals(saved, activity.loadPurchaseData());

		// consume_purchase for gem100 posts the remove-web-view and success notifications and
		// leaves no purchase owned.
		js("{\"cmd\":\"consume_purchase\",\"token\":\"t\",\"productId\":\"gem100\"}");
		List<String> log = log("GSNative");
		assertTrue(log.contains("postNotificationMessage(NotifyRemovePurchaseWebView)"));
		assertTrue(log.contains("postNotificationMessage(NotifyPurchaseSuccess)"));
		assertTrue(new InAppBillingService("x").getPurchases().isEmpty());
	}

	@Test
	public void teachPageAndPopupWindowOpenAndClose() throws Exception {
		// openTeachView adds a popup layout whose first child is the web view and whose second
		// child is a close button; clicking the button removes the popup.
		PurchaseLayout.openTeachView("https://bill.example/teach");
		GSWebViewPopupLayout teach = child(GSWebViewPopupLayout.class);
		assertEquals("https://bill.example/teach", shadowOf((WebView) teach.getChildAt(0)).getLastLoadedUrl());
		((Button) teach.getChildAt(1)).performClick();
		assertNull(child(GSWebViewPopupLayout.class));

		GSWebViewBase page = child(GSWebViewBase.class);
		List<Message> delivered = new ArrayList<>();
		Handler target = new Handler(Looper.getMainLooper(), m -> delivered.add(m));
		// Simulates the page asking for a new window: the chrome client must return true, put its
		// popup web view into the transport and send the result message exactly once.
		WebView.WebViewTransport transport = page.new WebViewTransport();
		assertTrue(shadowOf(page).getWebChromeClient().onCreateWindow(page, false, true, target.obtainMessage(1, transport)));
		idle();
		GSWebViewPopupLayout popup = child(GSWebViewPopupLayout.class);
		assertSame(popup.getChildAt(0), transport.getWebView());
		assertEquals(1, delivered.size());
		// The close message is keyed by the enum's ordinal on the activity handler; it must both
		// remove the popup and detach it from the window.
		activity.getHandler().sendEmptyMessage(GameInstance.ZenteFenMessages.PURCHASE_CLOSE_POPWINDOW.ordinal());
		idle();
		assertNull(child(GSWebViewPopupLayout.class));
		assertFalse(popup.isAttachedToWindow());
	}
}

/*
 * Robolectric tests drive the shared GSWebView on a GameInstance activity: URL and HTML loads,
 * layout and visibility calls, custom URL schemes, and image uploads started from the page. setUp
 * loads a page so the inner GSWebViewBase child exists. web() finds that child, and open() feeds
 * URLs to its WebViewClient as though the page had navigated. Native calls are read back from
 * "GSNative" log entries after waiting for the game thread. tearDown stops the upload server when
 * a test has started one.
 */
package com.sylelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;
import com.sylelor.activity.GameInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSWebViewTest {
	private GameInstance activity;
	private GSWebView view;
	private HttpServer server;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GameInstance.class).setup().get();
		view = GSWebView.getSharedInstance();
		// Loads with mode 0 and a URL, so every test starts with a GSWebViewBase child in place.
		GSWebView.webViewLoadUrl(0, 0, "https://game.example/start");
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop(0);
	}

	/**
	 * Returns null when no child is a GSWebViewBase, which the removal test relies on.
	 */
	private GSWebViewBase web() {
		for (int i = 0; i < view.getChildCount(); i++)
			if (view.getChildAt(i) instanceof GSWebViewBase)
				return (GSWebViewBase) view.getChildAt(i);
		return null;
	}

	private boolean open(String url) {
		// True means the client handled the URL itself instead of letting the page load it.
		return shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), url);
	}

	static List<String> nativeLog() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		GSGameInstance.getSharedInstance().runOnGLThread(done::countDown);
		// Waits for the game thread before reading the log; the list then holds every whole
		// message in order, parentheses included.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		List<String> log = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSNative"))
			log.add(item.msg);
		return log;
	}

	private String dialogText() {
		// Reads only the latest alert dialog, so each check must follow the open that showed it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loadsUrlOrHtmlWithBrowserModeAndWideViewPort() {
		// For this https load the cache is bypassed and a wide view port is used.
		GSWebView.webViewLoadUrl(0, 11, "https://game.example/news?rand=5");
		assertEquals("https://game.example/news?rand=5", shadowOf(web()).getLastLoadedUrl());
		assertTrue(web().getSettings().getUseWideViewPort());
		assertEquals(WebSettings.LOAD_NO_CACHE, web().getSettings().getCacheMode());
		// During this load, a URL on another host goes to an ACTION_VIEW intent and the client
		// reports it handled.
		assertTrue(open("https://other.example/"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://other.example/", browser.getDataString());

		// A bare path is loaded as a file: URL with the default cache mode.
		GSWebView.webViewLoadUrl(0, 0, "/data/page.html");
		assertEquals("file:/data/page.html", shadowOf(web()).getLastLoadedUrl());
		assertEquals(WebSettings.LOAD_DEFAULT, web().getSettings().getCacheMode());

		// Mode 1 passes the string to loadDataWithBaseURL. Here the view port is narrow and
		// outside links are neither intercepted nor sent to an activity.
		GSWebView.webViewLoadUrl(1, 0, "<p>news</p>");
		assertEquals("<p>news</p>", shadowOf(web()).getLastLoadDataWithBaseURL().data);
		assertFalse(web().getSettings().getUseWideViewPort());
		assertFalse(open("https://other.example/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void marginsVisibilityCloseButtonAccelerationAndRemove() throws Exception {
		GSWebView.webViewSetVisibility(1);
		assertEquals(View.VISIBLE, view.getVisibility());
		GSWebView.addCloseButton();
		GSWebView.webViewSetMargins(10, 20, 30, 40);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) web().getLayoutParams();
		assertEquals(10, p.leftMargin);
		assertEquals(20, p.topMargin);
		// The right margin is not checked.
		assertEquals(40, p.bottomMargin);
		Button close = (Button) view.getChildAt(view.getChildCount() - 1);
		// The close button follows the web view's top margin of 20.
		assertEquals(20, ((RelativeLayout.LayoutParams) close.getLayoutParams()).topMargin);
		close.performClick();
		// Clicking close reaches native as "closeButtonClicked()".
		assertTrue(nativeLog().contains("closeButtonClicked()"));
		GSWebView.removeCloseButton();
		assertFalse(view.getChildAt(view.getChildCount() - 1) instanceof Button);

		GSWebView.setWebViewHardwareAccelerated(true);
		assertEquals(View.LAYER_TYPE_HARDWARE, web().getLayerType());
		GSWebView.webViewSetVisibility(0);
		assertEquals(View.GONE, view.getVisibility());
		// Removing detaches the inner web view, so web() returns null.
		GSWebView.staticRemoveWebView();
		assertNull(web());
		GSWebView.setWebViewHardwareAccelerated(false);
	}

	@Test
	public void urlSchemes() throws Exception {
		// The alert message comes after the comma, URL-decoded. With one field no session_status
		// is sent.
		assertTrue(open("alert://,Hello%20there"));
		assertEquals("Hello there", dialogText());
		assertFalse(nativeLog().contains("sendSocketString(session_status [1])"));
		// With an extra field, the last field is shown and native also gets the session_status
		// socket string.
		assertTrue(open("alert://,x,Session%20ended"));
		assertEquals("Session ended", dialogText());
		assertTrue(nativeLog().contains("sendSocketString(session_status [1])"));

		// confirm carries a message and a script; the positive button loads the script as a
		// javascript: URL.
		assertTrue(open("confirm://,Sure%3F,doIt()"));
		assertEquals("Sure?", dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:doIt()", shadowOf(web()).getLastLoadedUrl());

		// Each of these schemes becomes a native notification, and a sylelor URL is passed to
		// native whole.
		assertTrue(open("update://,"));
		assertTrue(open("open_purchase://"));
		assertTrue(open("open_operator://,3"));
		assertTrue(open("sylelor://gift?id=9"));
		List<String> log = nativeLog();
		assertTrue(log.contains("postNotificationMessage(NotifyWebViewGetUpdateURL)"));
		assertTrue(log.contains("postNotificationMessage(NotifyEventOpenPurchase)"));
		assertTrue(log.contains("postNotificationMessageWithValue(NotifyEventOpenPurchaseWithOperator, 3)"));
		assertTrue(log.contains("webViewParseSylelorScheme(sylelor://gift?id=9)"));

		// mailto becomes an ACTION_SEND intent with the address in EXTRA_EMAIL and the query's
		// subject.
		assertTrue(open("mailto:help@game.example?subject=Hi"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("help@game.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(open("tel:12345"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:12345", dial.getDataString());
	}

	@Test
	public void fileChooserAndJsUploadReachThePage() throws Exception {
		List<Uri[]> chosen = new ArrayList<>();
		ValueCallback<Uri[]> callback = chosen::add;
		// The file chooser params are null here; picking is still started with the basic image
		// request code.
		shadowOf(web()).getWebChromeClient().onShowFileChooser(web(), callback, null);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC, pick.requestCode);
		Uri image = Uri.parse("content://media/external/images/1");
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
		// The callback gets an array holding the picked URI.
		assertEquals(image, chosen.get(0)[0]);

		StringBuilder body = new StringBuilder();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server answers every upload with the body "pic-77", which the page should receive.
		server.createContext("/upload", exchange -> {
			body.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] reply = "pic-77".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		GSPickers.setCustomUploadToWebViewURL("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");

		File file = new File(activity.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The JavaScript interface is registered under "zentefen".
		Object js = shadowOf(web()).getJavascriptInterface("zentefen");
		java.lang.reflect.Method run = js.getClass().getMethod("runOnAndroidJavaScript", String.class);
		// Allows the reflective call even if the interface's class is not public.
		run.setAccessible(true);
		// The uploadImg command starts a second picker with the JS request code.
		run.invoke(js, "{\"cmd\":\"uploadImg\"}");
		pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GSPickers.ACTIVITY_IMAGE_TO_WEB_JS, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		String expected = "javascript:handleImage('pic-77')";
		// The upload runs off the main thread. The loop polls up to 100 times at 50 ms, idling the
		// looper, until the page is handed the server's reply.
		for (int i = 0; i < 100 && !expected.equals(shadowOf(web()).getLastLoadedUrl()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, shadowOf(web()).getLastLoadedUrl());
		// The upload is a form field imageData holding a base64 JPEG data URL.
		assertTrue(body.toString().startsWith("imageData=data:image/jpeg;base64,"));
	}
}

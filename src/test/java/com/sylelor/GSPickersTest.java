/*
 * Robolectric tests run GSPickers' date, country, photo and storage-permission flows on a real
 * GameInstance activity. They check what each flow hands to native code by reading entries logged
 * under the "GSNative" tag. Each test starts a picker and then answers its dialog, context menu,
 * permission request or activity result through Robolectric shadows. It then calls settle, so the
 * main looper and the game thread have both run before the native call is inspected. The upload
 * test points GSPickers at a local HttpServer so the multipart body can be checked byte by byte.
 */
package com.sylelor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.ContextMenu;
import android.widget.DatePicker;

import androidx.core.content.FileProvider;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.soundcloud.android.crop.CropImageActivity;
import com.sun.net.httpserver.HttpServer;
import com.sylelor.activity.GameInstance;
import com.zentefen.ToolBox.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GSPickersTest {
	/**
	 * Permission string shared by the two storage-permission tests and passed to the package
	 * manager shadow.
	 */
	private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private GameInstance activity;
	private ShadowActivity shadow;

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps its roots for the process, but each test has a new cache dir.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// sCache is a private static field, so it must be made accessible, and it is read with a
		// null receiver.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		activity = Robolectric.buildActivity(GameInstance.class).setup().get();
		shadow = shadowOf(activity);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null
	}

	/** Runs the main looper's work, then waits for the game thread's. */
	private void settle() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch latch = new CountDownLatch(1);
		// The latch opens only once the game thread runs this task. If it has not run within five
		// seconds, the assertTrue fails the test.
		GSGameInstance.getSharedInstance().runOnGLThread(latch::countDown);
		assertTrue(latch.await(5, TimeUnit.SECONDS));
	}

	/** The arguments of the last native call of that name, or null. */
	private String nativeCall(String name) {
		String args = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSNative")) {
			// Entries look like "name(args)". Matching on name plus "(" keeps a longer name with
			// the same prefix from matching. The loop keeps overwriting, so the last match wins.
			// For example, "countryChange(Japan(+81))" yields "Japan(+81)" once "countryChange("
			// and the final ")" are cut off.
			if (item.msg.startsWith(name + "(")) {
				args = item.msg.substring(name.length() + 1, item.msg.length() - 1);
			}
		}
		return args;
	}

	private ContextMenu contextMenu() {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Builds the menu the activity would show for the GL surface view. The tests show that its
		// items follow whichever picker was last opened: countries after showCountryPicker, photo
		// sources after showPhotoPicker.
		activity.onCreateContextMenu(menu, GSGameInstance.getSharedInstance().getGLSurfaceView(), null);
		return menu;
	}

	private void writeJpeg(OutputStream out, int width, int height) throws Exception {
		// A blank ARGB_8888 bitmap compressed at quality 90; the tests only compare dimensions.
		// The stream is closed here, so callers must pass a fresh one.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private Uri albumImage(int width, int height) throws Exception {
		// Always the same file in the files dir, so the second upload in the photo test overwrites
		// the first image.
		File file = new File(activity.getFilesDir(), "album.jpg");
		writeJpeg(new FileOutputStream(file), width, height);
		return Uri.fromFile(file);
	}

	private Bitmap sentBase64Image() {
		// Decoded with the URL-safe Base64 alphabet before being turned back into a bitmap for
		// size checks.
		byte[] jpeg = Base64.decode(nativeCall("setPlayerPhotoBase64String"), Base64.URL_SAFE);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void datePickerSendsChosenDateWithinLast100Years() throws Exception {
		Calendar from = Calendar.getInstance();
		// Calendar months are zero-based, so 4 is May; the time of day stays at the current time.
		from.set(2001, 4, 20);
		// The picker takes seconds since the epoch, passed as a decimal string.
		GSPickers.showDatePicker(Long.toString(from.getTimeInMillis() / 1000));
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		DatePicker picker = dialog.getDatePicker();
		assertArrayEquals(new int[] { 2001, 4, 20 }, new int[] { picker.getYear(), picker.getMonth(), picker.getDayOfMonth() });

		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// A date two years ahead is clamped to the current year, and 1901 is clamped to 100 years
		// back. This shows the picker's range is the last 100 years up to this year.
		picker.updateDate(thisYear + 2, 0, 1);
		assertEquals(thisYear, picker.getYear());
		picker.updateDate(1901, 0, 1);
		assertEquals(thisYear - 100, picker.getYear());

		picker.updateDate(1990, 6, 9);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Calendar expected = Calendar.getInstance();
		expected.set(1990, 6, 9);
		long sent = Long.parseLong(nativeCall("datePickerChange"));
		// Both Calendars carry the time of day from when they were created, so a 60-second delta
		// absorbs the gap between them.
		assertEquals(expected.getTimeInMillis() / 1000, sent, 60);
	}

	@Test
	public void countryPickerShowsNamesAndSendsChosenTitle() throws Exception {
		GSPickers.showCountryPicker();
		ContextMenu menu = contextMenu();
		// Titles combine the country name and the dialling code, and the chosen title is sent to
		// native unchanged.
		assertEquals("Taiwan(+886)", menu.getItem(0).getTitle().toString());
		assertEquals("Japan(+81)", menu.getItem(4).getTitle().toString());
		assertTrue(activity.onContextItemSelected(menu.getItem(4)));
		settle();
		assertEquals("Japan(+81)", nativeCall("countryChange"));
	}

	@Test
	public void albumPhotoGoesToNativeAsBase64() throws Exception {
		GSPickers.openPhotoAlbumCallback(false);
		IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals(GSPickers.ACTIVITY_PHOTO_ALBUM_CODE, pick.requestCode);
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(albumImage(1600, 1200)));
		settle();
		Bitmap sent = sentBase64Image();
		// The 1600x1200 image arrives as 1024x768, scaled by 0.64 with its 4:3 ratio kept.
		assertEquals(1024, sent.getWidth());
		assertEquals(768, sent.getHeight());
	}

	/** Waits for the worker thread's result dialog with that message. */
	private void awaitDialog(String message) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds. Idling the looper each round lets
		// the worker's posted dialog appear. The message must match exactly, because an older
		// dialog can still be the latest one.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && message.equals(shadowOf(dialog).getMessage())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("no dialog: " + message);
	}

	@Test
	public void pickedPhotoIsUploadedThenSentToNative() throws Exception {
		// One-element arrays and a shared stream let the handler lambda record state, since
		// captured locals must be effectively final. status can be changed between the two
		// uploads.
		final int[] status = { 200 };
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final String[] request = new String[2];
		// Port 0 lets the system choose a free port, which is read back below to build the upload
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			request[1] = exchange.getRequestHeaders().getFirst("Content-Type");
			body.reset();
			exchange.getRequestBody().transferTo(body);
			exchange.sendResponseHeaders(status[0], -1);
			exchange.close();
		});
		server.start();
		try {
			// GSPickers fills the %s and %d placeholders itself; the test only checks that rand
			// becomes digits.
			GSPickers.setCustomUploadURL("http://127.0.0.1:" + server.getAddress().getPort() + "/upload_pic.php?PSKEY=%s&rand=%d");
			GSPickers.showPhotoPickerCallback(false); // the crop choice outlives this call
			GSPickers.showPhotoPicker();
			// Item 1 of the photo menu starts the album pick with the photo album request code.
			assertTrue(activity.onContextItemSelected(contextMenu().getItem(1)));
			IntentForResult pick = shadow.getNextStartedActivityForResult();
			assertEquals(GSPickers.ACTIVITY_PHOTO_ALBUM_CODE, pick.requestCode);
			shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(albumImage(300, 200)));
			awaitDialog("修改成功");
			settle();

			assertTrue(request[0], request[0].matches("POST /upload_pic\\.php\\?PSKEY=.*&rand=\\d+"));
			// The multipart boundary is whatever follows this prefix in the Content-Type header.
			String boundary = request[1].substring("multipart/form-data; boundary=".length());
			// ISO-8859-1 maps each byte to one char, so string indices equal byte offsets. That
			// lets start and length index straight into toByteArray.
			String text = body.toString("ISO-8859-1");
			String head = "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"iPhoneProfile.jpg\"\r\nContent-Length: ";
			String tail = "\r\n--" + boundary + "--\r\n";
			assertTrue(text.startsWith(head));
			assertTrue(text.endsWith(tail));
			// The photo part carries its own Content-Length header, read up to the next CRLF.
			int length = Integer.parseInt(text.substring(head.length(), text.indexOf("\r\n", head.length())));
			// The first blank line ends the part headers; the JPEG bytes begin right after it.
			int start = text.indexOf("\r\n\r\n") + 4;
			// The body size must equal headers plus JPEG plus closing boundary exactly, so no
			// extra bytes were sent.
			assertEquals(start + length + tail.length(), body.size());
			Bitmap sent = BitmapFactory.decodeByteArray(body.toByteArray(), start, length);
			assertEquals(300, sent.getWidth());
			assertEquals(200, sent.getHeight());
			// Native receives the uploaded byte count twice as its arguments.
			assertEquals(length + ", " + length, nativeCall("setPlayerPhotoImageData"));

			// A refused upload tells the player and hands native nothing.
			ShadowLog.clear();
			// The next request is answered with 500.
			status[0] = 500;
			assertTrue(activity.onContextItemSelected(contextMenu().getItem(1)));
			pick = shadow.getNextStartedActivityForResult();
			shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(albumImage(300, 200)));
			awaitDialog("修改失敗，請稍候再試");
			settle();
			// The log was cleared before this round, so null means no image call was made for the
			// refused upload.
			assertNull(nativeCall("setPlayerPhotoImageData"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void cameraPhotoIsCroppedAndSentToNative() throws Exception {
		// Passing true asks for cropping. Without the CAMERA permission granted, the flow requests
		// it before starting the camera.
		GSPickers.openPhotoCameraCallback(true);
		ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, ask.requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The permission result is delivered by hand, which lets the camera intent start.
		activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

		IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(GSPickers.ACTIVITY_PHOTO_CAMERA_CODE, camera.requestCode);
		// The camera intent names a file URI in EXTRA_OUTPUT; the test writes the photo there as a
		// camera would.
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writeJpeg(activity.getContentResolver().openOutputStream(shot), 800, 600);
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, shot));

		IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		assertEquals(GSPickers.ACTIVITY_PHOTO_CROP_CODE, crop.requestCode);
		// The crop activity is fed the camera's output file.
		assertEquals(shot, crop.intent.getData());
		// The cropped 256x256 result is written to the URI in the crop intent's "output" extra.
		writeJpeg(activity.getContentResolver().openOutputStream(crop.intent.getParcelableExtra("output")), 256, 256);
		shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		settle();
		assertEquals(256, sentBase64Image().getWidth());
		// After sending, the temporary files under cache/images have all been deleted.
		assertEquals(0, new File(activity.getCacheDir(), "images").list().length);
	}

	@Test
	public void cameraThumbnailIsSqueezedAndTempFilesRemoved() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		File images = new File(activity.getCacheDir(), "images");
		GSPickers.openPhotoCameraCallback(false);
		IntentForResult camera = shadow.getNextStartedActivityForResult();
		// One temporary file is made before the camera starts; cancelling the camera deletes it.
		assertEquals(1, images.list().length);
		shadow.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, images.list().length);

		GSPickers.openPhotoCameraCallback(false);
		camera = shadow.getNextStartedActivityForResult();
		Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		// No file is written this time, so the image comes only from the thumbnail in the "data"
		// extra.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
		settle();
		Bitmap sent = sentBase64Image();
		// The 160x120 thumbnail is sent as 256x256 without keeping its ratio.
		assertArrayEquals(new int[] { 256, 256 }, new int[] { sent.getWidth(), sent.getHeight() });
		assertEquals(0, images.list().length);
	}

	@Test
	public void storagePermissionGrantedReachesNative() throws Exception {
		// Robolectric starts with no runtime permissions granted.
		assertFalse(GSPickers.havePermission());
		GSPickers.requestPermission();
		ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
		assertArrayEquals(new String[] { WRITE }, ask.requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(WRITE);
		activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		settle();
		// The grant is reported to native as the string "true".
		assertEquals("true", nativeCall("checkPermission"));
		assertTrue(GSPickers.havePermission());
	}

	@Test
	public void storagePermissionDeniedShowsToastOrSettings() throws Exception {
		// Android wants the reason shown first; a denial then only shows a toast.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		GSPickers.requestPermission();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		// The rationale dialog's message comes from the string resource.
		assertEquals(activity.getString(R.string.permission_write_external_storage_ask), shadowOf(rationale).getMessage());
		// The positive button goes on to make the real permission request.
		rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest ask = shadow.getLastRequestedPermission();
		int[] denied = { PackageManager.PERMISSION_DENIED };
		activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, denied);
		// The toast appears during the result callback, before settle runs.
		assertEquals(activity.getString(R.string.permission_use_external_storage_denied), ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals("false", nativeCall("checkPermission"));

		// Denied for good (no reason to show any more): the settings dialog opens the app's page.
		ShadowLog.clear();
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
		// The same denial, now with no rationale to show, opens the settings dialog instead of the
		// toast.
		activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, denied);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		// The settings intent targets this app through a "package:" URI.
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
		settle();
		assertEquals("false", nativeCall("checkPermission"));
	}
}

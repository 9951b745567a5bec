/*
 * Builds the screen in onCreate in a fixed order: the main-thread handler, GSGameInstance, one
 * listener that forwards web-view strings to the native socket, the billing layout, and the
 * stacked views. After that it starts device info and posts the billing setup message. Every
 * message sent to getHandler() is passed to the billing layout's handleMessage. Permission results
 * are split by request code between EasyPermissions and GSPermission. The latest purchase query
 * string is kept in the activity's own preferences, where savePurchaseData and loadPurchaseData
 * share one key.
 */
package com.sylelor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSPermission;
import com.sylelor.GSPermissionEnum;
import com.sylelor.GSPickers;
import com.sylelor.GSWebView;
import com.sylelor.GSWebViewBase;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity Android launches. It loads the native game, lays out the game surface with the
 * billing page and the in-game web view over it, and hands Android's callbacks on.
 */
public class GameInstance extends Activity implements EasyPermissions.PermissionCallbacks {
	/**
	 * Each constant's ordinal is the Message.what the handler receives, so inserting or reordering
	 * constants changes the meaning of messages other code sends.
	 */
	public enum ZenteFenMessages {
		  PURCHASE_PROGRESS_SHOW
		, PURCHASE_GOOGLE_IAB_SETUP
		, PURCHASE_GOOGLE_IAB_START
		, PURCHASE_GOOGLE_IAB_CONSUME
		, PURCHASE_GOOGLE_IAB_RESULT
		, PURCHASE_JSCMD_WEB_PURCHASE_RESULT
		, PURCHASE_JSCMD_BROWSER
		, PURCHASE_JSCMD_SMSAPP
		, PURCHASE_JSCMD_DEL_PURCHASE
		, PURCHASE_JSCMD_GO_PLAY
		, PURCHASE_JSCMD_SET_MONEY
		, PURCHASE_JSCMD_REQUEST_DRT
		, PURCHASE_CLOSE_POPWINDOW
		, PURCHASE_NULL;

		/**
		 * Turns a message code back into a constant; any index outside 0..13, for example 99 or
		 * -1, gives PURCHASE_NULL instead of throwing.
		 */
		public static ZenteFenMessages valueOf(int index) {
			try {
				return values()[index];
			} catch (ArrayIndexOutOfBoundsException e) {
				return PURCHASE_NULL;
			}
		}
	};

	// Google Play billing is the one in-app payment this client offers.
	private static final int PAYMENT_BIT_GOOGLE_IAB = 1;
	/**
	 * Stored with getPreferences, so the value lives in a preferences file private to this
	 * activity and not in GSDeviceInfo's file.
	 */
	private static final String SP_KEY_PURCHASE = "purchase_data";

	private static GameInstance sharedInstance = null;

	static {
		// Runs when the class is first initialised, before onCreate, so the native methods of
		// GSNativeMethod and GSJSNativeMethod have their library loaded before any of them is
		// called.
		System.loadLibrary("game");
	}

	private Handler mHandler;
	private PurchaseLayout mPurchaseLayout;

	public static GameInstance getSharedInstance() {
		return sharedInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedInstance = this;
		// mPurchaseLayout is still null here, but messages posted to the main looper are handled
		// only after onCreate returns, and by then it has been set.
		mHandler = new Handler(Looper.getMainLooper(), msg -> mPurchaseLayout.handleMessage(msg));

		GLSurfaceView surfaceView = new GLSurfaceView(this);
		// The constructor registers itself as GSGameInstance's shared instance. GSFileUtility,
		// GSPermission and WebViewVersionChecker read that instance, so it must exist before any
		// of them run.
		new GSGameInstance(this, surfaceView);
		GSWebViewBase.IGSWebViewListener listener = new GSWebViewBase.IGSWebViewListener() {
			@Override
			public void sendString(String string) {
				GSNativeMethod.sendSocketString(string);
			}
		};
		mPurchaseLayout = new PurchaseLayout(this, listener);

		FrameLayout frameLayout = new FrameLayout(this);
		// Views are stacked in the order they are added: the game surface at the bottom, the
		// billing layout over it, and the in-game web view on top.
		frameLayout.addView(surfaceView);
		frameLayout.addView(mPurchaseLayout);
		frameLayout.addView(new GSWebView(listener));
		setContentView(frameLayout);
		// A long press on the game surface opens a context menu, which GSPickers fills and answers
		// below.
		registerForContextMenu(surfaceView);

		GSDeviceInfo.init();
		GSDeviceInfo.initDeviceID(this);
		if (getIntent().hasExtra("GCM_NOTIFY_ID")) {
			GSDeviceInfo.setNotifyID(getIntent().getStringExtra("GCM_NOTIFY_ID"));
		}
		// The setup message is queued rather than run here, so the billing layout sets up billing
		// after onCreate has finished.
		mHandler.sendEmptyMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_SETUP.ordinal());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPurchaseLayout.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPurchaseLayout.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		GSPickers.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		GSPickers.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// GSPickers gets the item first; super handles it only when GSPickers returns false.
		return GSPickers.onContextItemSelected(item) || super.onContextItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// GSPickers' storage request goes through EasyPermissions; the others are GSPermission's.
		if (requestCode == GSPermissionEnum.WRITE_EXTERNAL_STORAGE_GSPicker.ordinal()) {
			// The storage request code is ordinal 0 of GSPermissionEnum; EasyPermissions answers
			// it through onPermissionsGranted and onPermissionsDenied below.
			EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
		} else {
			GSPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		GSPickers.onPermissionsGranted(requestCode, perms);
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		GSPickers.onPermissionsDenied(requestCode, perms);
	}

	public Handler getHandler() {
		return mHandler;
	}

	public int getPaymentBit() {
		// Always 1, since Google Play billing is the only payment bit set.
		return PAYMENT_BIT_GOOGLE_IAB;
	}

	public void savePurchaseData(String purchaseData) {
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		// Passing null clears the saved purchase instead of storing the string "null".
		if (purchaseData == null) {
			editor.remove(SP_KEY_PURCHASE);
		} else {
			editor.putString(SP_KEY_PURCHASE, purchaseData);
		}
		// commit writes synchronously, so a following loadPurchaseData sees the change; its
		// boolean result is ignored.
		editor.commit();
	}

	public String loadPurchaseData() {
		// Returns null when nothing has been saved or the last save passed null.
		return getPreferences(Context.MODE_PRIVATE).getString(SP_KEY_PURCHASE, null);
	}
}

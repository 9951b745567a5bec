/*
 * Hosts an Android WebView in a RelativeLayout overlay that game-side code drives through static
 * methods. Each static method posts work to the UI thread through GSGameInstance and acts on
 * sharedInstance, which the constructor sets. Loading a URL or HTML first rebuilds the WebView,
 * which applies its settings, the JavaScript bridge and the stored hardware-acceleration flag. The
 * WebViewClient catches custom URL prefixes: some show dialogs, some post notifications to native
 * code on the GL thread, and mailto, tel and other links go to external activities. File-chooser
 * callbacks wait in fields until the activity result comes back through
 * uploadImageToWebViewCallbackBasic.
 */
package com.sylelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.R;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GSWebView extends RelativeLayout {
	public static final String Tag = GSWebView.class.getSimpleName();
	public static final boolean USE_NATIVE_ACTIVITY = false;

	public enum GSWebViewMessages{
		  GS_WEBVIEW_REFRESH
		, GS_WEBVIEW_SET_MARGINS
		, GS_WEBVIEW_SET_VISIBILITY
		, GS_NULL;

		/**
		 * Maps an ordinal to its constant. Any index outside 0..3, negative ones included, throws
		 * inside values() and falls to GS_NULL, so valueOf(7) returns GS_NULL.
		 */
		public static GSWebViewMessages valueOf(int index) {
			try {
				return values()[index];
			} catch (ArrayIndexOutOfBoundsException e) {
				return GS_NULL;
			}
		}
	};

	private  Context					mContext;
	private  Button 					mCloseButton		= null;
	private  GSWebViewBase              mWebView         	= null;
	private  ZenteFenUnityWebViewClient 	mWebViewClient;
	private  AlertDialog.Builder 		mAlertDialogBuilder;
	private  ZenteFenUnityWebChromeClient mWebChromeClient;
	private  ProgressBar 				mProgressBar;

	private  GSWebViewBase.IGSWebViewListener mWebViewListener = null;
	
	private  boolean					mIsLaunchURLWithBrowser;

	/**
	 * Written on the calling thread by webViewSetVisibility before the posted UI runnable reads
	 * it.
	 */
	private static boolean isWebViewVisible = false;
	/**
	 * Kept static so the flag survives recreation; changeHardwareAccelerateStatus applies it to
	 * each new web view.
	 */
	private static boolean isUsedHardwareAccelerated = false;

	/**
	 * Set by the constructor. The static entry points skip their work while it is null, except the
	 * close-button methods, whose try blocks swallow the resulting exception.
	 */
	private static GSWebView sharedInstance = null;

	public static GSWebView getSharedInstance(){
		return sharedInstance;
	}

	/**
	 * loadMode 0 loads data as a URL and 1 loads it as HTML; any other mode only updates the
	 * browser-launch flag. Example: webViewCode 11 gives webviewType 1 and a wide viewport, 10
	 * gives type 0 with a wide viewport, and 2 gives type 2 without one.
	 */
	public static void webViewLoadUrl(final int loadMode, final int webViewCode, final String data) {
		// Units digit selects the browser mode, the tens digit enables the wide view port
		final int webviewType = webViewCode % 10;
		final boolean useWideViewPort = (webViewCode / 10) > 0;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (sharedInstance != null) {
					// Only units digit 1 sends unhandled links to an external activity; every
					// other value keeps navigation inside the view.
					if (webviewType != 1) {
						sharedInstance.setIsLaunchURLWithBrowser(false);
					} else {
						sharedInstance.setIsLaunchURLWithBrowser(true);
					}

					if (loadMode == 0)
						sharedInstance.loadURL(data, useWideViewPort);
					else if (loadMode == 1)
						sharedInstance.loadContent(data, useWideViewPort);
				}
			}
		});
	}

	/**
	 * The floats are cast to int in setWebViewMargins, so 12.9 becomes 12 pixels.
	 */
	public static void webViewSetMargins(final float fleft, final float ftop, final float fright, final float fbottom) {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (sharedInstance != null)
					sharedInstance.setWebViewMargins(fleft, ftop, fright, fbottom);
			}
		});

	}

	public static void webViewSetVisibility(final int visibility) {
		// Setting the flag right away lets getWebViewIsShowing report the requested state before
		// the UI runnable runs.
		isWebViewVisible = visibility == 1;
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (sharedInstance != null)
					sharedInstance.setIsVisible(GSWebView.isWebViewVisible);
			}
		});
	}

	/**
	 * Returns false whenever no instance exists, whatever the stored flag says.
	 */
	private  static boolean getWebViewIsShowing() {
		if(sharedInstance != null)
			return GSWebView.isWebViewVisible;
		
		return false;
	}

	public static void staticRemoveWebView() {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if (sharedInstance != null)
					sharedInstance.removeWebView();
			}
		});
	}

	/**
	 * Builds the button only once; later calls do nothing while mCloseButton exists. The button
	 * sits at the right edge with the web view's top margin, so it lands on the view's top-right
	 * corner. Any exception, including a null sharedInstance, is swallowed.
	 */
	public static void addCloseButton()
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (sharedInstance.mCloseButton == null) {

						sharedInstance.mCloseButton = new Button(sharedInstance.mContext);
						sharedInstance.mCloseButton.setText(" Ｘ ");
						// An alpha of 100 out of 255 leaves the button background partly
						// transparent.
						sharedInstance.mCloseButton.getBackground().setAlpha(100);
						sharedInstance.mCloseButton.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								closeButtonClicked();
							}
						});

						// Added as a child after any existing web view, so it draws above it.
						// recreateWebView calls bringToFront because a newer web view is added
						// later.
						sharedInstance.addView(sharedInstance.mCloseButton);

						// With no web view yet, the button keeps its default layout params until
						// setWebViewMargins anchors it.
						if (sharedInstance.mWebView != null) {
							LayoutParams param0 = (LayoutParams) sharedInstance.mWebView.getLayoutParams();
							LayoutParams param1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
							param1.topMargin = param0.topMargin;
							sharedInstance.mCloseButton.setLayoutParams(param1);
						}
					}
				}catch(Exception e){

				}
			}
		});
	}

	public static void removeCloseButton()
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (sharedInstance.mCloseButton != null) {
						sharedInstance.removeView(sharedInstance.mCloseButton);
						// Clearing the field lets addCloseButton build a fresh button next time.
						sharedInstance.mCloseButton = null;
					}
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Registers itself as the shared instance and inflates the layout that holds the progress bar.
	 * It starts GONE, and no web view exists until a load, margin, frame, visibility or
	 * wide-viewport call creates one.
	 */
	public GSWebView(GSWebViewBase.IGSWebViewListener listener) {
		super(GSGameInstance.getSharedInstance().getContext());

		sharedInstance = this;
		mWebViewListener	= listener;
		mContext			= GSGameInstance.getSharedInstance().getContext();
		LayoutInflater li 	= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.sylelor_web_view_layout, this);
		mProgressBar = findViewById(R.id.sylelor_web_view_layout_progressbar);
		mAlertDialogBuilder = new AlertDialog.Builder(getContext());
		// Dialogs from this builder can't be dismissed with the back key or an outside tap; only
		// their buttons close them.
		mAlertDialogBuilder.setCancelable(false);

		mWebChromeClient = new ZenteFenUnityWebChromeClient();
		mWebViewClient   = new ZenteFenUnityWebViewClient();
		setVisibility (View.GONE);
		mIsLaunchURLWithBrowser = false;
	}

	/**
	 * Feeds load progress to the progress bar. The three openFileChooser overloads store a
	 * single-Uri callback, and onShowFileChooser stores the Uri[] callback. All four start an
	 * image-only GET_CONTENT picker under the same request code, and the stored callback is
	 * answered later by uploadImageToWebViewCallbackBasic.
	 */
	private class ZenteFenUnityWebChromeClient extends WebChromeClient {
		public  ZenteFenUnityWebChromeClient () {

		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			mProgressBar.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg){
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i,  RESULT_MSG_FILE_CHOOSED);
		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i,  RESULT_MSG_FILE_CHOOSED);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i, RESULT_MSG_FILE_CHOOSED);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> fPathCallback, FileChooserParams fileChooserParams) {
			mUploadMessageAboveL = fPathCallback;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			GSGameInstance.getSharedInstance().getActivity().startActivityForResult(i, RESULT_MSG_FILE_CHOOSED);
			// Returning true tells WebView the callback will be answered; onActivityResultAboveL
			// does that once the picker result arrives.
			return true;
		}
	}

	/**
	 * Always destroys the current web view first, so each load starts with a fresh view and an
	 * empty history. The new view fills the parent until margins or frames change it, and
	 * GSWebViewJSInterface is exposed to page scripts as a global object.
	 */
	private void recreateWebView(){
		removeWebView();

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                                               LayoutParams.MATCH_PARENT);

		mWebView = new GSWebViewBase(mContext);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient  (mWebViewClient);
		mWebView.setWebViewListener(mWebViewListener);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.addJavascriptInterface(new GSWebViewJSInterface(), "zentefen");
		
		addView(mWebView, params);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// loadURL overrides this cache mode based on the URL.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Applies the stored acceleration flag to the new view.
		changeHardwareAccelerateStatus();

		// The button was added before this new web view, so without bringToFront it would be drawn
		// underneath.
		if (mCloseButton != null) {
			mCloseButton.bringToFront();
		}
	}

	/**
	 * Detaches the view and clears its clients so no further callbacks reach the progress bar or
	 * URL handling, then stops, pauses and destroys it. Nulling the field makes later calls
	 * recreate it; with no view this does nothing.
	 */
	public void removeWebView(){
		if (mWebView != null) {
			removeView(mWebView);
			mWebView.setWebViewClient(null);
			mWebView.setWebChromeClient(null);
			mWebView.stopLoading();
			mWebView.onPause();
			mWebView.removeAllViews();
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		}
	}

	public void changeHardwareAccelerateStatus() {
		if (mWebView != null) {
			CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, isUsedHardwareAccelerated);
		}
	}

	public void onDestroy() {
		removeWebView();
	}

	/**
	 * A URL containing "rand=" bypasses the cache and any other URL uses the default mode. A
	 * leading slash marks a local path, so "/a/b.html" loads as "file:/a/b.html".
	 */
	public void loadURL(String url, boolean useWideViewPort){
		recreateWebView();
		setUseWideViewPort(useWideViewPort);
		mWebView.getSettings().setCacheMode(url.contains("rand=") ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);

		if (url.startsWith("/"))
			url = "file:" + url;

		mWebView.loadUrl(url);
	}

	/**
	 * Loads the HTML as UTF-8 text/html with a null base URL and a null history URL.
	 */
	public void loadContent(String content, boolean useWideViewPort){
		recreateWebView();
		setUseWideViewPort(useWideViewPort);
		mWebView.clearView();
		mWebView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
	}

	public void setIsLaunchURLWithBrowser(boolean islaunch){
		mIsLaunchURLWithBrowser = islaunch;
	}
	
	/**
	 * Creates a web view if needed so its layout params exist, then re-anchors any close button to
	 * the right edge at the new top margin.
	 */
	public void setWebViewMargins(float left, float top, float right, float bottom){
		if (mWebView == null) {
			recreateWebView();
		}
		LayoutParams param = (LayoutParams) mWebView.getLayoutParams();
		param.setMargins((int) left, (int) top, (int) right, (int) bottom);
		mWebView.setLayoutParams(param);

		if (mCloseButton != null) {
			LayoutParams param1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			param1.topMargin = (int)top;
			mCloseButton.setLayoutParams(param1);
		}
	}

	/**
	 * x and y become the left and top margins, and w and h the explicit size in pixels; right and
	 * bottom margins from setWebViewMargins stay in place.
	 */
	public void setWebViewFrames(int x, int y, int w, int h) {
		if (mWebView == null) {
			recreateWebView();
		}
		LayoutParams param = (LayoutParams) mWebView.getLayoutParams();
		param.width = w;
		param.height = h;
		param.leftMargin = x;
		param.topMargin = y;
		mWebView.setLayoutParams(param);
	}

	/**
	 * Hiding gives focus back to the GL surface view and dismisses the soft keyboard.
	 */
	public void setIsVisible(boolean visible){
		this.setVisibility(visible ? View.VISIBLE : View.GONE);
		checkCustomerKeyboard(visible);
		if (!visible) {
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			hideKeyboardAndSidePanel();
		}
	}

	/**
	 * When visible, focuses the web view and adds a touch listener that takes focus back on down
	 * and up if it was lost, so page text fields can raise the keyboard. The listener returns
	 * false so WebView still handles the touch. Hiding removes the listener.
	 */
	public void checkCustomerKeyboard(boolean visible) {
		if (mWebView == null) {
			recreateWebView();
		}
		if (!visible) {
			mWebView.setOnTouchListener(null);
			return;
		}
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
					if (!v.hasFocus()) {
						v.requestFocus();
					}
				}
				return false;
			}
		});
	}

	public boolean getIsVisible(){
		return this.getVisibility() == View.VISIBLE;
	}

	/**
	 * Overview mode and the wide viewport are always toggled together.
	 */
	public void setUseWideViewPort(boolean use){
		if (mWebView == null) {
			recreateWebView();
		}
		mWebView.getSettings().setLoadWithOverviewMode(use);
		mWebView.getSettings().setUseWideViewPort(use);

	}

	/**
	 * Only one chooser callback is held per kind; a newer request overwrites an unanswered one.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private ValueCallback<Uri[]> mUploadMessageAboveL;
	/**
	 * All four chooser paths share this request code; the JavaScript upload path uses a different
	 * one.
	 */
	private final static int RESULT_MSG_FILE_CHOOSED=GSPickers.ACTIVITY_IMAGE_TO_WEB_BASIC;

	/**
	 * The Uri[] callback takes precedence, and when both are null nothing happens. requestCode and
	 * resultCode are not checked, and a null intent delivers a null Uri.
	 */
	public void uploadImageToWebViewCallbackBasic(int requestCode,int resultCode, Intent data){
		try {
			if (mUploadMessageAboveL != null) {
				onActivityResultAboveL(requestCode,resultCode,data);
				return;
			}
			if (mUploadMessage != null) {
				Uri result = data == null ? null : data.getData();
				mUploadMessage.onReceiveValue(result);
				// Clearing the field stops a later result from reaching a callback already
				// answered.
				mUploadMessage = null;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Collects every ClipData item for multiple picks, but a non-null data string replaces that
	 * array with one URI: three clip items plus a data string yield an array of one. A null intent
	 * passes null.
	 */
	private void onActivityResultAboveL(int requestCode,int resultCode, Intent intent) {
		Uri[] results = null;
		if (intent != null) {
			String dataString = intent.getDataString();
			ClipData clipData = intent.getClipData();
			if (clipData != null) {
				results = new Uri[clipData.getItemCount()];
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					results[i] = item.getUri();
				}
			}
			if (dataString != null)
				results = new Uri[]{Uri.parse(dataString)};
		}
		mUploadMessageAboveL.onReceiveValue(results);
		mUploadMessageAboveL = null;
	}

	/**
	 * Shows the progress bar when a page starts and hides it when the page finishes.
	 */
	private class ZenteFenUnityWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished (WebView view,  String url){
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view,  url);
		}

		/**
		 * Prefixes are checked in order with indexOf, so a prefix anywhere in the URL matches and
		 * the first match wins. Returning true stops WebView from navigating to the URL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, String url) {
			final Resources resources = getContext().getResources();

			final String str = "alert://,";
			if (url.indexOf(str) >= 0) {

				String[] split_string = url.split(",");
				if (split_string.length == 2) {
					String  str_replaced = url.replace(str, "");
					String  alert_message= URLDecoder.decode(str_replaced);
					AlertDialog alert = mAlertDialogBuilder.create();
					alert.setMessage(alert_message);
					alert.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message)  null);
					alert.show();
				} else if (split_string.length == 3) {
					String alert_message = URLDecoder.decode(split_string[2]);
					AlertDialog alert = mAlertDialogBuilder.create();
					alert.setMessage(alert_message);
					alert.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), (Message) null);
					alert.show();

					if (mWebViewListener != null) {
						final String send_string = "session_status [1]";
						mWebViewListener.sendString(send_string);
					}
				}
				return true;
			}

			final String confirm_str 		= "confirm://,";
			if (url.indexOf(confirm_str) >= 0) {

				final String[] split_string = url.split(",");
				if (split_string.length > 2) {

					final String message 				= split_string[1];
					final String alert_message = URLDecoder.decode(message);
					AlertDialog alert = mAlertDialogBuilder.create();
					alert.setMessage(alert_message);
					alert.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(android.R.string.cancel), (Message)  null);
					alert.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
								@Override
								public void run() {
									view.loadUrl(String.format("javascript:%s", split_string[2]));
								}
							});

						}
					});
					alert.show();
				}
				return true;
			}

			// Notifies the listener directly, but the native notification is posted to the GL
			// thread rather than called from this UI-thread callback.
			final String update_str = "update://,";
			if (url.indexOf(update_str) >= 0) {

				if (mWebViewListener != null) {
					final String send_string = "session_status [1]";
					mWebViewListener.sendString(send_string);
				}

				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSNativeMethod.postNotificationMessage("NotifyWebViewGetUpdateURL");
					}
				});

				return true;
			}
			
			final String open_purchase_str = "open_purchase://";
			if (url.indexOf(open_purchase_str) >= 0) {
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSNativeMethod.postNotificationMessage("NotifyEventOpenPurchase");
					}
				});
				return true;
			}


			
			final String open_operator_str = "open_operator://";
			if (url.indexOf(open_operator_str) >= 0) {
				String split[] = url.split(",");
				final String operatorIdx = split[1];
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSNativeMethod.postNotificationMessageWithValue("NotifyEventOpenPurchaseWithOperator",operatorIdx);
					}
				});
				return true;
			}

			// The whole URL goes unparsed to the native scheme parser on the GL thread.
			final String sylelor_scheme = "sylelor://";
			if (url.indexOf(sylelor_scheme) >= 0) {
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					@Override
					public void run() {
						GSNativeMethod.webViewParseSylelorScheme(url);
					}
				});
				return true;
			}
			
			// Turns the mailto fields into an ACTION_SEND intent; the message/rfc822 type asks for
			// apps that handle mail.
			if (url.startsWith("mailto:")) {
				MailTo mailTo = MailTo.parse(url);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { mailTo.getTo() });
			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
			    emailIntent.putExtra(android.content.Intent.EXTRA_CC, mailTo.getCc());
			    emailIntent.setType("message/rfc822");
			    getContext().startActivity(emailIntent);
	            return true;
	        } else if (url.startsWith("tel:")) {
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				getContext().startActivity(dialIntent);
	            return true;
	        }
			
			// In external-browser mode every remaining URL opens through ACTION_VIEW. Otherwise
			// the default handler returns false and the page loads in this view.
			if(mIsLaunchURLWithBrowser)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getContext().startActivity(i);
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Called on the UI thread from the close button's click listener.
	 */
	private static native void closeButtonClicked();

	public void addMenuDummyTextView()
	{

	}


	/**
	 * The flag is stored before the post, so web views recreated later pick it up even when no
	 * instance exists yet.
	 */
	public static void setWebViewHardwareAccelerated(boolean usedHardwareAccelerated) {

		isUsedHardwareAccelerated = usedHardwareAccelerated;
		GSGameInstance.getSharedInstance().runOnUIThread(() -> {
		    if (sharedInstance != null)
		    {
                sharedInstance.changeHardwareAccelerateStatus();
			}
        });
	}

	/**
	 * Re-runs the activity's focus-gained handling, then hides the soft keyboard from whichever
	 * view holds focus. Nothing is hidden when no view is focused.
	 */
	private static void hideKeyboardAndSidePanel() {
		final Activity activity = GSGameInstance.getSharedInstance().getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.onWindowFocusChanged(true);
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					View view = activity.getCurrentFocus();
					if (imm != null && view != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
				}
			});
		}
	}

	/**
	 * Turns on contents debugging for every WebView in the process; any exception is ignored.
	 */
	public static void enableWebViewDebug() {
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView.setWebContentsDebuggingEnabled(true);
                } catch (Exception ex) {

                }
            }
        });
    }

	final private class GSWebViewJSInterface {

		GSWebViewJSInterface() {
		}

		@JavascriptInterface
		public void runOnAndroidJavaScript(final String data) {
			try {
				JSONObject object = new JSONObject(data);
				String name = object.getString("cmd");
				switch (name){
					case "uploadImg":
						GSGameInstance.getSharedInstance().getActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GSPickers.ACTIVITY_IMAGE_TO_WEB_JS);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes the callback string to the page function handleImage as a single-quoted argument, so
	 * "abc" runs javascript:handleImage('abc'). If no web view exists, a blank one is created
	 * first so the call has a target.
	 */
	public void uploadImageToWebViewCallbackJS(final String callback){
		if (mWebView == null) {
			recreateWebView();
		}
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("javascript:handleImage('"+callback+"')");
			}
		});
	}
}

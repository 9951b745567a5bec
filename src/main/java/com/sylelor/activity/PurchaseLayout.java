/*
 * Hosts an in-app purchase web page inside a RelativeLayout and links it to native billing and to
 * the game. The static entry points post work to the UI thread and act on the most recently built
 * instance. That instance is the shared parent of the main web view, a pop-up for child windows
 * and a tutorial pop-up. Page JavaScript calls the "zentefen" bridge, which turns JSON commands
 * into messages for GameInstance's handler. handleMessage switches on those message kinds to run
 * billing, show dialogs, load pages or post notifications on the GL thread. The web view must be
 * created first (by setWebViewMargins or showWebView), because webViewLoadURL does nothing while
 * it is null.
 */
package com.sylelor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylelor.GSAccount;
import com.sylelor.GSDeviceInfo;
import com.sylelor.GSGameInstance;
import com.sylelor.GSNativeMethod;
import com.sylelor.GSPurchase;
import com.sylelor.GSWebViewBase;
import com.sylelor.GSWebViewPopupLayout;
import com.sylelor.activity.GameInstance.ZenteFenMessages;
import com.zentefen.ToolBox.CodeUtility;
import com.zentefen.ToolBox.DebugLog;
import com.zentefen.ToolBox.GameRandom;
import com.zentefen.ToolBox.R;
import com.zentefen.purchaseV3.ZenteFenPurchase;
import com.loopj_gs.android.http.AsyncHttpClient;
import com.loopj_gs.android.http.AsyncHttpResponseHandler;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class PurchaseLayout extends RelativeLayout implements DialogInterface.OnCancelListener
{
	private static final String TAG = "TAG_PurchaseLayout";
	private static final boolean DEBUG_LOG_OF_PURCHASE = false;
	
	/**
	 * Each constructor overwrites this, so the last layout built wins. The static methods
	 * dereference it with no null check, so a layout must be constructed before any of them runs.
	 */
	private static PurchaseLayout instance_ = null;
	
	public static PurchaseLayout getInstance()
	{
		return instance_;
	}
	
	public PurchaseLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
		instance_ = this;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public PurchaseLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
		instance_ = this;
	}

	/**
	 * Only this constructor stores a listener, and the other two leave it null. Because it is
	 * stored after initialize, any web view or tutorial pop-up created later by recreateWebView or
	 * openTeachWebView receives it.
	 */
	public PurchaseLayout(Context context, GSWebViewBase.IGSWebViewListener listener)
	{
		super(context);
		initialize(context);
		instance_ = this;
		mWebViewListener = listener;
	}
	
	private Context mContext;
	/**
	 * Static and set in initialize, so it always points at the most recently initialized layout.
	 * Every add and remove of the web view and of the pop-ups goes through it.
	 */
	private static RelativeLayout mContentView;
	private ProgressDialog mProgressDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	
	private String mDeviceReferenceToken;
	
	private GSWebViewBase mWebView= null;
	private GSWebViewBase.IGSWebViewListener mWebViewListener = null;
	
	/**
	 * 40dp converted to pixels. Pop-ups use the full value on the left and right and half of it on
	 * the top and bottom. For example, at a density of 2.0 that is 80px on the sides and 40px
	 * above and below.
	 */
	private int mWebViewPopupPadding;
	private GSWebViewPopupLayout mWebViewPopupLayout;
	private GSWebViewPopupLayout mTeachWebViewPopupLayout = null;
	/**
	 * Set by every load and cleared on the first progress of 100 after it, so saved purchase data
	 * is replayed at most once per load.
	 */
	private boolean mIsFirstInWeb = false;
	/**
	 * An empty URL is accepted only while this is true, which means before the first load or after
	 * webviewGoHome resets it.
	 */
	private boolean mIsFirstWebLoad = true;
	private String mGoogleBillingSuccessCallback;
	private String mGoogleBillingFailCallback;
	
	/**
	 * The order matters. Setting the margins creates the web view if it is missing, so
	 * setIsVisible can then attach its touch listener to it. The URL is loaded with querytype 1,
	 * which means as given, without the billing query.
	 */
	public static void showWebView(final String url, final float left, final float top, final float right, final float bottom)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
				instance_.setIsVisible(true);
				instance_.webViewLoadURL(url, 1);
			}
		});
	}
	
	public static void setMargins(final float left, final float top, final float right, final float bottom)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				instance_.setWebViewMargins(left, top, right, bottom);
			}
		});
	}
	
	/**
	 * Has no effect until the web view exists, because webViewLoadURL returns early when it is
	 * null.
	 */
	public static void loadURL(final String url)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				instance_.webViewLoadURL(url, 1);
			}
		});
	}
	
	public static void setWebViewVisible(final boolean bVisible)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.setIsVisible(bVisible);
			}
		});
	}
	
	public static void destroyWebView()
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			@Override
			public void run() {
				instance_.removeWebView();
			}
		});
	}
	
	public static void openTeachView(final String url)
	{
		GSGameInstance.getSharedInstance().runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				instance_.openTeachWebView(url);
			}
		});
	}
	
	/**
	 * Inflates the layout into this view and starts hidden. The progress dialog can be cancelled
	 * by the user, and because onCancel is empty, cancelling only hides it.
	 */
	private void initialize(Context context)
	{
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.sylelor_cocos2d_web_layout, this);
		
		mContext = context;
		mContentView = this;
		
		mWebViewPopupPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0f, getResources().getDisplayMetrics());
		
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage(context.getString(R.string.zentefen_purchase_loading_content));
		mProgressDialog.setOnCancelListener(this);
			
		mAlertDialogBuilder = new AlertDialog.Builder(context);
		mAlertDialogBuilder.setCancelable(false);
		
		mDeviceReferenceToken = null;
		
		setVisibility(View.GONE);
	}
	
	/**
	 * Removes the view from its parent before destroying it. Setting the field to null lets
	 * setWebViewMargins and openTeachWebView build a fresh one later.
	 */
	public void removeWebView()
	{
		if (mWebView != null)
		{
			mContentView.removeView(mWebView);
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}
	}
	
	/**
	 * Hiding returns focus to the GL surface so the game receives input again. Showing attaches a
	 * listener that requests focus on touch down and touch up, so text input reaches the page. It
	 * returns false so the web view still handles the touch itself. The listener is attached only
	 * if the web view exists at that moment.
	 */
	public void setIsVisible(boolean bIsVisible)
	{		
		setVisibility(bIsVisible ? View.VISIBLE : View.GONE);
		if (!bIsVisible)
		{
			if (mWebView != null)
				mWebView.setOnTouchListener(null);
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
		}
		else
		{
			if (mWebView != null)
			{
				mWebView.setOnTouchListener(new OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						switch (action)
						{
							case MotionEvent.ACTION_DOWN:
							case MotionEvent.ACTION_UP:
							{
								if (!v.hasFocus())
								{
									v.requestFocus();
								}
								break;
							}
						}
						return false;
					}
				});
			}
		}
	}
	
	public boolean getIsVisible()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Creates the web view on first use. The float margins are truncated to int, so 12.7 becomes
	 * 12. Any open pop-up is then closed.
	 */
	public void setWebViewMargins(final float left, final float top, final float right, final float bottom)
	{
		if (mWebView == null)
			recreateWebView();
		
		LayoutParams params = (RelativeLayout.LayoutParams)mWebView.getLayoutParams();
		params.setMargins((int)left, (int)top, (int)right, (int)bottom);
		mWebView.setLayoutParams(params);
		
		closePopupWebView();
	}
	
	/**
	 * Calls WebView.onResume through reflection. Any exception, including the one from a null web
	 * view, is swallowed. The billing helper is resumed only while this layout is hidden.
	 */
	public void onResume() {
		try {
			if (mTeachWebViewPopupLayout != null)
			{
				mTeachWebViewPopupLayout.onResume();
			}
			Method method = Class.forName("android.webkit.WebView").
					getMethod("onResume", new Class[0]);
			method.invoke(mWebView, new Object[0]);
		} catch (Exception e) {
		}
		if (!getIsVisible())
		{
			GSPurchase.getInstance().onResume();
		}
	}

	public void onPause() {
		try {
			if (mTeachWebViewPopupLayout != null)
			{
				mTeachWebViewPopupLayout.onPause();
			}
			Method method = Class.forName("android.webkit.WebView").
					getMethod("onPause", new Class[0]);
			method.invoke(mWebView, new Object[0]);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mWebView != null) {
			mWebView.destroy();
		}
	}
	
	public void setUseWideViewPort(boolean value){
		mWebView.getSettings().setUseWideViewPort(value);
	}
	
	/**
	 * Returns a code for the install source that the billing URL sends as isApk. The first check
	 * that matches wins, and "2" is the fallback.
	 */
	private String getIsAPKEnc()
	{
		if(GSDeviceInfo.getEncIsDownloadFormSylelor())
			return "7168";
		else if(GSDeviceInfo.getIsDownloadFromGooglePlay())
			return "1";
		return "2";
	}
	
	/**
	 * msg.what is the ordinal of a ZenteFenMessages value. Kinds not listed fall through to
	 * default. It always returns true.
	 */
	public boolean handleMessage(Message msg)
	{
		switch (ZenteFenMessages.valueOf(msg.what))
		{
			case PURCHASE_PROGRESS_SHOW:
			{
				// arg1 is a flag: nonzero shows the progress dialog and zero dismisses it.
				if (msg.arg1 != 0)
				{
					mProgressDialog.show();
				}
				else
				{
					mProgressDialog.dismiss();
				}
				break;
			}
			case PURCHASE_GOOGLE_IAB_SETUP:
			{
				GSPurchase.getInstance().setup();
				break;
			}
			case PURCHASE_GOOGLE_IAB_START:
			{
				AndroidPaymentParam param = (AndroidPaymentParam)msg.obj;
				final String productId = param.mProductId;
				final String payload = param.mPayload;
				final String successCallback = param.mSuccessUrl;
				final String failCallback = param.mFailUrl;
				
				// A request with an empty product id or an empty payload is dropped without any
				// feedback.
				if (productId.length() > 0 && payload.length() > 0)
				{
					GSPurchase.buyItem(productId, payload, new GSPurchase.GSPurchaseFinishedListener() {
						
						@Override
						public void onPurchaseFinished(String result, String jSon, String sPurchaseInfo,
								ZenteFenPurchase purchase) {
							
							String url = "";
							// A non-empty result means the purchase succeeded. The purchase data
							// is saved before anything is reported, so onProgressChanged can
							// replay it on the next completed page load.
							if (result.length() != 0)
							{
								String purchaseData = GSPurchase.generateIabPurchase(purchase.getOriginalJson(), purchase.getSignature());
								GameInstance.getSharedInstance().savePurchaseData(purchaseData);
								
								if (successCallback.length() != 0)
								{	
									// Appends the purchase data, the session key, a random number
									// from 0 to 50000 and the purchase token to the success
									// callback, then sends it as a fire-and-forget GET with an 8
									// second timeout.
									url = String.format(Locale.ENGLISH, "%s?%s&PSKEY=%s&rnd=%d&token=%s", successCallback, purchaseData, GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(50000), purchase.getToken());
									
									AsyncHttpClient client = new AsyncHttpClient();
									client.setTimeout(8000);
									client.get(url, new AsyncHttpResponseHandler() {});
								}
							}
							else
							{
								// feedback to user
								if (failCallback.length() > 0)
								{
									// The failure message is URL-encoded so spaces and symbols
									// survive in the query.
									url = String.format(Locale.ENGLISH, "%ssuccess=0&PSKEY=%s&msg=%s&rnd=%d", failCallback, GSAccount.getSessionKey(), URLEncoder.encode(sPurchaseInfo), GameRandom.getIntRandomZeroTo(50000));
								}
								
								AlertDialog alertDialog = mAlertDialogBuilder.create();
								alertDialog.setMessage(sPurchaseInfo);
								alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
								alertDialog.show();
							}
							Log(Log.ERROR, url);
							// The page navigates to the built URL only when both callbacks are
							// non-empty. Otherwise the result is delivered only by the GET or by
							// the dialog.
							if (failCallback.length() > 0 && successCallback.length() > 0)
							{
								mWebView.loadUrl(url);
							}
						}
					});
				}
				break;
			}
			case PURCHASE_GOOGLE_IAB_CONSUME:
			{
				// The purchase arrives already built by the bridge's consume_purchase command.
				// Consuming it is followed by the removal and success notifications on the GL
				// thread.
				ZenteFenPurchase purchase = (ZenteFenPurchase)msg.obj;
				GSPurchase.consumeItem(purchase.getSku(), false);
				
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					
					@Override
					public void run() {
						GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
						GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
					}
				});				
				break;
			}
			case PURCHASE_JSCMD_WEB_PURCHASE_RESULT:
			{
				// arg1 equal to 1 means success. Any other value removes the web view and shows
				// msg.obj as the message text.
				int result = msg.arg1;
				if (result == 1)
				{
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
							GSJSNativeMethod.postNotificationMessage("NotifyPurchaseSuccess");
						}
					});
				}
				else
				{
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							GSJSNativeMethod.postNotificationMessage("NotifyRemovePurchaseWebView");
						}
					});
					
					AlertDialog alertDialog = mAlertDialogBuilder.create();
					alertDialog.setMessage((String)msg.obj);
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
					alertDialog.show();
				}
				break;
			}
			case PURCHASE_JSCMD_BROWSER:
			{
				String url = (String)msg.obj;
				mWebView.loadUrl(url);
				break;
			}	
			case PURCHASE_JSCMD_SMSAPP:
			{
				// The SMS intent is built by the bridge. If no app can handle it, the user sees a
				// not-supported dialog instead of a crash.
				try {
					getContext().startActivity((Intent) msg.obj);
				} catch (ActivityNotFoundException e) {
					AlertDialog alertDialog = mAlertDialogBuilder.create();
					alertDialog.setMessage(getContext().getString(R.string.zentefen_purchase_sms_not_support));
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
					alertDialog.show();
				}
				break;
			}
			case PURCHASE_JSCMD_DEL_PURCHASE:
			{
				// Clears the saved purchase data, so the next completed page load has nothing to
				// replay.
				GameInstance.getSharedInstance().savePurchaseData(null);
				break;
			}
			case PURCHASE_JSCMD_GO_PLAY:
			{
				GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
					
					@Override
					public void run() {
						GSNativeMethod.postNotificationMessage("NotifyPurchaseGoQuickPlay");
					}
				});
				
				break;
			}
			case PURCHASE_JSCMD_SET_MONEY:
			{
				// Long.parseLong is used only to validate the amount and its result is discarded.
				// For example, "12a" is sent to the debug log and produces no notification.
				try
				{
					// only notify when the amount is a valid number
					Long.parseLong((String)msg.obj);
					GSGameInstance.getSharedInstance().runOnGLThread(new Runnable() {
						
						@Override
						public void run() {
							GSJSNativeMethod.postNotificationMessage("NotifyPurchaseRecord");
						}
					});
					
					GSNativeMethod.sendSocketString("session_status [1]");
				}
				catch (NumberFormatException nfe)
				{
					DebugLog.sendDebugLog(GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(),
							String.format("got numberformatexception in setmoney = %s", msg.obj));
				}
				
				break;
			}
			case PURCHASE_CLOSE_POPWINDOW:
			{
				closePopupWebView();
				break;
			}
			default:
				break;
		}
		return true;
	}
	
	/**
	 * Resets the flag so the empty URL is accepted. With querytype 0 this loads the billing page,
	 * with an empty string appended after its last "&".
	 */
	public void webviewGoHome()
	{
		mIsFirstWebLoad = true;
		webViewLoadURL("", 0);
	}
	
	/**
	 * Destroys any old view first. The listener, both clients and the "zentefen" bridge are
	 * attached to each new view. Enabling multiple windows and automatic window opening lets
	 * window.open reach onCreateWindow.
	 */
	@SuppressLint("NewApi")
	private void recreateWebView()
	{
		removeWebView();
		
		mWebView = new GSWebViewBase(mContext);
		
		mWebView.setWebViewFocusable(true);
		
		mContentView.addView(mWebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportMultipleWindows(true);
		
		// this config can support zoom
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls (true);
		
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mWebView.setWebViewListener(mWebViewListener);
		mWebView.setWebViewClient(new PurchaseWebViewClient());
		mWebView.setWebChromeClient(new PurchaseWebChromeClient());
		mWebView.addJavascriptInterface(new GSPurchaseJSInterface(), "zentefen");
		
		CodeUtility.setViewLayerTypeHardwareAccelerated(mWebView, false);
	}
	
	/**
	 * querytype 0 treats url as an extra query on the fixed billing page, after the game, device,
	 * session, random, payment-bit and install-source parameters. For example, "item=3" ends up as
	 * "...&isApk=1&item=3". Any other querytype loads url unchanged. Keys are swallowed again
	 * before each load.
	 */
	public void webViewLoadURL(String url, final int querytype)
	{
		if (mWebView == null)
			return;
		
		if (!mIsFirstWebLoad && url.length() == 0)
			return;
		
		mIsFirstWebLoad = false;
		mIsFirstInWeb = true;
		
		String postURL = url;
		if (querytype == 0)
		{
			int  iPaymentBit = GameInstance.getSharedInstance().getPaymentBit();
			String sessionKey = GSAccount.getSessionKey();
			String isAPKEnc =getIsAPKEnc();
			postURL = String.format(Locale.ENGLISH, "%s?game=%d&drt=%s&go2Android=%s&PSKEY=%s&bundleID=%s&version=%s&payment_version=%d&deviceName=%s&rand=%d&payment_bits=%d&machineid=%s&isApk=%s&%s",
					"https://www.billing.example/mobile/bill.php", GSDeviceInfo.getGameNumber(), "", GSDeviceInfo.getContainerBundleID(),
					sessionKey, GSDeviceInfo.getBundleID(), GSDeviceInfo.getGameVersion(), 5, GSDeviceInfo.getDeviceName(), GameRandom.getIntRandomZeroTo(50000), iPaymentBit, GSDeviceInfo.getUUID(), isAPKEnc, url);
		}
		setWebViewSwallowKey(true);
		
		// Clears the previous page's content before the new page loads.
		mWebView.clearView();
		mWebView.loadUrl(postURL);
	}

	/**
	 * Any existing tutorial pop-up is closed first. The new one is added above the web view at
	 * full size, and the main web view is created if it is missing. The layout is then shown, and
	 * key swallowing is turned off so keys reach the pop-up.
	 */
	public void openTeachWebView(String openURL)
	{
		if (mTeachWebViewPopupLayout != null)
			closePopupWebView();
		
		if (mTeachWebViewPopupLayout == null)
		{
			mTeachWebViewPopupLayout = new GSWebViewPopupLayout(mContext);
			mTeachWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding/2, mWebViewPopupPadding, mWebViewPopupPadding/2);
			mTeachWebViewPopupLayout.setWebViewFocusable(true);
			mTeachWebViewPopupLayout.setWebViewListener(mWebViewListener);
			mTeachWebViewPopupLayout.requestWebViewFocus();
			
			mTeachWebViewPopupLayout.setWebViewURL(openURL, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			
			mContentView.addView(mTeachWebViewPopupLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			if (mWebView == null)
				instance_.recreateWebView();
			
			instance_.setIsVisible(true);
			
			setWebViewSwallowKey(false);
		}
	}
	
	/**
	 * Does nothing when no web view exists, so callers need no check of their own.
	 */
	private void setWebViewSwallowKey(boolean value) {
		
		// Not created mWebView
		if(mWebView == null) {
			return;
		}
		
		// Setup Swallow
		mWebView.setSwallowKey(value);
	}
	
	/**
	 * Closes at most one pop-up per call, the tutorial one first, and reports whether it closed
	 * anything. After the tutorial closes, swallowing and GL focus are restored only if no
	 * child-window pop-up remains.
	 */
	private boolean closePopupWebView()
	{
		if (mTeachWebViewPopupLayout != null)
		{
			mContentView.removeView(mTeachWebViewPopupLayout);
			mTeachWebViewPopupLayout = null;
			
			// Setup Swallow
			if(mWebViewPopupLayout == null) {
				setWebViewSwallowKey(true);
				
				// Remove focus by webview
				GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			}
			
			return true;
		}
		else if (mWebViewPopupLayout != null)
		{
			mContentView.removeView(mWebViewPopupLayout);
			mWebViewPopupLayout = null;
			
			// Setup Swallow
			setWebViewSwallowKey(true);
			
			// Remove focus by webview
			GSGameInstance.getSharedInstance().getGLSurfaceView().requestFocus();
			return true;
		}
		return false;
	}

	/**
	 * Handles URLs whose scheme starts with the app's package name as callbacks. The path segments
	 * after the first are joined with no separator and appended to a fixed portal URL. For
	 * example, "<package>://h/x/pay.php" gives "pay.php". The query is not part of the path
	 * segments and is dropped.
	 */
	private final class PurchaseWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			String packageName = getContext().getPackageName();

			if(url.startsWith(packageName))
			{
				Uri uri = Uri.parse(url);
				if (uri != null)
				{
					List<String> pathSegmentList = uri.getPathSegments();
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < pathSegmentList.size(); ++i)
					{
						sb.append(pathSegmentList.get(i));
					}
					
					String callbackURL = String.format(Locale.ENGLISH, "http://vn.portal.example/%s&PSKEY=%s&rand=%d", sb.toString(), GSAccount.getSessionKey(), GameRandom.getIntRandomZeroTo(50000));
					Log(Log.DEBUG, "callback = " + callbackURL);
					mWebView.loadUrl(callbackURL);
				}
				// Returning true stops the web view from loading the original URL itself.
				return true;
			}
			else if (url.startsWith("gojek://"))
			{
				// This scheme is handed to an external app. If launching it fails, a generic error
				// dialog is shown, and the web view still does not load the URL.
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			        getContext().startActivity(intent);
				}catch(Exception e){
					AlertDialog alertDialog = mAlertDialogBuilder.create();
					alertDialog.setMessage("error");
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.ok), (Message)null);
					alertDialog.show();
				}
				
				
				return true;
			}
			// Returning false lets the web view load every other URL normally.
			return false;
		}
	}
	
	/**
	 * Drives the progress dialog from page progress and replays saved purchase data.
	 */
	private final class PurchaseWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			// While the layout is hidden, the dialog is only ever dismissed and never shown.
			if (mContentView != null && mContentView.getVisibility() == View.GONE)
			{
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}
			else if (newProgress == 100)
			{
				// Besides dismissing now, queues a hide message (arg1 0) for 500ms later, which
				// also dismisses a show that was queued by request_drt.
				Handler handler = GameInstance.getSharedInstance().getHandler();
				Message msg = handler.obtainMessage(ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 0, 0);
				handler.sendMessageDelayed(msg, 500);
				
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				
				if (mIsFirstInWeb)
				{
					// On the first completion after a load, saved purchase data is sent back as a
					// result message with arg1 set to 1.
					String url = GameInstance.getSharedInstance().loadPurchaseData();
					if (url != null)
					{
						msg = GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_RESULT.ordinal(), 1, 0, url);
						msg.sendToTarget();
					}
					mIsFirstInWeb = false;
				}		
			}
			else
			{
				if (!mProgressDialog.isShowing())
					mProgressDialog.show();
			}
		}
		
		/**
		 * Replaces any pop-up with a new one that receives the transport for the child window. The
		 * transport is filled before resultMsg is sent, so the engine attaches the new window to
		 * the pop-up's web view. Returning true tells the engine the window was created.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
				Message resultMsg) {
			
			closePopupWebView();
			
			mWebViewPopupLayout = new GSWebViewPopupLayout(view.getContext());
			mWebViewPopupLayout.setPadding(mWebViewPopupPadding, mWebViewPopupPadding/2, mWebViewPopupPadding, mWebViewPopupPadding/2);
			mWebViewPopupLayout.setWebViewTransport((WebView.WebViewTransport)resultMsg.obj, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closePopupWebView();
				}
			});
			
			mContentView.addView(mWebViewPopupLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));			
			resultMsg.sendToTarget();
			
			setWebViewSwallowKey(false);
			
			return true;
		}
		
		/**
		 * Asks for the billing home page. webViewLoadURL accepts the empty URL only while
		 * mIsFirstWebLoad is true, and otherwise returns without loading.
		 */
		@Override
		public void onCloseWindow(WebView view) {
			
			webViewLoadURL("", 0);
		}
	}
	
	
	/**
	 * JavascriptInterface methods run on a WebView background thread, so this class only builds
	 * handler messages and leaves all UI work to handleMessage. A missing key throws
	 * JSONException, which drops the command. Unknown commands are ignored.
	 */
	private static final class GSPurchaseJSInterface
	{
		@JavascriptInterface
		public void runOnAndroidJavaScript(final String jsonValue)
		{
			try
			{
				JSONObject obj = new JSONObject(jsonValue);
				String cmd = obj.getString("cmd");
				if (cmd.equals("browser"))
				{
					String url = obj.getString("url");
					String sessionKey = GSAccount.getSessionKey();
					// Adds the session key and a random number with "&", so the given URL is
					// expected to already have a query string.
					String openURL = String.format(Locale.ENGLISH, "%s&PSKEY=%s&rand=%d", url, sessionKey, GameRandom.getIntRandomZeroTo(50000));
					GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_BROWSER.ordinal(), openURL).sendToTarget();
				}
				else if (cmd.equals("set_gmoney"))
				{
					String gmoney = obj.getString("gmoney").trim();
					GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_SET_MONEY.ordinal(), gmoney).sendToTarget();
				}
				else if (cmd.equals("smsapp"))
				{
					String body = obj.getString("body");
					String phone = obj.getString("phone");
					String uri = String.format(Locale.ENGLISH, "smsto:%s", phone);
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri));
			        intent.putExtra("sms_body", body)
			        	.putExtra("compose_mode", true);
			        GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_SMSAPP.ordinal(), intent).sendToTarget();
				}
				else if (cmd.equals("android_payment"))
				{
					String successUrl = obj.getString("ret_url");
					String failUrl = obj.getString("fail_url");
					String productId = obj.getString("productId");
					String payload = obj.getString("payload");
					AndroidPaymentParam param = new AndroidPaymentParam(successUrl, failUrl, productId, payload);
					GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_START.ordinal(), param).sendToTarget();
				}
				else if (cmd.equals("del_purchase"))
				{
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(ZenteFenMessages.PURCHASE_JSCMD_DEL_PURCHASE.ordinal());
				}
				else if (cmd.equals("consume_purchase"))
				{
					Log(Log.ERROR, "consume_purchase");
					String token = obj.getString("token");
					String productId = obj.getString("productId");
					// Rebuilds an "inapp" purchase from only the product id and token for the
					// consume step.
					ZenteFenPurchase m = new ZenteFenPurchase("inapp", productId, token);
					GameInstance.getSharedInstance().getHandler().obtainMessage(ZenteFenMessages.PURCHASE_GOOGLE_IAB_CONSUME.ordinal(), m).sendToTarget();
				}
				else if (cmd.equals("finish_bill"))
				{
				}
				else if (cmd.equals("request_drt"))
				{	
					String url = obj.getString("return");
					Handler handler = GameInstance.getSharedInstance().getHandler();
					Message msg = handler.obtainMessage(ZenteFenMessages.PURCHASE_JSCMD_REQUEST_DRT.ordinal(), url);
					// Shows the progress dialog at once and delivers the request itself 500ms
					// later.
					handler.sendMessage(handler.obtainMessage(ZenteFenMessages.PURCHASE_PROGRESS_SHOW.ordinal(), 1, 0));
					handler.sendMessageDelayed(msg, 500);
				}
				else if (cmd.equals("auto_fill_fetsms"))
				{
				}
				else if (cmd.equals("go_play"))
				{
					GameInstance.getSharedInstance().getHandler().sendEmptyMessage(ZenteFenMessages.PURCHASE_JSCMD_GO_PLAY.ordinal());
				}
			}
			catch (JSONException e)
			{
			}
		}
	}
	
	/**
	 * Carries the four payment strings from the bridge thread to handleMessage through msg.obj.
	 */
	private static final class AndroidPaymentParam
	{
		public String mSuccessUrl;
		public String mFailUrl;
		public String mProductId;
		public String mPayload;
		
		public AndroidPaymentParam(String successUrl, String failUrl, String productId, String payload)
		{
			mSuccessUrl = successUrl;
			mFailUrl = failUrl;
			mProductId = productId;
			mPayload = payload;
		}
	}
	
	/**
	 * Cancelling the progress dialog only closes it and starts no further action.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	/**
	 * DEBUG_LOG_OF_PURCHASE is a compile-time false constant, so nothing is logged. Only the INFO,
	 * ERROR and DEBUG levels have a case.
	 */
	private static void Log(int iLevel, String s)
	{
		if (DEBUG_LOG_OF_PURCHASE)
		{
			switch (iLevel)
			{
				case Log.INFO:
					Log.i(TAG, s);
					break;
				case Log.ERROR:
					Log.e(TAG, s);
					break;
				case Log.DEBUG:
					Log.d(TAG, s);
					break;
			}
		}
	}
}

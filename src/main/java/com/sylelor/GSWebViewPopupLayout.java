/*
 * Lays out one pop-up page as a full-size web view with a close button pinned to its top-right
 * corner, and passes the opener's calls through to that web view. The opener either loads a URL
 * into it or hands it to a new window through a WebViewTransport, and either way sets the close
 * action at that moment. The opener also has to forward its own resume and pause so the page stops
 * and restarts with the activity.
 */
package com.sylelor;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zentefen.ToolBox.R;

// A pop-up page over the billing page: its own web view and a close button that calls the
// listener the opener gives it.
public class GSWebViewPopupLayout extends RelativeLayout {

	private GSWebViewBase mWebView;
	private Button mCloseButton;

	public GSWebViewPopupLayout(Context context) {
		super(context);

		mWebView = new GSWebViewBase(context);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links the page follows load inside this view instead of
		// starting an outside browser.
		mWebView.setWebViewClient(new WebViewClient());
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mCloseButton = new Button(context);
		mCloseButton.setText(R.string.zentefen_popup_close);
		// The button is added after the web view, so it draws above the page at the top-right
		// corner.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		addView(mCloseButton, params);
	}

	public void setWebViewFocusable(boolean focusable) {
		mWebView.setWebViewFocusable(focusable);
	}

	public void setWebViewListener(GSWebViewBase.IGSWebViewListener listener) {
		mWebView.setWebViewListener(listener);
	}

	public void requestWebViewFocus() {
		mWebView.requestFocus();
	}

	public void setWebViewURL(String url, View.OnClickListener closeListener) {
		// Each page replaces the previous close action; the button keeps only the last listener
		// given.
		mCloseButton.setOnClickListener(closeListener);
		mWebView.loadUrl(url);
	}

	// Hands this layout's web view to the window the page opens (WebChromeClient.onCreateWindow).
	public void setWebViewTransport(WebView.WebViewTransport transport, View.OnClickListener closeListener) {
		mCloseButton.setOnClickListener(closeListener);
		transport.setWebView(mWebView);
	}

	public void onResume() {
		// Without these lifecycle calls, the page's scripts and media would keep running while the
		// activity is paused.
		mWebView.onResume();
	}

	public void onPause() {
		mWebView.onPause();
	}
}

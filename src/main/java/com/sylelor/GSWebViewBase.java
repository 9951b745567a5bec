package com.sylelor;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

public class GSWebViewBase extends WebView {

	public interface IGSWebViewListener {
		void sendString(String s);
	}

	private IGSWebViewListener mWebViewListener = null;
	private boolean mSwallowKey = false;

	public GSWebViewBase(Context context) {
		super(context);
	}

	public void setWebViewListener(IGSWebViewListener listener) {
		mWebViewListener = listener;
	}

	public void setWebViewFocusable(boolean focusable) {
		setFocusable(focusable);
		setFocusableInTouchMode(focusable);
	}

	// While swallowing, key events end at this web view and never reach the game or the activity.
	public void setSwallowKey(boolean swallow) {
		mSwallowKey = swallow;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = super.dispatchKeyEvent(event);
		return mSwallowKey || handled;
	}
}

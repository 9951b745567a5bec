// Stand-in for the game's repackaged copy of android-async-http (com.loopj_gs): the served
// com.loopj.android.http.AsyncHttpResponseHandler with both outcomes ignored, so callers that
// only fire a request can write `new AsyncHttpResponseHandler() {}`. Made on a thread without a
// Looper, it takes its callbacks on the request's pool thread instead of posting them.
package com.loopj_gs.android.http;

import android.os.Looper;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpResponseHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
	public AsyncHttpResponseHandler() {
		super(Looper.myLooper() == null);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
}

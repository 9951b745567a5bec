// Stand-in for the game's repackaged copy of android-async-http (com.loopj_gs): it hands every
// call on to the served com.loopj.android.http.AsyncHttpClient. Callers pass URLs whose values
// they have already encoded, so the URL goes out as given: the served client would otherwise
// decode and re-encode it, turning an encoded '+' into a plain one.
package com.loopj_gs.android.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
	public AsyncHttpClient() {
		setURLEncodingEnabled(false);
	}
}

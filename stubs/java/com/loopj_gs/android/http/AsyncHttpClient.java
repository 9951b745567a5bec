// Stand-in for the game's repackaged copy of android-async-http (com.loopj_gs): it hands every
// call on to the served com.loopj.android.http.AsyncHttpClient.
package com.loopj_gs.android.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}

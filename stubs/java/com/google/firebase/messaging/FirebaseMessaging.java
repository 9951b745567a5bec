// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the push registration server
// cannot be reached here). getToken() completes with a token made once for this install of the
// app, kept for the life of the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
	private static FirebaseMessaging sInstance;

	private final String mToken = UUID.randomUUID().toString().replace("-", "");

	public static synchronized FirebaseMessaging getInstance() {
		if (sInstance == null) {
			sInstance = new FirebaseMessaging();
		}
		return sInstance;
	}

	public Task<String> getToken() {
		TaskCompletionSource<String> source = new TaskCompletionSource<String>();
		source.setResult(mToken);
		return source.getTask();
	}
}

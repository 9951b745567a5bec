package com.sylelor;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * The game's hold on Android: the activity, its game surface, and the two threads the Java side
 * runs work on. Native game work goes to the game thread; with no engine renderer the surface
 * has no GL thread to queue on, so the game thread is one of its own.
 */
public class GSGameInstance {
	private static GSGameInstance sharedInstance = null;

	private final Activity mActivity;
	private final GLSurfaceView mGLSurfaceView;
	private final Handler mGLHandler;

	public GSGameInstance(Activity activity, GLSurfaceView glSurfaceView) {
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;
		HandlerThread glThread = new HandlerThread("GLThread");
		glThread.start();
		mGLHandler = new Handler(glThread.getLooper());
		sharedInstance = this;
	}

	public static GSGameInstance getSharedInstance() {
		return sharedInstance;
	}

	public Context getContext() {
		return mActivity;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public GLSurfaceView getGLSurfaceView() {
		return mGLSurfaceView;
	}

	public void runOnUIThread(Runnable runnable) {
		mActivity.runOnUiThread(runnable);
	}

	public void runOnGLThread(Runnable runnable) {
		mGLHandler.post(runnable);
	}

	public static void Log(int priority, String tag, String msg) {
		android.util.Log.println(priority, tag, msg);
	}
}

/*
 * Stand-in for the Android host: it launches GameInstance under Robolectric the way Android
 * would, lets it run for a moment, then prints the views on screen and what the native game
 * stand-in (stubs/native/game.c) was told. Run it with the start command in the README.
 */
package com.sylelor.host;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import com.sylelor.activity.GameInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void start() throws Exception {
		GameInstance activity = Robolectric.buildActivity(GameInstance.class).setup().get();
		SystemClock.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Started " + activity.getComponentName().flattenToShortString()
				+ " (" + activity.getTitle() + ")");
		print(activity.getWindow().getDecorView(), "");
		System.out.println("Native game log:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSNative")) {
			System.out.println("  " + item.msg);
		}
		if (ShadowLog.getLogsForTag("GSNative").isEmpty()) {
			System.out.println("  (nothing yet)");
		}
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)")
				+ " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}

/*
 * Starts the GameInstance activity under Robolectric and checks the view tree it builds and the
 * singletons it registers. The activity's frame stacks the GL surface, then the PurchaseLayout
 * singleton, then the shared GSWebView, and both overlays start GONE. The activity and that same
 * GL surface must be the ones returned by the GameInstance and GSGameInstance shared accessors.
 */
package com.sylelor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.sylelor.GSGameInstance;
import com.sylelor.GSWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameInstanceTest {
	@Test
	public void startsWithSurfaceOverlaysAndSharedInstances() {
		GameInstance activity = Robolectric.buildActivity(GameInstance.class).setup().get();

		FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
		// The activity's own layout is the single child of android.R.id.content, and its child
		// order is the stacking order checked below.
		FrameLayout frame = (FrameLayout) root.getChildAt(0);
		assertTrue(frame.getChildAt(0) instanceof GLSurfaceView);
		assertSame(PurchaseLayout.getInstance(), frame.getChildAt(1));
		assertSame(GSWebView.getSharedInstance(), frame.getChildAt(2));
		assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
		assertEquals(View.GONE, frame.getChildAt(2).getVisibility());

		assertSame(activity, GameInstance.getSharedInstance());
		assertSame(activity, GSGameInstance.getSharedInstance().getActivity());
		assertSame(frame.getChildAt(0), GSGameInstance.getSharedInstance().getGLSurfaceView());
	}

}

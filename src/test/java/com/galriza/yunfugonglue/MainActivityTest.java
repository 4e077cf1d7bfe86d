/*
 * Drives MainActivity under Robolectric and checks that at startup it goes full screen without a
 * title bar and starts the shelf for a result exactly once. It also checks that its resume and
 * pause reach the analytics agent, whose logged lines are read back through ShadowLog.
 */
package com.galriza.yunfugonglue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.galriza.yunfugonglue.library.RecentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startOpensTheShelfOnceWhateverFollows() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);

		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
		assertEquals(RecentActivity.class.getName(), next.intent.getComponent().getClassName());
		// only a request code of 0 or more brings the shelf's end back to onActivityResult
		assertTrue(next.requestCode >= 0);

		// getNextStartedActivityForResult already removed the first request above, so a null here
		// shows that neither the menu key nor the touch starts the shelf again.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		long now = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void analyticsCallsReachTheStandIn() {
		Robolectric.buildActivity(MainActivity.class).setup().pause();

		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			calls.add(item.msg);
		}
		// The list must match exactly, so any extra onEvent call between setup and pause fails it;
		// each line is the call name plus the activity's class name.
		assertEquals(Arrays.asList("onResume " + MainActivity.class.getName(),
				"onPause " + MainActivity.class.getName()), calls);
	}
}

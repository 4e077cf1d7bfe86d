/*
 * Shows a LoadingDialog on a bare activity and checks that its dots animate and then stop; each
 * dot is identified by the drawable resource its background was made from.
 */
package com.galriza.yunfugonglue.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galriza.yunfugonglue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadingDialogTest {
	static int dot(LoadingDialog dialog, int i) {
		return shadowOf(dialog.imageViews[i].getBackground()).getCreatedFromResId();
	}

	@Test
	public void dotsLightInTurnUntilDismissed() throws Exception {
		LoadingDialog dialog = new LoadingDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.show();
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper each time,
		// until dot 0 turns loading2 while dot 9 is still loading1.
		for (int i = 0; i < 100 && dot(dialog, 0) != R.drawable.loading2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(R.drawable.loading2, dot(dialog, 0));
		assertEquals(R.drawable.loading1, dot(dialog, 9));

		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(dialog.running);
	}
}

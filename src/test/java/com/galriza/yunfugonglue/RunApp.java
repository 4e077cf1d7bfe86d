/*
 * Takes the route a launch takes: mounted storage, then MainActivity, then the shelf built from
 * the Intent MainActivity started. It prints each row's title and author once the background load
 * has finished.
 */
package com.galriza.yunfugonglue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.yunfugonglue.library.RecentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric, doing the phone's part, and prints the shelf screen.
 * Not part of the test run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records the shelf Intent that MainActivity sent during setup but does not
		// start it, so the next line builds the shelf from it.
		Intent next = shadowOf(main).getNextStartedActivity();
		RecentActivity shelf = Robolectric.buildActivity(RecentActivity.class, next).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The latest dialog is taken to be the loading dialog; this polls up to 300 times at 100
		// ms, about 30 seconds, idling the main looper so work posted from background threads runs
		// and can dismiss it.
		for (int i = 0; i < 300 && loading.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListView list = (ListView) shelf.findViewById(R.id.lib_rct_list);
		ListAdapter adapter = list.getAdapter();
		System.out.println("Shelf (" + adapter.getCount() + " books, newest first):");
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.detitem_title)).getText()
					+ " | " + ((TextView) row.findViewById(R.id.detitem_author)).getText());
		}
	}
}

package com.galriza.yunfugonglue.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.yunfugonglue.MainActivity;
import com.galriza.yunfugonglue.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	static final File SHELF_DIR = new File("/sdcard/apkbook");

	/** Launches MainActivity, starts the shelf from the Intent it sent, and waits for the load. */
	static RecentActivity startShelf() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		RecentActivity shelf = Robolectric.buildActivity(RecentActivity.class, next).setup().get();
		settle();
		return shelf;
	}

	/** Waits for the app's background threads, then runs what they posted to the main looper. */
	static void settle() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	static JSONArray savedLibrary(RecentActivity shelf) throws Exception {
		return new JSONArray(new String(Files.readAllBytes(shelf.getFileStreamPath("library.json").toPath()),
				StandardCharsets.UTF_8));
	}

	@Before
	@After
	public void cleanUp() {
		deleteTree(SHELF_DIR);
	}

	@Test
	public void shelfImportsTheBundledBookAndListsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RecentActivity shelf = startShelf();

		assertTrue(new File(SHELF_DIR, "sample.txt").isFile());
		assertEquals("/sdcard/apkbook/sample.txt", savedLibrary(shelf).getJSONObject(0).getString("u"));
		ListView list = (ListView) shelf.findViewById(R.id.lib_rct_list);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("sample", ((TextView) row.findViewById(R.id.detitem_title)).getText().toString());
		assertEquals("作者：暂无", ((TextView) row.findViewById(R.id.detitem_author)).getText().toString());
	}

	@Test
	public void withoutStorageAToastShowsAndNothingIsImported() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RecentActivity shelf = startShelf();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有存储卡"));
		assertFalse(SHELF_DIR.exists());
		assertEquals(0, ((ListView) shelf.findViewById(R.id.lib_rct_list)).getAdapter().getCount());
	}
}

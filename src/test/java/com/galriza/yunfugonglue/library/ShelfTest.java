/*
 * Runs the shelf screen end to end: MainActivity is launched, the shelf is built from the Intent
 * it sent, and settle waits for background loading. Tests seed library.json or the storage state,
 * play the phone's part by faking storage and installing the reader package, and then check rows,
 * the saved JSON, toasts, dialogs and outgoing Intents. cleanUp runs before and after every test
 * because the card folder, the reader's data folder and the static exit flag all outlive a single
 * test.
 */
package com.galriza.yunfugonglue.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.galriza.yunfugonglue.BaseActivity;
import com.galriza.yunfugonglue.MainActivity;
import com.galriza.yunfugonglue.R;
import com.galriza.yunfugonglue.dialog.ConfirmDialog;
import com.galriza.yunfugonglue.dialog.LoadingDialog;
import com.galriza.yunfugonglue.dialog.RemindDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	static final File SHELF_DIR = new File("/sdcard/apkbook");
	static final String BOOK = "/sdcard/apkbook/sample.txt";
	static final File READER_DATA = new File("/data/data/com.byread.reader");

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
		// Only threads still carrying Java's default Thread-N name are joined, up to 10 s each;
		// named runner and system threads are left alone.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Thread-")) {
				t.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void deleteTree(File f) {
		// listFiles gives null for a plain or missing file, which ends the recursion; each folder
		// is deleted only after its children.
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

	/** Does the phone's part of installing the outside reader app at the given version. */
	static void installReader(RecentActivity shelf, int versionCode) {
		// The tests below show that version 38 still draws the out-of-date prompt while 39 and 40
		// open the reader.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.byread.reader";
		info.versionCode = versionCode;
		ShadowPackageManager packages = shadowOf(shelf.getPackageManager());
		packages.installPackage(info);
		ComponentName main = new ComponentName("com.byread.reader", "com.byread.reader.Main");
		packages.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, launcher);
		// Also creates the reader's data folder; cleanUp removes it and its two parents when they
		// are empty.
		READER_DATA.mkdirs();
	}

	static RecentActivity startMountedShelf() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return startShelf();
	}

	static View row(RecentActivity shelf, int position) {
		ListView list = (ListView) shelf.findViewById(R.id.lib_rct_list);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Touches at (1, 1) inside the view, then idles so that anything the touch posted runs.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int backgroundOf(View view) {
		// Pressed and released states are told apart by the drawable resource id that the current
		// background was created from.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Before
	@After
	public void cleanUp() {
		// File.delete fails on a folder that is not empty, so the reader folder's parents go only
		// if nothing else is in them; the static exit flag would otherwise carry over to the next
		// test.
		deleteTree(SHELF_DIR);
		READER_DATA.delete();
		READER_DATA.getParentFile().delete();
		READER_DATA.getParentFile().getParentFile().delete();
		BaseActivity.exitRequested = false;
	}

	@Test
	public void shelfImportsTheBundledBookAndListsIt() throws Exception {
		RecentActivity shelf = startMountedShelf();

		assertTrue(new File(BOOK).isFile());
		// The bundled sample is copied to the card and saved first, under key u, as the book path.
		assertEquals(BOOK, savedLibrary(shelf).getJSONObject(0).getString("u"));
		assertEquals(1, ((ListView) shelf.findViewById(R.id.lib_rct_list)).getAdapter().getCount());
		View row = row(shelf, 0);
		assertEquals("sample", text(row, R.id.detitem_title));
		assertEquals("作者：暂无", text(row, R.id.detitem_author));
		// The cover text is the title split over two lines: sample becomes sam and ple.
		assertEquals("sam\nple", text(row, R.id.detitem_covertext));
		// The loading dialog was the last one shown, and it has been dismissed once loading ended.
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void shelfListsSavedBooksNewestFirstAndHidesUnreadableOnes() throws Exception {
		JSONArray saved = new JSONArray();
		// Each triple is name, l and s. l decides the order (2000 before 1000), and s 3 marks the
		// broken entry. None of these files exists, so presence on disk does not decide listing.
		String[][] books = { { "old", "1000", "1" }, { "broken", "3000", "3" }, { "mid", "2000", "1" } };
		for (String[] b : books) {
			saved.put(new JSONObject().put("u", "/sdcard/apkbook/" + b[0] + ".txt").put("a", "").put("c", "")
					.put("n", b[0]).put("ps", 0).put("b", 0).put("f", 0).put("l", Long.parseLong(b[1]))
					.put("p", 0).put("s", Integer.parseInt(b[2])));
		}
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("library.json", 0);
		out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
		out.close();

		RecentActivity shelf = startMountedShelf();

		ListView list = (ListView) shelf.findViewById(R.id.lib_rct_list);
		// There are three rows from four saved entries: the imported sample plus mid and old,
		// while broken stays in the file but off the list.
		assertEquals(3, list.getAdapter().getCount());
		String[] titles = { "sample", "mid", "old" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(shelf, i), R.id.detitem_title));
		}
		assertEquals(4, savedLibrary(shelf).length());
	}

	@Test
	public void aCorruptSavedShelfStillImportsTheBundledBook() throws Exception {
		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("library.json", 0);
		// The JSON is truncated; loading does not give up on it, and the shelf is rebuilt with the
		// bundled book first.
		out.write("[{\"u\":".getBytes(StandardCharsets.UTF_8));
		out.close();

		RecentActivity shelf = startMountedShelf();

		assertEquals("sample", text(row(shelf, 0), R.id.detitem_title));
		assertEquals(BOOK, savedLibrary(shelf).getJSONObject(0).getString("u"));
	}

	@Test
	public void withoutStorageAToastShowsAndNothingIsImported() throws Exception {
		// Storage is removed and startShelf, not startMountedShelf, is used, so the card folder is
		// never created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		RecentActivity shelf = startShelf();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有存储卡"));
		assertFalse(SHELF_DIR.exists());
		assertEquals(0, ((ListView) shelf.findViewById(R.id.lib_rct_list)).getAdapter().getCount());
	}

	@Test
	public void openingADeletedBookDropsItFromTheShelf() throws Exception {
		RecentActivity shelf = startMountedShelf();
		// The book disappears after the shelf has loaded it, so only the click finds it missing.
		new File(BOOK).delete();

		row(shelf, 0).performClick();

		assertEquals("电子书不存在，阅读记录已删除", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) shelf.findViewById(R.id.lib_rct_list)).getAdapter().getCount());
		assertEquals(0, savedLibrary(shelf).length());
	}

	@Test
	public void openingABookWithoutAFreshReaderOffersToInstallIt() throws Exception {
		RecentActivity shelf = startMountedShelf();

		row(shelf, 0).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt instanceof ConfirmDialog);
		assertTrue(text(prompt, R.id.confirm_content).startsWith("您是第一次阅读"));
		// OK on the prompt hands the bundled /sdcard/apkbook/byread.apk to the system as a VIEW
		// Intent with the Android package MIME type.
		prompt.findViewById(R.id.confirm_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(shelf).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/apkbook/byread.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		// With version 38 installed, the same click gives a different prompt, about the version
		// being out of date.
		installReader(shelf, 38);
		row(shelf, 0).performClick();
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.confirm_content).startsWith("您手机上安装的百阅客户端版本不是最新版本"));
	}

	@Test
	public void openingABookHandsItToTheReader() throws Exception {
		RecentActivity shelf = startMountedShelf();
		installReader(shelf, 39);

		row(shelf, 0).performClick();

		Intent read = shadowOf(shelf).getNextStartedActivity();
		assertEquals("GotoBookReader", read.getAction());
		assertEquals("com.byread.reader", read.getComponent().getPackageName());
		assertTrue(read.getBooleanExtra("isFromAPKBookPlug", false));
		assertEquals(BOOK, read.getStringExtra("BookUrl"));
	}

	@Test
	public void moreBooksButtonOpensTheShopOrOffersTheReader() throws Exception {
		RecentActivity shelf = startMountedShelf();
		View more = shelf.findViewById(R.id.morebookbutton);

		touch(more, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.morebook2, backgroundOf(more));
		touch(more, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.morebook1, backgroundOf(more));
		// Without the reader installed, releasing the button shows the same first-time prompt as
		// opening a book.
		assertTrue(text(ShadowDialog.getLatestDialog(), R.id.confirm_content).startsWith("您是第一次阅读"));

		installReader(shelf, 40);
		touch(more, MotionEvent.ACTION_DOWN);
		touch(more, MotionEvent.ACTION_UP);
		// Once version 40 is installed, a full press and release starts the reader's shop Intent
		// instead.
		Intent shop = shadowOf(shelf).getNextStartedActivity();
		assertEquals("GotoBookShop", shop.getAction());
		assertEquals("com.byread.reader", shop.getComponent().getPackageName());
	}

	@Test
	public void backAsksBeforeQuittingAndOkQuits() throws Exception {
		RecentActivity shelf = startMountedShelf();

		// Back asks before quitting; the close button must leave both the exit flag and the
		// activity untouched.
		shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog remind = ShadowDialog.getLatestDialog();
		assertTrue(remind instanceof RemindDialog);
		assertEquals("确定要退出吗？", text(remind, R.id.tishi_content));
		View close = remind.findViewById(R.id.tishi_button_close);
		touch(close, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.del_bt_dn, backgroundOf(close));
		touch(close, MotionEvent.ACTION_UP);
		// settle lets any thread the button started finish before the flag is read.
		settle();
		assertFalse(remind.isShowing());
		assertFalse(BaseActivity.exitRequested);
		assertFalse(shelf.isFinishing());

		shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		remind = ShadowDialog.getLatestDialog();
		View ok = remind.findViewById(R.id.tishi_button_ok);
		touch(ok, MotionEvent.ACTION_DOWN);
		touch(ok, MotionEvent.ACTION_UP);
		// OK sets the shared exit flag and finishes the shelf; cleanUp clears the flag for the
		// next test.
		settle();
		assertFalse(remind.isShowing());
		assertTrue(BaseActivity.exitRequested);
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void readerResultUpdatesTheBook() throws Exception {
		RecentActivity shelf = startMountedShelf();
		// The result Bundle uses the same short keys as library.json, so the matching entry is
		// overwritten from it: p and ps are stored, and n replaces the shown title.
		Bundle intro = new Bundle();
		intro.putString("u", BOOK);
		intro.putString("a", "暂无");
		intro.putString("n", "读过的书");
		intro.putLong("ps", 120L);
		intro.putLong("l", System.currentTimeMillis());
		intro.putInt("p", 42);
		intro.putInt("s", 1);

		shelf.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("bkintro", intro));

		JSONObject saved = savedLibrary(shelf).getJSONObject(0);
		assertEquals(42, saved.getInt("p"));
		assertEquals(120L, saved.getLong("ps"));
		assertEquals("读过的书", text(row(shelf, 0), R.id.detitem_title));
	}
}

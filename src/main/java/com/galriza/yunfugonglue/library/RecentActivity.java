/*
 * Shows recently read books and hands reading off to an external reader app. onCreate and onResume
 * each start a background task that rebuilds BookLibrary. The task then signals RefreshHandler,
 * which calls refreshRecentList on the main thread to copy status-1 books, newest first, into
 * recentBooks, the list the adapter draws. A row click reaches openBook, which checks the file
 * exists and either launches the reader with the book path or, through ConfirmDialog and
 * InstallHandler, offers to install or upgrade it. onActivityResult feeds returned book details
 * back into the library.
 */
package com.galriza.yunfugonglue.library;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.galriza.yunfugonglue.BaseActivity;
import com.galriza.yunfugonglue.R;
import com.galriza.yunfugonglue.dialog.ConfirmDialog;
import com.galriza.yunfugonglue.dialog.LoadingDialog;
import com.galriza.yunfugonglue.dialog.RemindDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecentActivity extends BaseActivity implements BookOpenListener {
	
	/**
	 * 电子书列表适配器对象
	 */
	private BookListAdapter bookAdapter;
	
	/**
	 * 书架信息
	 */
	BookLibrary library;
	
	/**
	 * 最近电子书列表 bookEntry数组
	 */
	private ArrayList recentBooks = new ArrayList();
	
	/**
	 * “更多书”按钮
	 */
	ImageButton moreButton;
	

	/**
	 * 刷新最近列表的消息 发送Handler
	 */
	Handler refreshHandler = new RefreshHandler(this);
	
	/**
	 * 安装安卓客户端APK的Handler
	 */
	Handler installHandler = new InstallHandler(this);

	/**
	 * 按最近打开时间从新到旧重建最近阅读列表
	 */
	final void refreshRecentList() {
		// Does nothing until onCreate has built the adapter; library must already be loaded, since
		// library.books is read directly.
		if (bookAdapter != null) {
			recentBooks.clear();
			ArrayList<BookCover> localArrayList = new ArrayList<BookCover>();
			for (Object obj : library.books.values().toArray()) {
				BookCover bookCover = (BookCover) obj;
				System.out.println(""+bookCover.hashCode()+" status "+bookCover.status);
				if (bookCover.status == 1)
					localArrayList.add(bookCover);
			}
			int j = localArrayList.size();
			// Selection sort on lastReadTime, newest first: each pass picks the largest remaining
			// time, ties going to the earlier index, and removes it. For times 5, 9, 7 the rows
			// come out 9, 7, 5.
			for (int k = 0; k < j; k++) {
				int i = 0;
				for (int m = 0; m < localArrayList.size(); m++)
					if (localArrayList.get(m).lastReadTime > localArrayList
							.get(i).lastReadTime)
						i = m;
				BookCover bookCover = localArrayList.get(i);
				localArrayList.remove(i);
				BookEntry bookEntry = new BookEntry();
				bookEntry.author = bookCover.author;
				bookEntry.title = bookCover.title;
				bookEntry.progress = bookCover.progress;
				bookEntry.lastOpenTime = bookCover.lastReadTime;
				bookEntry.path = bookCover.filePath;
				bookEntry.cover = null;
				// The bitmap is decoded only when a non-empty coverPath names an existing file;
				// otherwise the adapter draws the default cover.
				if ((bookCover.coverPath != null)
						&& (bookCover.coverPath.length() > 0)
						&& (new File(bookCover.coverPath).exists()))
					bookEntry.cover = BitmapFactory
							.decodeFile(bookCover.coverPath);
				this.recentBooks.add(bookEntry);
			}
			this.bookAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 检测阅读客户端的安装情况
	 * @return 0 没有安装 ; 1 已安装最新版本客户端 ; 2 已安装老版本 apk
	 */
	final int detectReaderVersion() {
		// The reader's data folder is checked first; if it is missing the result is 0 without
		// scanning packages.
		File localFile = new File("/data/data/com.byread.reader");
		if (localFile.exists()) {
			List<PackageInfo> packages = getPackageManager()
					.getInstalledPackages(0);
			for (int i = 0; i < packages.size(); i++) {
				PackageInfo localPackageInfo = packages.get(i);
				// Version 39 or above gives 1, lower gives 2; a data folder without a matching
				// installed package falls through to 0.
				if ("com.byread.reader".equals(localPackageInfo.packageName))
					return (localPackageInfo.versionCode >= 39) ? 1 : 2;
			}
		}
		return 0;
	}
	
	/**
	 * 调用阅读客户端看书
	 * @param position  要打开的书的编号
	 */
	@Override
	public final void openBook(int position) {
		
		// When the adapter reports a selection, the click only clears it and redraws the list
		// instead of opening a book.
		if (bookAdapter.hasSelection()) {
			bookAdapter.clearSelection();
			refreshRecentList();
			return;
		}
			
		boolean bool = true;
		String str = ((BookEntry)recentBooks.get(position)).path;
		// A missing file drops the entry from the library, saves the shelf and redraws, so the
		// stale row disappears.
		if (!new File(str).exists()) {
			Toast.makeText(this, "电子书不存在，阅读记录已删除", Toast.LENGTH_SHORT).show();
			library.removeBook(str, this);
			refreshRecentList();
			bool = false;
		} 
		
		if (!bool)
			return;
		
		// The library entry is found by the lower-cased path, and its filePath is set to the row's
		// path before it is sent to the reader.
		BookCover localBookCover = (BookCover)library.books
				.get(((BookEntry)recentBooks.get(position)).path.toLowerCase());
		localBookCover.filePath = ((BookEntry)recentBooks.get(position)).path;
		// Result 1 launches the reader with the book path; 2 and 0 show an upgrade or
		// first-install prompt wired to installHandler.
		int i = detectReaderVersion();
		if (i == 1) { // 启动客户端阅读. 
			MobclickAgent.onEvent(this, "callReader", getString(R.string.app_name));
			PackageManager localPackageManager = getPackageManager();
			Intent localIntent = localPackageManager.getLaunchIntentForPackage("com.byread.reader");
			localIntent.setAction("GotoBookReader");
			localIntent.putExtra("isFromAPKBookPlug", true);
			localIntent.putExtra("BookUrl", localBookCover.filePath);
			startActivity(localIntent);
		} else {
			// 提示安装客户端，或者升级安装
			MobclickAgent.onEvent(this, "installReader");
			if (i == 2){
				new ConfirmDialog(this, this.installHandler, "提示信息",
						"您手机上安装的百阅客户端版本不是最新版本，请按以下提示升级覆盖安装最新客户端，下次可直接进入阅读^_^").show();
			}
			else if (i == 0){
				new ConfirmDialog(this, this.installHandler, "提示信息",
						"您是第一次阅读，需要几秒钟安装百阅读书软件，安装后即可阅读.").show();
			}
		}
		
	}

	/**
	 * 从其他界面返回后，更新书的信息并刷新列表
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The returned intent must carry a bkintro bundle; it becomes a BookCover that replaces
		// the matching shelf entry before the list is redrawn.
		Bundle localBundle = data.getBundleExtra("bkintro");
		BookCover localBookCover = new BookCover(localBundle);
		this.library.updateBook(localBookCover, this.getApplicationContext());
		this.refreshRecentList();
	}

	/**
	 * 创建界面，在后台线程载入书架
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The loading dialog is passed to the load task, which dismisses it once the library is
		// built.
		LoadingDialog localLoadingDialog = new LoadingDialog(this);
		localLoadingDialog.show();
		
		RelativeLayout localRelativeLayout = (RelativeLayout) findViewById(R.id.MainLayout);
		LayoutInflater localLayoutInflater = LayoutInflater.from(this);
		localRelativeLayout
				.addView(localLayoutInflater.inflate(
						R.layout.recent_list, null), new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// The thread starts before the adapter exists; refreshRecentList ignores refreshes until
		// bookAdapter is set, and the reload started from onResume redraws afterwards.
		new Thread(new LibraryLoadTask(this,
				localLoadingDialog)).start();

		moreButton = (ImageButton) findViewById(R.id.morebookbutton);
		moreButton.setOnTouchListener(new MoreButtonTouchListener(this));
		
		// The adapter holds the same recentBooks list that refreshRecentList refills.
		bookAdapter = new BookListAdapter(this, this.recentBooks, this);
		((ListView) findViewById(R.id.lib_rct_list)).setAdapter(this.bookAdapter);
		
	}

	/**
	 * 点击返回键 打开提醒对话框
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = true;
		// Back is always consumed and opens a RemindDialog instead of finishing; other keys get
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new RemindDialog(this, "").show();
			bool = true;
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	/**
	 * 恢复当前界面后的回调方法，重新载入书架
	 */
	protected void onResume() {
		super.onResume();
		// Each resume rebuilds the library from disk in the background, picking up changes made
		// while away, then redraws.
		new Thread(new LibraryReloadTask(this)).start();
	}
}

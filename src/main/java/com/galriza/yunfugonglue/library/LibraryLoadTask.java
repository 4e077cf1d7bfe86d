/*
 * Background job started from onCreate: builds a fresh BookLibrary under a class-wide lock, closes
 * the loading dialog, then sends message 0 so the list refreshes on the main thread.
 */
package com.galriza.yunfugonglue.library;

import com.galriza.yunfugonglue.dialog.LoadingDialog;

final class LibraryLoadTask implements Runnable {
	
	final RecentActivity activity;
	final LoadingDialog progressDialog;
	
	LibraryLoadTask(RecentActivity activity,
			LoadingDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	public final void run() {
		// onCreate and onResume both load the shelf; one load at a time, or the later one sees
		// the book marked as imported before library.json lists it and saves an empty shelf
		synchronized (BookLibrary.class) {
			this.activity.library = new BookLibrary(this.activity.getApplicationContext());
		}
		this.progressDialog.dismiss();
		this.activity.refreshHandler.sendEmptyMessage(0);
	}
}

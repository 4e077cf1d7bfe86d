package com.galriza.yunfugonglue.library;

import com.galriza.yunfugonglue.dialog.LoadingDialog;

final class LibraryLoadTask implements Runnable {
	
	final RecentActivity activity;
	final LoadingDialog progressDialog;
	
	LibraryLoadTask(RecentActivity paramRecentActivity,
			LoadingDialog paramLoadingDialog) {
		this.activity = paramRecentActivity;
		this.progressDialog = paramLoadingDialog;
	}

	public final void run() {
		this.activity.library = new BookLibrary(this.activity.getApplicationContext());
		this.progressDialog.dismiss();
		this.activity.refreshHandler.sendEmptyMessage(0);
	}
}

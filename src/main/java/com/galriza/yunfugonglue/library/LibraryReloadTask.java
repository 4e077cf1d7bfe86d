/*
 * Same rebuild as the initial load task but without a dialog; started from onResume to reload the
 * shelf and refresh the list.
 */
package com.galriza.yunfugonglue.library;

final class LibraryReloadTask implements Runnable {
	
	final RecentActivity activity;
	
	LibraryReloadTask(RecentActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		synchronized (BookLibrary.class) {
			this.activity.library = new BookLibrary(this.activity.getApplicationContext());
		}
		this.activity.refreshHandler.sendEmptyMessage(0);
	}
}

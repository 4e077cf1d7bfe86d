/*
 * Main-thread handler that rebuilds the recent list on any message, letting background load tasks
 * trigger UI updates.
 */
package com.galriza.yunfugonglue.library;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
	
	final RecentActivity activity;
	
	RefreshHandler(RecentActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg)
	{
		this.activity.refreshRecentList();
	}
}

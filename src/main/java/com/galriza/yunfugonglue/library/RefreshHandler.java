package com.galriza.yunfugonglue.library;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
	
	final RecentActivity activity;
	
	RefreshHandler(RecentActivity paramRecentActivity) {
		this.activity = paramRecentActivity;
	}

	public final void handleMessage(Message paramMessage)
	{
		this.activity.refreshRecentList();
	}
}

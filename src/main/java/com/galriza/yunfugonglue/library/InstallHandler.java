/*
 * On message 0, launches the system package installer for the APK file that BookLibrary assembles
 * in the base folder on external storage; other message codes are ignored.
 */
package com.galriza.yunfugonglue.library;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;

final class InstallHandler extends Handler {
	
	final RecentActivity activity;
	
	InstallHandler(RecentActivity activity) {
		this.activity = activity;
	}

	public final void handleMessage(Message msg) {
		if (msg.what == 0) {
			Intent localIntent = new Intent(Intent.ACTION_VIEW);
			localIntent.setDataAndType(Uri.fromFile(new File(
					"/sdcard/apkbook/byread.apk")),
					"application/vnd.android.package-archive");
			activity.startActivity(localIntent);
		}
	}
}

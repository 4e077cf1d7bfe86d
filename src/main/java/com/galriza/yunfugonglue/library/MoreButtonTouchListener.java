/*
 * Handles the more-books button through touch events. Pressing swaps in the pressed background.
 * Releasing restores it and, depending on detectReaderVersion, either opens the reader package's
 * shop screen or shows a ConfirmDialog tied to installHandler asking to install or upgrade it.
 */
package com.galriza.yunfugonglue.library;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;

import com.galriza.yunfugonglue.R;
import com.galriza.yunfugonglue.dialog.ConfirmDialog;

final class MoreButtonTouchListener implements View.OnTouchListener
{
	final RecentActivity activity;

	MoreButtonTouchListener(RecentActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			this.activity.moreButton
					.setBackgroundResource(R.drawable.morebook2);
		else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.activity.moreButton
					.setBackgroundResource(R.drawable.morebook1);
			
			int i = this.activity.detectReaderVersion();
			if (i == 1) { // call reader
				PackageManager localPackageManager = this.activity
						.getPackageManager();
				Intent localIntent = localPackageManager
						.getLaunchIntentForPackage("com.byread.reader");
				// The launch intent gets a custom action and a boolean extra before it is started.
				localIntent.setAction("GotoBookShop");
				localIntent.putExtra("isFromAPKBookPlug", true);
				this.activity.startActivity(localIntent);
			} else if (i == 2) {
				new ConfirmDialog(
						this.activity,
						this.activity.installHandler,
						"提示信息",
						"您手机上安装的百阅客户端版本不是最新版本，请按以下提示升级覆盖安装最新客户端，下次可直接进入阅读^_^").show();
			} else if (i == 0) {
				new ConfirmDialog(
						this.activity,
						this.activity.installHandler,
						"提示信息",
						"您是第一次阅读，需要安装百阅阅读软件，安装后，将在桌面生成“百阅”图标，下次可直接进入阅读^_^").show();
			}
		}
		
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}
}

/*
 * Applies LoadingThread's frame ticks (what 1) and text updates (what 2, a string under "text") to
 * a LoadingDialog's views.
 */
package com.galriza.yunfugonglue.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.galriza.yunfugonglue.R;

final class LoadingHandler extends Handler {
	final LoadingDialog dialog;

	LoadingHandler(LoadingDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (!Thread.currentThread().isInterrupted()) {
			switch (msg.what) {
				case 1: {
					for (int i = 0; i < dialog.imageViews.length; ++i) {
						// Example: index 3 lights images 0 to 3 with loading2; index 10, the array
						// length, lights none, giving a blank frame before the cycle restarts.
						if (dialog.index != dialog.imageViews.length && i <= dialog.index){
							dialog.imageViews[i].setBackgroundResource(R.drawable.loading2);
						} else{
							dialog.imageViews[i].setBackgroundResource(R.drawable.loading1);
						}
					}
					break;
				} case 2: {
					TextView tv = (TextView) dialog.findViewById(R.id.loading_text);
					Bundle bundle = msg.getData();
					tv.setText(bundle.getString("text"));
				}
			}
		}
		super.handleMessage(msg);
	}
}

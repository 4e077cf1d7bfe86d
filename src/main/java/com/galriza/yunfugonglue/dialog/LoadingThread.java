/*
 * Worker loop that ticks the loading animation every 200 ms while the dialog is running. It cycles
 * index through 1 to 10, then back to 0, and posts message 1 on each tick.
 */
package com.galriza.yunfugonglue.dialog;

import android.os.Message;

final class LoadingThread extends Thread {
	final LoadingDialog dialog;

	LoadingThread(LoadingDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void run() {
		try {
			while (dialog.running) {
				Thread.sleep(200);
				if (dialog.index < dialog.imageViews.length){
					++dialog.index;
				} else {
					dialog.index = 0;
				}
				Message msg = new Message();
				msg.what = 1;
				dialog.handler.sendMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resets the shared state whether the loop ends normally or through an interruption.
			dialog.index = 0;
			dialog.running = false;
		}
	}
}

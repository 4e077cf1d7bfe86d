package com.galriza.yunfugonglue.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.galriza.yunfugonglue.R;

final class OkTouchListener implements View.OnTouchListener {
	final RemindDialog dialog;
	OkTouchListener(RemindDialog dialog) {
		this.dialog = dialog;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		// Returning false below leaves the touch unconsumed, so the button's normal touch handling
		// still runs.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dialog.okButton.setBackgroundResource(R.drawable.del_bt_dn);
			dialog.okButton.setTextColor(0xfff4f3f2);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			dialog.okButton.setBackgroundResource(R.drawable.del_bt_normal);
			dialog.okButton.setTextColor(0xff824600);
			if (dialog.listener != null) {
				DialogListener listener = this.dialog.listener;
				this.dialog.dismiss();
			} else {
				// No listener: close the dialog and quit the app shortly after
				this.dialog.dismiss();
				// Without a listener, OK means quit: QuitThread flags the exit and finishes the
				// owner activity.
				QuitThread qt = new QuitThread(this);   
				qt.start();
			}
		}
		return false;
	}
}

/*
 * Touch handler for RemindDialog's OK button: it shows the pressed look on touch down, then the
 * normal look and a dismissal on release. When the dialog has no listener, it also starts a
 * QuitThread that ends the owner activity.
 */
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
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dialog.okButton.setBackgroundResource(R.drawable.del_bt_dn);
			dialog.okButton.setTextColor(dialog.getContext().getResources().getColor(R.color.dialog_but_font_down));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			dialog.okButton.setBackgroundResource(R.drawable.del_bt_normal);
			dialog.okButton.setTextColor(dialog.getContext().getResources().getColor(R.color.dialog_but_font_up));
			if (dialog.listener != null) {
				this.dialog.dismiss();
			} else {
				// No listener: close the dialog and quit the app shortly after
				this.dialog.dismiss();
				new QuitThread(this).start();
			}
		}
		// Not consuming the event lets the button's default handling proceed as well.
		return false;
	}
}

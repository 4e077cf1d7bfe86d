/*
 * Touch handler for RemindDialog's close button: on press it swaps in the pressed background and
 * text colour. On release it dismisses the dialog, and it resets the button's look first only when
 * the dialog has no listener.
 */
package com.galriza.yunfugonglue.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.galriza.yunfugonglue.R;

final class CloseTouchListener implements View.OnTouchListener {
	final RemindDialog dialog;

	CloseTouchListener(RemindDialog dialog) {
		this.dialog = dialog;
	}

	public final boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dialog.closeButton.setBackgroundResource(R.drawable.del_bt_dn);
			dialog.closeButton.setTextColor(dialog.getContext().getResources().getColor(R.color.dialog_but_font_down));
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dialog.listener != null) {
				this.dialog.dismiss();
			} else {
				dialog.closeButton.setBackgroundResource(R.drawable.del_bt_normal);
				dialog.closeButton.setTextColor(dialog.getContext().getResources().getColor(R.color.dialog_but_font_up));
				
				this.dialog.dismiss();
			}
		}

		// Returning false leaves the event unconsumed, so the button's own touch handling also
		// runs.
		return false;
	}
}

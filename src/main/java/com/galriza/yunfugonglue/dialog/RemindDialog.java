/*
 * Message dialog with OK and close buttons whose touch listeners live in separate classes and
 * reach back into its package-private fields. The context must be an Activity, since it is cast
 * and kept as the owner that QuitThread finishes.
 */
package com.galriza.yunfugonglue.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.galriza.yunfugonglue.R;

public final class RemindDialog extends Dialog {
	private String message;
	private TextView contentView;
	Activity ownerActivity;
	/**
	 * Not assigned in this class; while it is null, releasing the OK button also starts
	 * QuitThread.
	 */
	DialogListener listener;
	Button okButton;
	Button closeButton;
	public RemindDialog(Context context,String message) {
		
		super(context, R.style.noback_dialog);
		this.ownerActivity = (Activity) context;
		this.message = message;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_remind);
		
		contentView = (TextView) findViewById(R.id.tishi_content);
		// An empty message keeps whatever text the layout defines.
		if (!this.message.equals("")) {
			contentView.setText(this.message);
		}
		
		okButton = (Button) findViewById(R.id.tishi_button_ok);
		okButton.setOnTouchListener(new OkTouchListener(this));
		
		closeButton = (Button) findViewById(R.id.tishi_button_close);
		closeButton.setOnTouchListener(new CloseTouchListener(this));
		
	}
	
}

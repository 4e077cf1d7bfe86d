/*
 * Confirmation dialog that reports the outcome through a Handler: message 0 for OK and message 1
 * for cancel, whether from the cancel button or a system cancel such as the back key. Title and
 * content are stored in the constructor and bound to views only in onCreate. buttonMode decides
 * whether the cancel button is shown; the constructor sets it to 1, which hides it.
 */
package com.galriza.yunfugonglue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galriza.yunfugonglue.R;

public final class ConfirmDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
	private Handler handler;
	private int buttonMode;
	private String title;
	private String content;
	
	private TextView titleView;
	private TextView contentView;
	private Button okButton;
	private Button cancelButton;
	
	public ConfirmDialog(Context context, Handler handler, String title, String content) {
		super(context, R.style.noback_dialog);
		this.handler = handler;
		this.title = title;
		this.content = content;
		// Nothing in this class changes this value after construction, so the cancel button stays
		// hidden.
		this.buttonMode = 1;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		handler.sendEmptyMessage(1);
	}
	
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.confirm_ok: {
				dismiss();
				handler.sendEmptyMessage(0);
				break;
			} case R.id.confirm_cancel: {
				dismiss();
				handler.sendEmptyMessage(1);
				break;
			}
		}
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_confirm_middle);
		// Registered before the views are bound; without it, a cancel would close the dialog
		// without sending any message to the handler.
		setOnCancelListener(this);

		titleView = (TextView) findViewById(R.id.confirm_title);
		titleView.setText(title);
		contentView = (TextView) findViewById(R.id.confirm_content);
		contentView.setText(content);
		okButton = (Button) findViewById(R.id.confirm_ok);
		okButton.setText("确 定");
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.confirm_cancel);
		if (buttonMode > 1) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText("取 消");
			cancelButton.setOnClickListener(this);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
	}
}

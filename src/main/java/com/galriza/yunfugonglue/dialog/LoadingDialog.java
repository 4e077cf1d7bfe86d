/*
 * Progress dialog that animates a row of ten images. show collects the image views, resets index,
 * sets running and starts a LoadingThread. That thread advances index every 200 ms and posts to
 * LoadingHandler, which repaints the images on the thread that created the handler. dismiss clears
 * running so the thread's loop ends.
 */
package com.galriza.yunfugonglue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.galriza.yunfugonglue.R;

public final class LoadingDialog extends Dialog {
	/**
	 * Volatile because it is written on the UI thread and read in the worker thread's loop.
	 */
	volatile boolean running;
	/**
	 * Created while the dialog is constructed, so it is bound to the constructing thread's looper.
	 */
	Handler handler = new LoadingHandler(this);
	int index;
	ImageView[] imageViews;
	public LoadingDialog(Context context) {
		super(context, R.style.noback_dialog);
	}
	
	@Override
	public final void dismiss() {
		super.dismiss();
		running = false;
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
	}
	
	@Override
	public final void show() {
		super.show();
		ImageView image01 = (ImageView) findViewById(R.id.loading_image01);
		ImageView image02 = (ImageView) findViewById(R.id.loading_image02);
		ImageView image03 = (ImageView) findViewById(R.id.loading_image03);
		ImageView image04 = (ImageView) findViewById(R.id.loading_image04);
		ImageView image05 = (ImageView) findViewById(R.id.loading_image05);
		ImageView image06 = (ImageView) findViewById(R.id.loading_image06);
		ImageView image07 = (ImageView) findViewById(R.id.loading_image07);
		ImageView image08 = (ImageView) findViewById(R.id.loading_image08);
		ImageView image09 = (ImageView) findViewById(R.id.loading_image09);
		ImageView image10 = (ImageView) findViewById(R.id.loading_image10);
		imageViews = new ImageView[] { image01, image02, image03, image04, image05,
				image06, image07, image08, image09, image10 };
		index = 0;
		running = true;

		new LoadingThread(this).start();
	}
}

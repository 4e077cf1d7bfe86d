/*
 * Acts as a launcher screen: on creation it goes fullscreen, initialises density and opens
 * RecentActivity for a result. Any key press or touch also tries to open it, but only the first
 * attempt gets through. When RecentActivity returns, this activity finishes and the process exits.
 * The shared BaseActivity.exitRequested flag, checked in onCreate and onResume, makes the process
 * exit at once when it is set.
 */
package com.galriza.yunfugonglue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.mobclick.android.MobclickAgent;
import com.galriza.yunfugonglue.library.RecentActivity;
import com.galriza.yunfugonglue.util.Density;

public class MainActivity extends Activity {
	/**
	 * Stops RecentActivity from being launched again by repeated touches or key presses.
	 */
	private boolean recentOpened = false;
	private void openRecent() {
		if (recentOpened == false) {
			recentOpened = true;
			Intent intent = new Intent();
			intent.setClass(this, RecentActivity.class);
			startActivityForResult(intent, 0);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result, whatever its request or result code, ends the app.
		finish();
		System.exit(0);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BaseActivity.exitRequested) {
			System.exit(0);
		}else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			Density.initDensity(this);
			openRecent();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		openRecent();
		return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		if (BaseActivity.exitRequested) {
			System.exit(0);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		openRecent();
		return super.onTouchEvent(event);
	}
}

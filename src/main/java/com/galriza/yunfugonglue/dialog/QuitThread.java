/*
 * Waits 200 ms, then in finally sets BaseActivity.exitRequested and finishes the dialog's owner
 * activity, so this exit path runs even if the sleep is interrupted. Activities that check the
 * flag then exit the process.
 */
package com.galriza.yunfugonglue.dialog;

import com.galriza.yunfugonglue.BaseActivity;
import com.galriza.yunfugonglue.util.Logger;

final class QuitThread extends Thread {
	final OkTouchListener touchListener;
	
	QuitThread(OkTouchListener touchListener) {
		this.touchListener = touchListener;
	}
	
	@Override
	public final void run() {
		try { 
        	Thread.sleep(200);  
        	Logger.logError("QUIT", "QUIT");
        	
        } catch (Exception e) {  
        	e.printStackTrace(); 
        	Logger.logError("QUIT", "Exception");
        } finally {
        	BaseActivity.exitRequested = true;
        	Logger.logError("QUIT", "Finish" + BaseActivity.exitRequested);
        	this.touchListener.dialog.ownerActivity.finish();
        }
	}
}

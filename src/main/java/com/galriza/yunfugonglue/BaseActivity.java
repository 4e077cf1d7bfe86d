/*
 * Subclasses get the main layout as their content on creation; the static exit flag lasts for the
 * whole process, so tests reset it themselves.
 */
package com.galriza.yunfugonglue;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: sets the content view that holds MainLayout, and carries the
 * app-wide exit flag that QuitThread sets and MainActivity checks.
 */
public class BaseActivity extends Activity {
	public static boolean exitRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}

package com.fensafen.android.maponline;

import android.app.Activity;

/**
 * Base of the app's screens: each resume is told to the application.
 */
public class MyActivity extends Activity {

	@Override
	protected void onResume() {
		// Activity requires super.onResume(); the application is told after it.
		super.onResume();
		((MyApplication)getApplicationContext()).myActivityOnResume(this);
	}
}

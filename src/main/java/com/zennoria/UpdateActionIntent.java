/*
 * Handles taps on the update notification. It cancels the notification named by EXTRA_ID, then
 * acts on EXTRA_TYPE and EXTRA_ACTION. Action 2 opens the market page for EXTRA_INFO when the
 * store app is installed and a network is connected. The activity always finishes at the end.
 */
package com.zennoria;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.sharing.AnalyticsHelper;

public class UpdateActionIntent extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels first, so the notice is removed whichever button was tapped.
		nm.cancel(getIntent().getIntExtra("EXTRA_ID", 0));
		
		int type = getIntent().getIntExtra("EXTRA_TYPE", -1);
		int action = getIntent().getIntExtra("EXTRA_ACTION", -1);
		if (type != -1) {
		switch (type) {
		case 1:			
			// Type 1 comes from showUpdateNotice; "yes" is tracked only when an intent was built,
			// and any other action is tracked as "no".
			if (action == 2) {
				if ((AndroidUtils.isMarketInstalled(this))) {
					Intent i = AndroidUtils.getMarketIntent(getApplicationContext(), getIntent().getStringExtra("EXTRA_INFO"));
					if (i != null) {
						AnalyticsHelper.trackEventWithLabel(this, "click_notification_update", "yes");						
						// setFlags replaces the flags set by buildMarketIntent with NEW_TASK
						// alone.
						AndroidUtils.startIntentSafely(this, i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
			} else {
				AnalyticsHelper.trackEventWithLabel(this, "click_notification_update", "no");				
			}
			break;

		case 2:
			// Types 2 and 3 open the market the same way but without tracking, calling
			// startActivity directly.
			if (action == 2 && AndroidUtils.isMarketInstalled(this)) {
				Intent i = AndroidUtils.getMarketIntent(getApplicationContext(), getIntent()
						.getStringExtra("EXTRA_INFO"));
				if (i != null) {
					startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
			break;
		case 3:
			if (action == 2 && AndroidUtils.isMarketInstalled(this)) {
				Intent i = AndroidUtils.getMarketIntent(getApplicationContext(), getIntent()
						.getStringExtra("EXTRA_INFO"));
				if (i != null) {
					startActivity(i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
			break;
		default:
			break;
		}
		}
		finish();
	}
}

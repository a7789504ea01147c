/*
 * Keeps the daily alarms armed. scheduleRepeatingAlarm cancels any earlier repeating alarm for
 * this receiver and sets a new one starting now, firing daily or every 10 seconds in TEST_MODE;
 * each firing calls AlarmReceiver.scheduleAlarms to re-arm the one-shot notification alarms.
 */
package com.talbevel.contacts.Receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talbevel.contacts.AppConfig;

public class TimingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d("通知", "收到通知");
		AlarmReceiver.scheduleAlarms(context);
	}

	public static void scheduleRepeatingAlarm(Context context) {
		Log.d("通知","设置定时闹钟");
		Intent intent = new Intent(context, TimingReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		long duration = AlarmManager.INTERVAL_DAY;
		if (AppConfig.TEST_MODE){
			duration = 10 * 1000L;
		}
		// A start time of now makes the first firing, and so the first scheduling, happen right
		// away.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), duration, sender);
	}
}

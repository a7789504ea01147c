/*
 * Posts at most one reminder notification per calendar day, triggered by wakeup alarms at the
 * hours in ALARM_HOURS, and reports notification counts and clicks to analytics. onReceive applies
 * a recent-use check and a daily limit kept in preferences. It then holds the broadcast open with
 * goAsync while NotificationLoadTask builds a ContactNotifier payload in the background and posts
 * it on the main thread. The task shares lastContext and pendingResult with onReceive.
 */
package com.talbevel.contacts.Receivers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talbevel.contacts.AppConfig;

import app.sharing.PrefUtils;

import analytics.AnalyticsAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

    private Context lastContext = null;
	/** Keeps the broadcast alive until NotificationLoadTask has posted the notification. */
	private PendingResult pendingResult = null;
	private static final String KEY_NOTIFY_COUNT = "KEY_NOTIFY_COUNT";

	private static final String KEY_NOTIFY_DAY = "KEY_NOTIFY_DAY";
	/**
	 * Positions 0, 1 and 2 also set the breakfast, lunch and dinner boundaries in
	 * NotificationLoadTask.
	 */
	private static final int[] ALARM_HOURS = new int[]{8, 11, 18};
	private static final String KEY_LAST_USE_TIME = "KEY_LAST_USE_TIME";

	@Override
	public void onReceive(Context context, Intent intent) {
		this.lastContext = context;

        long last = PrefUtils.getLongPref(context,KEY_LAST_USE_TIME, 0L);

        // The limit is 86,400,000 ms, one day; with the default last-use time of 0 the check
        // always passes.
        if (System.currentTimeMillis() - last < 24 * 60 * 60 * 1000 ){
            Log.d("通知","Less than 1 day="+(System.currentTimeMillis() - last));
            return;
        }

		String today = ContactNotifier.FULL_DATE_FORMAT.format(new Date());
		String day = PrefUtils.getStringPref(context, KEY_NOTIFY_DAY, "");

		int count = PrefUtils.getIntPref(context, KEY_NOTIFY_COUNT, 0);
		// A new date resets the count and records the date; on the same date one earlier post
		// blocks the rest unless TEST_MODE is on. Example: if the 8:00 alarm posts and stores 1,
		// the 11:00 and 18:00 alarms that day return.
		if (!TextUtils.equals(today, day)) {
			count = 0;
			PrefUtils.setStringPref(context, KEY_NOTIFY_DAY, today);
		} else if (!AppConfig.TEST_MODE && count >= 1){
			return;
		}
		count++;

		PrefUtils.setIntPref(context, KEY_NOTIFY_COUNT, count);
		// This has to run before the task starts, since showNotification calls finish on this
		// result.
		pendingResult = goAsync();
		new NotificationLoadTask().execute(intent.getIntExtra("EXTRA_FOOD_TYPE", 0));
	}

	/**
	 * The index is the request code, so each hour gets its own PendingIntent and the alarms don't
	 * replace one another.
	 */
	private static PendingIntent createAlarmIntent(Context context, int index) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("EXTRA_FOOD_TYPE", index);
		return PendingIntent.getBroadcast(context, index, intent, 0);
	}

	private static final String KEY_NOTIFY_COUNT_PREFIX = "contact_notify_count";
	static final String KEY_NOTIFY_CLICK = "contact_notify_click";

	/**
	 * Each stored per-category count becomes that many analytics events, then resets to 0 so
	 * nothing is reported twice.
	 */
	public static void processActivityIntent(Activity mainActivity) {
		for (String category : ContactNotifier.CATEGORIES) {
			String key = KEY_NOTIFY_COUNT_PREFIX + category;
			int count = PrefUtils.getIntPref(mainActivity, key, 0);
			for (int i = 0; i < count; i++) {
				AnalyticsAgent.logEvent(mainActivity, KEY_NOTIFY_COUNT_PREFIX, category);
			}
			PrefUtils.setIntPref(mainActivity, key, 0);
		}

		if (!TextUtils.isEmpty(mainActivity.getIntent().getStringExtra(KEY_NOTIFY_CLICK))) {
			AnalyticsAgent.logEvent(mainActivity, KEY_NOTIFY_CLICK, mainActivity.getIntent().getStringExtra(KEY_NOTIFY_CLICK));
			// Blanking the extra keeps a later call on the same intent from logging the click
			// again.
			mainActivity.getIntent().putExtra(KEY_NOTIFY_CLICK, "");
		}
	}

	public static void scheduleAlarms(Context context) {
		long current = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < ALARM_HOURS.length; i++) {
			int h = ALARM_HOURS[i];
			calendar.setTimeInMillis(current);
			calendar.set(Calendar.HOUR_OF_DAY, h);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			// A past hour rolls to tomorrow: at 12:30 the 8 and 11 alarms go to tomorrow and the
			// 18 alarm stays today.
			if (calendar.getTimeInMillis() < current) {
				calendar.add(Calendar.DATE,1);
			}
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createAlarmIntent(context, i));
		}
		if (AppConfig.TEST_MODE){
			Log.d("通知","测试模式：设置1秒后的闹钟");
			calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, 1);
			// Index 0 gives the same PendingIntent as the 8 o'clock alarm, so this alarm replaces
			// that one.
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), createAlarmIntent(context, 0));
		}
	}

	private class NotificationLoadTask extends AsyncTask<Integer, Void, Bundle> {
		protected Bundle buildNotificationBundle(Integer... foodTypes) {
			Bundle bundle = null;
			if (lastContext == null) return bundle;
			
			int foodType = foodTypes[0];
			int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// An hour up to 10 gives breakfast (0), 16 or later gives dinner (2), and anything
			// else gives lunch (1); the 11:00 alarm gives 1.
			int foodTime = h <= ALARM_HOURS[0] + 2 ? 0 : (h >= ALARM_HOURS[2] - 2 ? 2 : 1);
			Random random = new Random();
			if (foodTime < 0) foodTime = 0;
			if (foodTime > 2) foodTime = 2;

			// Draws 0 to 3 with equal odds; the value doubles as an index into
			// ContactNotifier.CATEGORIES.
			int contactType = random.nextInt(4);
			if (AppConfig.TEST_MODE){
				contactType = 1;
			}
			switch (contactType){
				case 1:
					bundle = ContactNotifier.buildBirthdayBundle(lastContext);
					break;
				case 2:
					bundle = ContactNotifier.buildContactBundle(lastContext, false);
					break;
				case 3:
					bundle = ContactNotifier.buildContactBundle(lastContext, true);
					break;
				default:
					bundle = ContactNotifier.buildFoodBundle(lastContext, foodTime);
					contactType = 0;
			}
			// The contact builders return null when nothing matches or the query fails; the food
			// bundle is never null.
			if (bundle == null){
				bundle = ContactNotifier.buildFoodBundle(lastContext, foodTime);
				contactType = 0;
			}

            // Food (0) gets no click tag or counter; processActivityIntent later reports and
            // clears these counters.
            if (contactType > 0 && contactType < ContactNotifier.CATEGORIES.length) {
                bundle.putString(KEY_NOTIFY_CLICK, ContactNotifier.CATEGORIES[contactType]);

                String key = KEY_NOTIFY_COUNT_PREFIX + ContactNotifier.CATEGORIES[contactType];
                int count = PrefUtils.getIntPref(lastContext, key, 0);
                count++;
                PrefUtils.setIntPref(lastContext, key, count);
            }
			Log.d("通知","通知提醒类型="+contactType+"， bundle="+bundle);
			return bundle;
		}

		protected void showNotification(Bundle bundle) {
			ContactNotifier.notifyContacts(lastContext, bundle);
			lastContext = null;
			pendingResult.finish();
		}

		@Override
		protected Bundle doInBackground(Integer... foodTypes) {
			return buildNotificationBundle(foodTypes);
		}

		@Override protected void onPostExecute(Bundle bundle) {
			showNotification(bundle);
		}
	}
}

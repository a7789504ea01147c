/*
 * Builds notification payloads and posts them. Each builder returns a Bundle with EXTRA_TITLE and
 * EXTRA_CONTENT. buildBirthdayBundle and buildContactBundle query the contacts provider, filter
 * through ContactListAdapter's exclude clause, pick one random row and add EXTRA_CONTACT_ID and
 * EXTRA_LOOKUP_KEY; buildFoodBundle uses meal-time string resources and random emoji suffixes.
 * notifyContacts turns a payload into a high-priority notification that opens MainActivity with a
 * to_app_data bundle, and stores its id in preferences so the next call cancels it first.
 */
package com.talbevel.contacts.Receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.MainActivity;
import com.talbevel.contacts.emoji.EmojiManager;

import app.contacts.ContactListAdapter;

import app.sharing.PrefUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

public class ContactNotifier {

	/**
	 * Indexed by the contact type chosen in AlarmReceiver's task, so the order must match its
	 * switch: 0 food, 1 birthday, 2 frequent contacts, 3 all contacts.
	 */
	public static final String[] CATEGORIES = new String[]{
			"food",
			"birthday",
			"strequent",
			"contacts_random"
	};
	/**
	 * Locale.ENGLISH keeps the digits ASCII, so the MM-dd strings compare as plain text in the
	 * birthday query and in its year-end check.
	 */
	static final SimpleDateFormat MONTH_DAY_FORMAT = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
	/**
	 * Gives the yyyy-MM-dd day key in AlarmReceiver and parses birthday dates here.
	 */
	static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
	public static final String[] ZODIAC_CN = new String[]{"猴","鸡","狗","猪","鼠","牛","虎","兔","龙","蛇","马","羊"};
	public static final String[] ZODIAC_SIGNS = new String[]{"♒","♓","♈","♉","♊","♋","♌","♍","♎","♏","♐","♑"};

	/**
	 * Indexed by Calendar.MONTH (0 is January): a day before this value still belongs to the
	 * previous entry of ZODIAC_SIGNS; see zodiacSign.
	 */
	public static final int[] ZODIAC_LAST_DAY = new int[]{20, 19, 21, 21,    21,22,23,23,    23,23,22,22};

	static final int[] BREAKFAST_TITLES = new int[]{R.string.notify_food_title_breakfast};
	static final int[] LUNCH_TITLES = new int[]{R.string.notify_food_title_lunch_ws
			, R.string.notify_food_title_lunch_bk
			, R.string.notify_food_title_lunch_m
			,R.string.notify_food_title_lunch_sb
			,R.string.notify_food_title_lunch_kfc};
	/**
	 * The text before each title's first '-' is passed to the dinner content string as the
	 * cuisine.
	 */
	static final int[] DINNER_TITLES = new int[]{
			R.string.notify_food_title_dinner_French
			,R.string.notify_food_title_dinner_Italian
			,R.string.notify_food_title_dinner_us
			,R.string.notify_food_title_dinner_jp
			,R.string.notify_food_title_dinner_geek
			,R.string.notify_food_title_dinner_sa
			,R.string.notify_food_title_dinner_sk
			,R.string.notify_food_title_dinner_German
			, R.string.notify_food_title_dinner_Chinese
			,R.string.notify_food_title_dinner_Mexican};
	/**
	 * One entry is appended at random to lunch and dinner titles.
	 */
	static final String[] FOOD_EMOJIS = new String[]{
			"\uD83D\uDE00\uD83E\uDDC0\uD83C\uDF57\uD83C\uDF56",
			"\uD83C\uDF64\uD83C\uDF73\uD83C\uDF54\uD83C\uDF5F",
			"\uD83C\uDF2D\uD83C\uDF55\uD83C\uDF5D\uD83C\uDF2E",
			"\uD83C\uDF2F\uD83C\uDF63\uD83C\uDF65\uD83C\uDF72",
			"\uD83C\uDF5C\uD83C\uDF71\uD83C\uDF5B\uD83C\uDF59",
			"\uD83C\uDF5A\uD83C\uDF67\uD83C\uDF61\uD83C\uDF62",
			"\uD83C\uDF58\uD83C\uDF68\uD83C\uDF66\uD83C\uDF70",
			"\uD83C\uDF82\uD83C\uDF6B\uD83C\uDF6D\uD83C\uDF6C",
			"\uD83C\uDF6E\uD83C\uDF7F\uD83C\uDF69\uD83C\uDF6A",
			"\uD83C\uDF7A\uD83C\uDF79\uD83C\uDF78\uD83C\uDF77",
			"\uD83C\uDF7B\uD83C\uDF7E\uD83C\uDF76\uD83C\uDF75",
			"\u2615\uFE0F\uD83C\uDF7D\uD83C\uDF74\uD83C\uDF7C",
			"\uD83C\uDF59\uD83C\uDF65\uD83C\uDF8E\uD83C\uDF8F\uD83C\uDF63",
			"\uD83C\uDF5F\uD83C\uDF54\uD83C\uDF2D\uD83C\uDF66"
	};
	private static final String[] CONTACT_PROJECTION = new String[]{
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.LOOKUP_KEY
	};

	/**
	 * Picks a random contact whose birthday falls within the next 7 days, up to December 31.
	 * Returns null when the query fails or finds no rows.
	 */
	public static Bundle buildBirthdayBundle(Context context) {
		Bundle bundle = null;
		Uri contentUri = ContactsContract.Data.CONTENT_URI;

		String[] projection = new String[]{
				ContactsContract.CommonDataKinds.Event.CONTACT_ID,
				ContactsContract.Data.LOOKUP_KEY,
				ContactsContract.Data.DISPLAY_NAME_PRIMARY,
				ContactsContract.CommonDataKinds.Event.START_DATE
		};

		String[] mSelectionArgs = null;
		String mSelectionClause = null;

		String selectColumn = ContactsContract.CommonDataKinds.Event.START_DATE;
		mSelectionClause = ContactsContract.Data.MIMETYPE + "= ?" + " AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
		// substr(date,6,5) takes characters 6 to 10 (1-based), the MM-dd part of a yyyy-MM-dd
		// date: 1990-03-14 gives 03-14. BETWEEN compares that as text against today and today plus
		// seven days, with both bounds included.
		mSelectionClause += String.format(" AND substr(%s,6,5) BETWEEN ? AND ? ", selectColumn);

		mSelectionClause += " AND ";
		// The exclude clause is joined with AND, so it has to be a complete SQL condition on its
		// own.
		mSelectionClause += ContactListAdapter.buildExcludeClause(context,false);
		Date now = new Date();
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(now);
		String today = MONTH_DAY_FORMAT.format(now);
		calendar.add(Calendar.DATE,7);
		String nextWeek = MONTH_DAY_FORMAT.format(calendar.getTime());
		// In the last week of December the window would end in January, below today: it ends at
		// the year's last day instead, so BETWEEN keeps its bounds in order.
		if (nextWeek.compareTo(today) < 0) {
			nextWeek = "12-31";
		}
		// The first ? takes the Event item type and the next two take the date window; the
		// birthday type is spliced in as a literal.
		mSelectionArgs = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, today, nextWeek};

		ContentResolver contentResolver = context.getContentResolver();

		Cursor cursor = contentResolver.query(
				contentUri,           // The content provider URI
				projection,           // The columns to return for each row
				mSelectionClause,     // Selection criteria
				mSelectionArgs,       // Selection arguments
				null
		);
		if (cursor == null){
			return bundle;
		}
		// An empty result is closed and returned as null, the same as a failed query, so the
		// caller falls back to food.
		if (cursor.getCount() == 0){
			cursor.close();
			return bundle;
		}
		bundle = new Bundle();
		int dateIndex = cursor.getColumnIndex(selectColumn);
		int displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);

		Random random = new Random();
		// nextInt(count) gives 0 to count - 1, a valid cursor position; with 5 rows it yields 0 to
		// 4.
		int offset = random.nextInt(cursor.getCount());
		if (cursor.moveToPosition(offset)){
			// Positions 0 and 1 are CONTACT_ID and LOOKUP_KEY, following the projection order.
			long id = cursor.getLong(0);
			String lookupKey = cursor.getString(1);
			String displayName = cursor.getString(displayNameIndex);
			String date = cursor.getString(dateIndex);
			String zodiac = "";

			// A date that fails to parse leaves the title without the real sign; the two random
			// signs and the suffix are still added.
			try {
				Date zdate = FULL_DATE_FORMAT.parse(date);
				zodiac += zodiacSign(zdate);
			}catch (Exception e){
			}

			for (int i = 0; i < 2; i++) {
				zodiac += ZODIAC_SIGNS[random.nextInt(12)];
			}
			zodiac = zodiac + "\uD83C\uDF82";

			bundle.putLong("EXTRA_CONTACT_ID", id);
			bundle.putString("EXTRA_LOOKUP_KEY", lookupKey);
			bundle.putString("EXTRA_TITLE", displayName + zodiac);
			bundle.putString("EXTRA_CONTENT", context.getString(R.string.notify_birthday));
		}
		cursor.close();
		return bundle;
	}

	static Bundle buildFoodBundle(Context context, int foodTime) {
		String title = null;
		String content = null;
		Random random = new Random();
		// A foodTime outside 0 to 2 matches no case and leaves title and content null.
		switch (foodTime) {
			case 0:
				content = context.getString(R.string.notify_food_content_breakfast);
				title = context.getString(BREAKFAST_TITLES[random.nextInt(BREAKFAST_TITLES.length)]);
				title += "\uD83C\uDF5E\uD83C\uDF73\uD83C\uDF4E\u2028";
				break;
			case 1:
				title = context.getString(LUNCH_TITLES[random.nextInt(LUNCH_TITLES.length)]);
				title += FOOD_EMOJIS[random.nextInt(FOOD_EMOJIS.length)];
				content = context.getString(R.string.notify_food_content_lunch);
				break;
			case 2:
				title = context.getString(DINNER_TITLES[random.nextInt(DINNER_TITLES.length)]);
				// Without a '-', the whole title becomes the cuisine.
				int offset = title.indexOf('-');
				String cuisine = title.substring(0,offset == -1 ? title.length():offset);
				content = context.getString(R.string.notify_food_content_dinner,cuisine);
				title += FOOD_EMOJIS[random.nextInt(FOOD_EMOJIS.length)];
				break;
		}
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_TITLE", title);
		bundle.putString("EXTRA_CONTENT", content);
		return bundle;
	}

	static Bundle buildContactBundle(Context context, boolean allContacts) {
		Bundle bundle = null;
		ContentResolver contentResolver = context.getContentResolver();

		Uri contentUri = ContactsContract.Contacts.CONTENT_URI;
		// With allContacts false, the query uses CONTENT_STREQUENT_URI (starred and frequently
		// contacted) instead of every contact.
		if (!allContacts){
			contentUri = ContactsContract.Contacts.CONTENT_STREQUENT_URI;
		}
		String mSelectionClause = ContactListAdapter.buildExcludeClause(context,false);

		Cursor cursor = contentResolver.query(
				contentUri,           // The content provider URI
				CONTACT_PROJECTION,           // The columns to return for each row
				mSelectionClause,     // Selection criteria
				null,       // Selection arguments
				null
		);

		if (cursor == null){
			return bundle;
		}
		if (cursor.getCount() == 0){
			cursor.close();
			return bundle;
		}
		int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
		int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
		int displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY);
		Random random = new Random();
		int offset = random.nextInt(cursor.getCount());
		if (cursor.moveToPosition(offset)){
			bundle = new Bundle();
			long id = cursor.getLong(idIndex);
			String lookupKey = cursor.getString(lookupKeyIndex);
			String displayName = cursor.getString(displayNameIndex);
			// Three random emojis from EmojiManager follow the display name in the title.
			String title = EmojiManager.randomEmojis(context,3);

			bundle.putLong("EXTRA_CONTACT_ID", id);
			bundle.putString("EXTRA_LOOKUP_KEY", lookupKey);
			bundle.putString("EXTRA_TITLE", displayName + title);
			bundle.putString("EXTRA_CONTENT", context.getString(R.string.notify_contact));
		}
		cursor.close();

		return bundle;
	}

	public static String zodiacSign(Date date) {
		String zodiac = "";
		if (date == null){
			return zodiac;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// A day before the month's cut-off belongs to the previous month's sign, and January
		// before the 20th gives -1, which maps to index 11. Example: February 5 gives 5 < 19, so
		// month 0 and ZODIAC_SIGNS[0]; January 25 also gives ZODIAC_SIGNS[0].
		if (day < ZODIAC_LAST_DAY[month])
			month -= 1;
		if (month >= 0)
			return ZODIAC_SIGNS[month];
		else
			return ZODIAC_SIGNS[11];
	}

	static final String KEY_CONTACT_LAST_NOTIFY = "KEY_CONTACT_LAST_NOTIFY";
	public static void notifyContacts(Context context, Bundle bundle){
		// A null context or bundle only logs and returns; AlarmReceiver clears its context after
		// this call.
		if (context == null || bundle == null){
			Log.d("通知","notifyContacts： context="+context+"， bundle="+bundle);
			return;
        }
		Log.d("通知","notifyContacts");
		// Picks a random id between 0 and the low 32 bits of the current time, which may be
		// negative: low bits of 1,000,000 and a random 0.25 give 250,000. The id names both the
		// notification and the PendingIntent request code.
		int id = (int)(Math.random() * Long.valueOf(System.currentTimeMillis()).intValue());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancels the previously posted notification (id 0 on first run), so only the newest of
		// these stays visible.
		nm.cancel(PrefUtils.getIntPref(context,KEY_CONTACT_LAST_NOTIFY,0));
		Intent intent = new Intent(context, MainActivity.class);
		Bundle toAppData = new Bundle();
		if (bundle.containsKey("EXTRA_CONTACT_ID") && bundle.containsKey("EXTRA_LOOKUP_KEY")) {
			long cid = bundle.getLong("EXTRA_CONTACT_ID");
			String lookupKey = bundle.getString("EXTRA_LOOKUP_KEY");
			Uri lookUpUri = ContactsContract.Contacts.getLookupUri(cid, lookupKey);
			// Builds a contacts lookup URI with the directory query parameter set to 0 and hands
			// it to MainActivity as a string.
			String contactUri = lookUpUri.buildUpon().appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(0L)).build().toString();
			toAppData.putString("notification_to_emoji_edit_contactUri", contactUri);
			toAppData.putString("notification_to_emoji_edit_contactId", Long.toString(cid));
			// Flag 2 marks a contact payload and flag 1 a plain one such as food.
			toAppData.putInt("notification_to_app_flag", 2);
		} else {
			toAppData.putInt("notification_to_app_flag", 1);
		}
		// The click tag goes both on the intent, where AlarmReceiver.processActivityIntent reads
		// it, and inside to_app_data.
		if (bundle.containsKey(AlarmReceiver.KEY_NOTIFY_CLICK)) {
			intent.putExtra(AlarmReceiver.KEY_NOTIFY_CLICK, bundle.getString(AlarmReceiver.KEY_NOTIFY_CLICK));
			toAppData.putString(AlarmReceiver.KEY_NOTIFY_CLICK, bundle.getString(AlarmReceiver.KEY_NOTIFY_CLICK));
		}
		intent.putExtra("to_app_data", toAppData);
		// This flag is needed because the activity is started from a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Flags 0 reuse an existing PendingIntent with an equal intent and request code, keeping
		// its old extras; the random id makes each one distinct.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				id,
				intent,
				0);

		if (bundle != null){
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(bundle.getString("EXTRA_TITLE"))
							.setContentText(bundle.getString("EXTRA_CONTENT"))
							.setAutoCancel(true)
							.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setContentIntent(pendingIntent)
							.setWhen(System.currentTimeMillis());
			// On Lollipop and later, the launcher drawable is cast to BitmapDrawable to supply the
			// large icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder.setSmallIcon(R.mipmap.ic_launcher);
				builder.setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(context, R.mipmap.ic_launcher)).getBitmap());
			}
			nm.notify(id, builder.build());
			// The id is stored after notify so the next call cancels this notification.
			PrefUtils.setIntPref(context,KEY_CONTACT_LAST_NOTIFY,id);
			Log.d("通知","notifyContacts notify成功");
		}
	}
}

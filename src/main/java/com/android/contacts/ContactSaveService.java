package com.android.contacts;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.ContactsContract.Data;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import contactdata.DataField;
import contactdata.RawContact;
import contactdata.RawContactList;

/**
 * Writes a contact's changed data rows to the contacts provider off the main thread, then hands
 * the callback Intent, with the boolean extra "saveSucceeded", to the live Activity of the
 * callback class (a ContactsActivity receives it in onNewIntent).
 */
public class ContactSaveService extends IntentService {

    private static final String TAG = "ContactSaveService";

    public static final String ACTION_SAVE_CONTACT = "saveContact";
    public static final String EXTRA_CONTACT_STATE = "state";
    public static final String EXTRA_CALLBACK_INTENT = "callbackIntent";
    public static final String EXTRA_SAVE_SUCCEEDED = "saveSucceeded";

    /** Activities that take save results while they live. */
    public interface Listener {
        void onServiceCompleted(Intent callbackIntent);
    }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ContactSaveService() {
        super(TAG);
        setIntentRedelivery(true);
    }

    public static void registerListener(Listener listener) {
        listeners.add(0, listener);
    }

    public static void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Builds the Intent that saves the changes in {@code state}. The callback Intent names
     * {@code callbackActivity} with {@code callbackAction} and carries {@code saveMode} under
     * {@code saveModeExtraKey}. The profile, photo updates and the last flag are not served here:
     * the app passes false, null and false.
     */
    public static Intent createSaveContactIntent(Context context, RawContactList state, String saveModeExtraKey,
            int saveMode, boolean isProfile, Class<? extends Activity> callbackActivity,
            String callbackAction, Bundle updatedPhotos, boolean backPressed) {
        Intent intent = new Intent(context, ContactSaveService.class);
        intent.setAction(ACTION_SAVE_CONTACT);
        intent.putExtra(EXTRA_CONTACT_STATE, (Parcelable) state);
        if (callbackActivity != null) {
            Intent callbackIntent = new Intent(context, callbackActivity);
            callbackIntent.putExtra(saveModeExtraKey, saveMode);
            callbackIntent.setAction(callbackAction);
            intent.putExtra(EXTRA_CALLBACK_INTENT, callbackIntent);
        }
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SAVE_CONTACT.equals(intent.getAction())) {
            return;
        }
        RawContactList state = intent.getParcelableExtra(EXTRA_CONTACT_STATE);
        boolean succeeded = state != null && save(getContentResolver(), state);
        Intent callbackIntent = intent.getParcelableExtra(EXTRA_CALLBACK_INTENT);
        if (callbackIntent != null) {
            callbackIntent.putExtra(EXTRA_SAVE_SUCCEEDED, succeeded);
            deliverCallback(callbackIntent);
        }
    }

    /** Updates each changed data row of the editable raw contacts; false when a write fails. */
    private static boolean save(ContentResolver resolver, RawContactList state) {
        try {
            for (RawContact rawContact : state) {
                if (!rawContact.isEditable()) {
                    continue;
                }
                List<DataField> fields = rawContact.getAllData();
                for (DataField field : fields) {
                    ContentValues changes = field.getChanges();
                    if (changes.size() == 0) {
                        continue;
                    }
                    if (resolver.update(ContentUris.withAppendedId(Data.CONTENT_URI, field.getId()),
                            changes, null, null) != 1) {
                        Log.w(TAG, "Data row " + field.getId() + " was not updated");
                        return false;
                    }
                }
            }
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "Problem saving the contact", e);
            return false;
        }
    }

    /**
     * Hands the result to the newest live Activity of the callback class, on the main thread. An
     * Activity that is gone gets nothing: the save started when it paused, and a new instance
     * would open without its contact.
     */
    private void deliverCallback(final Intent callbackIntent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    if (listener.getClass().getName().equals(callbackIntent.getComponent().getClassName())) {
                        listener.onServiceCompleted(callbackIntent);
                        return;
                    }
                }
                Log.i(TAG, "No live " + callbackIntent.getComponent().getClassName() + " for the save result");
            }
        });
    }
}

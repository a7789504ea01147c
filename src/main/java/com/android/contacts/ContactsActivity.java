package com.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the contact screens: while it lives it takes ContactSaveService's results, which arrive
 * as its callback Intent in onNewIntent.
 */
public class ContactsActivity extends Activity implements ContactSaveService.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ContactSaveService.registerListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onServiceCompleted(Intent callbackIntent) {
        onNewIntent(callbackIntent);
    }

    @Override
    protected void onDestroy() {
        ContactSaveService.unregisterListener(this);
        super.onDestroy();
    }
}

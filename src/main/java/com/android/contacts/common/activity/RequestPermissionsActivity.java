package com.android.contacts.common.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the contacts permissions a screen needs, then starts that screen again with its
 * original Intent; when the user refuses, it just closes.
 */
public class RequestPermissionsActivity extends Activity {

    private static final String EXTRA_PREVIOUS_INTENT = "previous_intent";
    private static final int REQUEST_CODE = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
    };

    /**
     * When a contacts permission is missing, starts this screen in place of {@code activity},
     * finishes {@code activity} and returns true; the caller then stops. Returns false when all
     * are granted.
     */
    public static boolean startPermissionActivity(Activity activity) {
        if (missingPermissions(activity).isEmpty()) {
            return false;
        }
        Intent intent = new Intent(activity, RequestPermissionsActivity.class);
        intent.putExtra(EXTRA_PREVIOUS_INTENT, activity.getIntent());
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    private static List<String> missingPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            List<String> missing = missingPermissions(this);
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (missingPermissions(this).isEmpty()) {
            Intent previous = getIntent().getParcelableExtra(EXTRA_PREVIOUS_INTENT);
            if (previous != null) {
                startActivity(previous);
            }
        }
        finish();
    }
}

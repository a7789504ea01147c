/*
 * Checks that RequestPermissionsActivity gates a contact screen behind the contacts permissions.
 * When a permission is missing, startPermissionActivity returns true, finishes the caller and
 * starts the gate. The gate reopens the caller's original intent once the permissions are granted,
 * and only finishes when they are refused. Robolectric's application shadow supplies the granted
 * permissions and records the activities that were started.
 */
package com.android.contacts.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contacts permission gate in front of a contact screen. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void asksWhenMissingThenReopensTheScreen() {
        // The action and the extra mark the caller's intent, so the reopened intent can be matched
        // against it.
        Intent screen = new Intent("open.contact").putExtra("id", 7);
        Activity caller = Robolectric.buildActivity(Activity.class, screen).setup().get();

        assertTrue(RequestPermissionsActivity.startPermissionActivity(caller));
        assertTrue(caller.isFinishing());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionsActivity.class.getName(), ask.getComponent().getClassName());

        RequestPermissionsActivity gate = Robolectric.buildActivity(RequestPermissionsActivity.class, ask).setup().get();
        // Discards the gate's own start so that the next started activity is the reopened screen.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Reports request code 1 with both contacts permissions granted.
        gate.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals("open.contact", reopened.getAction());
        assertEquals(7, reopened.getIntExtra("id", 0));
        assertTrue(gate.isFinishing());
        // Both permissions are now held, so a new caller needs no gate and the call returns false.
        assertFalse(RequestPermissionsActivity.startPermissionActivity(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @Test
    public void refusedPermissionJustCloses() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // Only READ_CONTACTS is granted, and the next assertion shows that the gate asks only for
        // the missing WRITE_CONTACTS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(RequestPermissionsActivity.startPermissionActivity(caller));
        RequestPermissionsActivity gate = Robolectric.buildActivity(RequestPermissionsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(Manifest.permission.WRITE_CONTACTS,
                shadowOf(gate).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).clearNextStartedActivities();

        gate.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(gate.isFinishing());
        // A denial finishes the gate without starting any activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}

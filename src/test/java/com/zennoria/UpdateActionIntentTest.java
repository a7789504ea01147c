/*
 * Checks the activity behind the update notification's buttons. It is started with a notification
 * id in EXTRA_ID, an action code in EXTRA_ACTION and a package name in EXTRA_INFO, and always
 * cancels that notification and finishes at once. Action 2 also opens the store page for that
 * package; action 1 does nothing else.
 */
package com.zennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActionIntentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * create() alone is enough, since the activity does all its work and finishes during creation.
     */
    private UpdateActionIntent start(int id, int action) {
        Intent intent = new Intent(app, UpdateActionIntent.class).putExtra("EXTRA_TYPE", 1)
                .putExtra("EXTRA_ID", id).putExtra("EXTRA_ACTION", action).putExtra("EXTRA_INFO", "com.example.next");
        return Robolectric.buildActivity(UpdateActionIntent.class, intent).create().get();
    }

    @Test
    public void updateCancelsTheNotificationAndOpensTheStoreCloseOnlyCancels() {
        // A package under the store's name is installed, so the run takes place with a store app
        // present.
        PackageInfo market = new PackageInfo();
        market.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(market);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are posted so each action's cancel can be checked against its own id.
        nm.notify(7, new Notification());
        nm.notify(8, new Notification());

        UpdateActionIntent update = start(7, 2);
        assertNull(shadowOf(nm).getNotification(7));
        Intent store = shadowOf(update).getNextStartedActivity();
        // The store link is built from EXTRA_INFO as a market details URI for that package.
        assertEquals("market://details?id=com.example.next", store.getDataString());
        assertTrue(update.isFinishing());

        UpdateActionIntent close = start(8, 1);
        // Zero remaining means 8 is gone too, and 7 was already cancelled by the update action.
        assertEquals(0, shadowOf(nm).size());
        assertNull(shadowOf(close).getNextStartedActivity());
        assertTrue(close.isFinishing());
    }
}

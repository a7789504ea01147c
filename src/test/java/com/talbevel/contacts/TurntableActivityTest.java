/*
 * Each test builds TurntableActivity through spinToPrize. spinToPrize presses play and advances
 * the main looper 3.5 s per spin. A showing dialog means a prize; otherwise the spin must have
 * launched ADActivity with EXTRA_FROM 1. The SKUs in IabHelper.ownedSkus decide which prizes can
 * come up and whether a purchase counts as paid, so setUp and tearDown clear that static set, and
 * tearDown also clears the static ownership flags.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.sharing.SecurePrefs;
import billing.IabHelper;

/** The prize wheel: ad slots first, then a prize not yet owned, whose OK starts its discount purchase. */
@RunWith(RobolectricTestRunner.class)
public class TurntableActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TurntableActivity wheel;

    @Before
    public void setUp() {
        IabHelper.ownedSkus.clear();
    }

    @After
    public void tearDown() {
        IabHelper.ownedSkus.clear();
        PurchaseConfig.wspStyleOwned = PurchaseConfig.fbStyleOwned = PurchaseConfig.removeAdsOwned = false;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Spins until a prize dialog opens; returns it, after checking each earlier spin opened the ad screen. */
    private Dialog spinToPrize() {
        // The activity is kept in a field so a test can go on spinning the same wheel after the
        // prize.
        wheel = Robolectric.buildActivity(TurntableActivity.class).setup().get();
        // Lets the activity's posted start-up work run before the first click.
        idle(500);
        int adSpins = 0;
        // At most seven spins are tried, and a prize that comes after fewer than two ad spins also
        // fails.
        for (int spin = 0; spin < 7; spin++) {
            wheel.findViewById(R.id.iv_play).performClick();
            idle(3500);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // A prize spin must start no activity.
                assertNull(shadowOf(app).getNextStartedActivity());
                assertTrue("ad spins before the prize: " + adSpins, adSpins >= 2);
                return dialog;
            }
            // Each ad spin's intent is popped here, so the next check sees only what the following
            // spin launched.
            Intent ad = shadowOf(app).getNextStartedActivity();
            assertEquals(ADActivity.class.getName(), ad.getComponent().getClassName());
            assertEquals(1, ad.getIntExtra(MainActivity.EXTRA_FROM, 0));
            adSpins++;
        }
        throw new AssertionError("no prize after 7 spins");
    }

    private static String content(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString();
    }

    @Test
    public void firstSpinsOpenTheAdScreenThenAPrizeWhoseOkBuysTheDiscountUnpaid() {
        Dialog prize = spinToPrize();
        assertTrue(content(prize), content(prize).startsWith("Congratulations"));

        prize.findViewById(R.id.tv_ok).performClick();
        idle(500);
        // OK closes the prize dialog. With nothing owned the purchase ends unpaid, so no discount
        // flag and no SecurePrefs feature is set.
        assertFalse(prize.isShowing());
        assertFalse(PurchaseConfig.wspStyleDiscountOwned || PurchaseConfig.fbStyleDiscountOwned
                || PurchaseConfig.removeAdsDiscountOwned);
        assertFalse(SecurePrefs.isFeatureEnabled(app, PurchaseConfig.removeAdsDiscountSku));
    }

    @Test
    public void prizePoolLeavesOutWhatIsOwned() {
        // With both style SKUs owned, remove-ads is the only prize left to offer.
        IabHelper.ownedSkus.add(PurchaseConfig.wspStyleSku);
        IabHelper.ownedSkus.add(PurchaseConfig.fbStyleSku);
        Dialog prize = spinToPrize();
        String removeAds = app.getString(R.string.str_menu_remove_ad);
        assertTrue(content(prize), content(prize).contains(removeAds));

        // A paid discount purchase marks it owned.
        IabHelper.ownedSkus.add(PurchaseConfig.removeAdsDiscountSku);
        prize.findViewById(R.id.tv_ok).performClick();
        idle(500);
        assertTrue(PurchaseConfig.removeAdsDiscountOwned);

        // With every prize owned, the spins after the next round of ads still land on ad slots.
        for (int spin = 0; spin < 8; spin++) {
            wheel.findViewById(R.id.iv_play).performClick();
            idle(3500);
            // getLatestDialog still returns the closed prize dialog, so finding it not showing
            // means no new prize opened.
            assertNotNull(shadowOf(app).getNextStartedActivity());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // tearDown does not reset this flag, so the test clears it here.
        PurchaseConfig.removeAdsDiscountOwned = false;
    }
}

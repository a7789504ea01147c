/*
 * Tests, under Robolectric, how BillingManager sets purchase ownership from the store's owned-SKU
 * list and how its purchase flow reports to a listening Activity. Each test seeds the static
 * IabHelper.ownedSkus set and SecurePrefs, builds a BillingManager on a Host, then idles the main
 * looper so queued setup and purchase callbacks run before the asserts. Static state in IabHelper
 * and PurchaseConfig is cleared around each test so one test's purchases do not carry into the
 * next.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.features.FeatureFlags;
import app.sharing.SecurePrefs;
import billing.IabHelper;
import billing.Purchase;

/** Purchases: ownership from the store's inventory, unpaid and paid purchase flows. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /** A plain Activity host, as the app's screens are. */
    public static class Host extends Activity implements BillingManager.BillingListener {
        /**
         * Holds each reported purchase in arrival order; a purchase of an already owned SKU gets "
         * again" appended, so a string compare tells a first purchase from a repeat.
         */
        final List<String> results = new ArrayList<>();
        /**
         * Counts onInventoryLoaded calls so a test can check the inventory loaded exactly once.
         */
        int inventoryLoads;

        @Override
        public void onPurchaseResult(Purchase purchase, boolean alreadyOwned) {
            results.add(purchase.getSku() + (alreadyOwned ? " again" : ""));
        }

        @Override
        public void onInventoryLoaded() {
            inventoryLoads++;
        }

        @Override
        public Context getContext() {
            return this;
        }
    }

    private Host host;

    @Before
    public void setUp() {
        // ownedSkus is static, so it is emptied before the host is built, or an earlier test's
        // SKUs would be seen at setup.
        IabHelper.ownedSkus.clear();
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        IabHelper.ownedSkus.clear();
        // The ownership flags are static fields too and outlive the test unless reset here.
        PurchaseConfig.removeAdsOwned = PurchaseConfig.fbStyleOwned = PurchaseConfig.wspStyleDiscountOwned = false;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so callbacks posted there finish before the
        // next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownershipComesFromTheInventoryAndOverridesStaleFlags() {
        // A stale local flag claims remove-ads while the inventory holds only the fb-style SKU;
        // after loading, the inventory wins both ways: fb-style becomes owned and remove-ads is
        // cleared.
        SecurePrefs.setFeatureEnabled(host, PurchaseConfig.removeAdsSku, true);
        IabHelper.ownedSkus.add(PurchaseConfig.fbStyleSku);

        new BillingManager(host);
        idle();

        assertEquals(1, host.inventoryLoads);
        assertTrue(PurchaseConfig.fbStyleOwned);
        assertTrue(SecurePrefs.isFeatureEnabled(host, PurchaseConfig.fbStyleSku));
        assertTrue(FeatureFlags.isGroupThreeEnabled());
        assertFalse(PurchaseConfig.removeAdsOwned);
        assertFalse(SecurePrefs.isFeatureEnabled(host, PurchaseConfig.removeAdsSku));
        assertFalse(FeatureFlags.isGroupOneEnabled());
    }

    @Test
    public void anUnpaidPurchaseChangesNothingAndAPaidOneIsRecorded() {
        BillingManager billing = new BillingManager(host);
        // Called at once after construction, before any idle, so setup has not finished yet.
        billing.launchPurchaseFlow(PurchaseConfig.removeAdsSku, null);
        // Before setup has finished the flow is refused with a notice.
        assertEquals("InAppBilling not stepup, plz wait...", ShadowToast.getTextOfLatestToast());
        idle();

        // After setup, removeAdsSku is not in ownedSkus, so the flow ends unpaid: no result, flag
        // and pref stay false.
        billing.launchPurchaseFlow(PurchaseConfig.removeAdsSku, null);
        idle();
        assertTrue(host.results.isEmpty());
        assertFalse(PurchaseConfig.removeAdsOwned);
        assertFalse(SecurePrefs.isFeatureEnabled(host, PurchaseConfig.removeAdsSku));

        // Adding the SKU before launching makes the flow end paid; it was not owned before, so the
        // result is the bare SKU with no " again".
        IabHelper.ownedSkus.add(PurchaseConfig.wspStyleDiscountSku);
        billing.launchPurchaseFlow(PurchaseConfig.wspStyleDiscountSku, null);
        idle();
        assertEquals("[" + PurchaseConfig.wspStyleDiscountSku + "]", host.results.toString());
        assertTrue(PurchaseConfig.wspStyleDiscountOwned);
        assertTrue(SecurePrefs.isFeatureEnabled(host, PurchaseConfig.wspStyleDiscountSku));
        assertTrue(FeatureFlags.isGroupTwoEnabled());
    }
}

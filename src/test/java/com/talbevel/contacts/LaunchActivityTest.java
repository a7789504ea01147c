/*
 * Exercises the splash LaunchActivity and the tutorial GuidanceActivity, advancing main-looper
 * time in fixed steps and reading which activities were started in between. A first launch shows
 * the splash ad and later the tutorial; a later launch with remove-ads set skips the ad and opens
 * MainActivity once; remove-ads on the splash starts a purchase that, left unpaid, changes
 * nothing; the tutorial clears the first-launch pref and opens MainActivity once. Static billing
 * state is reset after each test.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.aoemo.emojicontact.fb.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.sharing.PrefUtils;
import app.sharing.SecurePrefs;
import billing.IabHelper;
import providers.ContactsProvider;

/** App start: splash, ads or not, first launch or not, and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Registers the provider under the contacts authority so contact queries made by these
        // screens resolve.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Static state outlives the test in Robolectric's sandbox.
        IabHelper.ownedSkus.clear();
        PurchaseConfig.removeAdsOwned = false;
        PurchaseConfig.removeAdsDiscountOwned = false;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The classes started since the last call, in order. */
    private String started() {
        StringBuilder names = new StringBuilder();
        Intent next;
        // Draining the queue means each call only sees starts made since the previous call.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Explicit intents give their class name, implicit ones their action; the classes sit
            // outside the app's package, so the short name is the full class name, as the asserts
            // show.
            names.append(next.getComponent() == null ? next.getAction() : next.getComponent().getShortClassName()).append(' ');
        }
        // Names are space separated; nothing started gives "".
        return names.toString().trim();
    }

    @Test
    public void firstLaunchShowsTheSplashAdThenTheTutorialOnce() {
        // The running application is the IuvApplication instance the app code reaches statically.
        assertSame(app, IuvApplication.getInstance());
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // After 2 s the ad is showing and nothing has been started yet.
        idle(2000);

        assertEquals(View.VISIBLE, splash.findViewById(R.id.view_show_ad).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.frame_ad).getVisibility());
        assertEquals("", started());

        splash.findViewById(R.id.iv_close).performClick();
        splash.onBackPressed();
        // Close then back, then 12 s: the tutorial must appear once, not once per way out.
        idle(12000);

        assertEquals("com.talbevel.contacts.GuidanceActivity", started());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void secondLaunchWithAdsRemovedSkipsTheAdAndOpensMainOnce() {
        // Not a first launch, and remove-ads is set only in SecurePrefs while ownedSkus stays
        // empty.
        PrefUtils.setBooleanPref(app, "key_first_launch", false);
        SecurePrefs.setFeatureEnabled(app, PurchaseConfig.removeAdsSku, true);

        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The ad view is hidden right after setup, before any looper time passes.
        assertEquals(View.GONE, splash.findViewById(R.id.view_show_ad).getVisibility());
        idle(1500);
        assertEquals("com.talbevel.contacts.MainActivity", started());

        // The progress bar's own timeout comes later and must not open it again.
        idle(12000);
        assertEquals("", started());
        assertEquals(View.GONE, splash.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void removeAdsOnTheSplashLaunchesThePurchaseAnsweredUnpaid() {
        LaunchActivity splash = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // With nothing owned, after 2 s the remove-ads button is shown.
        idle(2000);
        View removeAds = splash.findViewById(R.id.btn_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // ownedSkus is empty, so the purchase this starts ends unpaid.
        removeAds.performClick();
        idle(500);

        assertFalse(PurchaseConfig.removeAdsOwned);
        assertFalse(SecurePrefs.isFeatureEnabled(app, PurchaseConfig.removeAdsSku));
        // An unpaid purchase leaves the splash open.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void tutorialClearsFirstLaunchAndOpensMainOnceFromItsLastPage() {
        GuidanceActivity guide = Robolectric.buildActivity(GuidanceActivity.class).setup().get();
        // Setup alone stores false for key_first_launch; the default true makes an absent value
        // fail.
        assertFalse(PrefUtils.getBooleanPref(app, "key_first_launch", true));
        ViewPager pager = (ViewPager) guide.findViewById(R.id.tutorial_viewpager);
        idle(600);

        // A tap on the first page does nothing.
        pager.getChildAt(0).findViewById(R.id.tutorialImageView).performClick();
        assertEquals("", started());

        pager.setCurrentItem(1, false);
        idle(100);
        View lastPage = pager.getChildAt(1).findViewById(R.id.tutorialImageView);
        // Two taps on the last page start MainActivity once; started() would list it twice
        // otherwise.
        lastPage.performClick();
        lastPage.performClick();

        assertEquals("com.talbevel.contacts.MainActivity", started());
        assertTrue(guide.isFinishing());
    }
}

/*
 * Opens each ad screen through an explicit Intent under Robolectric and checks what it shows. The
 * checks cover the placeholder ad card and the house card used when no ad loads or ads are
 * removed. They also cover the remove-ads button and its purchase, the ticking install counter,
 * the rewarded style trial, and the developer test screens. The ad order and the purchase state
 * are static and shared by all tests. setUp clears the owned SKUs and purchase flags, and tearDown
 * writes back the ad order saved when the test instance was built. Waits mostly idle the main
 * looper for fixed virtual times; only the install counter needs real sleeps.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.aoemo.emojicontact.fb.R;
import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ads.AdSdkInitializer;
import ads.ExtraKeys;
import app.sharing.PrefUtils;
import billing.IabHelper;

/** The ad screens, each opened by an explicit Intent with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this copy holds the order as it was before
     * that test rewrote entries in place.
     */
    private final int[] adOrder = AdSdkInitializer.enabledAdTypes.clone();

    @Before
    public void setUp() {
        IabHelper.ownedSkus.clear();
        PurchaseConfig.removeAdsOwned = false;
        PurchaseConfig.removeAdsDiscountOwned = false;
    }

    @After
    public void tearDown() {
        // Copies the saved values back into the same array the screens read, rather than assigning
        // a new array.
        System.arraycopy(adOrder, 0, AdSdkInitializer.enabledAdTypes, 0, adOrder.length);
        IabHelper.ownedSkus.clear();
        PurchaseConfig.removeAdsOwned = false;
    }

    private static void idle(long millis) {
        // Moves Robolectric's main looper clock forward by the given time and runs every task that
        // falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep is turned into a test failure.
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent extras) {
        // setClass makes the intent explicit for the given type and keeps the caller's extras. The
        // one-second idle lets the screen's delayed ad loading run before the assertions.
        T activity = Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle(1000);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first TextView under the view whose text is the given one. */
    private static View findText(View view, String text) {
        // contentEquals compares the text of any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth-first with children in index order, so the first match in that order
            // wins, and returns null when nothing matches.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void adScreenShowsTheFirstAdInOrderOffersRemoveAdsUnpaidAndCloses() {
        ADActivity screen = start(ADActivity.class, new Intent().putExtra(MainActivity.EXTRA_FROM, 1));

        // Once the ad has loaded, the ad frame shows and the loading view is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frame_ad).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_loading).getVisibility());
        // Facebook comes first in the order: its ad sign shows with the placeholder ad.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_ad_sign).getVisibility());
        assertEquals("Sample ad", text(screen, R.id.app_name_tv));
        assertEquals("Install", text(screen, R.id.download_btn));

        View removeAds = screen.findViewById(R.id.btn_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        // The remove-ads SKU is not owned, so the purchase does not complete: the flag stays false
        // and the button stays visible.
        removeAds.performClick();
        idle(500);
        assertFalse(PurchaseConfig.removeAdsOwned);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        screen.findViewById(R.id.iv_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void waterfallShowsTheNetworkFirstInOrderAndFallsBackToTheHouseCard() {
        // Swaps the first two networks in the shared order, and tearDown restores them.
        AdSdkInitializer.enabledAdTypes[0] = AdSdkInitializer.ADSDK_ADMOB;
        AdSdkInitializer.enabledAdTypes[1] = AdSdkInitializer.ADSDK_FACEBOOK;
        ADActivity admobFirst = start(ADActivity.class, new Intent().putExtra(MainActivity.EXTRA_FROM, 1));
        FrameLayout admobFrame = (FrameLayout) admobFirst.findViewById(R.id.view_admob_ad);
        assertEquals(View.VISIBLE, admobFrame.getVisibility());
        // The network now first in the order puts its native express view as the frame's first
        // child. The ad sign is INVISIBLE here, not GONE.
        assertTrue(admobFrame.getChildAt(0) instanceof NativeExpressAdView);
        assertEquals(View.INVISIBLE, admobFirst.findViewById(R.id.iv_ad_sign).getVisibility());

        // A placement type with no placement ids: every network fails, so the house card shows.
        ADActivity noAds = start(ADActivity.class, new Intent().putExtra(MainActivity.EXTRA_FROM, 7));
        assertEquals(View.VISIBLE, noAds.findViewById(R.id.frame_ad).getVisibility());
        assertEquals(app.getString(R.string.app_name), text(noAds, R.id.app_name_tv));
        assertEquals(app.getString(R.string.copyright_text), text(noAds, R.id.app_description_tv));
        assertEquals(View.GONE, noAds.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void batmobiAndFacebookScreensHostTheAdCardAndCloseOnTheBackdrop() {
        BatmobiActivity batmobi = start(BatmobiActivity.class, new Intent().putExtra(MainActivity.EXTRA_FROM, 2));
        assertEquals("Sample ad", text(batmobi, R.id.app_name_tv));
        assertEquals(View.VISIBLE, batmobi.findViewById(R.id.btn_remove_ads).getVisibility());
        // A click on the backdrop view finishes both this screen and the next one.
        batmobi.findViewById(R.id.bg_view).performClick();
        assertTrue(batmobi.isFinishing());

        FacebookAdActivity facebook = start(FacebookAdActivity.class, new Intent().putExtra(MainActivity.EXTRA_FROM, 1));
        assertEquals("Sample ad", text(facebook, R.id.app_name_tv));
        facebook.findViewById(R.id.bg_view).performClick();
        assertTrue(facebook.isFinishing());
    }

    @Test
    public void aPaidRemoveAdsPurchaseRemovesTheAdsAndItsButton() {
        // An intent with no extras still opens the screen and its remove-ads button.
        BatmobiActivity batmobi = start(BatmobiActivity.class, new Intent());
        View removeAds = batmobi.findViewById(R.id.btn_remove_ads);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // With the SKU owned, the purchase flow the click starts succeeds, which sets the flag and
        // hides the button.
        IabHelper.ownedSkus.add(PurchaseConfig.removeAdsSku);
        removeAds.performClick();
        idle(500);
        assertTrue(PurchaseConfig.removeAdsOwned);
        assertEquals(View.GONE, removeAds.getVisibility());

        // A screen opened after the purchase shows the house card, with a rate button in place of
        // the install button and no remove-ads button.
        FacebookAdActivity next = start(FacebookAdActivity.class, new Intent());
        assertEquals(app.getString(R.string.app_name), text(next, R.id.app_name_tv));
        assertEquals(app.getString(R.string.rate_us), text(next, R.id.download_btn));
        assertEquals(View.GONE, next.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void newAdScreenBindsTheAdStartsItsCounterAndCloses() {
        // This screen takes its request type from a string extra rather than from EXTRA_FROM.
        NewADActivity screen = start(NewADActivity.class, new Intent().putExtra("ad_key_request_type_from", "LAUNCH_FS_NATIVE"));
        View card = screen.findViewById(R.id.view_adh);
        assertTrue(findText(card, "Sample ad") != null);
        assertTrue(screen.findViewById(R.id.btn_remove_ads).isShown());

        String count = text(screen, R.id.tv_installed_num);
        // The count may contain grouping marks, including a no-break space, so the pattern accepts
        // those along with digits.
        assertTrue(count, count.matches("[0-9.,\u00a0]+"));
        // The counter ticks on a Timer thread every 200 ms of real time.
        for (int wait = 0; wait < 20 && count.equals(text(screen, R.id.tv_installed_num)); wait++) {
            // Each round sleeps 100 ms of real time and then runs the looper's pending tasks so a
            // posted update can apply. The loop stops as soon as the text changes, or after 20
            // rounds.
            sleep(100);
            idle(0);
        }
        assertNotEquals(count, text(screen, R.id.tv_installed_num));

        screen.findViewById(R.id.btn_remove_ads).performClick();
        idle(500);
        assertFalse(PurchaseConfig.removeAdsOwned);

        screen.findViewById(R.id.frame_close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void newAdScreenShowsTheHouseCardWhenAdsAreRemoved() {
        // Ads are marked removed before the screen starts, so no placeholder ad text should appear
        // anywhere under the card.
        PurchaseConfig.removeAdsOwned = true;
        NewADActivity screen = start(NewADActivity.class, new Intent());
        assertEquals(app.getString(R.string.app_name), text(screen, R.id.app_name_tv));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.frame_ad).getVisibility());
        assertEquals(null, findText(screen.findViewById(R.id.view_adh), "Sample ad"));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_remove_ads).getVisibility());
    }

    @Test
    public void rewardGrantsTheStyleTrialAndShowsItsDialog() {
        String style = "com.talbevel.style.os";
        // Built through a controller so that the test can pause and resume it later. The extras
        // pick the reward type and the style to try.
        ActivityController<RewardAdActivity> controller = Robolectric.buildActivity(RewardAdActivity.class,
                new Intent(app, RewardAdActivity.class).putExtra(ExtraKeys.TYPE_EXTRA_KEY, 1)
                        .putExtra(ExtraKeys.STYLE_EXTRA_KEY, style)).setup();
        idle(1000);
        RewardAdActivity screen = controller.get();
        assertTrue(text(screen, R.id.tv_installed_num).length() > 0);

        findText(screen.findViewById(R.id.view_adh), "Watch").performClick();
        // Pausing and resuming stands for the return from the rewarded ad, and the trial is
        // checked only after it.
        controller.pause().resume();
        idle(500);

        // The style's package name is stored as the style on trial.
        assertEquals(style, PrefUtils.getStringPref(app, "KEY_TRY_USE_STYLE_PK", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String description = ((TextView) dialog.findViewById(R.id.tv_description)).getText().toString();
        assertTrue(description, description.contains("iPhone"));

        screen.findViewById(R.id.frame_close).performClick();
        // Closing the screen sets result code 201 for the caller.
        assertEquals(201, shadowOf(screen).getResultCode());
    }

    @Test
    public void developerAdTestScreensShowTheirAdsAndPlayFromThisMachine() {
        AdmobTestActivity admob = start(AdmobTestActivity.class, new Intent());
        // The test screen puts a native express ad view first in its content frame.
        assertTrue(((ViewGroup) admob.findViewById(R.id.fram_adcontent)).getChildAt(0) instanceof NativeExpressAdView);

        AppLovinActivity appLovin = start(AppLovinActivity.class, new Intent());
        // A load reports success by toast and reveals the show button.
        appLovin.findViewById(R.id.btn_load).performClick();
        idle(200);
        assertEquals("load success", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, appLovin.findViewById(R.id.btn_show).getVisibility());
        // The network button sets the VideoView to the video address from resources.
        appLovin.findViewById(R.id.btn_show_net).performClick();
        String address = app.getString(R.string.video_url);
        assertEquals(address, shadowOf((VideoView) appLovin.findViewById(R.id.video_view)).getVideoURIString());

        VideoActivity video = start(VideoActivity.class, new Intent());
        // VideoActivity plays the same address.
        assertEquals(address, shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoURIString());
    }
}

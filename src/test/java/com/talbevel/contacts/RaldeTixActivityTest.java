/*
 * Robolectric tests for RaldeTixActivity's style list, which reads which packages are installed
 * through the package manager. setUp clears the static PurchaseConfig ownership flags so that no
 * style starts out owned. clickRow presses a row's check view, chosen by its child index in the
 * list container. One test picks the only listed row and expects the screen to close. The other
 * installs a second package to get a paid row, then walks it through the discount dialog and a
 * full-price purchase that ends unpaid.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.emoji.EmojiConfig2;
import com.talbevel.contacts.emoji.WhatsAppEmojiProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.sharing.PrefUtils;

@RunWith(RobolectricTestRunner.class)
public class RaldeTixActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These flags are static and outlive a single test, so each test resets them before the
        // activity reads them.
        PurchaseConfig.wspStyleOwned = false;
        PurchaseConfig.wspStyleDiscountOwned = false;
    }

    /**
     * Rows are the container's children in display order. An index past the last child makes
     * getChildAt return null, and the chained call then throws.
     */
    private static void clickRow(RaldeTixActivity activity, int row) {
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.emoji_style_list_container);
        list.getChildAt(row).findViewById(R.id.check_text_view).performClick();
    }

    @Test
    public void theSystemStyleIsAppliedAndSaved() {
        // A style is saved before launch, so the later assertion can see that the click replaced
        // it.
        EmojiConfig2.saveRaldeTix(app, "com.talbevel.style.os");
        RaldeTixActivity activity = Robolectric.setupActivity(RaldeTixActivity.class);

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.emoji_style_list_container);
        assertEquals("only installed styles are listed", 1, list.getChildCount());
        clickRow(activity, 0);
        // Idling the main looper runs the work the click posted, such as saving and finishing,
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", EmojiConfig2.getRaldeTix(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPaidStyleOffersTheDiscountInsideItsWindowThenAPurchaseAnsweredUnpaid() {
        // Installing a package with this name adds a second row, so row 1 is the paid style.
        PackageInfo style = new PackageInfo();
        style.packageName = WhatsAppEmojiProvider.whatsAppPackage;
        shadowOf(app.getPackageManager()).installPackage(style);
        RaldeTixActivity activity = Robolectric.setupActivity(RaldeTixActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        clickRow(activity, 1);
        Dialog discount = ShadowDialog.getLatestDialog();
        assertTrue(discount.isShowing());
        assertEquals(app.getString(R.string.iap_style_wsp),
                ((TextView) discount.findViewById(R.id.tv_style_name)).getText().toString());
        discount.findViewById(R.id.btn_close).performClick();

        // past the 24 h window the row buys at full price; the stand-in answers unpaid
        PrefUtils.setLongPref(app, "key_buy_emoji_style_discount_open_time",
                System.currentTimeMillis() - PurchaseConfig.discountWindowMillis - 1000);
        // The open time was pushed 1000 ms past discountWindowMillis, so this click falls outside
        // the discount window.
        clickRow(activity, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The only dialog ever shown is the earlier discount one, so this click opened no second
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull("the purchase flow was launched", ShadowToast.getLatestToast());
        // The unpaid answer leaves the style unowned and unsaved, and the activity stays open.
        assertFalse(PurchaseConfig.wspStyleOwned);
        assertEquals("", EmojiConfig2.getRaldeTix(app));
        assertFalse(activity.isFinishing());
    }
}

/*
 * Checks the prize and rate prompts of RatePrizeDialogs and the feedback mail of AppInfo under
 * Robolectric. Each test sets static counters on IuvApplication and then either runs checkPrizes
 * or shows a dialog directly. It reads the result from ShadowDialog's latest dialog and from the
 * activity shadow's next started activity. These counters outlive a single test, so setUp zeroes
 * them to keep each test independent of the others and of their order.
 */
package app.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.IuvApplication;
import com.talbevel.contacts.ShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rate and prize prompts and the feedback mail. */
@RunWith(RobolectricTestRunner.class)
public class RatePrizeDialogsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The chained assignment zeroes both rate counters.
        IuvApplication.rateInputCount = IuvApplication.lastRateInputCount = 0;
        IuvApplication.modifiedContactCount = 0;
        IuvApplication.prizeSelectContactNotifyNum = 0;
        IuvApplication.prizeEmojiInputNotifyNum = 0;
        IuvApplication.prizeEmojiInputItems = 0;
    }

    /** One more contact edited since the last commit, from {@code items} before. */
    private Dialog editOneContact(int items) {
        IuvApplication.prizeSelectContactItems = items;
        IuvApplication.lastPrizeInputCount = 0;
        // A prizeInputCount one ahead of lastPrizeInputCount counts as one contact edited since
        // the last check. The first test shows that from 9 items this reaches the prize at 10.
        IuvApplication.prizeInputCount = 1;
        RatePrizeDialogs.checkPrizes(activity);
        return ShadowDialog.getLatestDialog();
    }

    private String storeLink() {
        return "market://details?id=" + activity.getPackageName();
    }

    @Test
    public void prizeDialogAtItsThresholdRatesOrSharesTheApp() {
        // From 9 items, one more edit meets the threshold the prize text names (10). The stored
        // notify index moves from 0 to 1.
        Dialog prize = editOneContact(9);
        assertTrue(prize.isShowing());
        assertTrue(((TextView) prize.findViewById(R.id.prize_content)).getText().toString().contains(" 10 "));
        assertEquals(1, PrefUtils.getIntPref(activity, "KEY_PRIZE_SELECT_CONTACT_NOTIFY_NUM", 0));

        prize.findViewById(R.id.share_btn).performClick();
        assertEquals(ShareActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The dialog is shown directly, with a placeholder message, only to reach its rate button.
        RatePrizeDialogs.showPrizeDialog(activity, "x", null);
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_btn).performClick();
        assertEquals(storeLink(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void prizeThresholdsStepThroughTheListThenEveryForty() {
        // At notify index 0, eight items plus one edit stay below the first threshold, so no
        // dialog exists and getLatestDialog returns null.
        assertNull(editOneContact(8));
        IuvApplication.prizeSelectContactNotifyNum = 5;
        // At notify index 5, the expected threshold is 159: one edit from 158 stays silent, and
        // one edit from 159 shows the prize.
        assertNull(editOneContact(158));
        assertTrue(editOneContact(159).isShowing());

        // Clears the dialogs left by the earlier steps, so the latest dialog below can only be the
        // emoji prize.
        ShadowDialog.reset();
        IuvApplication.prizeSelectContactNotifyNum = 6;
        IuvApplication.prizeEmojiInputItems = 99;
        // Two emoji inputs take the count from 99 to 101, and the prize text has to show 101.
        for (int i = 0; i < 2; i++) {
            RatePrizeDialogs.recordEmojiInput(activity);
        }
        // With the two counts equal, the check sees no new contact edits. The emoji count alone
        // drives the prize and moves the emoji notify index to 1.
        IuvApplication.lastPrizeInputCount = IuvApplication.prizeInputCount;
        RatePrizeDialogs.checkPrizes(activity);
        Dialog emoji = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) emoji.findViewById(R.id.prize_content)).getText().toString().contains(" 101 "));
        assertEquals(1, IuvApplication.prizeEmojiInputNotifyNum);
    }

    @Test
    public void rateDialogOpensTheStoreAndFeedbackOpensAMail() {
        RatePrizeDialogs.showRateDialog(activity, null);
        // The rate dialog's OK button opens the store page of the app's own package.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(storeLink(), shadowOf(activity).getNextStartedActivity().getDataString());

        // The feedback mail is a SENDTO intent to the feedback address. Its body only has to start
        // with feedback_text, so extra text may follow.
        AppInfo.sendFeedbackEmail(activity);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.feedback_email), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.feedback_text)));
    }
}

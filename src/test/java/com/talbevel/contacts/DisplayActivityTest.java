/*
 * Checks DisplayActivity as started from another screen: start() launches it for a result with
 * request code 8000, and the captured intent is replayed into a built DisplayActivity. The test
 * then checks that opening it clears the first-launch pref, the pager's page count and first page,
 * that the second page fills the ad frame, and that closing waits for its slide before finishing.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aoemo.emojicontact.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.sharing.PrefUtils;

/** The preview from the editor. */
@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void previewShowsItsPagesAndTheAdPageThenClosesWithItsSlide() {
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayActivity.start(editor, "Ann \uD83D\uDE00", "555 0100", null);
        // Robolectric records the launch rather than running it, so the intent is taken from here
        // and replayed below.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(8000, started.requestCode);
        Intent intent = started.intent;

        DisplayActivity preview = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The read defaults to true, so it passes only if opening the preview stored false for
        // key_first_launch.
        assertFalse(PrefUtils.getBooleanPref(app, "key_first_launch", true));

        ViewPager pager = (ViewPager) preview.findViewById(R.id.preview_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // The first page: its background and the contact's head view.
        View first = pager.getChildAt(0);
        assertTrue(((ImageView) first.findViewById(R.id.bg_image_view)).getDrawable() != null);
        assertTrue(first.findViewById(R.id.head_image_view) != null);

        // The second page holds the native ad.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup adFrame = (ViewGroup) preview.findViewById(R.id.bg_view);
        // Exactly one child means the native ad view was added once to the frame.
        assertEquals(1, adFrame.getChildCount());

        preview.findViewById(R.id.close_image_button).performClick();
        // The close click does not finish at once; the finish follows the slide, which ends within
        // 400 ms of looper time.
        assertFalse(preview.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(preview.isFinishing());
    }
}

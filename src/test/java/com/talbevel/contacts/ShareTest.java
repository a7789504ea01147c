/*
 * The tests click buttons on ShareActivity and FunnyShareActivity, read the started intent from
 * the shadow, and unwrap the chooser with chosen. Share success is detected by a background thread
 * that polls process importance. The tests that depend on it therefore wait with real sleeps
 * instead of idling the looper, and set the importance through the shadow ActivityManager.
 * watchers counts live threads by their stack frames, to check that a new share replaces the
 * running watcher.
 */
package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import app.sharing.PrefUtils;

/** Sharing the app (ShareActivity), share-to-unlock, and the funny share image. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent chosen(Intent chooser) {
        // Fails unless the intent is a chooser; the wrapped send intent is carried in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareButtonOpensAChooserWithTheTextAndLink() {
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
        ShareActivity share = controller.get();
        share.findViewById(R.id.whatsapp_btn).performClick();

        Intent send = chosen(shadowOf(share).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Make your contacts smile \uD83D\uDE00"));
        // The text must end with the store link for this package plus its share2other referrer, so
        // a change to either breaks the match.
        assertTrue(text, text.endsWith(" https://play.google.com/store/apps/details?id=" + app.getPackageName()
                + "&referrer=utm_source%3Dshare2other"));
        controller.destroy();
    }

    @Test
    public void shareSuccessIsSetOnlyWhenTheAppLeavesTheForegroundAndIsKept() throws Exception {
        // shareSuccess is static and can keep its value from earlier tests, so it is cleared
        // first.
        IuvApplication.shareSuccess = false;
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
        ShareActivity share = controller.get();
        share.findViewById(R.id.facebook_btn).performClick();

        // The watcher polls every 2 s; while this app is in front nothing changes.
        Thread.sleep(2500);
        assertFalse(IuvApplication.shareSuccess);

        // A single process entry for this package, at background importance, tells the watcher
        // that the app has left the foreground.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
        // Checks the saved pref up to 40 times, 100 ms apart, for about 4 s in all, which covers
        // two of the watcher's 2 s polls.
        for (int i = 0; i < 40 && !PrefUtils.getBooleanPref(app, "key_share_success", false); i++) {
            Thread.sleep(100);
        }
        assertTrue(IuvApplication.shareSuccess);
        assertTrue(PrefUtils.getBooleanPref(app, "key_share_success", false));

        // Back on the share screen, the panel slides out by itself.
        controller.pause().resume();
        // Idling one second of main-looper time lets the delayed slide-out run through to
        // finishing the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(share.isFinishing());
    }

    /** Live watcher threads: those running inside ShareUtils. */
    private static int watchers() {
        // Each thread counts at most once: the loop breaks at its first frame from a nested or
        // anonymous ShareUtils class, which is what the '$' in the prefix matches.
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("app.sharing.ShareUtils$")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void aSecondShareEndsTheFirstWatcher() throws Exception {
        IuvApplication.shareSuccess = false;
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
        ShareActivity share = controller.get();
        share.findViewById(R.id.facebook_btn).performClick();
        // Two shares in a row start two watchers, and the first one must end.
        share.findViewById(R.id.whatsapp_btn).performClick();

        int watchers = watchers();
        // Checks every 20 ms, up to 150 times or about 3 s, until exactly one watcher is left.
        for (int i = 0; i < 150 && watchers != 1; i++) {
            Thread.sleep(20);
            watchers = watchers();
        }
        assertEquals(1, watchers);
        controller.destroy();
    }

    @Test
    public void funnyShareWritesTheImageAndSendsItWithTheName() {
        // Storage must be reported as mounted so the activity can write the image under the
        // external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(app, FunnyShareActivity.class)
                .putExtra("display_name", "Alice Brown")
                .putExtra("display_emoji", "\uD83D\uDE00\uD83C\uDF82")
                .putExtra("display_emoji_count", 2);
        ActivityController<FunnyShareActivity> controller = Robolectric.buildActivity(FunnyShareActivity.class, intent).setup();
        FunnyShareActivity funny = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The name label shows the display name followed directly by the emoji extra.
        assertEquals("Alice Brown\uD83D\uDE00\uD83C\uDF82",
                ((TextView) funny.findViewById(R.id.tv_contact_name)).getText().toString());

        funny.findViewById(R.id.btn_whatsapp).performClick();

        // The image must exist and be non-empty, and the sent stream must point at this same file
        // through a file URI.
        File image = new File(Environment.getExternalStorageDirectory(), "cashImage/funnyImg.png");
        assertTrue(image.length() > 0);
        Intent send = chosen(shadowOf(funny).getNextStartedActivity());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Alice Brown"));
        controller.destroy();
    }
}

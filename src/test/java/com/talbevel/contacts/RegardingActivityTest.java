package com.talbevel.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The about screen. */
@RunWith(RobolectricTestRunner.class)
public class RegardingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutShowsTheVersionAndItsRateRowOpensTheStore() {
        ActivityController<RegardingActivity> controller = Robolectric.buildActivity(RegardingActivity.class).setup();
        RegardingActivity about = controller.get();
        // The label is matched as exact text, so a change to the version name or its wording
        // breaks this check.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());

        about.findViewById(R.id.likeus_layout).performClick();
        // getNextStartedActivity pops the intent recorded by the shadow application, and would
        // return null had the click started nothing.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());

        // Tapping the back row should only mark the activity finishing.
        about.findViewById(R.id.back_linear_layout).performClick();
        assertTrue(about.isFinishing());
    }
}

/*
 * Shows the About screen: a version line built from the vertion_prefix string and AppInfo's
 * version name, a back row that finishes the activity, and a like-us row that calls
 * RatePrizeDialogs.openRateStore. The status bar is tinted on create and its helper released on
 * destroy, and analytics sessions open in onResume and close in onPause.
 */
package com.talbevel.contacts;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import app.sharing.AnalyticsHelper;
import app.sharing.AppInfo;
import app.sharing.RatePrizeDialogs;
import app.sharing.StatusBarHelper;

import com.aoemo.emojicontact.fb.R;

public class RegardingActivity extends AppCompatActivity {
    private StatusBarHelper statusBarTint;
    private TextView versionTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        statusBarTint = new StatusBarHelper(this);
        statusBarTint.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        versionTextView = (TextView) this.findViewById(R.id.versionName);
        // A single space separates the prefix from the version name.
        versionTextView.setText(this.getResources().getText(R.string.vertion_prefix) + " " + AppInfo.getVersionName(this));

        this.findViewById(R.id.back_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.findViewById(R.id.likeus_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RatePrizeDialogs.openRateStore(RegardingActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy and nulled so the activity keeps no reference to it
        // afterward.
        if (statusBarTint != null) {
            statusBarTint.release();
            statusBarTint = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsHelper.startSession(this);
    }
}

/*
 * Shows a share panel as its own Activity. The panel slides up on each resume and slides down,
 * then finishes, on the close button, on a touch above it, or on a change in
 * IuvApplication.shareSuccess. Share buttons map to target numbers 0 to 7 that are handed to
 * ShareUtils, which is initialized in onCreate and released in onDestroy. Two static flags carry
 * state between instances: animateExit, set by startForResult and cleared by the next slideIn, and
 * lastAdState, the last seen shareSuccess value.
 */
package com.talbevel.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.aoemo.emojicontact.fb.R;

import app.sharing.AnalyticsHelper;
import app.sharing.ShareUtils;
import app.sharing.StatusBarHelper;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener {
	private ImageButton closeButton = null;
	/**
	 * Captured once when the class loads, not per instance; onResume compares and updates it, so
	 * each change closes the panel once.
	 */
	private static boolean lastAdState = IuvApplication.shareSuccess;
    /**
     * Static so that the caller can set it before the Activity exists.
     */
    private static boolean animateExit = false;
    private StatusBarHelper statusBar;
	private LinearLayout shareLayout = null;
	
    /**
     * Request code 8001 is the code the caller's onActivityResult receives.
     */
    public static void startForResult(Activity activity)
    {
    	animateExit = true;
		Intent intent = new Intent(activity,ShareActivity.class);
		activity.startActivityForResult(intent, 8001);
    }
    
	public static void start(Context context)
	{
		Intent intent = new Intent(context,ShareActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Moves the panel from one own height below its place up to that place over 300 ms; fill-after
	 * keeps it there.
	 */
	private void slideIn()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, 
		        Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f
		);
		
		ta.setDuration(300); 
		ta.setFillAfter(true); 
		ta.setFillBefore(false);
		shareLayout.startAnimation(ta);

        // Only a launch through startForResult makes the background transparent; clearing the flag
        // limits this to the first slideIn.
        if (animateExit) {
            animateExit = false;
            findViewById(R.id.bg_linear_layout).setBackgroundColor(getResources().getColor(R.color.transparent));
        }
	}
	
	private void slideOut()
	{
		TranslateAnimation ta = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f, 
		        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 1.0f
		);
		ta.setDuration(300); 
		ta.setFillAfter(true); 
		ta.setFillBefore(false);
		// finish waits for the slide to end, and the fade pair replaces the default closing
		// transition.
		ta.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				finish();

                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}});
			
		shareLayout.startAnimation(ta);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
	    // Only a press counts: a y above the panel's on-screen top is treated as a tap outside it.
	    // The event still goes to super, so views receive it as usual.
	    if(event.getAction() == MotionEvent.ACTION_DOWN) {
	        float y = event.getY();
	        int[] location = new int[2];
	        shareLayout.getLocationOnScreen(location);
	        if (y < location[1])
	        {
	        	slideOut();
	        }

	    }

	    return super.dispatchTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		int nType = 0;
		// Ids map to targets 0 through 7; any other id returns without sharing.
		switch(v.getId())
		{
			case R.id.facebook_btn:
				nType = 0;
				break;
			case R.id.snapchat_btn:
				nType = 1;
				break;
			case R.id.instagram_btn:
				nType = 2;
				break;
			case R.id.whatsapp_btn:
				nType = 3;
				break;
			case R.id.twitter_btn:
				nType = 4;
				break;
			case R.id.messenger_btn:
					nType = 5;
				break;
			case R.id.line_btn:
				nType = 6;
				break;		
			case R.id.more_btn:
				nType = 7;
				break;			
			default:
				return;
		}
		ShareUtils.shareToTarget(nType);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

        statusBar = new StatusBarHelper(this);
        statusBar.setColor(ContextCompat.getColor(this, R.color.colorStatusBar));

		ShareUtils.init(this);
		
		setContentView(R.layout.share_dialog);
		closeButton = (ImageButton) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideOut();
			}
		});
		shareLayout = (LinearLayout) findViewById(R.id.share_linear_layout);
		findViewById(R.id.facebook_btn).setOnClickListener(this);
		findViewById(R.id.snapchat_btn).setOnClickListener(this);
		findViewById(R.id.instagram_btn).setOnClickListener(this);
		findViewById(R.id.whatsapp_btn).setOnClickListener(this);
		findViewById(R.id.twitter_btn).setOnClickListener(this);
		findViewById(R.id.messenger_btn).setOnClickListener(this);
		findViewById(R.id.line_btn).setOnClickListener(this);
		findViewById(R.id.more_btn).setOnClickListener(this);

        ((ImageView)findViewById(R.id.more_btn)).setColorFilter(ContextCompat.getColor(this, R.color.transparent));
    }

	@Override
	protected void onDestroy() {
		ShareUtils.release();

		if (statusBar != null) {
			statusBar.release();
			statusBar = null;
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

		// Each resume stops ShareUtils watching and slides the panel in. If shareSuccess changed
		// since it was last seen, the new value is stored and the panel slides straight out,
		// finishing the Activity.
		ShareUtils.stopWatching();
		slideIn();
		if (lastAdState != IuvApplication.shareSuccess) {
			lastAdState = IuvApplication.shareSuccess;
			slideOut();
		}
	}
}

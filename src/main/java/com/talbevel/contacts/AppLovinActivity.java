/*
 * Lets the user fetch and play a rewarded video ad through the AppLovin SDK, and separately stream
 * a video from a URL stored in string resources into an embedded VideoView. Pressing load creates
 * and preloads an incentivized interstitial, and a successful load swaps the load button for the
 * show button. Pressing show displays the ad only when the controller exists and reports an ad
 * ready. The ad's callbacks only log, apart from a new preload once the ad closes.
 */
package com.talbevel.contacts;

import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.applovin.adview.AppLovinIncentivizedInterstitial;

import app.utils.Toaster;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AppLovinActivity extends AppCompatActivity {
    /**
     * Tag shared by every Log.v call in the activity, including the ones inside the ad callbacks.
     */
    String TAG = "AppLovinActivity";
    private Button loadButton;
    private Button showButton;
    private VideoView videoView;
    /**
     * Null until the load button is first pressed, which is why showAd checks it before use.
     */
    private AppLovinIncentivizedInterstitial adController;
    private String videoUrl;

    /**
     * Runs at the end of onCreate, so the screen starts with only the load button visible.
     */
    private void showLoadButton() {
        loadButton.setVisibility(View.VISIBLE);
        showButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only from the adReceived callback, so the show button appears only after a preload
     * succeeds.
     */
    private void showShowButton() {
        loadButton.setVisibility(View.INVISIBLE);
        showButton.setVisibility(View.VISIBLE);
    }

    private void loadAd() {
        // Each load press builds a new controller and replaces the previous one, so showAd always
        // uses the most recent instance.
        adController = AppLovinIncentivizedInterstitial.create(getApplicationContext());
        adController.preload(new AppLovinAdLoadListener() {

            @Override
            public void adReceived(AppLovinAd ad) {
                Toaster.show(AppLovinActivity.this, "load success");
                showShowButton();
                Log.v(TAG, "video adReceived");
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                Toaster.show(AppLovinActivity.this, "load fail");
                Log.v(TAG, "video failedToReceiveAd");
            }
        });
    }

    /**
     * Does nothing unless adController is set (loadAd has run) and an ad is ready to display.
     * All callbacks below only log.
     */
    public void showAd(final Context context) {
        // get() is read straight away while the context parameter still holds a strong reference,
        // so it does not return null here.
        WeakReference<Context> wrContext = new WeakReference<Context>(context);
        if (adController != null && adController.isAdReadyToDisplay()) {
            adController.show(wrContext.get(), new AppLovinAdRewardListener() {
                @Override
                public void validationRequestFailed(AppLovinAd ad, int errorCode) {
                    Log.v(TAG
                            , "This method will be invoked if we were unable to contact AppLovin, therefore no ping will be heading to your server.");
                }

                @Override
                public void userRewardVerified(AppLovinAd ad, Map<String, String> map) {
                    Log.v(TAG
                            , "If you are using reward validation for incentivized videos, this method will be invoked if we contacted AppLovin successfully.");
                }

                @Override
                public void userOverQuota(AppLovinAd ad, Map<String, String> map) {
                    Log.v(TAG
                            , "This method will be invoked if the user has already received the maximum allocated rewards for the day.");
                }

                @Override
                public void userDeclined(AppLovinAd ad) {
                    Log.v(TAG
                            , "This method will be invoked if the user selected \"no\" when asked if they want to view an ad.");
                }

                @Override
                public void userRewardRejected(AppLovinAd ad, Map<String, String> map) {
                    Log.v(TAG
                            , "This method will be invoked if the user's reward was detected as fraudulent and not awarded.");
                }
            }, new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                    Log.v(TAG, "Triggered when a video stops playing in a video advertisement.");
                }

                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    Log.v(TAG, "Triggered when a video begins playing in a video advertisement.");
                }
            }, new AppLovinAdDisplayListener() {
                @Override
                public void adHidden(AppLovinAd ad) {
                    // Preloads the next ad with no listener, so the button visibility is not
                    // updated by this load; readiness is checked again the next time showAd runs.
                    adController.preload(null);
                    Log.v(TAG, "video A A rewarded video was closed.");
                }

                @Override
                public void adDisplayed(AppLovinAd ad) {
                    Log.v(TAG, "video A rewarded video is being displayed.");
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URL is read once here and parsed again on each press of the network video button.
        videoUrl = getString(R.string.video_url);
        setContentView(R.layout.activity_app_lovin);
        videoView = (VideoView) findViewById(R.id.video_view);
        loadButton = (Button) findViewById(R.id.btn_load);
        showButton = (Button) findViewById(R.id.btn_show);
        // Hidden before the listeners are attached; showLoadButton at the end sets the same state
        // and also makes the load button visible.
        showButton.setVisibility(View.INVISIBLE);
        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAd();
            }
        });
        showButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAd(AppLovinActivity.this);
            }
        });
        findViewById(R.id.btn_show_net).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(videoUrl);
                // Each press attaches a new MediaController, which gives the VideoView its
                // playback controls.
                videoView.setMediaController(new MediaController(AppLovinActivity.this));
                videoView.setVideoURI(uri);
                videoView.requestFocus();
                // Playback starts on the video view, independently of the ad controller and its
                // buttons.
                videoView.start();
            }
        });
        showLoadButton();
    }
}

package com.talbevel.contacts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ads.ExtraKeys;

import admodel.AdItem;

import adsdk.AdListener;
import adsdk.AdManager;

import com.talbevel.contacts.emoji.TryOutDialog;

import app.sharing.AnalyticsHelper;

import app.utils.RaldeTixUtils;
import app.sharing.Logger;

import java.text.NumberFormat;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen host for a rewarded ad. The caller learns of the reward only through the result code
 * that finish() sets, so the ad must report the reward before this activity closes.
 */
public class RewardAdActivity extends AppCompatActivity implements View.OnClickListener {


    private String tag = "RewardAdActivity";
    private String styleKey = "REWARD_TURNTABLE_NUM_ADVANCE";
    private int rewardType = 3;

    private AdManager adManager;
    private View adContainer;

    /**广告图片*/
    private ImageView advertisingImage;
    /**应用图标*/
    private ImageView appIconImage;
    /**应用名称*/
    private TextView appNameView;
    /**应用描述*/
    private TextView appDescriptionView;
    /**下载按钮*/
    private TextView downloadBtn;

    Random random;
    private int installedCount = 1000000;
    private TextView installedNumView;
    private boolean initialized = false;

    /**
     * Created on the main thread, so ticks posted from the Timer thread update the view on the UI
     * thread. Only message code 2 is handled.
     */
    private Handler countHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 2:
                    // nextInt(451) gives 0..450, so each tick adds 50..500. At one tick per 200 ms
                    // that is about 250..2,500 per second.
                    int n = random.nextInt(451)+50;
                    installedCount += n;
                    installedNumView.setText(numberFormat.format(installedCount));
                    break;
            }
        }
    };
    private Timer timer;
    private TimerTask timerTask;
    private NumberFormat numberFormat;

    private boolean rewarded;
    /**免费获得的表情包名*/
    private String packageName = null;
    /**是否已经应用了奖励*/
    private boolean rewardApplied;

    private void selectStyle(int type) {
        styleKey = type == 3 ? "REWARD_TURNTABLE_NUM_ADVANCE" : "REWARD_EMOJI_STYLE_ADVANCE";
    }


    private void bindViews() {
        advertisingImage = (ImageView) findViewById(R.id.advertising_iv);
        appIconImage = (ImageView) findViewById(R.id.app_icon_iv);
        appNameView = (TextView) findViewById(R.id.app_name_tv);
        appDescriptionView = (TextView) findViewById(R.id.app_description_tv);
        downloadBtn = (TextView) findViewById(R.id.download_btn);
        installedNumView = (TextView) findViewById(R.id.tv_installed_num);
        adContainer = findViewById(R.id.view_adh);
    }

    private void initHelpers() {
        random = new Random();
        adManager = new AdManager();
    }



    /**
     * Runs from onAdShown. Any earlier timer is cancelled first so that only one timer keeps
     * posting ticks.
     */
    private void startCounter() {
        // 初始值是 100万～1000万
        // 伪造数据，看起来像 一直在自增长
        installedCount = random.nextInt(9000000)+1000000;
        // Formats with the default locale's grouping, for example 1234567 shows as "1,234,567" in
        // English.
        numberFormat = NumberFormat.getInstance(); //通用
        installedNumView.setText(numberFormat.format(installedCount));

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                countHandler.sendEmptyMessage(2);
            }
        };

        // The first tick fires at once, then one every 200 ms until onDestroy cancels the timer.
        timer.schedule(timerTask, 0, 200);
    }


    /**
     * A result code is set only once the ad has reported a reward. Type 3 maps to 401, the code
     * TurntableActivity checks for.
     */
    @Override
    public void finish() {

        if (rewarded) {

            // 按奖励类型返回对应的结果码
            int type = -1;
            switch (rewardType) {
                case 0:
                    type = 101;
                    break;

                case 1:
                    type = 201;
                    break;

                case 2:
                    type = 301;
                    break;

                case 3:
                    type = 401;
                    break;
            }

            setResult(type);
        }

        super.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frame_close:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // requestWindowFeature must come before setContentView, which comes later in this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar

        // A missing extra falls back to 3, the turntable reward.
        rewardType = getIntent().getIntExtra(ExtraKeys.TYPE_EXTRA_KEY, 3);
        packageName = getIntent().getStringExtra(ExtraKeys.STYLE_EXTRA_KEY);

        Logger.log(tag, "免费获得的包名：" + packageName);

        // Must run before onResume, which reads styleKey as the placement key.
        selectStyle(rewardType);



        setContentView(R.layout.activity_reward_ad);

        findViewById(R.id.frame_close).setOnClickListener(this);


        bindViews();
        initHelpers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (adManager != null) {
            adManager.destroy();
            adManager = null;
        }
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

        // The listener is set and the ad loaded on every resume, so coming back to this screen
        // loads the ad again.
        if (adManager != null && adContainer != null) {

            adManager.setListener(new AdListener() {
                @Override
                public void onAdLoaded(View adView, AdItem adItem) {

                }

                @Override
                public void onAdError(View adView, AdItem adItem, Object adObject, String errorMessage) {
                }

                @Override
                public void onAdShown(View adView, AdItem adItem) {
                    startCounter();
                }

                @Override
                public void onAdRewarded(View adView, AdItem adItem) {
                    rewarded = true;
                }

                @Override
                public void onAdClicked(View adView, AdItem adItem) {
                }

                @Override
                public void onAdClosed(View adView, AdItem adItem) {
                }
            });
            adManager.setPlacementKey(styleKey).setEnabled(true).load(adContainer);
        }

        // rewarded is set by the ad callback, and the trial is applied on the next resume.
        // rewardApplied keeps later resumes from starting the trial twice.
        if (!rewardApplied && rewarded) {

            if (styleKey == "REWARD_EMOJI_STYLE_ADVANCE") {
                if (TextUtils.isEmpty(packageName)) {
                    // Used when the caller passed no package name.
                    packageName = RaldeTixUtils.pickDefaultStyle(this);
                }

                Log.v(tag, "获得的包名：" + packageName);

                RaldeTixUtils.startTryUse(this, packageName);
                new TryOutDialog(this, packageName);
                rewardApplied = true;
            }
        }
    }
}

/*
 * Runs a prize wheel: each tap on play picks a slot, spins the wheel image to that slot's angle,
 * and acts on the slot when the animation ends. Slots 0 to 2 open ADActivity, and slots 3 to 5
 * offer a discounted purchase through BillingManager, which this Activity hosts as its
 * BillingListener. A counter sets the pattern: a run of ad slots, then one purchase slot drawn
 * from those whose feature group is not enabled, then a longer run of ads. Billing results come
 * back through onActivityResult, and first-time purchases are reported to analytics.
 */
package com.talbevel.contacts;

import billing.Purchase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;

import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.sharing.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TurntableActivity extends AppCompatActivity implements View.OnClickListener,BillingManager.BillingListener{
    private String logTag = "TurntableActivity";
    /**
     * Static map filled in onCreate with each slot's wheel angle; every lookup in pickNextPrize
     * relies on it holding keys 0 to 5.
     */
    private static Map<Integer, Float> prizeAngles = new HashMap<>();
    private ImageView wheelView;
    private ImageView playButton;
    private ObjectAnimator spinAnimator;
    // 是否可以旋转
    private boolean canSpin = true;
    /**
     * Rebuilt on each prize round; it is created in onCreate, which must happen before the first
     * prize round because pickNextPrize adds to it without a null check.
     */
    private List<Integer> availablePrizes;
    /**
     * Ad spins left before the next prize round; onCreate sets it to adBase plus 0 to 3, so it
     * starts at 2 to 5.
     */
    private int adsRemaining = 2;
    private Random random;
    // 是否需要显示广告, 默认为true, 当达到 adsRemaining为0时 设置为false,然后开始抽礼包,抽中礼包后改为true
    private boolean showAdNext = true;
    // 广告次数基数, 默认为2, 实际次数在此基础上随机增加0到3
    private int adBase = 2;
    // 抽中的位置 0 1 2:广告, 3:wsp, 4:fb, 5:去广告
    private int prizeIndex = 0;

    /**
     * 1800 degrees is five full turns; it is multiplied by spinCount so that each target lies
     * beyond the previous one.
     */
    private static int spinStep = 1800;

    private BillingManager billing;

    private float targetAngle = 180;
    private int spinCount=0;
    private String prizeText;
    private String prizeType;

    /**
     * Builds a borderless dialog on a transparent window. Cancel only closes it, while OK closes
     * it, logs the click with prizeType and starts the purchase for the current prizeIndex.
     */
    private void showPrizeDialog(String content) {
        AnalyticsHelper.trackEventWithLabel(this, "turntable_buy_pop", prizeType);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_turntable_prize, null);

        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // 对话框内容
        TextView contentView = (TextView) view.findViewById(R.id.tv_dialog_content);
        contentView.setText(content);

        view.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        view.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                AnalyticsHelper.trackEventWithLabel(TurntableActivity.this, "turntable_buy_click_tobuy",prizeType); // 点击购买，点击购买打开商店，
                buyPrize();
            }
        });
    }

    /**
     * 初始化支付
     */
    private void initBilling(){
        // Feature flags are loaded before billing starts; pickNextPrize reads them to drop slots
        // whose feature group is enabled.
        FeatureFlags.loadFeatureFlags(this);
        billing = new BillingManager(this);
    }

    /**
     * 重置广告计数器,在广告次数达到后调用此方法重置变量
     */
    private void resetAdCounter(){
        // Each prize raises the base by one, so the ad runs grow longer: after the first prize
        // adBase is 3 and adsRemaining is 3 to 6, and after the second it is 4 to 7.
        adBase++;
        adsRemaining = adBase;
        adsRemaining += random.nextInt(4);
        showAdNext = true;
        Log.v(logTag,"需要显示 "+adsRemaining+" 次广告");
    }

    /**
     * 选择下一个奖品
     */
    private void pickNextPrize(){
        // Example with adsRemaining 2: the first two calls pick random ad slots and bring it to 0,
        // which ends the ad run. The third call picks a prize and resets the counter.
        if(showAdNext){
            // 显示广告
            prizeIndex = random.nextInt(3);
            targetAngle = prizeAngles.get(prizeIndex);
            adsRemaining--;
            if(adsRemaining <= 0){
                // 下一次开始抽奖
                showAdNext = false;
            }
        }else{
            // 开始抽奖机制
            // 清理数组
            if(availablePrizes != null) availablePrizes.clear();
            // 3, 4 and 5 are the wsp, fb and remove-ads slots; each is dropped when its feature
            // group flag is enabled.
            availablePrizes.add(3);
            availablePrizes.add(4);
            availablePrizes.add(5);
            if(FeatureFlags.isGroupTwoEnabled()){
                availablePrizes.remove(Integer.valueOf(3));
            }
            if(FeatureFlags.isGroupThreeEnabled()){
                availablePrizes.remove(Integer.valueOf(4));
            }
            if(FeatureFlags.isGroupOneEnabled()){
                availablePrizes.remove(Integer.valueOf(5));
            }
            // With every prize removed, an ad slot is picked and the counter is not reset.
            // showAdNext therefore stays false, and each later spin checks the flags again.
            if(availablePrizes.size() <= 0){
                // 奖品已兑换完
                prizeIndex = random.nextInt(3);
                targetAngle = prizeAngles.get(prizeIndex);
            }else{
                for(Integer index : availablePrizes){
                    Logger.debug(logTag,"剩下的商品 type: " + index);
                }
                int index = random.nextInt(availablePrizes.size());
                prizeIndex = availablePrizes.get(index);
                targetAngle = prizeAngles.get(prizeIndex);
                // 重置广告条件
                resetAdCounter();
            }
        }

    }

    private void spin(){
        // canSpin is false from the start of the animation to its end, so taps during a spin are
        // ignored.
        if(!canSpin) return;
        AnalyticsHelper.trackEvent(this, "turntable_play_click");
        spinCount++;
        pickNextPrize();
        if(spinAnimator != null){
            spinAnimator.cancel();
            spinAnimator=null;
        }

        Logger.debug(logTag,"旋转到 "+prizeIndex+" 角度"+targetAngle+ "  0 1 2:广告, 3:wsp ,4:fb , 5:去广告");
        // The rotation target is absolute. Example: a first spin to slot 0 targets 30 + 1800 =
        // 1830 and rests at 30 degrees; a second spin to slot 3 targets 90 + 3600 = 3690 and rests
        // at 90. Consecutive targets differ by at least 1800 - 300 = 1500 degrees, so the wheel
        // always turns forward.
        spinAnimator = ObjectAnimator.ofFloat(wheelView, "rotation", targetAngle + spinCount * spinStep).setDuration(3000);
        spinAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        spinAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // handlePrize runs after canSpin is restored and uses the prizeIndex chosen before
                // the spin.
                canSpin = true;
                // 结束旋转
                handlePrize();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                //开始旋转
                canSpin = false;
            }
        });
        spinAnimator.start();
    }

    /**
     * 处理商品
     */
    private void handlePrize(){
        // The prizeType set here is the analytics label that the dialog and onPurchaseResult use;
        // the dialog text inserts the prize name into a shared format string.
        switch (prizeIndex){
            case 0:
            case 1:
            case 2:{
                AnalyticsHelper.trackEvent(this, "turntable_ad_show");
                // 显示广告
                Intent intent = new Intent(this,ADActivity.class);
                intent.putExtra(MainActivity.EXTRA_FROM, 1);
                startActivity(intent);
                break;
            }
            case 3: {
                // wsp
                prizeType = "WSPEmoji";
                prizeText = String.format(getResources().getString(R.string.turn_table_prize_dialog_content_txt) ,
                        getResources().getString(R.string.iap_style_wsp));
                showPrizeDialog(prizeText);
                break;
            }
            case 4: {
                // fb
                prizeType = "FacebookEmoji";
                prizeText = String.format(getResources().getString(R.string.turn_table_prize_dialog_content_txt) ,
                        getResources().getString(R.string.iap_style_fb));
                showPrizeDialog(prizeText);
                break;
            }
            case 5: {
                // ad
                prizeType = "去广告";
                prizeText = String.format(getResources().getString(R.string.turn_table_prize_dialog_content_txt) ,
                        getResources().getString(R.string.str_menu_remove_ad));
                showPrizeDialog(prizeText);
                break;
            }
        }
    }

    private void buyPrize(){
        // Each prize slot maps to its discount SKU; the initial value covers any other index.
        String removeAdsSku = PurchaseConfig.wspStyleDiscountSku;;
        switch (prizeIndex){
            case 3:{
                removeAdsSku = PurchaseConfig.wspStyleDiscountSku;
                break;
            }
            case 4:{
                removeAdsSku = PurchaseConfig.fbStyleDiscountSku;
                break;
            }
            case 5:{
                removeAdsSku = PurchaseConfig.removeAdsDiscountSku;
                break;
            }

        }

        if (billing != null && !billing.isSubscriptionSupported()) {
            billing.launchPurchaseFlow(removeAdsSku, null);
        }
    }

    @Override
    public void onPurchaseResult(Purchase purchase, boolean alreadyOwned) {
        // Success is logged only when the matching discount flag is now set and the SKU was not
        // stored before, so an already-owned SKU is not counted again. Other SKUs are ignored.
        if (TextUtils.equals(PurchaseConfig.fbStyleDiscountSku, purchase.getSku())) {
            // 购买成功
            if (PurchaseConfig.fbStyleDiscountOwned && !alreadyOwned) {
                AnalyticsHelper.trackEventWithLabel(this, "turntable_buy_success",prizeType);
            }
        }else if (TextUtils.equals(PurchaseConfig.wspStyleDiscountSku, purchase.getSku())) {
            // 购买成功
            if (PurchaseConfig.wspStyleDiscountOwned && !alreadyOwned) {
                AnalyticsHelper.trackEventWithLabel(this, "turntable_buy_success",prizeType);
            }
        } else if (TextUtils.equals(PurchaseConfig.removeAdsDiscountSku, purchase.getSku())) {
            // 购买成功
            if (PurchaseConfig.removeAdsDiscountOwned && !alreadyOwned) {
                AnalyticsHelper.trackEventWithLabel(this, "turntable_buy_success",prizeType);
            }
        }
    }

    @Override
    public void onInventoryLoaded() {

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing sees the result first; the superclass sees it only when billing exists and did
        // not handle it.
        if (billing != null && !billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_close: {
                finish();
                break;
            }
            case R.id.iv_play: {
                // 旋转
                spin();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.trackEvent(this, "turntable_show");
        setContentView(R.layout.activity_turntable);
        findViewById(R.id.iv_close).setOnClickListener(this);
        wheelView = (ImageView) findViewById(R.id.iv_wheel);
        playButton = (ImageView) findViewById(R.id.iv_play);
        playButton.setOnClickListener(this);

        // Kinds alternate around the wheel at 120-degree steps: ads sit at 30, 150 and 270, and
        // prizes at 90, 210 and 330.
        prizeAngles.put(0, 30f);    // 广告
        prizeAngles.put(1, 150f);   // 广告
        prizeAngles.put(2, 270f); // 广告
        prizeAngles.put(3, 90f);  // wsp
        prizeAngles.put(4, 210f);  // fb
        prizeAngles.put(5, 330f); // 去广告
        random = new Random();
        // 初始化广告次数,默认为2次
        adsRemaining = adBase;
        // 在这个次数基础上增加随机次数
        adsRemaining += random.nextInt(4);
        Log.v(logTag,"需要显示 "+adsRemaining+" 次广告");
        availablePrizes = new ArrayList<>();
        initBilling();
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

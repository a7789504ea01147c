/*
 * Builds and shows a discount purchase dialog entirely in its constructor. It logs a pop event,
 * inflates the layout at full screen width and wires the buy and close buttons. It starts an
 * ObjectAnimator that drives setCountDown by reflection through a 24-hour countdown from a stored
 * first-open time, then fills four preview slots with emoji images from the chosen style package.
 * On dismiss, the context is cleared and a running countdown is cancelled.
 */
package com.talbevel.contacts.emoji;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.android.contacts.test.NeededForReflection;
import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.BillingManager;
import com.talbevel.contacts.PurchaseConfig;
import app.sharing.AnalyticsHelper;
import app.sharing.DateFormatter;
import app.sharing.DisplayUtils;
import app.sharing.Logger;
import app.sharing.MarketIntents;
import app.sharing.PrefUtils;
import app.sharing.ResourceUtils;

public class RaldeTixDiscountDialog implements DialogInterface.OnDismissListener{
    private Context context;
    private BillingManager purchaseListener;
    private String logTag = "BuyRaldeTixDialog";
    private Dialog dialog = null;
    /**
     * This default is always overwritten by the constructor argument.
     */
    private String styleKey = PurchaseConfig.fbStyleDiscountSku;
    private String styleName;
    private String discountSource;

    /**
     * Starts at 0, so a first value under one second does not rewrite the digit views.
     */
    private int lastCountDownSeconds = 0;
    /**
     * Four code strings, one per preview slot, used in array order.
     */
    public static final String[] emojiCodes = new String[]{"1f60a", "1f43c", "1f680", "1f381"};

    private TextView hoursTensView, hoursOnesView, minutesTensView, minutesOnesView, secondsTensView, secondsOnesView;
    ObjectAnimator countDownAnimator;
    TextView priceView;

    private boolean isSpecialOffer;
    /**
     * Created lazily on the first loop pass for the matching style package and reused for the
     * remaining codes.
     */
    private PackageEmojiProvider previewResolver;

    public RaldeTixDiscountDialog(Context context, String pkgName, String styleKey, BillingManager purchaseListener, String discountSource) {
        this.context = context;
        this.styleName = pkgName;
        this.styleKey = styleKey;
        this.purchaseListener = purchaseListener;
        this.discountSource = discountSource;
        AnalyticsHelper.trackEventWithLabel(this.context, "emoji_style_discount_pop", discountSource);
        // isSpecialOffer is resolved from the current ownership flags before any views are built.
        resolveDiscountFlag();
        init();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.dialog_buy_emoji_style, null);
        dialog.setContentView(view);
        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(this);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width =  DisplayUtils.getScreenWidth(this.context);
        dialogWindow.setAttributes(lp);
        dialog.show();
        View btnBuy = view.findViewById(R.id.btn_buy);

        priceView = (TextView) view.findViewById(R.id.tv_price);
        // Paint.setFlags replaces the whole flag set, so the price is drawn struck through with
        // only that flag set.
        priceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow is launched only when isSubscriptionSupported() is false;
                // otherwise the tap does nothing and the dialog stays open.
                if (purchaseListener != null && !purchaseListener.isSubscriptionSupported()) {
                    purchaseListener.launchPurchaseFlow(RaldeTixDiscountDialog.this.styleKey, null);
                    AnalyticsHelper.trackEventWithLabel(RaldeTixDiscountDialog.this.context, "emoji_style_discount_buy", RaldeTixDiscountDialog.this.discountSource);
                    RaldeTixDiscountDialog.this.dialog.dismiss();
                }
            }
        });

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.trackEventWithLabel(RaldeTixDiscountDialog.this.context, "emoji_style_discount_close", RaldeTixDiscountDialog.this.discountSource);
                RaldeTixDiscountDialog.this.dialog.dismiss();
            }
        });


        // Six single-digit views in order: hours tens and ones, minutes tens and ones, seconds
        // tens and ones.
        hoursTensView = (TextView) view.findViewById(R.id.tv_time1);
        hoursOnesView = (TextView) view.findViewById(R.id.tv_time2);
        minutesTensView = (TextView) view.findViewById(R.id.tv_time3);
        minutesOnesView = (TextView) view.findViewById(R.id.tv_time4);
        secondsTensView = (TextView) view.findViewById(R.id.tv_time5);
        secondsOnesView = (TextView) view.findViewById(R.id.tv_time6);

        // Defaults to now when nothing is stored, so the countdown starts at a full 24 hours;
        // nothing here writes this preference.
        long firstOpenTime = PrefUtils.getLongPref(context,"key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
        long curTime = System.currentTimeMillis();

        Logger.debug(logTag, "first open time " + DateFormatter.formatDateTime(firstOpenTime));
        Logger.debug(logTag, "curTime " + DateFormatter.formatDateTime(curTime));
        // Remaining milliseconds = firstOpenTime + 86,400,000 − now. For example, opened two hours
        // ago gives 79,200,000, which displays as 22:00:00.
        curTime = firstOpenTime + 24*60*60*1000 - curTime;
        Logger.debug(logTag, "curTime " + DateFormatter.formatDateTime(curTime));
        // The property name "countDown" makes the animator call setCountDown. Animating from the
        // remaining milliseconds to 0 over that same duration keeps the value equal to the real
        // remaining time; 24 hours in milliseconds fits in an int.
        countDownAnimator = ObjectAnimator.ofInt(this, "countDown", (int)curTime, 0).setDuration(curTime);
        // A linear interpolator makes the value fall evenly with elapsed time.
        countDownAnimator.setInterpolator(new LinearInterpolator());

        countDownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
//        start show
        countDownAnimator.start();

        // Previews are filled after the dialog is already showing.
        bindPreviews(view);
    }

    private void init() {
    }

    private void bindPreviews(View view) {

        TextView tvStyleName = (TextView) view.findViewById(R.id.tv_style_name);
        // 1.2 times the preview dimension, truncated to whole pixels.
        final int size = (int) (context.getResources().getDimensionPixelOffset(R.dimen.count_down_emoji_preview_size) * 1.2f);
        Context packageContext = context;
        final String pkgName = styleName;
        // Images are looked up inside the style package's own context when a package name is
        // given.
        if (!TextUtils.isEmpty(pkgName)) {
            packageContext = MarketIntents.getPackageContext(context, pkgName);
        }
        String pattern = "";

        if (TextUtils.equals(WhatsAppEmojiProvider.whatsAppPackage, pkgName)) {
            pattern = "";
        } else if (TextUtils.equals(FacebookEmojiProvider.facebookPackage, pkgName)) {
            pattern = FacebookEmojiProvider.resolvePattern(packageContext);
        }
        // If no package context is obtained, all four preview views keep their layout content.
        if (packageContext != null) {
            for (int i = 0; i < emojiCodes.length; i++) {
                // Offsets from R.id.tv_emoji_1 go 0, 1, 3, 4; offset 2 is skipped.
                int textViewId = R.id.tv_emoji_1 + i;
                String emojiCode = emojiCodes[i];
                if (i > 1) {
                    textViewId++;
                }
                final TextView textView = (TextView) view.findViewById(textViewId);
                String emojiName = null;
                String imgFormat = null;
                String src = null;

                if (TextUtils.equals(StyleOsEmojiProvider.styleOsPackage, pkgName)) {
                    // If construction throws NameNotFoundException, imgFormat stays null for this
                    // slot and the next pass tries to create the provider again.
                    if (previewResolver == null) {
                        try {
                            previewResolver = new StyleOsEmojiProvider(context);
                            imgFormat = previewResolver.toResourceName(emojiCode);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        imgFormat = previewResolver.toResourceName(emojiCode);
                    }
                } else if (TextUtils.equals(WhatsAppEmojiProvider.whatsAppPackage, pkgName)) {
                    tvStyleName.setText(context.getString(R.string.iap_style_wsp));
                    if (previewResolver == null) {
                        try {
                            previewResolver = new WhatsAppEmojiProvider(context);
                            imgFormat = previewResolver.toResourceName(emojiCode);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        imgFormat = previewResolver.toResourceName(emojiCode);
                    }
                } else if (TextUtils.equals(FacebookEmojiProvider.facebookPackage, pkgName)) {
                    tvStyleName.setText(context.getString(R.string.iap_style_fb));
                    // The fixed code in src is a fallback name, used only when the first lookup
                    // finds no resource.
                    imgFormat = String.format(pattern, emojiCode);
                    src = String.format(pattern, "1f61c");
                } else {
                    // Unrecognised packages show the emoji's name as text and no image.
                    emojiName = EmojiManager.getEmojiName(emojiCode);
                }


                Drawable drawable = null;
                if (imgFormat != null) {
                    int resId = ResourceUtils.getResourceId(packageContext, imgFormat, "drawable");
                    // getResourceId returning 0 means no resource with that name exists, which
                    // triggers the fallback lookup.
                    if (resId == 0 && src != null) {
                        resId = ResourceUtils.getResourceId(packageContext, src, "drawable");
                    }
                    if (resId != 0) {
                        drawable = ContextCompat.getDrawable(packageContext, resId);
                        // setCompoundDrawables uses the drawable's bounds as given, so the bounds
                        // must be set first.
                        drawable.setBounds(0, 0, size, size);
                    }
                }

                // In the image branches emojiName is null, so the text is cleared and only the
                // drawable shows.
                textView.setText(emojiName);
                textView.setCompoundDrawables(drawable, null, null, null);
            }
        }

    }

    /**
     * For either SKU of a style, isSpecialOffer becomes true when either that style's regular or
     * discount purchase is owned. For any other key it keeps its prior value, which is false on a
     * new instance.
     */
    private void resolveDiscountFlag() {
        if (PurchaseConfig.fbStyleSku.equals(styleKey) || PurchaseConfig.fbStyleDiscountSku.equals(styleKey)) {
            isSpecialOffer = PurchaseConfig.fbStyleOwned || PurchaseConfig.fbStyleDiscountOwned;
        }
        if (PurchaseConfig.wspStyleSku.equals(styleKey) || PurchaseConfig.wspStyleDiscountSku.equals(styleKey)) {
            isSpecialOffer = PurchaseConfig.wspStyleOwned || PurchaseConfig.wspStyleDiscountOwned;
        }
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        context = null;
        if (countDownAnimator.isRunning()) {
            countDownAnimator.cancel();
            countDownAnimator = null;
        }
    }

    /**
     * Reached through reflection as the animator's "countDown" property. The millisecond value is
     * reduced to seconds, and the digits are rewritten only when the whole second changes.
     * Example: 79,199,500 ms gives 79,199 s, which is 21 h, 59 min and 59 s, shown as 2 1 5 9 5 9.
     */
    @NeededForReflection
    public void setCountDown(int countDown){
        int seconds = countDown / 1000;
        if (lastCountDownSeconds != seconds) {
            lastCountDownSeconds = seconds;

            int hours = seconds / 60 / 60;

            int hoursTens = hours / 10;
            int hoursOnes = hours % 10;
            int minutesTens = (seconds / 60) % 60 / 10;
            int minutesOnes = (seconds / 60) % 60 % 10;
            int secondsTens = (seconds % 60) / 10;
            int secondsOnes = (seconds % 60) % 10;
            hoursTensView.setText("" + hoursTens);
            hoursOnesView.setText("" + hoursOnes);
            minutesTensView.setText("" + minutesTens);
            minutesOnesView.setText("" + minutesOnes);
            secondsTensView.setText("" + secondsTens);
            secondsOnesView.setText("" + secondsOnes);
        }
    }
}

/*
 * Shows a list of emoji styles whose host package can be resolved. Each row has a four-column
 * preview grid of that style's emoji and a checkable label. Tapping a free or owned style saves it
 * through EmojiConfig2 and tells the OnStyleSelectListener. Tapping either paid style
 * (whatsAppPackage or facebookPackage) while it is not owned starts a discount flow instead. That
 * flow stores its start time in shared preferences, shows a discount panel with a live countdown
 * animated by ObjectAnimator, and then launches a discounted or full-price purchase through
 * BillingManager. Each row's preview uses an inner adapter that loads emoji drawables from the
 * style package's own resources.
 */
package app.contacts;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.android.contacts.test.NeededForReflection;
import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.BillingManager;
import com.talbevel.contacts.PurchaseConfig;
import com.talbevel.contacts.emoji.EmojiConfig2;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.FacebookEmojiProvider;
import com.talbevel.contacts.emoji.PackageEmojiProvider;
import com.talbevel.contacts.emoji.StyleOsEmojiProvider;
import com.talbevel.contacts.emoji.WhatsAppEmojiProvider;

import app.sharing.AnalyticsHelper;
import app.sharing.MarketIntents;
import app.sharing.PrefUtils;
import app.sharing.ResourceUtils;

import java.util.ArrayList;

/**
 * styleNames is assigned only in the constructor, so getItemCount and every position passed to the
 * holders index into the list built there.
 */
public class RaldeTixAdapter extends RecyclerView.Adapter {
    private OnStyleSelectListener listener;
    /**
     * Holds the package names from the first column of EmojiConfig2.providerTable, in table order,
     * keeping only rows that resolved; an empty name stands for the app's own context.
     */
    private ArrayList<String> styleNames = null;
    private Context context;
    private String tag = "RaldeTixAdapter";
    /**
     * May be null; each purchase path checks it before launching a flow.
     */
    private BillingManager billing;

    /**
     * onStyleChanged fires after a different style has been saved; onStyleReselected fires when
     * the tapped style is already the current one.
     */
    public interface OnStyleSelectListener{
        void onStyleChanged();
        void onStyleReselected();
    }

    public RaldeTixAdapter(Context app, BillingManager billing, OnStyleSelectListener listener) {
        context = app;
        styleNames = loadInstalledStyles(context);
        this.billing = billing;
        this.listener = listener;
    }

    /**
     * Walks providerTable row by row and keeps a row's package name when a Context can be obtained
     * for it. An empty package name keeps the caller's context, so that row is always kept.
     * Duplicate names in the table would appear twice in the result.
     */
    public static ArrayList<String> loadInstalledStyles(Context context) {
        ArrayList<String> installs = new ArrayList<String>();
        for (int i = 0, size = EmojiConfig2.providerTable.length; i < size; i++) {
            String packName = EmojiConfig2.providerTable[i][0];
            Context hostContext = context;
            if (!TextUtils.isEmpty(packName))
                hostContext = MarketIntents.getPackageContext(context, packName);
            // A null context from getPackageContext drops this row from the list.
            if (hostContext != null) {
                installs.add(packName);
            }
        }
        return installs;
    }

    @Override
    public int getItemCount() {
        return styleNames.size();
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches item views itself.
     */
    public StyleViewHolder createStyleHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_raldetix_recyclerview, parent, false);
        return new StyleViewHolder(v);
    }

    public void bindStyle(StyleViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStyleHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStyle((StyleViewHolder) holder, position);
    }

    /**
     * Holds the views of one style row plus its discount state (discountMode, lastSeconds,
     * countDownAnimator); this state belongs to the holder object, so it moves with the holder
     * when RecyclerView reuses it for another position.
     */
    class StyleViewHolder extends RecyclerView.ViewHolder {
        RecyclerView emojiList;
        EmojiListAdapter emojiAdapter;
        TextView buyButton;
        AppCompatCheckedTextView checkText;
        TextView countDownText;
        /**
         * Six single-digit views inside the discount panel that together show HH:MM:SS.
         */
        TextView hourTens, hourOnes, minuteTens, minuteOnes, secondTens, secondOnes;
        View discountView;
        View closeButton;
        ObjectAnimator countDownAnimator;
        View maskingView;
        /**
         * The whole second last rendered; setCountDown returns early for animator frames that fall
         * within the same second.
         */
        private int lastSeconds = 0;

        /**
         * Set to true once the discount buy button has been shown for this holder; while true, a
         * tap on a locked paid style buys the discounted SKU.
         */
        private boolean discountMode = false;
        /**
         * Analytics label reported by closeDiscount; bind sets it for the two paid styles.
         */
        String statsSource = "EmojilistWSP";

        public StyleViewHolder(View v) {
            super(v);
            emojiList = (RecyclerView) v.findViewById(R.id.item_recyclerview);
            // Four columns; bindEmoji relies on this when it gives only positions divisible by 4 a
            // left padding.
            emojiList.setLayoutManager(new GridLayoutManager(context, 4));
            discountView = v.findViewById(R.id.relative_discount_view);
            closeButton = v.findViewById(R.id.btn_close);

            hourTens = (TextView) v.findViewById(R.id.tv_time1);
            hourOnes = (TextView) v.findViewById(R.id.tv_time2);
            minuteTens = (TextView) v.findViewById(R.id.tv_time3);
            minuteOnes = (TextView) v.findViewById(R.id.tv_time4);
            secondTens = (TextView) v.findViewById(R.id.tv_time5);
            secondOnes = (TextView) v.findViewById(R.id.tv_time6);

            maskingView = v.findViewById(R.id.frame_masking);
            countDownText = (TextView) v.findViewById(R.id.tv_count_down);
            checkText = (AppCompatCheckedTextView) v.findViewById(R.id.check_text_view);
            buyButton = (TextView) v.findViewById(R.id.tv_buy);
        }

        /**
         * For a locked paid style, the first tap ever stores the current time as the discount
         * start. After that, a holder in discountMode launches the discounted SKU. If the window
         * has elapsed, the full-price SKU is launched; otherwise the discount panel opens. For
         * example, a first tap finds an elapsed time near 0, opens the panel and sets
         * discountMode, so the next tap starts the discounted purchase.
         */
        private void onStyleClicked(final int position, final StyleViewHolder holder) {
            String styleId = styleNames.get(position);
            if (WhatsAppEmojiProvider.whatsAppPackage.equals(styleId)) {
                if (PurchaseConfig.wspStyleOwned || PurchaseConfig.wspStyleDiscountOwned) {
                    selectStyle(styleId);
                } else {
                    // Both paid styles read and write the same preference keys, so a single
                    // discount timer covers them both.
                    boolean firstOpen = PrefUtils.getBooleanPref(context, "key_buy_emoji_style_discount_first_open", false);
                    if(!firstOpen){
                        PrefUtils.setBooleanPref(context, "key_buy_emoji_style_discount_first_open", true);
                        PrefUtils.setLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                    }
                    // The now-default applies only when no time is stored; after the block above,
                    // a time is always stored.
                    long discountOpenTime = PrefUtils.getLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                    if(discountMode){
                        // A purchase starts only when billing exists and isSubscriptionSupported()
                        // returns false; in any other case the tap has no effect.
                        if (billing != null && !billing.isSubscriptionSupported()) {
                            billing.launchPurchaseFlow(PurchaseConfig.wspStyleDiscountSku, null);
                            AnalyticsHelper.trackEventWithLabel(context,"emoji_style_discount_buy", "EmojilistWSP");
                        }
                    }else if(System.currentTimeMillis() - discountOpenTime > PurchaseConfig.discountWindowMillis){
                        if (billing != null && !billing.isSubscriptionSupported()) {
                            billing.launchPurchaseFlow(PurchaseConfig.wspStyleSku, null);
                            AnalyticsHelper.trackEventWithLabel(context,"emoji_style_direct_buy_pop", "EmojilistWSP");
                        }
                    }else{
                        holder.showDiscount("EmojilistWSP");
                    }
                }
            } else if(FacebookEmojiProvider.facebookPackage.equals(styleId)) {
                if (PurchaseConfig.fbStyleOwned || PurchaseConfig.fbStyleDiscountOwned) {
                    selectStyle(styleId);
                } else {
                    boolean firstOpen = PrefUtils.getBooleanPref(context, "key_buy_emoji_style_discount_first_open", false);
                    if(!firstOpen){
                        PrefUtils.setBooleanPref(context, "key_buy_emoji_style_discount_first_open", true);
                        PrefUtils.setLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                    }
                    long discountOpenTime = PrefUtils.getLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                    if(discountMode){
                        if (billing != null && !billing.isSubscriptionSupported()) {
                            billing.launchPurchaseFlow(PurchaseConfig.fbStyleDiscountSku, null);
                            AnalyticsHelper.trackEventWithLabel(context,"emoji_style_discount_buy", "EmojilistFacebook");
                        }
                    }else if(System.currentTimeMillis() - discountOpenTime > PurchaseConfig.discountWindowMillis){
                        if (billing != null && !billing.isSubscriptionSupported()) {
                            billing.launchPurchaseFlow(PurchaseConfig.fbStyleSku, null);
                            AnalyticsHelper.trackEventWithLabel(context,"emoji_style_direct_buy_pop", "EmojilistFacebook");
                        }
                    }else{
                        holder.showDiscount("EmojilistFacebook");
                    }
                }
            }else{
                // Every other style, including the empty id for the app's own set, is selected
                // without a purchase check.
                selectStyle(styleId);
            }
        }

        /**
         * Compares the tapped id with the saved style. A different id is written both as the style
         * and as the "raldetix_dialog" emoji package before onStyleChanged fires; an equal id only
         * fires onStyleReselected.
         */
        private void selectStyle(String styleId){
            String currentStyleId = EmojiConfig2.getRaldeTix(context);
            // getRaldeTix must give a non-null value here.
            if(!currentStyleId.equals(styleId)) {
                EmojiConfig2.saveRaldeTix(context, styleId);
                EmojiConfig2.saveEmojiPackage(context, "raldetix_dialog", styleId);
                if (listener != null) {
                    listener.onStyleChanged();
                }
            }else{
                if(listener != null){
                    listener.onStyleReselected();
                }
            }
        }

        /**
         * Sets discountMode after starting the countdown, so the next tap on this row goes to the
         * discounted purchase; statsOriginSource is only the analytics label.
         */
        public void showDiscount(String statsOriginSource){
            discountView.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);
            startCountDown();
            discountMode = true;
            AnalyticsHelper.trackEventWithLabel(context,"emoji_style_discount_pop", statsOriginSource);
        }

        /**
         * Rebuilds the preview adapter on every bind. The label comes from column 1 of the
         * providerTable row whose package matches this item. A locked paid style gets a
         * shopping-cart mark, and if its discount timer is still running, the buy button, masking
         * view and countdown appear, but not the discount panel.
         */
        public void bind(final int position) {
            emojiAdapter = new EmojiListAdapter(context, position);
            emojiList.setAdapter(emojiAdapter);
            String currentStyle = EmojiConfig2.getRaldeTix(context);
            String itemStyle = styleNames.get(position);
            // Falls back to the first table row when no row matches itemStyle.
            String[] provider = EmojiConfig2.providerTable[0];
            for(int i = 0, len = EmojiConfig2.providerTable.length; i < len; i++){
                if(TextUtils.equals(EmojiConfig2.providerTable[i][0], itemStyle)){
                    provider = EmojiConfig2.providerTable[i];
                    break;
                }
            }

            // Resets the check mark on every bind because a reused holder may still carry the cart
            // icon from a paid row.
            checkText.setCheckMarkDrawable(R.drawable.emoji_style_checkbox);
            checkText.setCheckMarkDrawable(R.drawable.emoji_style_checkbox);

            if(WhatsAppEmojiProvider.whatsAppPackage.equals(itemStyle)){
                statsSource = "EmojilistWSP";
                if(!(PurchaseConfig.wspStyleOwned || PurchaseConfig.wspStyleDiscountOwned)){
                    boolean firstOpen = PrefUtils.getBooleanPref(context, "key_buy_emoji_style_discount_first_open", false);
                    if(firstOpen) {
                        long discountOpenTime = PrefUtils.getLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                        // The window is inclusive: the discount UI still shows when the elapsed
                        // time exactly equals discountWindowMillis.
                        if (System.currentTimeMillis() - discountOpenTime <= PurchaseConfig.discountWindowMillis) {
                            buyButton.setVisibility(View.VISIBLE);
                            maskingView.setVisibility(View.VISIBLE);
                            startCountDown();
                            discountMode = true;
                        }
                    }
                    checkText.setCheckMarkDrawable(R.mipmap.shopping_cart);
                }
            }

            if(FacebookEmojiProvider.facebookPackage.equals(itemStyle)){
                statsSource = "EmojilistFacebook";
                if(!(PurchaseConfig.fbStyleOwned || PurchaseConfig.fbStyleDiscountOwned)){
                    boolean firstOpen = PrefUtils.getBooleanPref(context, "key_buy_emoji_style_discount_first_open", false);
                    if(firstOpen) {
                        long discountOpenTime = PrefUtils.getLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                        if (System.currentTimeMillis() - discountOpenTime <= PurchaseConfig.discountWindowMillis) {
                            buyButton.setVisibility(View.VISIBLE);
                            maskingView.setVisibility(View.VISIBLE);
                            startCountDown();
                            discountMode = true;
                        }
                    }
                    checkText.setCheckMarkDrawable(R.mipmap.shopping_cart);
                }

            }

            checkText.setText(provider[1]);
            // TextUtils.equals treats two nulls as equal, so the check mark follows a plain string
            // match against the saved style.
            if (!TextUtils.equals(itemStyle, currentStyle)) {
                checkText.setChecked(false);
            } else {
                checkText.setChecked(true);
            }
            // Both listeners capture this bind's position, and binding again replaces them.
            checkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onStyleClicked(position, StyleViewHolder.this);
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    closeDiscount();
                }
            });
        }

        // Driven by the countdown animator through the "countDown" property.
        @NeededForReflection
        public void setCountDown(int time) {
            // time is in milliseconds and is truncated to whole seconds. For example, 3,725,400 ms
            // gives 3725 s: hours 3725/3600 = 1 gives "0","1", minutes 3725/60 % 60 = 2 gives
            // "0","2", seconds 3725 % 60 = 5 gives "0","5", so the label shows 01:02:05.
            int seconds = time / 1000;
            // lastSeconds starts at 0, so the first frames under one second are skipped until the
            // value changes.
            if(lastSeconds != seconds){
                lastSeconds = seconds;
            }else{
                return;
            }
            String hourTensDigit = "" + seconds / 60 / 60 / 10;
            String hourOnesDigit = "" + seconds / 60 / 60 % 10;
            String minuteTensDigit = "" + seconds / 60 % 60 / 10;
            String minuteOnesDigit = "" + seconds / 60 % 60 % 10;
            String secondTensDigit = "" + seconds % 60 / 10;
            String secondOnesDigit = "" + seconds % 60 % 10;
            // The digit views update only while the discount panel is visible; the single-line
            // countdown label is checked on its own.
            if(discountView.getVisibility() == View.VISIBLE){
                hourTens.setText(hourTensDigit);
                hourOnes.setText(hourOnesDigit);
                minuteTens.setText(minuteTensDigit);
                minuteOnes.setText(minuteOnesDigit);
                secondTens.setText(secondTensDigit);
                secondOnes.setText(secondOnesDigit);
            }
            if(countDownText.getVisibility() == View.VISIBLE) {
                countDownText.setText("" + hourTensDigit+hourOnesDigit+":"+minuteTensDigit+minuteOnesDigit+":"+secondTensDigit+secondOnesDigit);
            }
        }

        /**
         * Hides the panel and shows the masking view but leaves discountMode set, so a later tap
         * on this row still launches the discounted purchase.
         */
        public void closeDiscount(){
            discountView.setVisibility(View.GONE);
            maskingView.setVisibility(View.VISIBLE);
            if(countDownAnimator != null){
            }
            AnalyticsHelper.trackEventWithLabel(context,"emoji_style_discount_close", statsSource);
        }

        public void startCountDown() {
            // With no stored open time the default is now, which makes the countdown a full 24
            // hours.
            long discountOpenTime = PrefUtils.getLongPref(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
            // Remaining part of a 24-hour countdown since the discount was first opened.
            long duration = 86400000L - (System.currentTimeMillis() - discountOpenTime);
            // The "countDown" property maps to setCountDown through reflection. For example, a
            // discount opened 2 hours ago gives 86,400,000 − 7,200,000 = 79,200,000 ms, so the
            // value runs from 79,200,000 to 0 over that same time and the display goes from
            // 22:00:00 to 00:00:00.
            countDownAnimator = ObjectAnimator.ofInt(StyleViewHolder.this, "countDown", (int) duration, 0).setDuration(duration);
            // Linear timing makes the value fall by one second for each second of real time, so
            // the displayed time stays correct.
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
            countDownAnimator.start();
        }
    }

    /**
     * Previews one style by listing every code in EmojiConfig2.unicodeCodes and drawing each one
     * from that style's package resources, or as plain text for styles without an image provider.
     */
    class EmojiListAdapter extends RecyclerView.Adapter{
        int previewSize;
        Context context;
        String styleId;
        private int paddingLeft;
        private PackageEmojiProvider emojiProvider;
        String pattern = "";

        public EmojiListAdapter(Context app, int position){
            paddingLeft = app.getResources().getDimensionPixelOffset(R.dimen.raldetix_emojilist_emoji_padding);
            // The dimension is scaled by 1.2 and used as the square bounds of each preview
            // drawable.
            previewSize = (int) (RaldeTixAdapter.this.context.getResources().getDimensionPixelOffset(R.dimen.raldetix_emojilist_emoji_preview_size)*1.2f);
            context = app;
            styleId = styleNames.get(position);
            // A non-empty id switches to that package's context so its drawables can be looked up;
            // if that yields null, bindEmoji leaves every row unchanged.
            if(!TextUtils.isEmpty(styleId)){
                context = MarketIntents.getPackageContext(app, styleId);
            }
            if(TextUtils.equals(WhatsAppEmojiProvider.whatsAppPackage, styleId)){

            }else if(TextUtils.equals(FacebookEmojiProvider.facebookPackage, styleId)){
                // This pattern is later filled with each emoji code by String.format to build a
                // drawable resource name.
                pattern = FacebookEmojiProvider.resolvePattern(context);
            }
        }

        @Override
        public int getItemCount() {
            return EmojiConfig2.unicodeCodes.length;
        }

        public EmojiViewHolder createEmojiHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(RaldeTixAdapter.this.context);
            View v = inflater.inflate(R.layout.item_raldetix_emoji, parent, false);
            return new EmojiViewHolder(v);
        }

        /**
         * Picks a drawable name by style. The two provider classes map the code through
         * toResourceName, the pattern style formats the code into its pattern with a fixed
         * fallback name, and any other style sets unicode text from EmojiManager instead.
         */
        public void bindEmoji(EmojiViewHolder holder, int position) {
            if(context != null) {
                String code = EmojiConfig2.unicodeCodes[position];
                String packEmojiResourceName = null;
                String packEmojiResourceNameAlt = null;
                String unicode = null;
                if (TextUtils.equals(StyleOsEmojiProvider.styleOsPackage, styleId)) {
                    try {
                        // The provider is created on the first bind and reused afterwards; a
                        // NameNotFoundException leaves the name null, so that cell gets no image.
                        if (emojiProvider == null) {
                            emojiProvider = new StyleOsEmojiProvider(RaldeTixAdapter.this.context);
                            packEmojiResourceName = emojiProvider.toResourceName(code);
                        } else {
                            packEmojiResourceName = emojiProvider.toResourceName(code);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                } else if (TextUtils.equals(WhatsAppEmojiProvider.whatsAppPackage, styleId)) {
                    try {
                        if (emojiProvider == null) {
                            emojiProvider = new WhatsAppEmojiProvider(RaldeTixAdapter.this.context);
                            packEmojiResourceName = emojiProvider.toResourceName(code);
                        } else {
                            packEmojiResourceName = emojiProvider.toResourceName(code);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }else if(TextUtils.equals(FacebookEmojiProvider.facebookPackage, styleId)) {
                    packEmojiResourceName = String.format(pattern, code);
                    // A fallback name built from one fixed code, tried only when the code's own
                    // drawable is not found.
                    packEmojiResourceNameAlt = String.format(pattern, "1f61c");
                }else{
                    unicode = EmojiManager.getEmojiName(code);
                }
                Drawable drawable = null;
                if(packEmojiResourceName != null){
                    int imgId = ResourceUtils.getResourceId(context, packEmojiResourceName, "drawable");
                    // A resource id of 0 is treated as not found.
                    if(imgId == 0 && packEmojiResourceNameAlt != null){
                        imgId = ResourceUtils.getResourceId(context, packEmojiResourceNameAlt, "drawable");
                    }
                    if(imgId != 0) {
                        drawable = ContextCompat.getDrawable(context, imgId);
                        // Bounds must be set because setCompoundDrawables, unlike the
                        // intrinsic-bounds variant, draws with the drawable's current bounds.
                        drawable.setBounds(0, 0, previewSize, previewSize);
                    }
                }
                // Only the first cell of each four-column row gets left padding; the others are
                // reset to zero because cells are reused.
                if(position % 4 == 0){
                    holder.emojiView.setPadding(paddingLeft, 0, 0, 0);
                }else{
                    holder.emojiView.setPadding(0, 0, 0, 0);
                }
                // Setting both every time clears stale content from a reused cell: image styles
                // get null text and text styles get a null drawable.
                holder.emojiView.setText(unicode);
                holder.emojiView.setCompoundDrawables(drawable, null, null, null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEmojiHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEmoji((EmojiViewHolder)holder, position);
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder{
            TextView emojiView;

            public EmojiViewHolder(View v) {
                super(v);
                emojiView = (TextView) v.findViewById(R.id.tv_emoji);
            }

        }
    }

    /**
     * After this call, taps still save the selected style, but no callback fires.
     */
    public void clearListener(){
        listener = null;
    }
}

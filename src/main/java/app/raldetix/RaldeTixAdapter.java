/*
 * Shows a RecyclerView list of emoji styles, one row per EmojiStyleItem, and each row holds a
 * four-column grid that previews every entry of RaldeTixManager.EMOJIS drawn from that style's
 * package. Unless PurchaseState reports ad-free, one native ad row sits at adapter position 1.
 * Binding a row marks the package RaldeTixManager reports as selected. Tapping a row either
 * selects that style and reports it to OnStyleChangeListener, or, for the SecondaryEmojiProvider
 * and FacebookRaldeTix packages when not bought, runs a purchase flow through PurchaseHelper. That
 * flow shares two preference keys across all rows, a first-open flag and an open time, from which
 * a 24-hour countdown and the AppConfig.expiryMs discount window are computed; release drops the
 * listener and destroys the shared AdManager.
 */
package app.raldetix;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.android.contacts.test.NeededForReflection;
import com.talbevel.contacts.AppConfig;
import com.talbevel.contacts.PurchaseHelper;
import com.talbevel.contacts.R;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiProvider;
import com.talbevel.contacts.emoji.RaldeTixManager;
import com.talbevel.contacts.emoji.FacebookRaldeTix;
import com.talbevel.contacts.emoji.PackageEmojiProvider;
import com.talbevel.contacts.emoji.SecondaryEmojiProvider;

import app.ads.AdManager;
import app.utils.Analytics;
import app.utils.AppUtils;
import app.utils.RaldeTixUtils;
import app.utils.PreferenceUtils;
import app.utils.ResUtils;

import app.model.EmojiStyleItem;
import app.purchase.PurchaseState;

import java.util.ArrayList;
import java.util.List;

public class RaldeTixAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private String tag = "RaldeTixAdapter";
    private List<EmojiStyleItem> items;
    private Context context;
    private PurchaseHelper purchaseHelper;
    private AdManager adManager;

    /**
     * Number of ad rows added to the item count: 0 when ad-free, 1 otherwise; onCreateViewHolder
     * sets it to 1 again on the non-ad-free path.
     */
    private int adCount = 0;
    /**
     * The two view types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private int viewTypeItem = 1;
    private int viewTypeAd = 2;
    /**
     * Read once in the constructor, so the ad row and the position mapping stay fixed for the
     * adapter's lifetime.
     */
    private boolean isAdFree = false;
    /**
     * selectStyle calls onStyleChanged after it stores a different package, and onStyleUnchanged
     * when the tapped package is already selected.
     */
    public static interface OnStyleChangeListener {
        void onStyleChanged();
        void onStyleUnchanged();
    }

    /**
     * One style row: its own preview grid adapter, the buy and select controls, a discount panel
     * with six digit views, and the ObjectAnimator that drives the countdown.
     */
    class EmojiListViewHolder extends RecyclerView.ViewHolder {
        RecyclerView emojiRecycler;
        EmojiListAdapter emojiAdapter;
        AppCompatCheckedTextView buyCheckBox;
        View selectedClickView;
        View selectedView;
        View discountView;
        View closeButton;
        ImageView trialIcon;
        TextView hourTens;
        TextView hourOnes;
        TextView minuteTens;
        TextView minuteOnes;
        TextView secondTens;
        TextView secondOnes;
        TextView buyText;
        TextView countDownText;
        View maskView;
        ObjectAnimator countDownAnimator;

        /**
         * Last whole second written by setCountDown, so the text views change at most once per
         * second although the animator calls the setter every frame.
         */
        private int lastSecond = 0;
        private boolean isDiscountShown = false;
        /**
         * Default analytics source; bind overwrites it for the two paid packages and closeDiscount
         * logs it.
         */
        String eventSource = "EmojilistWSP";

        public EmojiListViewHolder(View itemView) {
            super(itemView);
            emojiRecycler = (RecyclerView) itemView.findViewById(R.id.item_recyclerview);
            // Four columns, matching bindEmoji, which pads the cell at the start of each grid row
            // (position % 4 == 0).
            emojiRecycler.setLayoutManager(new GridLayoutManager(context,4));
            discountView = itemView.findViewById(R.id.relative_discount_view);
            discountView.setVisibility(View.GONE);
            closeButton = itemView.findViewById(R.id.btn_close);
            hourTens = (TextView) itemView.findViewById(R.id.tv_time1);
            hourOnes = (TextView) itemView.findViewById(R.id.tv_time2);
            minuteTens = (TextView) itemView.findViewById(R.id.tv_time3);
            minuteOnes = (TextView) itemView.findViewById(R.id.tv_time4);
            secondTens = (TextView) itemView.findViewById(R.id.tv_time5);
            secondOnes = (TextView) itemView.findViewById(R.id.tv_time6);
            maskView = itemView.findViewById(R.id.frame_masking);
            maskView.setVisibility(View.GONE);
            countDownText = (TextView) itemView.findViewById(R.id.tv_count_down);

            buyCheckBox = (AppCompatCheckedTextView) itemView.findViewById(R.id.check_text_view);
            buyText = (TextView) itemView.findViewById(R.id.tv_buy);
            selectedView = itemView.findViewById(R.id.view_selected);
            selectedView.setVisibility(View.INVISIBLE);
            selectedClickView = itemView.findViewById(R.id.view_selected_click);
            trialIcon = (ImageView)itemView.findViewById(R.id.iv_trial);
            // Starts hidden; bind only ever makes it visible, for a style RaldeTixUtils reports as
            // in trial use.
            trialIcon.setVisibility(View.GONE);
        }

        /**
         * check is true only for a tap on buyCheckBox; a tap on selectedClickView never starts a
         * purchase. A paid style that has not been bought can only be selected while
         * RaldeTixUtils reports it as in trial use.
         */
        private void handleClick(int position, EmojiListViewHolder holder, View view) {
            int id = view.getId();
            boolean check = false;
            if (id == R.id.check_text_view) {
                check = true;
            }

            // position is the style index that bind received, so the ad row offset has already
            // been removed.
            String pkn = items.get(position).getPkn();
            if (SecondaryEmojiProvider.PACKAGE_NAME.equals(pkn)) {
                // A bought style, full or discounted, is selected on any tap, with no purchase
                // flow.
                if (AppConfig.whatsappStylePurchased || AppConfig.whatsappStyleDiscountPurchased) {
                    selectStyle(pkn);
                    return;
                }

                if (!check) {//1.未购买不可选择
                    // For an unbought style, a select tap does something only during trial use;
                    // otherwise nothing is stored and no listener callback fires.
                    if (RaldeTixUtils.isTryUsing(context, pkn)) {
                        selectStyle(pkn);//已试用可选择
                    }
                } else {
                    /**设置购买区, 开启discount对比基准键值*/
                    if (!PreferenceUtils.getBoolean(context, "key_buy_emoji_style_discount_first_open", false)) {
                        // The open time is written only on the first buy tap, so later taps keep
                        // it. The keys are shared by both paid packages, so the window counts from
                        // the first buy tap on either of them.
                        if (check) {
                            PreferenceUtils.putBoolean(context, "key_buy_emoji_style_discount_first_open", true);
                            PreferenceUtils.putLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                        }
                    }

                    // If the key was missing it was just written above, so the current-time
                    // default matters only if that write did not take.
                    long openTime = PreferenceUtils.getLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());

                    // Branches are tried in this order: panel already shown means buy the
                    // discounted SKU; window elapsed means buy the full SKU; otherwise show the
                    // panel. Example: first buy tap gives openTime = now, elapsed 0 is within
                    // expiryMs, panel not shown, so showDiscount runs; the next buy tap takes the
                    // discount branch.
                    if (isDiscountShown) {  //4.discount且有时间 之内
                        // Purchase starts only when a helper was passed in and it reports nothing
                        // purchased.
                        if (purchaseHelper != null && !purchaseHelper.isPurchased()){
                            purchaseHelper.purchase(AppConfig.skuStyleWhatsappDiscount, null);
                            Analytics.logEvent(context, "emoji_style_discount_buy", "EmojilistWSP");
                        }
                    } else if (System.currentTimeMillis() - openTime > AppConfig.expiryMs) { //2. 时间已过期
                        if (purchaseHelper != null && !purchaseHelper.isPurchased()){
                            purchaseHelper.purchase(AppConfig.skuStyleWhatsapp, null);
                            Analytics.logEvent(context, "emoji_style_direct_buy_pop", "EmojilistWSP");
                        }
                    } else { //3.未discount且有时间之内
                        holder.showDiscount("EmojilistWSP");
                    }
                }
            } else if (FacebookRaldeTix.PACKAGE_NAME.equals(pkn)) {
                // Same flow as the branch above, using the Fb SKUs and the "EmojilistFacebook"
                // event source.
                if (AppConfig.facebookStylePurchased || AppConfig.facebookStyleDiscountPurchased) {
                    selectStyle(pkn);
                    return;
                }

                if (!check) {//1.未购买不可选择
                    if (RaldeTixUtils.isTryUsing(context, pkn)) {
                        selectStyle(pkn);//已试用可选择
                    }
                } else {
                    /**设置购买区, 开启discount对比基准键值*/
                    if (!PreferenceUtils.getBoolean(context, "key_buy_emoji_style_discount_first_open", false)) {
                        if (check) {
                            PreferenceUtils.putBoolean(context, "key_buy_emoji_style_discount_first_open", true);
                            PreferenceUtils.putLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
                        }
                    }

                    long openTime = PreferenceUtils.getLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());

                    if (isDiscountShown) {  //4.discount且有时间 之内
                        if (purchaseHelper != null && !purchaseHelper.isPurchased()){
                            purchaseHelper.purchase(AppConfig.skuStyleFbDiscount, null);
                            Analytics.logEvent(context, "emoji_style_discount_buy", "EmojilistFacebook");
                        }
                    } else if (System.currentTimeMillis() - openTime > AppConfig.expiryMs) { //2. 时间已过期
                        if (purchaseHelper != null && !purchaseHelper.isPurchased()){
                            purchaseHelper.purchase(AppConfig.skuStyleFb, null);
                            Analytics.logEvent(context, "emoji_style_direct_buy_pop", "EmojilistFacebook");
                        }
                    } else { //3.未discount且有时间之内
                        holder.showDiscount("EmojilistFacebook");
                    }
                }
            } else {
                // Every other package has no purchase step and is selected on any tap.
                selectStyle(pkn);
            }
        }

        /**
         * Writes both the default style key and the "raldetix_dialog" key, then reports through
         * the listener whether the selection changed.
         */
        private void selectStyle(String pkn) {
            // Reselecting the current package writes nothing and only reports onStyleUnchanged.
            if (!RaldeTixManager.getSelectedPackage(context).equals(pkn)) {
                RaldeTixManager.setStyle(context, pkn);
                // Stores the same package a second time under the "raldetix_dialog" key.
                RaldeTixManager.setStyle(context, "raldetix_dialog", pkn);
                if(styleListener != null) {
                    styleListener.onStyleChanged();
                }
            } else {
                if(styleListener != null) {
                    styleListener.onStyleUnchanged();
                }
            }
        }

        /**
         * Sets isDiscountShown so that the next buy tap in handleClick goes to the discounted SKU;
         * the argument only labels the analytics event.
         */
        public void showDiscount(String eventSource) {
            discountView.setVisibility(View.VISIBLE);
            buyText.setVisibility(View.VISIBLE);
            startCountDown();
            isDiscountShown = true;
            Analytics.logEvent(context, "emoji_style_discount_pop", eventSource);
        }

        public void bind(final int position) {

            // A new grid adapter is built on every bind, so a recycled row previews the style at
            // its new position.
            emojiAdapter = new EmojiListAdapter(context, position);
            emojiRecycler.setAdapter(emojiAdapter);

            EmojiStyleItem item = items.get(position);
            String selectedPkn = RaldeTixManager.getSelectedPackage(context);
            String pkn = item.getPkn();

            if (RaldeTixUtils.isTryUsing(context, pkn)) {
                trialIcon.setVisibility(View.VISIBLE);
            }

            // The check mark is cleared first; only unbought paid styles get the cart drawable
            // back below, so a recycled row does not keep it.
            buyCheckBox.setCheckMarkDrawable(null);
            /** WhatsApp 折扣促销 */
            if (SecondaryEmojiProvider.PACKAGE_NAME.equals(pkn)) {
                eventSource = "EmojilistWSP";
                if (AppConfig.whatsappStylePurchased || AppConfig.whatsappStyleDiscountPurchased) {
                    //do nothing
                } else {
                    /**是否未购买且有购买行为*/
                    if (PreferenceUtils.getBoolean(context, "key_buy_emoji_style_discount_first_open", false)) {
                        // Runs only after a first buy tap. While the window is open the countdown
                        // resumes with the mask shown, but discountView itself is not made visible
                        // here.
                        long openTime = PreferenceUtils.getLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());

                        // Uses <= while handleClick uses >, so elapsed time exactly equal to
                        // expiryMs counts as inside the window in both places.
                        if (System.currentTimeMillis() - openTime <= AppConfig.expiryMs) {
                            //discount
                            buyText.setVisibility(View.VISIBLE);
                            maskView.setVisibility(View.VISIBLE);
                            startCountDown();
                            isDiscountShown = true;
                        }
                    }
                    // The cart mark appears for any unbought paid style, whether or not a discount
                    // is running.
                    buyCheckBox.setCheckMarkDrawable(R.mipmap.shopping_cart);
                }
            }

            /** Facebook 折扣促销 */
            if (FacebookRaldeTix.PACKAGE_NAME.equals(pkn)) {
                eventSource = "EmojilistFacebook";
                if (AppConfig.facebookStylePurchased || AppConfig.facebookStyleDiscountPurchased) {
                    //do nothing
                } else {
                    /**是否未购买且有购买行为*/
                    if (PreferenceUtils.getBoolean(context, "key_buy_emoji_style_discount_first_open", false)) {
                        long openTime = PreferenceUtils.getLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());

                        if (System.currentTimeMillis() - openTime <= AppConfig.expiryMs) {
                            //discount
                            buyText.setVisibility(View.VISIBLE);
                            maskView.setVisibility(View.VISIBLE);
                            startCountDown();
                            isDiscountShown = true;
                        }
                    }
                    buyCheckBox.setCheckMarkDrawable(R.mipmap.shopping_cart);
                }
            }

            String text = item.getDisplayName();
            buyCheckBox.setText(text);
            // TextUtils.equals also handles a null package on either side.
            if (TextUtils.equals(pkn, selectedPkn)) {
                buyCheckBox.setChecked(true);
                selectedView.setVisibility(View.VISIBLE);
            } else {
                buyCheckBox.setChecked(false);
                selectedView.setVisibility(View.GONE);
            }

            // Both click targets go to handleClick, which tells them apart by view id; the
            // captured position is the one from this bind.
            buyCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(position, EmojiListViewHolder.this, v);
                }
            });

            selectedClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(position, EmojiListViewHolder.this, v);
                }
            });

            // Hides the discount panel; see closeDiscount.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDiscount();
                }
            });
        }

        /**
         * ObjectAnimator calls this through reflection as the setter of the "countDown" property.
         * Example: 3,723,000 ms gives second 3723, so hour 1, minute 2, second 3, digits 0 1 0 2 0
         * 3 and text "01:02:03". The countdown starts from at most 24 hours, so the hour needs two
         * digits at most.
         */
        @NeededForReflection
        public void setCountDown(int millis) {
            int second = millis / 1000;

            // Frames inside the same second are skipped.
            if (lastSecond == second)
                return;

            lastSecond = second;

            int hour = second / 60 / 60;
            int minute = second / 60 % 60;
            int secondOfMinute = second % 60;

            int h1,h2,m1,m2,s1,s2;

            h1 = hour / 10;
            h2 = hour % 10;
            m1 = minute / 10;
            m2 = minute % 10;
            s1 = secondOfMinute / 10;
            s2 = secondOfMinute % 10;

            // Digits are written only to the views that are visible.
            if (discountView.getVisibility() == View.VISIBLE) {
                hourTens.setText(""+ h1);
                hourOnes.setText(""+ h2);
                minuteTens.setText("" + m1);
                minuteOnes.setText("" + m2);
                secondTens.setText("" + s1);
                secondOnes.setText("" + s2);
            }
            if (countDownText.getVisibility() == View.VISIBLE) {
                countDownText.setText(""+ h1 + h2
                        + ":" +m1 + m2
                        + ":" +s1 + s2);
            }
        }

        /**
         * Hides the panel, shows the mask, and logs the close with the eventSource set in bind.
         */
        public void closeDiscount() {
            discountView.setVisibility(View.GONE);
            maskView.setVisibility(View.VISIBLE);
            if (countDownAnimator != null) {
            }
            Analytics.logEvent(context, "emoji_style_discount_close", eventSource);
        }

        /**
         * Remaining time is 24 hours minus the time elapsed since the stored open time; this
         * length is fixed here, apart from AppConfig.expiryMs. Example: opened one hour ago gives
         * 82,800,000 ms, and the animator runs from that value to 0 over the same number of
         * milliseconds, so the animated value tracks the real time left. 86,400,000 fits in an
         * int.
         */
        public void startCountDown() {
            long openTime = PreferenceUtils.getLong(context, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
            long time = 24 * 60 * 60 * 1000 - (System.currentTimeMillis() - openTime);
            // drives setCountDown via the "countDown" property
            countDownAnimator = ObjectAnimator.ofInt(EmojiListViewHolder.this, "countDown", (int) time, 0).setDuration(time);
            // A linear interpolator keeps the animated value proportional to elapsed real time.
            countDownAnimator.setInterpolator(new LinearInterpolator());
            countDownAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });

            countDownAnimator.start();
        }
    }

    /**
     * Preview grid for one style; it has one cell per entry of RaldeTixManager.EMOJIS.
     */
    class EmojiListAdapter extends RecyclerView.Adapter {
        private int emojiPadding;
        private EmojiProvider provider;
        int previewSize;
        Context context;
        String packageName;
        String pattern = "";

        public EmojiListAdapter(Context context, int position) {
            emojiPadding = context.getResources().getDimensionPixelOffset(R.dimen.raldetix_emojilist_emoji_padding);
            // The preview drawable is 1.2 times the dimension resource, and it is read through the
            // outer adapter's context.
            previewSize = (int) (RaldeTixAdapter.this.context.getResources().getDimensionPixelOffset(R.dimen.raldetix_emojilist_emoji_preview_size) * 1.2F);
            this.context = context;
            packageName = items.get(position).getPkn();
            if (!TextUtils.isEmpty(packageName)) {
                // Switches to the style package's context, so the resource ids in bindEmoji are
                // resolved against that package.
                this.context = AppUtils.createPackageContext(context, packageName);
            }
            if (!TextUtils.equals(SecondaryEmojiProvider.PACKAGE_NAME, packageName)
                    && TextUtils.equals(FacebookRaldeTix.PACKAGE_NAME, packageName)) {
                // Only the FacebookRaldeTix package gets a name pattern; for every other package
                // pattern stays "".
                pattern = FacebookRaldeTix.getPattern(this.context);
            }
        }

        @Override
        public int getItemCount() {
            return RaldeTixManager.EMOJIS.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEmojiHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEmoji((EmojiViewHolder) holder, position);
        }

        public EmojiViewHolder createEmojiHolder(ViewGroup parent, int viewType) {
            return new EmojiViewHolder(LayoutInflater.from(RaldeTixAdapter.this.context).inflate(R.layout.item_raldetix_emoji, parent, false));
        }

        /**
         * The package decides the source: prefixed packages and the SecondaryEmojiProvider package
         * create a provider on first bind and reuse it, the FacebookRaldeTix package formats
         * pattern, and any other package shows EmojiManager text instead of a drawable.
         */
        public void bindEmoji(EmojiViewHolder holder, int position) {
            if (context != null) {
                String emoji = RaldeTixManager.EMOJIS[position];
                String drawableName = null, fallbackDrawableName = null;
                String label = null;
                if (packageName.startsWith(RaldeTixManager.PACKAGE_PREFIX)) {
                    if (provider == null) {
                        try {
                            provider = new PackageEmojiProvider(RaldeTixAdapter.this.context, packageName);
                            drawableName = provider.getResourceName(emoji);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        drawableName = provider.getResourceName(emoji);
                    }
                } else if (TextUtils.equals(SecondaryEmojiProvider.PACKAGE_NAME, packageName)) {
                    if (provider == null) {
                        try {
                            provider = new SecondaryEmojiProvider(RaldeTixAdapter.this.context);
                            drawableName = provider.getResourceName(emoji);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        drawableName = provider.getResourceName(emoji);
                    }
                } else if (TextUtils.equals(FacebookRaldeTix.PACKAGE_NAME, packageName)) {
                    drawableName = String.format(pattern, emoji);
                    // Fallback name from the same pattern, used when the emoji's own drawable is
                    // not found.
                    fallbackDrawableName = String.format(pattern, "1f61c");
                } else {
                    label = EmojiManager.getEmojiText(emoji);
                }
                Drawable drawable = null;
                if (drawableName != null) {
                    // A result of 0 means no drawable by that name in the style package.
                    int resId = ResUtils.getResourceId(context, drawableName, "drawable");
                    if (resId == 0 && fallbackDrawableName != null) {
                        resId = ResUtils.getResourceId(context, fallbackDrawableName, "drawable");
                    }
                    if (resId != 0) {
                        drawable = ContextCompat.getDrawable(context, resId);
                        // Bounds are required because setCompoundDrawables below uses them as set,
                        // without intrinsic sizing.
                        drawable.setBounds(0, 0, previewSize, previewSize);
                    }
                }
                // Only the cell at the start of each four-column row gets left padding; the others
                // are reset, since views are recycled.
                if (position % 4 == 0) {
                    holder.textView.setPadding(emojiPadding, 0, 0, 0);
                } else {
                    holder.textView.setPadding(0, 0, 0, 0);
                }
                // label is null for drawable-based packages, which clears any text left in a
                // recycled cell.
                holder.textView.setText(label);

                holder.textView.setCompoundDrawables(drawable, null, null, null);
            }
        }

        class EmojiViewHolder extends RecyclerView.ViewHolder {

            TextView textView;

            public EmojiViewHolder(View itemView) {
                super(itemView);
                this.textView = (TextView) itemView.findViewById(R.id.tv_emoji);
            }
        }
    }

    /**
     * Each new ad holder replaces the adapter-wide adManager that release destroys.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        private View adContainer;

        public AdViewHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.view_ad_bind);
            adManager = new AdManager();
        }

        public void bindAd() {
            if (adManager != null) {
                // Binds the native ad placement into this row's container.
                adManager.setPlacement("EDIT_EMOJI_STYLE_LIST_NATIVE")
                        .setEnabled(true)
                        .bindView(adContainer);
            }
        }
    }

    private OnStyleChangeListener styleListener;

    public RaldeTixAdapter(Context context, List<EmojiStyleItem> items, PurchaseHelper helper, final OnStyleChangeListener listener) {
        this.context = context;
        // Ad-free users get no ad row and adapter positions equal item indices.
        isAdFree = PurchaseState.isAdFree();
        adCount = isAdFree ? 0 : 1;
        // A null list becomes an empty one, so getItemCount and addItems can use it.
        if (items != null) {
            this.items = items;
        } else {
            this.items = new ArrayList<EmojiStyleItem>();
        }
        this.purchaseHelper = helper;
        styleListener = listener;
    }

    @Override
    public int getItemCount() {
        // adCount is 1 when ads are shown, which adds the ad row to the count once a style row
        // comes before it.
        return items.isEmpty() ? 0 : items.size() + adCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        if (isAdFree) {
            EmojiListViewHolder emojiListViewHolder = (EmojiListViewHolder) holder;
            emojiListViewHolder.bind(i);
        } else {
            if (holder instanceof EmojiListViewHolder) {
                // With the ad at position 1, positions map as 0 to 0, 2 to 1, 3 to 2; position 1
                // is always an AdViewHolder here.
                int position = (i > 1) ? i - 1 : i;
                EmojiListViewHolder emojiListViewHolder = (EmojiListViewHolder) holder;
                emojiListViewHolder.bind(position);
            } else if (holder instanceof AdViewHolder) {
                AdViewHolder adViewHolder = (AdViewHolder) holder;
                adViewHolder.bindAd();
            }
        }
    }

    /**
     * A null list is ignored; otherwise the whole list is refreshed.
     */
    public void addItems(List<EmojiStyleItem> items) {
        if (items != null)
        {
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(final int position) {
        /** position = 1 作为广告位置 */
        if (position == 1 && !isAdFree) {
            // With a single style the count is 2, so positions 0 and 1 are the style and then the
            // ad.
            return viewTypeAd;
        } else {
            return viewTypeItem;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // In the ad-free case every position gets a style row, whatever viewType was passed.
        RecyclerView.ViewHolder holder = null;
        if (isAdFree) {
            View raldeTixItemView = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.item_raldetix_recyclerview, parent, false);
            holder =  new EmojiListViewHolder(raldeTixItemView);
        } else {
            adCount = 1;
            if (viewType == viewTypeAd) {
                View adView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_recycleview_raldetix_ad, parent, false);
                holder =  new AdViewHolder(adView);
            } else {
                View raldeTixItemView = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.item_raldetix_recyclerview, parent, false);
                holder =  new EmojiListViewHolder(raldeTixItemView);
            }
        }
        return holder;
    }

    /**
     * Clears the listener and destroys the last created AdManager; a later bindAd does nothing
     * until a new AdViewHolder creates one.
     */
    public void release() {
        this.styleListener = null;
        if(adManager != null) {
            adManager.destroy();
        }
        adManager = null;
    }
}

/*
 * Presents a list of emoji styles: one row for each providerTable entry that loadAvailableStyles
 * finds available, with sample previews drawn from the style's own package and a check on the
 * saved style. Tapping a row goes to onStyleSelected. The WhatsApp and Facebook styles need a full
 * or discount purchase, offered through a discount dialog during the first discountWindowMillis
 * after the first tap and as a direct purchase after that. A style that is free or owned is saved,
 * the emoji provider is rebuilt through the static styleCallback, and the screen closes.
 * onPurchaseResult rebuilds the list so the ownership shown stays current.
 */
package com.talbevel.contacts;

import billing.Purchase;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sharing.AnalyticsHelper;
import app.sharing.DateFormatter;
import app.sharing.Logger;
import app.sharing.MarketIntents;
import app.sharing.PrefUtils;
import app.sharing.ResourceUtils;
import app.sharing.SecurePrefs;
import app.sharing.StatusBarHelper;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiProvider;
import com.talbevel.contacts.emoji.EmojiConfig2;
import com.talbevel.contacts.emoji.RaldeTixDiscountDialog;
import com.talbevel.contacts.emoji.FacebookEmojiProvider;
import com.talbevel.contacts.emoji.StyleOsEmojiProvider;
import com.talbevel.contacts.emoji.WhatsAppEmojiProvider;

import java.util.ArrayList;

public class RaldeTixActivity extends AppCompatActivity implements BillingManager.BillingListener {

    //保存到 给emoji 自定义对话框
    public static EmojiProvider.EmojiListener styleCallback;

    //付费
    private BillingManager purchaseManager;

    private View frameView;
    private StatusBarHelper statusBarTint;
    /**
     * Length of the discount period counted from the first style tap: 24 * 3600 * 1000 - 6000 =
     * 86,394,000 ms, six seconds short of a day. The product fits in an int, so nothing overflows
     * before it is widened to long.
     */
    public static long discountWindowMillis = 24 * 3600 * 1000 - 6000;
    private String logTag = "RaldeTixActivity";

    /**
     * Available style identifiers from loadAvailableStyles, in providerTable order. A row's
     * position in this list is the index passed to createStyleItemView and onStyleSelected.
     */
    ArrayList<String> styleNames = null;


    /**
     * Inflates one row for styleNames[index], fills its sample previews through bindStyleItem,
     * then sets the label, check state and click handling.
     */
    private View createStyleItemView(final int index) {

        LayoutInflater  layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemLayout = layoutInflater.inflate(R.layout.raldetix_singleselect_item, null, false);

        bindStyleItem(RaldeTixActivity.this, itemLayout, styleNames, index);

        String pkg = EmojiConfig2.getRaldeTix(RaldeTixActivity.this);
        AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) itemLayout.findViewById(R.id.check_text_view);

        String raldeTix = styleNames.get(index);

        // Falls back to the first providerTable row when no row's identifier matches, so the label
        // below always has a source.
        String[] emoji_style = EmojiConfig2.providerTable[0];

        for(int i = 0; i< EmojiConfig2.providerTable.length; i++){

            if(TextUtils.equals( EmojiConfig2.providerTable[i][0], raldeTix) ){

                emoji_style = EmojiConfig2.providerTable[i];
                break;
            }

        }

        //默认
        checkBox.setCheckMarkDrawable(R.drawable.emoji_style_checkbox);

        /**
         * 判断是否支付开放式的emoji菜单
         */
        if(WhatsAppEmojiProvider.whatsAppPackage.equals(raldeTix) &&
                (!PurchaseConfig.wspStyleOwned) && (!PurchaseConfig.wspStyleDiscountOwned)){

            // A paid style owned under neither its full nor its discount SKU shows a shopping cart
            // in place of the check mark.
            checkBox.setCheckMarkDrawable(R.mipmap.shopping_cart);
        }

        // The same rule applies to the Facebook style and its two SKUs.
        if(FacebookEmojiProvider.facebookPackage.equals(raldeTix) &&
                (!PurchaseConfig.fbStyleOwned) && (!PurchaseConfig.fbStyleDiscountOwned)){

            checkBox.setCheckMarkDrawable(R.mipmap.shopping_cart);
        }

        checkBox.setText(emoji_style[1]);

        // The row is checked when its style equals the one stored by EmojiConfig2.getRaldeTix, so
        // the current choice appears selected.
        if (TextUtils.equals(raldeTix, pkg)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onStyleSelected(index);
            }
        });

        return itemLayout;
    }

    /**
     * Keeps providerTable identifiers in table order. An empty identifier keeps the caller's
     * context and is always included; any other is included only when
     * MarketIntents.getPackageContext returns a context for it. Example: given the empty
     * identifier and a package with no context returned, the result holds only the empty
     * identifier.
     */
    public static ArrayList<String> loadAvailableStyles(Context context) {

        ArrayList<String> styles = new ArrayList<>();

        String style;
        Context checkContext;

        for (int i = 0, n = EmojiConfig2.providerTable.length; i < n; i++) {

            style = EmojiConfig2.providerTable[i][0];

            //sharedpreference 默认值，表示系统

            checkContext = context;

            if (!TextUtils.isEmpty(style)) {
                checkContext = MarketIntents.getPackageContext(context, style);
            }

            if (checkContext != null) {
                styles.add(style);
            }
        }

        return styles;
    }

    /**
     * 调用此函数进行绑定，设置emoji 的真实显示
     * @param context
     * @param itemView style item layout holding the sample views
     * @param styleArray
     * @param index
     */
    public static void bindStyleItem(Context context, View itemView, ArrayList<String> styleArray, final int index) {

        // Sample view ids are taken as consecutive from emoji_sample_0, so sample i is looked up
        // at that id plus i.
        final int EMOJI_STYLE_RES_IDENTIFIER_START = R.id.emoji_sample_0;

        // 预览图缩放比例
        float zoom = 1.20f;

        // The preview size is the dimension scaled by 1.20 and truncated: 40 px gives 48, and 41
        // px gives 49 because 49.2 is cut off.
        int drawableWidth = (int) ((context.getResources().getDimensionPixelOffset(R.dimen.raldetix_menu_item_preview_size) * zoom));

        Context checkContext = context;

        final String  style = styleArray.get(index);

        if(!TextUtils.isEmpty(style)){
            // For a non-empty style the drawables come from that package's context; when none is
            // returned, checkContext is null and the row's samples are left untouched.
            checkContext = MarketIntents.getPackageContext(context, style);
        }

        String  facebookNameFormat = "";

        if (TextUtils.equals(FacebookEmojiProvider.facebookPackage, style)) {

            // The Facebook package's resource-name pattern is resolved once per row, then
            // formatted with each sample code.
            facebookNameFormat = FacebookEmojiProvider.resolvePattern(checkContext);

        }

        //need check style package is installed or not
        if(checkContext != null) {

            for (int i = 0; i < EmojiConfig2.sampleCodes.length; i++) {

                Drawable raldeTixDrawable;
                final String code = EmojiConfig2.sampleCodes[i];
                String resourceName;
                String resNameEx;

                String emojiDrawableKey = null;

                TextView emojiPreview = (TextView) itemView.findViewById(EMOJI_STYLE_RES_IDENTIFIER_START + i);//获取到控件

                // StyleOs and WhatsApp samples use fixed resource-name tables indexed like
                // sampleCodes. Facebook formats its pattern with the code and keeps a name built
                // from a fixed code as a fallback. Any other style, including the empty one, shows
                // the emoji as text from EmojiManager.getEmojiName with no drawable.
                if (TextUtils.equals(StyleOsEmojiProvider.styleOsPackage, style)) {

                    raldeTixDrawable = null;
                    resourceName = EmojiConfig2.sampleResourceNames[i];
                    resNameEx = null;

                } else if (TextUtils.equals(WhatsAppEmojiProvider.whatsAppPackage, style)) {

                    raldeTixDrawable = null;
                    resourceName = EmojiConfig2.fallbackNames[i];
                    resNameEx = null;

                } else if (TextUtils.equals(FacebookEmojiProvider.facebookPackage, style)) {

                    raldeTixDrawable = null;

                    resourceName = String.format(facebookNameFormat, code);
                    resNameEx = String.format(facebookNameFormat, "1f61c");

                    // emoji text
                } else {

                    emojiDrawableKey = EmojiManager.getEmojiName(code);
                    resourceName = null;
                    resNameEx = null;

                    raldeTixDrawable = null;
                }

                if (resourceName != null) {

                    int resourceId = ResourceUtils.getResourceId(checkContext, resourceName, "drawable");

                    // A resource id of 0 counts as not found; only then, and only for Facebook, is
                    // the fallback name tried.
                    if (resourceId == 0 && resNameEx != null) {
                        resourceId = ResourceUtils.getResourceId(checkContext, resNameEx, "drawable");
                    }

                    if (resourceId != 0) {

                        raldeTixDrawable = ContextCompat.getDrawable(checkContext, resourceId);

                        // setCompoundDrawables draws with the drawable's existing bounds, so they
                        // are set to the square preview size first.
                        raldeTixDrawable.setBounds(0, 0, drawableWidth, drawableWidth);//有宽度，高度了

                    }

                }

                // For drawable styles emojiDrawableKey is null, which clears the text and leaves
                // only the image; if no resource was found either, the sample ends up empty.
                emojiPreview.setText(emojiDrawableKey);
                emojiPreview.setCompoundDrawables(raldeTixDrawable, null, null, null);
            }
        }
    }

    public static void setStyleCallback(EmojiProvider.EmojiListener callback) {
        styleCallback = callback;
    }


    /**
     * 选择emoji 进行付费操作
     * @param index
     */
    private void onStyleSelected(int index) {

        // The first tap on any style stores the current time once; later taps keep it, so the
        // discount window runs from the very first tap.
        boolean first_open = PrefUtils.getBooleanPref(this, "key_buy_emoji_style_discount_first_open", false);

        if (!first_open) {
            PrefUtils.setBooleanPref(this, "key_buy_emoji_style_discount_first_open", true);
            PrefUtils.setLongPref(this, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());
        }

        // The default of the current time only applies if no time is stored, which gives an
        // elapsed time near zero.
        long open_time = PrefUtils.getLongPref(this, "key_buy_emoji_style_discount_open_time", System.currentTimeMillis());

        Logger.log(logTag, "first open time " + DateFormatter.formatDateTime(open_time));
        Logger.log(logTag, "curreent time " + DateFormatter.formatDateTime(System.currentTimeMillis()));


        String emojiPicker = styleNames.get(index);

        if (WhatsAppEmojiProvider.whatsAppPackage.equals(emojiPicker)) {

            if (!PurchaseConfig.wspStyleOwned && !PurchaseConfig.wspStyleDiscountOwned) {

                // Example: first tap at time T. A tap at T + 23 h is inside the window and shows
                // the discount dialog; a tap at T + 25 h is past 86,394,000 ms and goes to the
                // full-price purchase.
                if (System.currentTimeMillis() - open_time > discountWindowMillis) {

                    // The direct purchase starts only when a billing manager exists and
                    // isSubscriptionSupported() returns false; otherwise the tap does nothing.
                    if (purchaseManager != null && !purchaseManager.isSubscriptionSupported()) {
                        purchaseManager.launchPurchaseFlow(PurchaseConfig.wspStyleSku, null);
                        AnalyticsHelper.trackEventWithLabel(RaldeTixActivity.this, "emoji_style_direct_buy_pop", "设置菜单WSP");
                    }
                } else {
                    // The activity stays open in this branch, so onPurchaseResult can refresh the
                    // rows once a purchase completes.
                    new RaldeTixDiscountDialog(RaldeTixActivity.this, WhatsAppEmojiProvider.whatsAppPackage, PurchaseConfig.wspStyleDiscountSku, purchaseManager, "设置菜单WSP");
                }
            } else {//直接设置emoji 为表情包
                // An owned style is saved as the current style, the provider is rebuilt with
                // styleCallback, and the style is saved for the raldetix_dialog key before the
                // screen closes.
                EmojiConfig2.saveRaldeTix(RaldeTixActivity.this, emojiPicker);
                EmojiManager.getProvider(RaldeTixActivity.this, styleCallback);
                EmojiConfig2.saveEmojiPackage(RaldeTixActivity.this, "raldetix_dialog", emojiPicker);

                finish();
            }
        } else if (FacebookEmojiProvider.facebookPackage.equals(emojiPicker)) {
            if (!PurchaseConfig.fbStyleOwned && !PurchaseConfig.fbStyleDiscountOwned) {

                if (System.currentTimeMillis() - open_time > discountWindowMillis) {
                    if (purchaseManager != null && !purchaseManager.isSubscriptionSupported()) {
                        purchaseManager.launchPurchaseFlow(PurchaseConfig.fbStyleSku, null);
                        AnalyticsHelper.trackEventWithLabel(RaldeTixActivity.this, "emoji_style_direct_buy_pop", "设置菜单Facebook");
                    }
                } else {
                    new RaldeTixDiscountDialog(RaldeTixActivity.this, FacebookEmojiProvider.facebookPackage, PurchaseConfig.fbStyleDiscountSku, purchaseManager, "设置菜单Facebook");
                }
            } else {
                EmojiConfig2.saveRaldeTix(RaldeTixActivity.this, emojiPicker);
                EmojiManager.getProvider(RaldeTixActivity.this, styleCallback);
                EmojiConfig2.saveEmojiPackage(RaldeTixActivity.this, "raldetix_dialog", emojiPicker);

                finish();
            }
        } else { //默认状态下获取的包名为空的

            // Styles other than WhatsApp and Facebook, including the empty system style, are
            // applied without any purchase check.
            EmojiConfig2.saveRaldeTix(this, emojiPicker);

            //初始emoji 包
            EmojiManager.getProvider(this, styleCallback);
            EmojiConfig2.saveEmojiPackage(this, "raldetix_dialog", emojiPicker);

            finish();
        }
    }

    /**
     * Rebuilds every row from styleNames so check marks and cart icons reflect the ownership flags
     * after a purchase.
     */
    private void refreshStyleList() {

        LinearLayout listContainer = (LinearLayout) findViewById(R.id.emoji_style_list_container);
        listContainer.removeAllViews();

        for(int i =0; i< styleNames.size(); i++){

            View itemLayout = createStyleItemView(i);
            listContainer.addView(itemLayout, i);
        }
    }

    @Override
    public void onPurchaseResult(Purchase purchase, boolean silent) {

        // Matches the SKU against the four style SKUs and refreshes only when the matching
        // PurchaseConfig flag is already true. Silent results skip analytics, and any other SKU is
        // ignored.
        if (TextUtils.equals(PurchaseConfig.fbStyleSku, purchase.getSku())) {
            if (PurchaseConfig.fbStyleOwned) {
                refreshStyleList();
                if (!silent) {
                    AnalyticsHelper.trackEventWithLabel(RaldeTixActivity.this, "emoji_style_direct_buy_success", "设置菜单Facebook");
                }
            }
        } else if (TextUtils.equals(PurchaseConfig.fbStyleDiscountSku, purchase.getSku())) {
            if (PurchaseConfig.fbStyleDiscountOwned) {
                refreshStyleList();
                if (!silent) {
                    AnalyticsHelper.trackEventWithLabel(RaldeTixActivity.this, "emoji_style_discount_buy_cuccess", "设置菜单Facebook");
                }
            }
        } else if (TextUtils.equals(PurchaseConfig.wspStyleSku, purchase.getSku())) {
            if (PurchaseConfig.wspStyleOwned) {
                refreshStyleList();
                if (!silent) {
                    AnalyticsHelper.trackEventWithLabel(RaldeTixActivity.this, "emoji_style_direct_buy_success", "设置菜单WSP");
                }
            }
        } else {
            if (TextUtils.equals(PurchaseConfig.wspStyleDiscountSku, purchase.getSku())) {
                if (PurchaseConfig.wspStyleDiscountOwned) {
                    refreshStyleList();
                    if (!silent) {
                        AnalyticsHelper.trackEventWithLabel(RaldeTixActivity.this, "emoji_style_discount_buy_cuccess", "设置菜单WSP");
                    }
                }
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onInventoryLoaded() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass sees every result first; the billing manager is then asked to handle it.
        super.onActivityResult(requestCode, resultCode, data);

        if (purchaseManager != null && !purchaseManager.handleActivityResult(requestCode, resultCode, data)) {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        // 页面统计,设置菜单 show
        AnalyticsHelper.trackEventWithLabel(this, "emoji_style_pop", "设置菜单");
        setContentView(R.layout.activity_emoji_style);

        statusBarTint = new StatusBarHelper(this);
        statusBarTint.setColor(ContextCompat.getColor(RaldeTixActivity.this, R.color.colorStatusBar));

        frameView = findViewById(R.id.frame_emoji_style);

        // Ownership flags are loaded from SecurePrefs before the rows are built, because
        // createStyleItemView reads them to choose cart icons.
        PurchaseConfig.wspStyleOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.wspStyleSku);
        PurchaseConfig.wspStyleDiscountOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.wspStyleDiscountSku);

        PurchaseConfig.fbStyleOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.fbStyleSku);
        PurchaseConfig.fbStyleDiscountOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.fbStyleDiscountSku);

        // Created before any row can be tapped, since onStyleSelected launches purchases through
        // it.
        purchaseManager = new BillingManager(this);

        // 初始化数据
        styleNames = loadAvailableStyles(this);

        LinearLayout listContainer = (LinearLayout) findViewById(R.id.emoji_style_list_container);

        // Builds the rows the same way refreshStyleList does, once for the initial list.
        for (int i= 0; i < styleNames.size(); i++){

            View itemLayout = createStyleItemView(i);

            listContainer.addView(itemLayout, i);
        }

        // cancel button
        View cancelBtn = findViewById(R.id.cancel);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // background shade view
        findViewById(R.id.view_shade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // An empty listener still makes the frame clickable, so taps on the dialog body are
        // consumed there instead of reaching the views behind it.
        frameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

/*
 * Runs the main screen: two pages of contact lists in a pager, fed by the search text and by emoji
 * style loads, plus a pop-up menu, the gift box and the remove-ads purchase. onCreate connects the
 * menu, tab and gift box views to onClick. It builds the pager, whose adapter records each page's
 * fragment in listFragments so the search watcher and emojiListener can reach both lists. It then
 * starts the emoji load, the billing manager when group one is off, and the repeating alarm. The
 * static instance field lets showGiftBoxAnimation and dismissMenuIfShown act on the live screen. A
 * notification intent is handled on first creation and again on each onNewIntent.
 */
package com.talbevel.contacts;

import billing.Purchase;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.Receivers.AlarmReceiver;
import com.talbevel.contacts.Receivers.TimingReceiver;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiProvider;
import com.talbevel.contacts.fragment.ContactsListFragment;
import com.talbevel.contacts.views.MyViewPager;

import app.features.FeatureFlags;
import app.sharing.AnalyticsHelper;
import app.sharing.AppInfo;
import app.sharing.PrefUtils;
import app.sharing.RatePrizeDialogs;

/**
 * Main screen: the all and emoji contact lists on two pages, a search box, the menu and the gift
 * box. It opens the editor for a contact from the daily notification and arms the daily alarm.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, BillingManager.BillingListener {
    // Intent extra that tells an ad screen where it was opened from.
    public static final String EXTRA_FROM = "extra_from";

    // The shown screen, for the static calls from RatePrizeDialogs and CustomAbcView.
    private static MainActivity instance;

    /**
     * Null when group one is enabled and after onDestroy; each use checks for null first.
     */
    private BillingManager billingManager;
    private MyViewPager viewPager;
    /**
     * Hidden again when tapped; only showGiftBoxAnimation makes it visible.
     */
    private View giftBox;
    /**
     * Its visibility is the menu's open state, set by showMenu and cleared by dismissMenuIfShown.
     */
    private View menuView;
    /**
     * Indexed by page position (0 all, 1 emoji) and filled by the adapter's instantiateItem; a
     * slot stays null until its page is created, so every reader skips nulls.
     */
    private ContactsListFragment[] listFragments = new ContactsListFragment[2];

    /**
     * Hands a finished emoji style load to both lists.
     */
    private final EmojiProvider.EmojiListener emojiListener = new EmojiProvider.EmojiListener() {
        @Override
        public void onLoadStart(EmojiProvider provider) {
        }

        @Override
        public void onLoadEnd(EmojiProvider provider) {
            // Both slots get the same provider, so the all and emoji lists redraw with one style.
            for (ContactsListFragment fragment : listFragments) {
                if (fragment != null) {
                    fragment.onLoadEnd(provider);
                }
            }
        }

        @Override
        public void onCleared() {
        }
    };

    /**
     * Called from RatePrizeDialogs.checkPrizes once enough contacts or emoji were edited. The gift
     * box shows and shakes; a tap on it opens the rate dialog.
     */
    public static void showGiftBoxAnimation() {
        // Does nothing when no screen exists, for example after onDestroy cleared instance.
        if (instance != null) {
            instance.giftBox.setVisibility(View.VISIBLE);
            // Rotation keyframes in degrees swing 15 each way and end at 0 so the box rests level.
            ObjectAnimator animator = ObjectAnimator.ofFloat(instance.giftBox, "rotation", 0, -15, 15, -15, 15, 0);
            animator.setDuration(800);
            // Repeat count 2 plays the 800 ms swing three times, 2.4 seconds in all.
            animator.setRepeatCount(2);
            animator.start();
        }
    }

    /**
     * Returns true when the menu was showing; it is closed then.
     */
    public static boolean dismissMenuIfShown() {
        if (instance != null && instance.menuView.getVisibility() == View.VISIBLE) {
            instance.menuView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    private void showMenu() {
        // Remove ads is hidden for group one, which matches the null billingManager and the check
        // in onClick.
        menuView.findViewById(R.id.menu_remove_ads).setVisibility(FeatureFlags.isGroupOneEnabled() ? View.GONE : View.VISIBLE);
        menuView.setVisibility(View.VISIBLE);
    }

    /**
     * The notification's content intent carries "to_app_data": flag 1 only opens the app, flag 2
     * also opens the editor for the contact it names.
     */
    private void handleNotificationIntent() {
        Bundle toAppData = getIntent().getBundleExtra("to_app_data");
        // No bundle, or any flag other than 2, leaves the user on the main screen.
        if (toAppData != null && toAppData.getInt("notification_to_app_flag") == 2) {
            Uri contactUri = Uri.parse(toAppData.getString("notification_to_emoji_edit_contactUri"));
            startActivity(ContactEditActivity.createIntent(this, contactUri,
                    toAppData.getString("notification_to_emoji_edit_contactId")));
        }
        // Called whether or not the editor was started.
        AlarmReceiver.processActivityIntent(this);
    }

    @Override
    public void onClick(View v) {
        // Any click first closes an open menu, so a menu item both acts and closes it; menuShown
        // lets the menu button toggle the menu rather than reopen it at once.
        boolean menuShown = dismissMenuIfShown();
        switch (v.getId()) {
            case R.id.menu_button:
                if (!menuShown) {
                    showMenu();
                }
                break;
            case R.id.tab_all:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tab_emoji:
                viewPager.setCurrentItem(1);
                break;
            case R.id.gift_box:
                // The box hides now and comes back only through another showGiftBoxAnimation.
                giftBox.setVisibility(View.GONE);
                // The listener's view is the dialog button that was clicked, not the gift box.
                RatePrizeDialogs.showRateDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rated: no more rate prompts; closed: the prompt waits for more edits.
                        RatePrizeDialogs.updateRateState(MainActivity.this, v.getId() != R.id.cancel);
                    }
                });
                break;
            case R.id.menu_about:
                startActivity(new Intent(this, RegardingActivity.class));
                break;
            case R.id.menu_style:
                // The same emojiListener that onCreate gave the startup load, so loads reported
                // through it land in both lists.
                RaldeTixActivity.setStyleCallback(emojiListener);
                startActivity(new Intent(this, RaldeTixActivity.class));
                break;
            case R.id.menu_wheel:
                startActivity(new Intent(this, TurntableActivity.class));
                break;
            case R.id.menu_feedback:
                AppInfo.sendFeedbackEmail(this);
                break;
            case R.id.menu_remove_ads:
                // Buys only when billing exists and subscriptions are reported unsupported;
                // otherwise the tap only closes the menu.
                if (!FeatureFlags.isGroupOneEnabled() && billingManager != null && !billingManager.isSubscriptionSupported()) {
                    billingManager.launchPurchaseFlow(PurchaseConfig.removeAdsSku, null);
                    // Logged only when the purchase flow was launched.
                    AnalyticsHelper.trackEventWithLabel(this, "remove_ad_buy_show", "主界面");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Context getContext() {
        // BillingListener asks for a context; the activity itself serves.
        return this;
    }

    /**
     * No action is taken on inventory load.
     */
    @Override
    public void onInventoryLoaded() {

    }

    /**
     * No action is taken on a purchase result.
     */
    @Override
    public void onPurchaseResult(Purchase purchase, boolean alreadyOwned) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first claim on results; the framework's handling runs when there is no
        // manager or it declines the request.
        if (billingManager == null || !billingManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu instead of leaving the screen.
        if (!dismissMenuIfShown()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the static helpers reach this screen as soon as it exists.
        instance = this;
        setContentView(R.layout.activity_main);

        giftBox = findViewById(R.id.gift_box);
        giftBox.setOnClickListener(this);
        findViewById(R.id.menu_button).setOnClickListener(this);
        menuView = findViewById(R.id.main_menu);
        int[] menuItemIds = {R.id.menu_about, R.id.menu_style, R.id.menu_wheel,
                R.id.menu_feedback, R.id.menu_remove_ads};
        for (int id : menuItemIds) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.tab_all).setOnClickListener(this);
        findViewById(R.id.tab_emoji).setOnClickListener(this);
        // Page 0 shows first, so its tab starts selected; the page listener keeps the tabs in step
        // after that.
        findViewById(R.id.tab_all).setSelected(true);

        viewPager = (MyViewPager) findViewById(R.id.main_viewpager);
        // FragmentPagerAdapter keeps created fragments in the fragment manager, so after
        // recreation instantiateItem can return restored fragments without calling getItem;
        // listFragments is filled there so it holds whichever fragment is live.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Page 0 lists every contact, page 1 only those with emoji in the name.
                return ContactsListFragment.newInstance(position == 1);
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                listFragments[position] = (ContactsListFragment) super.instantiateItem(container, position);
                return listFragments[position];
            }

            @Override
            public int getCount() {
                // Must match the length of listFragments; more pages would overflow the array in
                // instantiateItem.
                return 2;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swipes and tab taps both end here, so the tab highlight follows the page.
                findViewById(R.id.tab_all).setSelected(position == 0);
                findViewById(R.id.tab_emoji).setSelected(position == 1);
            }
        });

        ((EditText) findViewById(R.id.search_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change goes to both lists, so switching pages keeps the filter; a page not
                // yet created receives none.
                for (ContactsListFragment fragment : listFragments) {
                    if (fragment != null) {
                        fragment.setQuery(s.toString());
                    }
                }
            }
        });

        // emojiListener is the callback given here, and its onLoadEnd forwards the provider to the
        // lists.
        EmojiManager.getProvider(this, emojiListener);

        if (!FeatureFlags.isGroupOneEnabled()) {
            billingManager = new BillingManager(this);
        }

        // Called on every creation, recreation included.
        TimingReceiver.scheduleRepeatingAlarm(this);

        // A restored activity skips this, so a rotation does not reopen the editor from the same
        // intent.
        if (savedInstanceState == null) {
            handleNotificationIntent();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // singleTask: a notification tap while this screen exists arrives here.
        super.onNewIntent(intent);
        // Needed before the handler, which reads getIntent() rather than the parameter.
        setIntent(intent);
        handleNotificationIntent();
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced instance; only this screen's own reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        if (billingManager != null) {
            // Disposed and then nulled, so the null checks elsewhere skip it afterwards.
            billingManager.dispose();
            billingManager = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startSession in onResume.
        AnalyticsHelper.endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.startSession(this);

        // AlarmReceiver posts no notification within a day of this.
        PrefUtils.setLongPref(this, "KEY_LAST_USE_TIME", System.currentTimeMillis());
    }
}

/*
 * Lets the user append emoji to a contact's name and save the result back to the contact. The
 * incoming intent is resolved to a lookup URI that drives a contact loader. bindContact splits the
 * display name into a plain prefix and a trailing emoji suffix, and replays that suffix into an
 * animated flow layout drawn beside the name. An emoji panel feeds new emoji into the same layout,
 * with a loading overlay shown while the emoji provider prepares, and a billing-backed style
 * picker can swap the emoji style. Close, preview, share and funny share each play an exit slide
 * before acting, and onPause writes the changed suffix through the contact save service.
 */
package com.talbevel.contacts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.contacts.ContactSaveService;
import com.android.contacts.ContactsActivity;
import com.android.contacts.common.activity.RequestPermissionsActivity;
import com.android.contacts.widget.QuickContactImageView;
import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.Receivers.AlarmReceiver;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiconTextView;
import com.talbevel.contacts.emoji.EmojiInputBuffer;
import com.talbevel.contacts.emoji.EmojiLabel;
import com.talbevel.contacts.emoji.EmojiPanel;
import com.talbevel.contacts.emoji.EmojiProvider;
import com.talbevel.contacts.emoji.EmojiSpanUtils;
import com.talbevel.contacts.emoji.animate.AnimateGameView;
import com.talbevel.contacts.emoji.animate.EmojiFlowLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import app.contacts.RaldeTixAdapter;
import app.sharing.AnalyticsHelper;
import app.sharing.Logger;
import app.sharing.PrefUtils;
import app.sharing.PreDrawHelper;
import app.sharing.RatePrizeDialogs;
import app.sharing.SecurePrefs;
import app.sharing.StatusBarHelper;

import billing.Purchase;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import contactdata.ContactInfo;
import contactdata.ContactLoader;
import contactdata.DataField;
import contactdata.RawContact;
import contactdata.RawContactList;

import drawable.DefaultAvatarDrawable;

import emojiname.EmojiNameParser;

import avatar.AvatarBinder;

/**
 * Acts as the click listener for the share, preview, close and style buttons wired in onCreate,
 * and as the billing listener so that style purchases can refresh the style list.
 */
public class ContactEditActivity extends ContactsActivity implements
        View.OnClickListener , BillingManager.BillingListener {

    /**
     * Set to this in onCreate so that inner callbacks can pass a Context to analytics and
     * EmojiManager without qualifying the outer instance.
     */
    private Context activityContext = null;
    private LinearLayout mainContainer = null;
    private Uri lookupUri;

    /**
     * Assigned by bindContact and cleared by onLoaderReset; saveContactName returns early while
     * this is null.
     */
    private ContactInfo contact;
    private ContactLoader contactLoader;
    /**
     * Filled by loadAvatar, shown in the header image, handed to the preview and funny share
     * screens, and recycled in onDestroy after the header has let go of it.
     */
    private Bitmap avatarBitmap = null;

    private final int maxWidth = 400;
    private final int maxHeight = 400;

    private final int emojiColumnCount = 5;

    /**
     * Created in setupAnimateView and inserted into rootContainer; it hosts emojiAnimator and
     * moves with the top bar in both the enter and the exit animations.
     */
    private AnimateGameView animateView;

    /**
     * Holds the suffix emoji being edited; its getText result is the suffix that saveContactName
     * compares and stores.
     */
    private EmojiFlowLayout emojiAnimator;
    /**
     * When false, playEnterAnimation does nothing and exitWithAction finishes a close request at
     * once without a transition.
     */
    private boolean animateEnabled = true;
    /**
     * Set while an exit slide runs so that repeated taps cannot queue a second action; cleared at
     * the end of the slide.
     */
    private boolean animating = false;

    /**
     * Action codes for exitWithAction; its animation-end listener compares them to choose what to
     * do after the slide.
     */
    private static int ACTION_CLOSE = 1;
    private static int ACTION_PREVIEW = 2;
    private static int ACTION_SHARE = 3;
    private static int ACTION_FUNNY_SHARE = 4;

    private RecyclerView styleRecyclerView;
    private GridLayoutManager gridLayoutManager;
    private RaldeTixAdapter styleAdapter;
    private View emojiTabView;
    private View raldeTixView;

    private RelativeLayout topBar = null;

    /**
     * Weak reference to this activity, used as the context for the EmojiPanel built in
     * createUnlockView.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Stores the id in the static contactId field and runs the phone and account-type queries
     * synchronously, before the activity exists. The statics therefore reflect the id given to the
     * most recent call, while the URI travels as the intent data to handleIntent.
     */
    public static Intent createIntent(Context context, Uri uri,String id){
        contactId = id;
        loadContactInfo(context,id);
        Intent intent = new Intent(context, ContactEditActivity.class);
        intent.setData(uri);
        return intent;
    }

    /**
     * With animations disabled, a close finishes immediately. In every other case, the top bar and
     * animation view slide up by twice their own height while the emoji container slides down by
     * its own height, all over 400 ms. Only when the container's slide ends does the chosen action
     * run.
     */
    private void exitWithAction(final int action) {

        if (!animateEnabled && ACTION_CLOSE==action) {
            finish();
            overridePendingTransition(0,0);
            return;
        }

        // A call that arrives while an exit is already animating is dropped rather than queued.
        if (animating) {
            return;
        }
        TranslateAnimation tranAnim;
        tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -2.0f);
        tranAnim.setDuration(400);
        // Fill-after leaves the views at their off-screen end position; onActivityResult replays
        // the enter animation to bring them back.
        tranAnim.setFillAfter(true);
        tranAnim.setFillBefore(true);

        // One animation instance is shared by the top bar and the animation view so that they move
        // in step.
        topBar.startAnimation(tranAnim);
        animateView.startAnimation(tranAnim);

        // A separate instance is used for the emoji container because it moves the other way and
        // carries the listener, so the action fires exactly once.
        tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        tranAnim.setDuration(400);
        tranAnim.setFillAfter(true);
        tranAnim.setFillBefore(true);
        tranAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }


            @Override
            public void onAnimationEnd(Animation animation) {

                // Hides the overlay and the flow layout before acting; playEnterAnimation makes
                // both visible again.
                animateView.setVisibility(View.GONE);
                emojiAnimator.setVisible(false);

                if (ACTION_CLOSE == action) {
                    finish();
                    overridePendingTransition(0, 0);
                } else if (ACTION_PREVIEW == action) {
                    // The preview receives the plain name prefix joined with the current emoji
                    // suffix, along with the static phone number and the avatar.
                    DisplayActivity.start(ContactEditActivity.this,
                            displayName + emojiAnimator.getText(),
                            phoneNumber,
                            avatarBitmap);
                } else if (ACTION_SHARE == action) {
                    ShareActivity.startForResult(ContactEditActivity.this);
                } else if (ACTION_FUNNY_SHARE == action) {
                    // The count is sent in full, but the emoji text is capped at six items. For
                    // example, with 9 emoji, display_emoji_count is 9 and display_emoji holds the
                    // text of the first 6; with 4 emoji, the whole text is sent.
                    emojiCount = emojiAnimator.getCount();
                    Intent intent = new Intent(ContactEditActivity.this,FunnyShareActivity.class);
                    Bundle bundle = new Bundle();
                    // The avatar is handed over through a static setter on the target activity
                    // rather than through the intent extras.
                    FunnyShareActivity.setSharedBitmap(avatarBitmap);
                    intent.putExtra("display_name",displayName);
                    intent.putExtra("display_emoji_count",emojiCount);
                    if( emojiCount > 6) {
                        intent.putExtra("display_emoji", "" + emojiAnimator.textOfFirst(6));
                    }else{
                        intent.putExtra("display_emoji",""+emojiAnimator.getText());
                    }
                    // Request code 8002 brings control back to onActivityResult, which replays the
                    // enter animation.
                    startActivityForResult(intent,8002);
                }
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Starting the container's slide triggers the listener above when it completes.
        emojiViewContainer.startAnimation(tranAnim);

        // Cleared again in onAnimationEnd after the action has run.
        animating = true;
    }

    /**
     * Set by createIntent; the static fields below are filled from it by loadContactInfo.
     */
    private static String contactId;

    /**
     * The first phone number found for the contact; it is passed to the preview screen.
     */
    private static String phoneNumber;
    /**
     * Account type of the contact's first raw contact, or "unknown" when empty; onPause reports it
     * to analytics.
     */
    private static String accountType;
    /**
     * Loads the first phone number and the account type of the given contact.
     *
     * @param context
     * @param contactId： 联系人ID
     */
    private static void loadContactInfo(Context context, String contactId) {
        Cursor phone = null;
        // An empty id leaves phoneNumber and accountType holding whatever an earlier call stored.
        if ( TextUtils.isEmpty(contactId)) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        try{
            // Reads the contact's phone data rows and keeps only the number from the first row the
            // cursor returns.
            phone = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    "contact_id=?",
                    new String[] { contactId },
                    null);
            if (phone.moveToNext()) {
                phoneNumber = phone
                        .getString(phone
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
        } catch (Exception e) {
            // Any exception during the phone query abandons both lookups, so accountType is not
            // refreshed either.
            return;
        } finally {
            if (phone != null) {
                phone.close();
            }
        }

        try{
            // The second query reuses the variable; the first cursor has already been closed by
            // the finally block above.
            phone = cr.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[] {
                            ContactsContract.RawContacts.ACCOUNT_NAME,
                            ContactsContract.RawContacts.ACCOUNT_TYPE
                    },
                    "contact_id=?",
                    new String[] { contactId },
                    null);
            if (phone != null && phone.getCount() > 0) {
                phone.moveToFirst();
                // Only the first raw contact's account type is used, and an empty or null value
                // becomes "unknown".
                accountType = phone.getString(phone.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                if (TextUtils.isEmpty(accountType)) {
                    accountType = "unknown";
                }
                phone.close();
            }
        } catch (Exception e) {
            return;
        } finally {
            if (phone != null) {
                phone.close();
            }
        }
    }

    private RoundedImageView headerImage;
    /**
     * Created in code rather than taken from the layout; it serves as the target for AvatarBinder
     * so that loadAvatar can read back whatever drawable was bound.
     */
    private QuickContactImageView contactImage;
    private EmojiconTextView contactNameText;
    /**
     * Its left position in the window becomes the flow layout's left margin in setupAnimateView.
     */
    private TextView hideText;

    /**
     * The suffix last loaded or saved; saveContactName skips the save while the flow layout's text
     * still equals it.
     */
    private String nameSuffix;

    private ImageView previewButton;
    private ImageButton closeButton;
    private ImageView shareButton;
    private View actionView;

    /**
     * The emoji input panel, built once the provider is ready and released and rebuilt whenever
     * the style changes.
     */
    private EmojiPanel unlockView;

    private final AvatarBinder avatarBinder = new AvatarBinder();

    /**
     * Binds the avatar into the off-screen image view, derives the bitmap from it, then splits the
     * display name. The prefix is the display name minus as many trailing characters as the parsed
     * suffix text holds. For example, a 10-character name whose suffix text is 4 characters long
     * yields a 6-character prefix.
     */
    private void bindContact(ContactInfo contactInfo) {
        this.contact = contactInfo;

        // Asks the activity to rebuild its options menu now that a contact is present.
        invalidateOptionsMenu();

        contactImage.setIsBusiness(contact.isBusiness());

        avatarBinder.bind(contactInfo, contactImage);

        loadAvatar();

        if (null != avatarBitmap) {
            headerImage.setImageBitmap(avatarBitmap);
        }

        final String displayName = contactInfo.getDisplayName();
        // Clears any emoji placed by an earlier load so that a reload does not duplicate them.
        emojiAnimator.reset();
        if (!TextUtils.isEmpty(displayName)) {
            EmojiInputBuffer buffer = EmojiSpanUtils.parseEmojis(this, displayName);
            final LinkedList<EmojiLabel> segments = buffer.getSegments();
            emojiCount = buffer.getSegmentCount();
            String suffix = buffer.getText();
            // The name view is pinned to top-start gravity only when the name actually carries an
            // emoji suffix.
            if (suffix!=null && !"".equals(suffix)) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contactNameText.getLayoutParams();
                params.gravity = Gravity.TOP|Gravity.START;
                contactNameText.setLayoutParams(params);
            }

            String name = displayName.substring(0, displayName.length() - suffix.length());

            // this.displayName keeps only the prefix; refreshName shows it, and saveContactName
            // later joins it with the new suffix.
            this.displayName = name;
            contactNameText.setText(name);
            nameSuffix = suffix;


            // Deferred until the name view is laid out, because its window position and width are
            // zero before the first pass.
            PreDrawHelper.runOnPreDraw(contactNameText, false, new Runnable() {

                @Override
                public void run() {
                    if (null != animateView) {

                        int[] location = new int[2];
                        contactNameText.getLocationInWindow(location);
                        int x = location[0];
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contactNameText
                                .getLayoutParams();
                        FrameLayout.LayoutParams animateParams = (FrameLayout.LayoutParams)animateView.getLayoutParams();

                        // x becomes the right edge of the name text, then is clamped so that one
                        // emoji width plus 20% still fits on screen. For example, with a 1080 px
                        // wide screen and an emoji width of 60, any x above 1020 becomes 1020.
                        x+=contactNameText.getWidth();
                        int margin = lp.topMargin;
                        // Lifts the animation view one emoji line above the name's top margin so
                        // that the emoji line up with the name.
                        animateParams.topMargin = margin-emojiLineHeight;
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        float emoWidth = contactNameText.getPaint().measureText("\uD83d\ude04")*1.2f;
                        if( x > (dm.widthPixels - emoWidth )) x = (int)(dm.widthPixels - emoWidth);
                        animateView.setLayoutParams(animateParams);

                        if (null != emojiAnimator) {
                            // The first emoji starts 5 px to the right of the clamped name end.
                            emojiAnimator.setFirstX(x+5);

                            // Replays the existing suffix emoji into the flow layout one segment
                            // at a time, using drawables from EmojiManager and skipping empty
                            // segments.
                            for (EmojiLabel label : segments) {
                                if( TextUtils.isEmpty(label.getText()) )   {
                                    continue;
                                }
                                String codeStr = label.getText();
                                Drawable d = EmojiManager.getDrawableByCode(activityContext, codeStr);
                                emojiAnimator.placeEmoji(null, codeStr, d, true);
                            }
                        }
                    }
                }
            });
        }
    }

    private ProgressBar loadingProgress;
    private View loadingView;

    /**
     * Read from preferences in onCreate and set by showFunnyTips, so the tip popup appears at most
     * once per install.
     */
    private boolean tipsShown = false;

    /**
     * Declared with the raw LoaderCallbacks type, which is why onLoadFinished receives an Object
     * and casts it to ContactInfo.
     */
    private final LoaderManager.LoaderCallbacks<ContactInfo> loaderCallbacks =
            new LoaderManager.LoaderCallbacks() {

        @Override
        public Loader<ContactInfo> onCreateLoader(int id, Bundle args) {
            // Logs a loader started before handleIntent set lookupUri, but still builds the loader
            // with the null URI.
            if (lookupUri == null) {
                Log.wtf("EmojiEditActivity", "Lookup uri wasn't initialized. " +
                        "Loader was started too early");
            }

            return new ContactLoader(getApplicationContext(), lookupUri,
                    true,
                    false,
                    true,
                    true);
        }

        // Not a framework callback; onLoadFinished forwards here. Errors and not-found results
        // show the same toast and close the screen.
        public void onContactLoaded(Loader<ContactInfo> loader, ContactInfo contactInfo) {
            if (isFinishing()) {
                /* Activity is finishing, just return */
                return;
            }

            if (contactInfo.isError()) {
                Log.i("EmojiEditActivity", "Failed to load contact: " +
                        ((ContactLoader) loader).getLookupUri());
                Toast.makeText(ContactEditActivity.this, R.string.invalidContactMessage,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            } else if (contactInfo.isNotFound()){
                Log.i("EmojiEditActivity", "No contact found: " +
                        ((ContactLoader) loader).getLookupUri());
                Toast.makeText(ContactEditActivity.this, R.string.invalidContactMessage,
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            } else {
                // Binds the UI first, then reports the contact's group names to analytics.
                bindContact(contactInfo);
                loadGroups(contactInfo);
            }
        }

        @Override
        public void onLoadFinished(Loader loader, Object object) {
            ContactInfo materializedContact = (ContactInfo) object;
            onContactLoaded(loader, materializedContact);
        }

        @Override
        public void onLoaderReset(Loader loader) {
            // Dropping the contact makes saveContactName a no-op until the next load.
            contact = null;
        }
    };
    public ContactEditActivity() {
    }


    /**
     * For one raw contact, reads its group membership rows, whose DATA1 column holds a group row
     * id, and looks up each group's title. The titles are joined with leading commas into an
     * analytics label. For example, groups titled A and B give ",A,B", and no memberships give the
     * label "null". Exceptions are logged and otherwise ignored.
     */
    private void loadGroupNames(long rawContactId) {
        Cursor groupCursor = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1}, "mimetype='vnd.android.cursor.item/group_membership' AND raw_contact_id = " + rawContactId, null, null);
            String strGroups = "";
            if (null == cursor || cursor.getCount() <= 0) {
                AnalyticsHelper.trackEventWithLabel(activityContext,"edit_contact_group","null");
                Log.v("EmojiEditActivity","分组的名称：null");
                return;
            }

            while (cursor.moveToNext()) {
                // Runs one title query per membership row. Each group cursor is closed inside the
                // loop, and the finally block closes one left open if an exception cuts the loop
                // short.
                groupCursor = getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups.TITLE}, "_id=" + cursor.getInt(0), null, null);
                groupCursor.moveToNext();
                strGroups += "," + groupCursor.getString(0);
                groupCursor.close();
            }
            AnalyticsHelper.trackEventWithLabel(activityContext,"edit_contact_group",strGroups);
            Log.v("EmojiEditActivity","分组的名称：" + strGroups);
        } catch (Exception e) {
            Log.v("EmojiEditActivity","查询分组异常：" + rawContactId);
        } finally {
            try {
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
                if (null != groupCursor && !groupCursor.isClosed()) {
                    groupCursor.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each raw contact with a positive id is reported separately, so a contact merged from several
     * raw contacts produces several analytics events.
     */
    private void loadGroups(ContactInfo contact){

        if(contact==null)
        {
            return;
        }

        for (RawContact rawContact : contact.getRawContacts()) {
            long rawContactId = rawContact.getRawContactId();
            if(rawContactId>0){

                loadGroupNames(rawContactId);
            }
        }
    }

    /**
     * A URI whose authority is "contacts" is treated as a raw contact URI and converted to the
     * contact's lookup URI. A null intent or a null resulting URI finishes the activity. The first
     * URI starts the loader; a later URI that is a different object restarts it; the same object
     * leaves the loader running.
     */
    private void handleIntent(final Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        Uri input = intent.getData();
        if (input != null && "contacts".equals(input.getAuthority())) {
            long rawContactId = ContentUris.parseId(input);
            input = ContactsContract.RawContacts.getContactLookupUri(getContentResolver(),
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId));
        }

        // Saved before overwriting so that the choice between initLoader and restartLoader can be
        // made.
        Uri oldLookupUri = lookupUri;

        if (input == null) {
            finish();
            return;
        }
        lookupUri = input;

        if (oldLookupUri == null) {
            contactLoader =
                    (ContactLoader) getLoaderManager().initLoader(0, null, loaderCallbacks);
        } else if (oldLookupUri != lookupUri) {
            contactLoader =
                    (ContactLoader) getLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }

    /**
     * Created in initBilling, passed to the style adapter, handed activity results for request
     * code 10001, and disposed in onDestroy.
     */
    private BillingManager billingHelper;

    /**
     * Each of the four cached style ownership flags in PurchaseConfig is re-read from SecurePrefs
     * only while it is false, so a flag already set this process is not queried again. The billing
     * manager is then created with this activity as its listener.
     */
    private void initBilling() {

        if (!PurchaseConfig.wspStyleOwned) {

            PurchaseConfig.wspStyleOwned = SecurePrefs.isFeatureEnabled(this, PurchaseConfig.wspStyleSku);
        }

        if(!PurchaseConfig.wspStyleDiscountOwned){
            PurchaseConfig.wspStyleDiscountOwned =SecurePrefs.isFeatureEnabled(this,PurchaseConfig.wspStyleDiscountSku);
        }

        if(!PurchaseConfig.fbStyleOwned){
            PurchaseConfig.fbStyleOwned = SecurePrefs.isFeatureEnabled(this,PurchaseConfig.fbStyleSku);
        }
        if(!PurchaseConfig.fbStyleDiscountOwned){
            PurchaseConfig.fbStyleDiscountOwned = SecurePrefs.isFeatureEnabled(this,PurchaseConfig.fbStyleDiscountSku);
        }

        billingHelper =  new BillingManager(this);

    }

    private ImageView styleButton;
    /**
     * The visibility of the emoji tab row serves as the toggle state. When the tabs are visible,
     * it builds the style list, hides the tabs and shows the style panel. Otherwise it detaches
     * and drops the adapter and restores the tabs. INVISIBLE keeps the hidden view's space in the
     * layout.
     */
    private void toggleRaldeTix(){
        if(emojiTabView.getVisibility() == View.VISIBLE){
            //显示
            showEmojiStyles();
            emojiTabView.setVisibility(View.INVISIBLE);
            styleButton.setImageResource(R.mipmap.ic_back_raldetix);
            raldeTixView.setVisibility(View.VISIBLE);
            AnalyticsHelper.trackEventWithLabel(ContactEditActivity.this, "emoji_style_pop", "EmojiList");
        }
        else {
            //隐藏
            if(styleAdapter!=null)
            {
                styleAdapter.clearListener();
                styleAdapter = null;
            }

            emojiTabView.setVisibility(View.VISIBLE);
            styleButton.setImageResource(R.drawable.ic_raldetix);
            raldeTixView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Measured in onCreate's pre-draw callback and reported to the emoji panel through its
     * getWidth and getHeight callbacks.
     */
    private int containerWidth = 0;
    private int containerHeight = 0;

    /**
     * Vertical unit used to place the emoji overlay relative to the name text.
     */
    private int emojiLineHeight;
    /**
     * 设置emoji animation
     */
    private void setupAnimateView() {
        FrameLayout rootContainer = (FrameLayout)findViewById(R.id.rootContainer);

        final Paint.FontMetrics fm = contactNameText.getPaint().getFontMetrics();
        // Takes 92% of the font's full line height. For example, a top of -40 and a bottom of 10
        // give 50 × 0.92 = 46 px.
        emojiLineHeight = (int) ((fm.bottom - fm.top ) * 0.92f);

        animateView = new AnimateGameView(this);
        animateView.setColor(getResources().getColor(R.color.actionbar_text_color));
        emojiAnimator = new EmojiFlowLayout(animateView);
        emojiAnimator.setTextSize(getResources().getDimension(R.dimen.emoji_text_size));
        animateView.addItem(emojiAnimator);

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Inserting at the index of emoji_animate_container puts the overlay just before that
        // container among the root's children, so the container draws on top of it.
        int index = rootContainer.indexOfChild(findViewById(R.id.emoji_animate_container));

        rootContainer.addView(animateView,index,param);

        final LinearLayout nameContainer = (LinearLayout)findViewById(R.id.contact_name_container);
        // Once the name container is laid out, the flow layout is given the same width to wrap
        // within.
        PreDrawHelper.runOnPreDraw(nameContainer, false, new Runnable() {

            @Override
            public void run() {
                emojiAnimator.setWidth(nameContainer.getWidth());
            }
        });


        // The flow layout's y is the name's window y plus two emoji lines minus the status bar
        // height. For example, y 300, line height 46 and a status bar of 72 give 320.
        final int statusBarHeight = StatusBarHelper.getStatusBarHeight(this);
        PreDrawHelper.runOnPreDraw(contactNameText, false, new Runnable() {

            @Override
            public void run() {
                int[] location = new int[2];
                int[] locationHide = new int[2];


                contactNameText.getLocationInWindow(location);
                hideText.getLocationInWindow(locationHide);

                // The hidden text view's left edge sets where wrapped emoji lines start.
                int leftMargin = locationHide[0];

                int y =location[1];
                emojiAnimator.setY(y + emojiLineHeight*2 - statusBarHeight);
                emojiAnimator.setMarginLeft(leftMargin);
            }
        });
    }

    /**
     * Uses the bound contact image when it is a bitmap drawable. Otherwise it decodes a default
     * avatar resource chosen by offsetting from the first mipmap id by the default drawable's
     * avatar index, or 0 for any other drawable. For example, index 3 selects ic_def_list_avatar1
     * + 3.
     */
    private void loadAvatar() {
        if (contact != null && contactImage != null) {
            Drawable drawable = contactImage.getDrawable();
            if (drawable != null && drawable instanceof BitmapDrawable) {
                avatarBitmap = ((BitmapDrawable) drawable).getBitmap();
                return;
            }
        }
        // default avatar mipmaps start at this resource id
        int resId = (contactImage.getDrawable() != null && contactImage.getDrawable() instanceof DefaultAvatarDrawable
                ? ((DefaultAvatarDrawable) contactImage.getDrawable()).getAvatarIndex() : 0)
                + R.mipmap.ic_def_list_avatar1;
        avatarBitmap = BitmapFactory.decodeResource(getResources(), resId);
    }

    /**
     * When emoji are enabled, shows the loading overlay and starts polling with message 100; the
     * panel is built once polling sees the provider finish. Otherwise the panel is built
     * immediately.
     */
    private void initEmojiKeyboard() {

        if (EmojiManager.isEnabled()) {
            createLoadingView();
            showLoadingView();
            animationHandler.sendEmptyMessage(100);
        } else {
            createUnlockView();
        }
    }

    /**
     * Static snapshot of the application's share flag, taken when the class initialises; onResume
     * compares against it to hide the unlock container once sharing succeeds.
     */
    private static boolean shareUnlocked = IuvApplication.shareSuccess;

    private PopupWindow funnyTipsPopup;

    /**
     * The panel's callbacks connect emoji input, delete, unlock and style change to the flow
     * layout and to this screen's navigation.
     */
    private  void createUnlockView() {
        unlockView = new EmojiPanel(activityRef.get(), new EmojiPanel.EmojiPanelCallback() {

            @Override
            public int getWidth() {
                return containerWidth;
            }

            @Override
            public int getHeight() {
                return containerHeight;
            }

            @Override
            public boolean inputEmoji(String emoji, Rect bubbleBounds) {
                // The first emoji input before the tip has been shown displays it and schedules a
                // hide 6000 ms later. Once hideFunnyTips has nulled tipsHandler, no further hides
                // are scheduled.
                if( !tipsShown ) {
                    showFunnyTips();
                    if( tipsHandler!=null)
                        tipsHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hideFunnyTips();
                            }
                        },6000);
                }
                EmojiProvider provider = EmojiManager
                        .getProvider(ContactEditActivity.this, null);
                // With no provider, the input is refused and nothing is placed.
                if (provider == null) {
                    return false;
                } else {
                    RatePrizeDialogs.recordEmojiInput(ContactEditActivity.this);
                    Drawable d = null;
                    // The drawable is looked up only when the provider reports support; otherwise
                    // a null drawable is passed to the flow layout.
                    if (provider.isSupported()) {
                        d = EmojiManager.getDrawableByCode(ContactEditActivity.this, emoji);
                    }
                    emojiAnimator.placeEmoji(bubbleBounds, emoji, d, true);
                    return true;
                }
            }

            @Override
            public void onDeleteTick() {
                // Selects the last placed emoji in the flow layout.
                emojiAnimator.selectLast();
            }

            @Override
            public void onUnlockRequired() {
                AnalyticsHelper.trackEvent(activityContext, "share_to_unlock_click");
                // Unlocking goes through the share exit, which opens ShareActivity for a result
                // after the slide.
                exitWithAction(ACTION_SHARE);
            }

            // Tears down the panel and the loading overlay, builds a fresh overlay and restarts
            // polling; the panel is rebuilt when polling sees the new style finish loading.
            @Override
            public void onStyleChanged() {
                unlockView.release();
                unlockView = null;

                emojiViewContainer.removeView(loadingView);
                loadingProgress = null;
                loadingView = null;
                createLoadingView();
                showLoadingView();
                EmojiManager.getProvider(activityContext, null);
                animationHandler.sendEmptyMessage(100);
            }
        });
    }

    private FrameLayout emojiViewContainer = null;
    /**
     * Inflates the overlay without attaching it, then adds it at full size. Its touch listener
     * consumes every touch so that nothing beneath it responds while loading. The progress bar
     * reference is updated by the polling handler.
     */
    private void createLoadingView() {
        LayoutInflater inflater = LayoutInflater.from(this);
        loadingView = inflater.inflate(R.layout.emoji_loading,
                emojiViewContainer,false);

        emojiViewContainer.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        loadingProgress = (ProgressBar) loadingView.findViewById(R.id.tab_loading);
    }

    private void showLoadingView() {
        if (loadingView!=null)
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The top bar and the animation view slide in from 60 px to the left and one own height above,
     * with a slight anticipate-and-overshoot; the emoji container rises from one own height below.
     * All three run for 400 ms. It runs on create and when the request codes handled in
     * onActivityResult return.
     */
    private void playEnterAnimation() {
        if (!animateEnabled) {
            return;
        }

        float offset = 60;



        TranslateAnimation tranAnim;

        tranAnim = new TranslateAnimation(Animation.ABSOLUTE, -offset,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        tranAnim.setDuration(400);
        tranAnim.setInterpolator(new AnticipateOvershootInterpolator(1.0f));
        tranAnim.setFillAfter(true);
        tranAnim.setFillBefore(true);
        topBar.startAnimation(tranAnim);
        animateView.setVisibility(View.VISIBLE);

        emojiAnimator.setVisible(true);

        animateView.startAnimation(tranAnim);

        tranAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        tranAnim.setDuration(400);
        tranAnim.setFillAfter(true);
        tranAnim.setFillBefore(true);
        emojiViewContainer.startAnimation(tranAnim);
    }

    /**
     * Returns true only when a save request was sent to ContactSaveService. It skips the save when
     * the prefix, contact or flow layout is missing, or when the suffix is unchanged. Walking the
     * raw contacts, it ignores those that are not editable or have no structured name list. For
     * the first editable one with a list, it uses the first non-null name entry.
     */
    private boolean saveContactName() {
        if (displayName == null || contact==null || emojiAnimator==null) {
            return false;
        }
        String suffix = emojiAnimator.getText();
        if (TextUtils.equals(suffix,nameSuffix)) {
            return false;
        }
        // Recorded before saving, so a second pause with the same suffix returns early.
        nameSuffix = suffix;
        RawContactList rc = contact.getRawContacts();
        List<DataField> datas;
        for (RawContact r : rc) {
            if (!r.isEditable()) {
                continue;
            }
            datas = r.getDataList(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            if (datas == null) {
                continue;
            }
            for (DataField data : datas) {
                if (data == null) {
                    continue;
                }
                String prefix = displayName;
                String name;
                if (prefix.length() > 0) {
                    // A space is inserted between the prefix and the suffix when SecurePrefs says
                    // the prefix's last character needs a separator; otherwise the two are joined
                    // directly.
                    if (SecurePrefs.needsSeparator(prefix.charAt(prefix.length() - 1))) {
                        name = prefix + " " + suffix;
                    } else {
                        name = prefix + suffix;
                    }

                    // The combined name is parsed into a column-to-value map, and every entry is
                    // written into the name data row.
                    Map<String, String> map = EmojiNameParser.parse(getApplicationContext(), name);
                    Set<String> keys = map.keySet();
                    for (String key : keys) {
                        data.putValue(key, map.get(key));
                    }
                }
                // The save service reports back to this activity with the action
                // ACTION_SAVE_SUFFIX_EMOJI, which onNewIntent handles. With an empty prefix, no
                // values are written but the save is still sent.
                Intent i = ContactSaveService.createSaveContactIntent(ContactEditActivity.this, rc, "", 0, false,
                        ContactEditActivity.class, "ACTION_SAVE_SUFFIX_EMOJI", null,false);

                startService(i);
                return true;
            }
            // only the first editable name entry list is considered
            return false;
        }
        return false;
    }

    /**
     * Created in onCreate to schedule the delayed hide of the tip popup; set to null by
     * hideFunnyTips and onDestroy.
     */
    private Handler tipsHandler;

    @TargetApi(19)
    private void showFunnyTips(){

        if ( funnyTipsPopup != null && funnyTipsPopup.isShowing()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.funny_share_tips_popup_window,null);
        TextView tip = (TextView) view.findViewById(R.id.tips_txt);
        String s = tip.getText()+"\uD83E\uDD14\uD83D\uDE04";
        tip.setText(s);

        funnyTipsPopup = new PopupWindow(view,FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,false);

        funnyTipsPopup.setFocusable(false);

        if (Build.VERSION.SDK_INT<=18)
            funnyTipsPopup.showAsDropDown(actionView,0,0);
        else
            funnyTipsPopup.showAsDropDown(actionView,0,0, Gravity.CENTER);

        PrefUtils.setBooleanPref(this, "key_first_funny_share_tips",true);
        tipsShown = true;
    }

    private void hideFunnyTips(){
        // Dropping tipsHandler also stops inputEmoji from scheduling later hides.
        if (funnyTipsPopup != null && funnyTipsPopup.isShowing()) {
            // Handlers are cleared only when a popup was actually showing, so tipsHandler survives
            // a call made before the tip appears.
            funnyTipsPopup.dismiss();
            if (tipsHandler!=null){
                tipsHandler.removeCallbacksAndMessages(null);
                tipsHandler = null;
            }
        }
    }

    /**
     * Set from the parsed name in bindContact and from the flow layout before funny share, which
     * sends it as display_emoji_count.
     */
    private int emojiCount = 0;
    private String displayName = null;
    /**
     * Re-sets the name to its prefix and repositions the overlay and first emoji x the same way
     * bindContact does, but without replaying emoji; it is called when the provider finishes
     * loading.
     */
    private void refreshName() {
        if (contactNameText != null) {
            contactNameText.setText(displayName);
            PreDrawHelper.runOnPreDraw(contactNameText, false, new Runnable() {

                @Override
                public void run() {
                    if (null != animateView) {
                        int[] location = new int[2];
                        contactNameText.getLocationInWindow(location);
                        int x = location[0];
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contactNameText
                                .getLayoutParams();
                        FrameLayout.LayoutParams animateParams = (FrameLayout.LayoutParams)animateView.getLayoutParams();

                        x+=contactNameText.getWidth();
                        int margin = lp.topMargin;
                        animateParams.topMargin = margin-emojiLineHeight;
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        float emoWidth = contactNameText.getPaint().measureText("\uD83d\ude04")*1.2f;
                        if( x > (dm.widthPixels - emoWidth )) x = (int)(dm.widthPixels - emoWidth);
                        animateView.setLayoutParams(animateParams);

                        if (null != emojiAnimator) {
                            emojiAnimator.setFirstX(x + 5);
                        }
                    }
                }
            });
        }
    }

    /**
     * Polls on message 100. When the provider's progress equals getMaxRecent, it stops polling,
     * fades the overlay over 500 ms, hides it, builds the panel, refreshes the name and loads
     * icons into the flow layout. Otherwise it re-queues the message at once and updates the bar;
     * for example, max 200 and progress 120 shows 120 of 200 and polls again. With a null
     * provider, the message is dropped and polling ends.
     */
    private Handler animationHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            EmojiProvider provider = EmojiManager.getProvider(
                    ContactEditActivity.this, null);
            if (provider != null) {
                switch (msg.what) {
                case 100:
                    if (provider.getMaxRecent() == provider.getProgress()) {
                        // Clears any duplicate pending polls so that completion is handled once.
                        removeMessages(100);
                        loadingView.animate().alpha(0.0f).setDuration(500).start();
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Hides the overlay after the 500 ms fade so that its
                                // touch-consuming listener stops covering the panel.
                                loadingView.setVisibility(View.GONE);
                            }
                        }, 500);
                        createUnlockView();
                        refreshName();
                        if (emojiAnimator!=null)
                            emojiAnimator.loadIcons(provider, activityContext);
                    } else {
                        sendEmptyMessage(100);
                        loadingProgress.setMax(provider.getMaxRecent());
                        loadingProgress.setProgress(provider.getProgress());
                    }
                    break;
                }
            }
        };
    };

    /**
     * Replaces any existing adapter, detaching the old one's listener first. On a style change,
     * the picker is closed through onStyleReselected before the same rebuild used by the panel's
     * own style change runs.
     */
    private void showEmojiStyles() {

        if(styleAdapter!=null)
        {
            styleAdapter.clearListener();
            styleAdapter = null;
        }
        styleAdapter = new RaldeTixAdapter(this,billingHelper,new RaldeTixAdapter.OnStyleSelectListener() {
            @Override
            public void onStyleChanged() {
                onStyleReselected();
                unlockView.release();
                unlockView = null;

                emojiViewContainer.removeView(loadingView);
                loadingProgress = null;
                loadingView = null;
                createLoadingView();
                showLoadingView();
                EmojiManager.getProvider(activityContext, null);
                animationHandler.sendEmptyMessage(100);
            }

            @Override
            public void onStyleReselected() {
                if(styleAdapter!=null)
                {
                    styleAdapter.clearListener();
                    styleAdapter = null;
                }

                emojiTabView.setVisibility(View.VISIBLE);
                styleButton.setImageResource(R.drawable.ic_raldetix);
                raldeTixView.setVisibility(View.INVISIBLE);
            }
        });

        styleRecyclerView.setAdapter(styleAdapter);
    }


    @Override
    public void onInventoryLoaded() {
    }

    /**
     * For a recognised style SKU, refreshes the style list only when the matching PurchaseConfig
     * flag is already set. Restored purchases skip the analytics event. A null purchase or an
     * unknown SKU does nothing.
     */
    @Override
    public void onPurchaseResult(Purchase purchase,boolean fromRestore) {
        if(purchase!=null){

            if(TextUtils.equals(PurchaseConfig.fbStyleSku,purchase.getSku())){

                if(PurchaseConfig.fbStyleOwned){
                    showEmojiStyles();
                    if(!fromRestore)
                        AnalyticsHelper.trackEventWithLabel(this,"emoji_style_direct_buy_success","EmojilistFacebook");
                }
            }
            else if(TextUtils.equals(PurchaseConfig.fbStyleDiscountSku,purchase.getSku())){

                if(PurchaseConfig.fbStyleDiscountOwned){
                    showEmojiStyles();
                    if(!fromRestore)
                        AnalyticsHelper.trackEventWithLabel(this,"emoji_style_discount_buy_cuccess","EmojilistFacebook");
                }
            }
            else if(TextUtils.equals(PurchaseConfig.wspStyleSku,purchase.getSku())){

                if(PurchaseConfig.wspStyleOwned){
                    showEmojiStyles();
                    if(!fromRestore)
                        AnalyticsHelper.trackEventWithLabel(this,"emoji_style_direct_buy_success","EmojilistWSP");
                }
            }
            else if(TextUtils.equals(PurchaseConfig.wspStyleDiscountSku,purchase.getSku())){

                if(PurchaseConfig.wspStyleDiscountOwned){
                    showEmojiStyles();
                    if(!fromRestore)
                        AnalyticsHelper.trackEventWithLabel(this,"emoji_style_discount_buy_cuccess","EmojilistWSP");
                }
            }
        }
    }

    /**
     * A press whose y lies above the close button's top edge counts as a tap outside the sheet and
     * starts an animated close. The event is still passed on to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            float y = ev.getY();
            int[] location = new int[2];
            closeButton.getLocationOnScreen(location);
            if(y< location[1])
            {
                AnalyticsHelper.trackEventWithLabel(this,"edit_close","空白区域");
                exitWithAction(ACTION_CLOSE);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    /**
     * Request codes 8000, 8001 and 8002 replay the enter animation, because the exit slide left
     * the views off-screen. Code 10001 goes to the billing manager, and the superclass is called
     * again when billing does not claim the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == 8000){
            playEnterAnimation();
        }
        else if( requestCode == 8001){
            playEnterAnimation();
        }
        else if( requestCode == 8002){
            playEnterAnimation();
        }
        else if (requestCode == 10001)
        {
            if( billingHelper == null )
                return;

            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Replaces the default back behaviour with the animated close, so finish runs only after the
     * slide ends.
     */
    @Override
    public void onBackPressed()
    {
        hideFunnyTips();
        AnalyticsHelper.trackEventWithLabel(this,"edit_close","返回键");
        exitWithAction(ACTION_CLOSE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.share_btn:
                hideFunnyTips();
                AnalyticsHelper.trackEvent(activityContext, "funny_share_click");
                exitWithAction(ACTION_FUNNY_SHARE);
                break;

            case R.id.priview_btn:
                hideFunnyTips();
                exitWithAction(ACTION_PREVIEW);
                break;

            case R.id.close_btn:
                hideFunnyTips();
                AnalyticsHelper.trackEventWithLabel(activityContext, "edit_close", "关闭按钮");
                exitWithAction(ACTION_CLOSE);
                break;
            case R.id.iv_emoji_style:
                toggleRaldeTix();
                break;
        }
    }

    /**
     * The permission check may redirect and return before any view exists. handleIntent starts the
     * loader before the layout is set; its results are delivered later on the main thread.
     * setupAnimateView must precede playEnterAnimation, which animates the views it creates. The
     * keyboard is initialised only after the emoji container has been measured.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.log("EmojiEditActivity","onCreate");

        if ( RequestPermissionsActivity.startPermissionActivity(this)) {
            return;
        }

        // Restores whether the tip popup has been shown before, so it is not shown again.
        tipsShown = PrefUtils.getBooleanPref(this,
                "key_first_funny_share_tips",false);

        tipsHandler = new Handler();

        AlarmReceiver.scheduleAlarms(this);

        activityContext = this;
        activityRef = new WeakReference<Activity>(this);

        tintManager = new StatusBarHelper(this);
        tintManager.setColor(ContextCompat.getColor(this, R.color.colorStatusBar));

        handleIntent(getIntent());

        setContentView(R.layout.activity_contact_emoji_edit);

        mainContainer = (LinearLayout)findViewById(R.id.mainContainer);

        topBar = (RelativeLayout)findViewById(R.id.top_bar);
        emojiViewContainer = (FrameLayout)findViewById(R.id.emoji_view_container);
        // Not part of the layout; see the field comment on contactImage.
        contactImage = new QuickContactImageView(this);
        contactNameText = (EmojiconTextView)findViewById(R.id.contact_name_text_view);
        hideText = (TextView)findViewById(R.id.tv_hide);

        headerImage = (RoundedImageView)findViewById(R.id.header_image_view);


        shareButton = (ImageView) findViewById(R.id.share_btn);
        shareButton.setOnClickListener(this);

        actionView = findViewById(R.id.view_action);

        previewButton = (ImageView)findViewById(R.id.priview_btn);
        previewButton.setOnClickListener(this);

        closeButton = (ImageButton)findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        emojiTabView = findViewById(R.id.linear_emoji_tab);
        raldeTixView = findViewById(R.id.linear_emoji_style);
        // Consumes touches so that nothing beneath the style panel reacts while it is shown.
        raldeTixView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        styleButton = (ImageView)findViewById(R.id.iv_emoji_style);
        styleButton.setOnClickListener(this);

        styleRecyclerView = (RecyclerView)findViewById(R.id.raldetix_recyclerview);
        // A one-row grid laid out horizontally, so the styles scroll sideways.
        gridLayoutManager = new GridLayoutManager(activityContext,1);
        gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);

        styleRecyclerView.setLayoutManager(gridLayoutManager);


        initBilling();

        // Container size is only known after layout. It is captured here for the panel, and the
        // style panel is sized to fill what remains below the tab row.
        PreDrawHelper.runOnPreDraw(emojiViewContainer, false, new Runnable() {

            @Override
            public void run() {
                containerWidth = emojiViewContainer.getMeasuredWidth();
                containerHeight = emojiViewContainer.getMeasuredHeight();
                initEmojiKeyboard();
                //计算出 raldeTixView 的高度
                raldeTixView.getLayoutParams().height= containerHeight- emojiTabView.getMeasuredHeight();
            }
        });

        setupAnimateView();
        playEnterAnimation();
    }

    /**
     * Views are cleared before the avatar bitmap is recycled so that none of them draws a recycled
     * bitmap. Handlers are emptied so that no pending poll or hide runs against nulled fields.
     */
    @Override
    protected void onDestroy() {

        if (tintManager != null) {
            tintManager.release();
            tintManager = null;
        }

        if (contactImage != null) {
            contactImage.setImageDrawable(null);
            contactImage = null;
        }

        if (headerImage != null) {
            headerImage.setImageBitmap(null);
            headerImage = null;
        }

        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
        }

        if (contactNameText != null) {
            contactNameText.setText(null);
            contactNameText = null;
        }

        if (animateView != null) {
            animateView.clearItems();
            animateView = null;
        }

        if (emojiAnimator != null) {
            emojiAnimator.reset();
            emojiAnimator = null;
        }

        if (unlockView != null) {
            unlockView.release();
            unlockView = null;
        }

        if (animationHandler != null) {
            animationHandler.removeCallbacksAndMessages(null);
            animationHandler = null;
        }

        if (tipsHandler != null) {
            tipsHandler.removeCallbacksAndMessages(null);
            tipsHandler = null;
        }

        if(billingHelper!=null){
            billingHelper.dispose();
            billingHelper = null;
        }

        super.onDestroy();
    }

    /**
     * Handles the save service's callback action, showing a toast when the save failed. Other
     * intents are not passed to handleIntent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Logger.log("EmojiEditActivity","onNewIntent");

        if (TextUtils.equals("ACTION_SAVE_SUFFIX_EMOJI", intent.getAction()))
        {
            boolean succeeded = intent.getBooleanExtra("saveSucceeded", false);

            if(!succeeded){
                Toast.makeText(getApplicationContext(), "添加表情失败!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Every pause attempts a save; saveContactName itself skips an unchanged suffix. The account
     * type is reported when the application's stat version and reported version differ.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.log("EmojiEditActivity","onPause");

        saveContactName();

        AnalyticsHelper.endSession(this);

        if( IuvApplication.accountStatVersion != IuvApplication.accountStatReported )
            AnalyticsHelper.trackEventWithLabel(this,"account_type_edit",accountType);
    }

    /**
     * The unlock container is hidden once the application's share flag turns true and differs from
     * the static snapshot, which is then updated.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.log("EmojiEditActivity","onResume");

        AnalyticsHelper.startSession(this);

        RatePrizeDialogs.setDialogCallback(this,null);

        if( IuvApplication.shareSuccess && shareUnlocked != IuvApplication.shareSuccess){
            shareUnlocked = IuvApplication.shareSuccess;
            findViewById(R.id.share_to_unlock_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public Context getContext()
    {
        return this;
    }

    /**
     * Static, although created per activity in onCreate; it is released and set to null in
     * onDestroy.
     */
    private static StatusBarHelper tintManager;
}

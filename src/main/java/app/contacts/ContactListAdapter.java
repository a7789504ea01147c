/*
 * Turns two contact queries into one indexed list: starred contacts go in partition 0 and the
 * other contacts in partition 1. Each row shows the name with emoji images and search
 * highlighting, a photo and an account-type icon, and in partition 1 a native ad every adInterval
 * rows. configureLoader builds each partition's query, and onLoadFinished counts the results so
 * the section indexer is rebuilt once per round before each cursor is swapped in. Account icons
 * are looked up by photoTaskQueue callbacks and applied through the handler on the thread that
 * built the adapter. Ads are requested in the constructor through NativeAdLoader and released by
 * release().
 */
package app.contacts;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.android.contacts.common.list.ContactsSectionIndexer;
import com.android.contacts.common.list.IndexerListAdapter;
import com.aoemo.emojicontact.fb.R;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.talbevel.contacts.emoji.EmojiImageGetter;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiProvider;
import com.talbevel.contacts.emoji.TaskQueue;
import com.welriren.Ad;
import com.welriren.MntNative;

import ads.AdSdkInitializer;
import ads.NativeAdLoader;

import adapter.CompositeCursorAdapter;

import app.features.FeatureFlags;
import app.params.VersionCompat;
import app.sharing.AppInfo;
import app.sharing.ImageLoader;
import app.sharing.Logger;

import photo.PhotoLoader;

import text.TextHighlighter;

import util.SortKeyBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class ContactListAdapter extends IndexerListAdapter {

    /**
     * Its isSupported() decides in bindView whether names go through the emoji HTML conversion. It
     * is replaced by setEmojiProvider and set to null by release.
     */
    private EmojiProvider emojiProvider = null;

    /**
     * Set only through setPhotoLoader. bindPhoto calls it without a null check, so it must be set
     * before rows of photo-supporting partitions are bound.
     */
    private PhotoLoader photoLoader;

    private Context context = null;
    /**
     * A non-empty value makes configureLoader use the filter URI and snippet projection, and makes
     * bindView highlight the name.
     */
    String searchString;
    /**
     * When true, configureLoader adds buildExcludeClause(context, true) to the selection.
     */
    boolean filtering = false;
    /**
     * Built from the upper-cased search string for the highlighter. It is null whenever the search
     * string is empty.
     */
    private String sortKey;
    /**
     * Process-wide cache of the IN list built from the emoji set on the first buildExcludeClause
     * call. Later calls reuse it whatever context they pass.
     */
    static String excludedNamesClause = null;

    private boolean autoRefresh = true;          // 是否要自动刷新
    private final int adInterval = 20;           // 每隔20行插入一个广告
    private int adsPerType = 3;                  // 每种广告加载的个数
    private Random random = new Random();
    /**
     * Null when the group-one flag skips ads, and again after release(). bindAdSlot then hides the
     * ad slot.
     */
    private NativeAdLoader adManager = null;
    /**
     * Passed to PhotoLoader.cancelPendingRequests after every cursor change.
     */
    private View pinnedView;

    private final TextHighlighter highlighter;
    /**
     * Passed to every PhotoLoader call and into PhotoInfo. Nothing in this class changes it from
     * true.
     */
    boolean	displayPhoto = true;
    private EmojiImageGetter emojiProcessor;

    /**
     * Loads finished in the current round. configureLoader resets it for id 0, and onLoadFinished
     * resets it once the round is complete.
     */
    int loadedCount = 0;
    /**
     * Row count of the last starred result. When it is above zero, bindSectionIndexer puts a star
     * section of this size first.
     */
    int starredCount = 0;
    /**
     * Latest partition 1 cursor, kept so the indexer can be built from it once both loads of a
     * round have arrived.
     */
    Cursor nonStarredCursor = null;

    /**
     * 账户图标加载任务
     */
    class PhotoTask {
        /**
         * The view and contact id travel together, so the queue callback knows which view gets the
         * icon for which contact.
         */
        private ImageView photoView;
        private String contactId;

        public PhotoTask(ImageView photoView, String contactId) {
            this.photoView = photoView;
            this.contactId = contactId;
        }

    }

    /**
     * Each bound row adds one task here, and the callback installed by loadAccountIcons handles
     * it.
     */
    private TaskQueue<PhotoTask> photoTaskQueue = new TaskQueue<PhotoTask>(2);

    /**
     * Message code shared by the task callback, which sends it, and the handler, which acts on it.
     */
    private final int photoMessageWhat = 100;
    /**
     * Created as a field with the no-argument constructor, so it is bound to the looper of the
     * thread constructing the adapter. The icon is therefore applied on that thread, not on the
     * thread that ran the lookup.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case photoMessageWhat:
                    // The resource id travels in the view's tag, set by the callback just before
                    // it sends. A positive id shows that icon; zero or a negative id hides the
                    // view.
                    if (msg.obj != null && msg.obj instanceof ImageView) {
                        ImageView imageView = (ImageView) msg.obj;
                        Object tag = imageView.getTag();
                        if (tag != null && tag instanceof Integer) {
                            int resId = (Integer) imageView.getTag();
                            if (resId > 0) {
                                imageView.setImageResource(resId);
                                imageView.setVisibility(View.VISIBLE);
                            } else {
                                imageView.setVisibility(View.GONE);
                            }

                        }
                    }
                    break;
            }
        }
    };


    /**
     * Returns a SQL fragment that compares the last character of DISPLAY_NAME with the emoji set,
     * because substr(x, length(x), 1) yields the last character. For example, with set {a, b} and
     * matching false the result is substr(display_name, length(display_name), 1)  NOT IN
     * ('a','b').
     */
    public static String buildExcludeClause(Context context, boolean matching)
    {
        // 通过substr方法的特性使得可以正常匹配
        String filterString = String.format("substr(%s, length(%s), 1) ", ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME);

        // With matching true nothing is inserted and the clause reads "IN (...)". With matching false
        // it reads "NOT IN (...)".
        if (!matching) {
            filterString += " NOT ";
        }

        if (excludedNamesClause == null) {
            StringBuilder filter = new StringBuilder();

            filter.append("IN (");
            Set<String> emojis = EmojiManager.getEmojiSet(context);
            Iterator<String> iterator = emojis.iterator();
            // count starts at the set size and drops before each name is added, so a comma follows
            // every name but the last. An empty set gives IN ().
            int count = emojis.size();
            while (iterator.hasNext()) {
                count--;
                String name = iterator.next();
                filter.append("'");
                filter.append(name);
                filter.append("'");
                if (count > 0) {
                    filter.append(",");
                }
            }
            filter.append(")");

            excludedNamesClause = filter.toString();
        }
        filterString += excludedNamesClause;
        return filterString;

    }

    /**
     * 通过列表创建姓名快速索引
     * @param cursor 游标
     */
    private void bindSectionIndexer(Cursor cursor) {
        // A null cursor clears the indexer. Otherwise the section titles and counts come from the
        // cursor's extras, and if either key is missing the indexer is also cleared.
        if (cursor == null) {
            setIndexer((SectionIndexer) null);
        } else  {
            Bundle bundle = cursor.getExtras();
            if (bundle.containsKey(VersionCompat.AddressBookExtras.INDEX_TITLES_EXTRA) &&
                    bundle.containsKey(VersionCompat.AddressBookExtras.INDEX_COUNTS_EXTRA)) {
                String sections[] = bundle.getStringArray(VersionCompat.AddressBookExtras.INDEX_TITLES_EXTRA);
                int counts[] = bundle.getIntArray(VersionCompat.AddressBookExtras.INDEX_COUNTS_EXTRA);
                // Starred rows sit in partition 0 ahead of the indexed partition, so they get an
                // extra first section. For example, titles [A, B] with counts [3, 2] and
                // starredCount 4 become [★, A, B] with counts [4, 3, 2].
                if (starredCount > 0) {
                    String finalSections[] = new String[sections.length + 1];
                    int finalCounts[] = new int[counts.length + 1];

                    for (int i = 0; i < sections.length; i++) {
                        finalSections[i + 1] = sections[i];
                        finalCounts[i + 1] = counts[i];
                    }
                    finalCounts[0] = starredCount;
                    // 用星星代替REMEMBER的常数
                    finalSections[0] = "\u2605";
                    setIndexer(new ContactsSectionIndexer(finalSections, finalCounts));

                } else {
                    setIndexer(new ContactsSectionIndexer(sections, counts));
                }
            } else {
                setIndexer((SectionIndexer) null);
            }
        }
    }

    /**
     * 广告的获取与广告的绑定
     * 该函数绑定广告
     * @param view 每一行的View
     * @param partition 数据的类别
     * @param position 绑定的位置
     * @param count 总共的长度
     */
    private void bindAdSlot(View view, int partition, int position, int count) {
        // Ads go only in partition 1, only when it has rows, and only while an ad loader exists.
        if (partition != 1 || count <= 0 || adManager == null) {
            view.findViewById(R.id.advts_view).setVisibility(View.GONE);
            return ;
        }
        // Only rows whose one-based number is a multiple of adInterval get an ad: with 20, those
        // are positions 19, 39, 59 and so on.
        if ((position + 1) % adInterval != 0) {
            view.findViewById(R.id.advts_view).setVisibility(View.GONE);
            return ;
        }

        // Ad types are tried in the order of AdSdkInitializer.enabledAdTypes. A Facebook or AdMob bind
        // returns at once, so later types are not tried after one of them fills the slot.
        for (int type : AdSdkInitializer.enabledAdTypes) {
            switch (type) {
                case AdSdkInitializer.ADSDK_BATMOBI: {
                    // Mnt
                    MntNative ad = adManager.getMntNative();
                    if (ad != null && ad.getAds() != null)
                        bindMntAd(view, ad, position);
                    break;
                }
                case AdSdkInitializer.ADSDK_FACEBOOK: {
                    // Facebook
                    List<NativeAd> nativeAds = adManager.getNativeAds();
                    if (nativeAds != null && nativeAds.size() > 0) {
                        bindFacebookAd(view, nativeAds, position);
                        return;
                    }
                    break;
                }
                case AdSdkInitializer.ADSDK_ADMOB: {
                    // AdMob
                    List<NativeExpressAdView> admobAds = adManager.getAdmobAds();
                    if (admobAds != null && admobAds.size() > 0) {
                        bindAdmobAd(view, admobAds, position);
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * 绑定米拓的广告
     * @param view   每一个view
     * @param mntAd  米拓的广告参数
     * @param position 当前位置
     */
    private void bindMntAd(View view, MntNative mntAd, int position) {
        // Shows the shared slot and hides the AdMob container, so a recycled row that last showed
        // an AdMob view now shows this ad's icon and name.
        if (mntAd == null) return;
        view.findViewById(R.id.view_admob_ad).setVisibility(View.GONE);
        // The nth ad row uses ad n-1, wrapping around the list. For example, position 39 gives
        // (40/20 - 1) = 1, so with 3 ads it uses ad 1; position 79 gives 3 % 3 = 0.
        int adIndex = ((position + 1) / adInterval - 1) % mntAd.getAds().size();
        View advtsView = view.findViewById(R.id.advts_view);
        advtsView.setVisibility(View.VISIBLE);
        ImageView  ad_app_icon = (ImageView) advtsView.findViewById(R.id.ad_app_icon);
        TextView  ad_app_name = (TextView) advtsView.findViewById(R.id.ad_app_name);
        TextView download_btn = (TextView) advtsView.findViewById(R.id.download_btn);
        download_btn.setText(R.string.download);
        Ad ad = mntAd.getAds().get(adIndex);
        String appIcon = ad.getIcon();
        String appName = ad.getName();
        // The launcher icon is passed for both image arguments of ImageLoader.loadImage.
        ImageLoader.loadImage(context, appIcon, ad_app_icon,
                R.mipmap.ic_launcher, R.mipmap.ic_launcher);
        ad_app_name.setText(appName);
        // Hands the whole slot view to MntNative.registerView together with the chosen ad.
        mntAd.registerView(advtsView, ad);
    }

    /**
     * 绑定Facebook广告
     */
    private void bindFacebookAd(View view, List<NativeAd> nativeAds, int position) {
        // Same index rule as bindMntAd: position 59 gives 2, which with 3 ads selects ad 2.
        int adIndex = ((position + 1) / adInterval - 1) % nativeAds.size();
        View advtsView = view.findViewById(R.id.advts_view);
        advtsView.findViewById(R.id.iv_ad_sign).setVisibility(View.VISIBLE);
        advtsView.setVisibility(View.VISIBLE);
        ImageView  ad_app_icon = (ImageView) advtsView.findViewById(R.id.ad_app_icon);
        TextView ad_app_name = (TextView) advtsView.findViewById(R.id.ad_app_name);
        TextView download_btn = (TextView) advtsView.findViewById(R.id.download_btn);
        NativeAd ad = nativeAds.get(adIndex);
        ad_app_name.setText(ad.getAdTitle());
        download_btn.setText(ad.getAdCallToAction());
        NativeAd.downloadAndDisplayImage(ad.getAdIcon(), ad_app_icon);
        LinearLayout adChoicesContainer = ((LinearLayout) advtsView.findViewById(R.id.ad_choices_container));
        if (adChoicesContainer != null) {
            // Rows are recycled, so the old AdChoicesView is removed before a new one is added.
            // Without this they would pile up in the container.
            adChoicesContainer.removeAllViews();
            adChoicesContainer.addView(new AdChoicesView(context, ad, true));
        }
        // Registers the whole slot view with the ad for interaction.
        ad.registerViewForInteraction(advtsView);
    }

    /**
     * 绑定Admob广告
     * @param view   view对象
     * @param admobAds admob广告对象
     * @param position 广告在ListView中的位置
     */
    private void bindAdmobAd(View view, List<NativeExpressAdView> admobAds, int position) {
        int adIndex = ((position + 1) / adInterval - 1) % admobAds.size();
        View advtsView = view.findViewById(R.id.advts_view);
        advtsView.setVisibility(View.VISIBLE);
        NativeExpressAdView ad = admobAds.get(adIndex);
        // Hides the container the other ad types fill, so only the AdMob view shows in this slot.
        advtsView.findViewById(R.id.view_fb_batmobi_ad).setVisibility(View.GONE);
        FrameLayout adView = (FrameLayout) advtsView.findViewById(R.id.view_admob_ad);
        if (adView.getChildCount() > 0) {
            adView.removeAllViews();
        }
        // The same few ad views are reused across many rows through the modulo index. A view can
        // have only one parent, so it is detached from its previous row before addView; otherwise
        // addView throws.
        if (ad.getParent() != null) {
            ((ViewGroup) ad.getParent()).removeView(ad);
        }
        adView.addView(ad);
    }



    private boolean isDisplayPhoto() {
        return displayPhoto;
    }

    private PhotoLoader getPhotoLoader() {
        return photoLoader;
    }
    /**
     * 从账户类型对应图标，如果为非账户联系人，则取不到对应的类型
     * Get contact account icon.
     */
    private void loadAccountIcons() {
        // Called once from the constructor. Every task that bindView later adds to the queue is
        // handled by this listener.
        photoTaskQueue.setFifo(false);
        photoTaskQueue.setListener(new TaskQueue.TaskCallback<PhotoTask>() {
            @Override
            public void onComplete(PhotoTask task) {
                // Query the account type, then post the icon to the main thread
                ImageView imageView = task.photoView;
                if (imageView != null && !TextUtils.isEmpty(task.contactId)) {
                    Cursor cursor = null;
                    String accountType = "";

                    try {
                        // Reads the raw contacts belonging to the contact id to find their account
                        // type.
                        cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{
                                ContactsContract.RawContacts.ACCOUNT_NAME,
                                ContactsContract.RawContacts.ACCOUNT_TYPE
                        }, ContactsContract.RawContacts.CONTACT_ID + "=" + task.contactId, null, null);

                        // Only the first raw contact's account type is used. With no rows or any
                        // exception, accountType stays empty and is passed on as is.
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                        }
                    } catch (Exception e) {
                        accountType = "";
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    int resId = AppInfo.getAppIconRes(accountType);
                    // The resource id is stored in the view's tag because the message carries only
                    // the view. The handler reads it back from the tag.
                    imageView.setTag(resId);

                    Message message = handler.obtainMessage(photoMessageWhat);
                    message.obj = imageView;
                    handler.sendMessage(message);
                }
            }
        });
    }



    /**
     * Sets up the two partitions, the emoji name rendering, the account-icon queue and, unless the
     * group-one flag is set, the ad requests.
     */
    public ContactListAdapter(Context context, boolean filtering) {
        super(context);
        this.context = context;
        // Must come after context is assigned, because initAds passes context to NativeAdLoader.
        initAds();
        highlighter = new TextHighlighter(Typeface.BOLD);
        this.filtering = filtering;
        // Partition 1, the all-contacts partition added below, is the one the section indexer and
        // the ads apply to.
        setIndexedPartition(1);
        setPinnedPartitionHeadersEnabled(false);

        // Partition order matters: index 0 holds the starred query, loaded with id 0, and index 1
        // holds the rest.
        if (getPartitionCount() == 0) {
            addPartition(createSuggestedPartition());
            addPartition(createAllContactsPartition());
        }

        // The pixel size of the contact name is passed to EmojiImageGetter along with the context.
        emojiProcessor = new EmojiImageGetter(context,
                context.getResources().getDimensionPixelOffset(R.dimen.contact_name_size));
        emojiProvider = EmojiManager.getProvider(context, (EmojiProvider.EmojiListener) null);
        emojiProcessor.setProvider(emojiProvider);
        loadAccountIcons();
    }


    /**
     * 实例化广告对象
     */
    private void initAds() {
        // With the group-one flag set, no ads are requested and adManager stays null.
        if (FeatureFlags.isGroupOneEnabled())
            return ;

        adManager = new NativeAdLoader(context);

        adManager.setPlacementType(3);
        adManager.init();

        // Requests adsPerType ads of each type listed in enabledAdTypes.
        for (int adType : AdSdkInitializer.enabledAdTypes) {
            switch (adType) {
                case AdSdkInitializer.ADSDK_BATMOBI:
                    adManager.loadMntAds(adsPerType, null);
                    break;
                case AdSdkInitializer.ADSDK_FACEBOOK:
                    adManager.loadFacebookAds(adsPerType, null);
                    break;
                case AdSdkInitializer.ADSDK_ADMOB:
                    adManager.loadAdmobAds(adsPerType, null, 300, 80);
                    break;
            }

        }
    }

    @Override
    protected View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent) {
        // Each row is one contact_list_item. Its ad slot is shown or hidden later, in bindView.
        View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
        return view;
    }

    @Override
    protected View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent) {
        Logger.debug("trace", "newHeaderView = " + partition);
        // Inflated with the parent for layout parameters but not attached, as the list attaches it
        // itself.
        TextView headerTv = (TextView) LayoutInflater.from(context).inflate(R.layout.contact_list_header, parent, false);
        return headerTv;
    }

    @Override
    protected View createPinnedSectionHeaderView(Context context, ViewGroup parent) {
        // The pinned header is a ContactListPinnedHeaderView; setPinnedSectionTitle casts back to
        // that type.
        return new com.android.contacts.common.list.ContactListPinnedHeaderView(context, null, parent);
    }

    /**
     * Builds a {@link PhotoLoader.PhotoInfo} from the display name and lookup key
     * found at the given cursor indexes.
     */
    public PhotoLoader.PhotoInfo createPhotoInfo(Cursor cursor, int displayNameIndex, int avatarLookupIndex) {
        // Reads the name and lookup key from the given columns, with displayPhoto as the third
        // value.
        final String name = cursor.getString(displayNameIndex);
        final String avatarLookupKey = cursor.getString(avatarLookupIndex);
        return new PhotoLoader.PhotoInfo(name, avatarLookupKey, displayPhoto);
    }

    @Override
    public void changeCursor(int partition, Cursor cursor) {
        // For a valid partition, the photo cache is refreshed when autoRefresh is on and the
        // partition supports photos. Pending requests for pinnedView are then cancelled.
        super.changeCursor(partition, cursor);

        if (partition < getPartitionCount()) {
            if (autoRefresh && photoLoader != null && shouldLoadPhoto(partition)) {
                photoLoader.refreshCache();
            }
            if (photoLoader != null) photoLoader.cancelPendingRequests(pinnedView);
        }


    }

    public void configureLoader(int id, CursorLoader loader, String searchString) {
        // 查询收藏夹(id为0)时重置加载计数
        Logger.info("ContactListAdapter", " configureLoader:  id: " + id + " partitionCount:" + getPartitionCount()  +" count: " + getPartition(1).count);
        // Load id 0 is the starred query and starts a new round, so the round's load count and
        // stored cursor are cleared.
        if (id == 0) {
            loadedCount = 0;
            nonStarredCursor = null;
        }
        this.searchString = searchString;
        if (TextUtils.isEmpty(this.searchString)) {
            sortKey = null;
        } else {
            // The search string is upper-cased before SortKeyBuilder builds the key that bindView
            // highlights.
            sortKey = SortKeyBuilder.build(this.searchString.toUpperCase());
        }

        final boolean isSearchMode = isSearching();
        final Uri uri;
        // In search mode the search text becomes a path segment of the filter URI, with
        // deferred_snippeting=1 added as a query parameter.
        if (isSearchMode) {
            Uri.Builder builder = ContactsContract.Contacts.CONTENT_FILTER_URI.buildUpon();
            builder.appendPath(this.searchString);
            builder.appendQueryParameter("deferred_snippeting", "1");
            uri = builder.build();
        } else {
            uri = ContactsContract.Contacts.CONTENT_URI;
        }

        // Both projections keep columns 0 to 6 in the same order, so bindView, bindPhoto and
        // getContactUri read the same indexes in either mode.
        loader.setProjection(isSearchMode ? ContactQuery.PROJECTION_SNIPPET : ContactQuery.PROJECTION_PRIMARY);
        loader.setSortOrder("sort_key");

        String selection = null;
        // Both queries skip contacts with a null or empty name. STARRED = 1 for id 0 and STARRED =
        // 0 otherwise keeps the two partitions apart.
        if (id == 0) {
            selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                    + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))" + " AND ( " +
                    ContactsContract.Contacts.STARRED +
                    " = 1 )";
        } else {
            selection = "((" + ContactsContract.Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                    + ContactsContract.Contacts.DISPLAY_NAME + " != '' ))" + " AND ( " +
                    ContactsContract.Contacts.STARRED +
                    " = 0 )";
        }

        // With matching true, only contacts whose name ends in a character from the emoji set are
        // kept.
        if (filtering) {
            selection = selection + " and " + buildExcludeClause(getContext(), true);
        }

        loader.setSelection(selection);
        // Every URI, in search mode or not, gets the index parameter.
        loader.setUri(addSnippetParam(uri));
    }

    /**
     * Adds INDEX_EXTRA=true as a query parameter. Its name matches the INDEX_TITLES_EXTRA and
     * INDEX_COUNTS_EXTRA keys that bindSectionIndexer looks for in the cursor extras.
     */
    protected static Uri addSnippetParam(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(VersionCompat.AddressBookExtras.INDEX_EXTRA, "true")
                .build();
    }

    public void setPinnedView(View pinnedView) {
        this.pinnedView = pinnedView;
    }

    protected void bindSectionHeader(View view, int partition, int position, Cursor cursor) {
        final TextView header = (TextView) view.findViewById(R.id.header_tv);
        // The title is used only when section headers are enabled. It comes from
        // getItemPlacementInList for this row.
        final String title = isSectionHeaderDisplayEnabled() ? getItemPlacementInList(partition, position).sectionHeader : null;

        if (!TextUtils.isEmpty(title)) {
            header.setText(title);
            header.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header's space, so rows with and without a
            // title line up.
            header.setVisibility(View.INVISIBLE);
        }


    }

    @Override
    protected void bindHeaderView(View view, int partition, Cursor cursor) {
        Logger.debug("trace", "bindHeaderView = " + partition);
    }

    @Override
    protected void bindView(View itemView, int partition, Cursor cursor, int position) {
        final boolean isSearchMode = isSearching();
        ImageView imageView = (ImageView) itemView.findViewById(R.id.photo);
        TextView nameTv = (TextView) itemView.findViewById(R.id.name);
        // Column 1 is DISPLAY_NAME in both projections used by configureLoader.
        CharSequence name = cursor.getString(1);
        if (emojiProvider.isSupported()) {
            // Html.fromHtml uses emojiProcessor as its image getter, so the emoji markup in the
            // converted name becomes inline images.
            name = Html.fromHtml(emojiProcessor.convertToHtml(name), emojiProcessor, null);
        }
        // In search mode, highlighter.highlight is applied to the name with sortKey.
        nameTv.setText(isSearchMode ? highlighter.highlight(name, sortKey) : name);
        bindSectionHeader(itemView, partition, position, cursor);
        bindPhoto(itemView, partition, cursor);

        ImageView accountIcon = (ImageView) itemView.findViewById(R.id.account_type_icon);
        String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // The icon lookup is queued on every bind. Its result reaches the view later through the
        // handler, by way of the view's tag.
        photoTaskQueue.execute(new PhotoTask(accountIcon, contactId));

        // With the group-one flag set, the slot is hidden directly, since adManager was never
        // created.
        if (FeatureFlags.isGroupOneEnabled())
            itemView.findViewById(R.id.advts_view).setVisibility(View.GONE);
        else
            bindAdSlot(itemView, partition, position, cursor.getCount());

    }

    @Override
    protected void setPinnedSectionTitle(View view, String title) {
        ((com.android.contacts.common.list.ContactListPinnedHeaderView) view).setSectionHeaderTitle(title);
    }

    public void setEmojiProvider(EmojiProvider provider) {
        emojiProvider = provider;
        emojiProcessor.setProvider(provider);
        // Rebinds all rows so names are rendered with the new provider.
        notifyDataSetChanged();
    }

    /**
     * 设置头像加载器
     */
    public void setPhotoLoader(PhotoLoader photoLoader) {
        this.photoLoader = photoLoader;
    }

    public void onLoadFinished(int id, Cursor data) {
        // Every finished load is counted. The section indexer is rebuilt only once loadedCount
        // reaches getPartitionCount(), and the counter is then reset for the next round. The starred load
        // contributes only its row count; the index itself comes from the non-starred cursor.
        loadedCount++;
        if (id == 0) {
            starredCount = 0 ;
            if (data != null) {
                starredCount = data.getCount();
            }
        } else {
            nonStarredCursor = data;
        }
        if (loadedCount == getPartitionCount()) {
            // The indexer is rebuilt before changeCursor, so the new cursor is swapped in with the
            // new sections already set.
            bindSectionIndexer(nonStarredCursor);
            loadedCount = 0;
        }
        // The load id is used as the partition index.
        changeCursor(id, data);
    }

    protected void bindPhoto(View itemView, int partition, Cursor cursor) {
        if (!shouldLoadPhoto(partition)) {
            return;
        }

        final ImageView photoView = (ImageView) itemView.findViewById(R.id.photo);

        // Column 4 is PHOTO_ID. A null value is treated as 0, meaning there is no photo id.
        long photoId = 0;
        if (!cursor.isNull(4)) {
            photoId = cursor.getLong(4);
        }

        if (photoId != 0) {
            getPhotoLoader().loadPhotoById(photoView, photoId, false /* darkTheme */, isDisplayPhoto(), null);
        } else {
            final String photoUriString = cursor.getString(5);
            final Uri photoUri = photoUriString == null ? null : Uri.parse(photoUriString);
            // With a photo id, the photo loads by id. Otherwise it loads by the thumbnail URI in
            // column 5, and a PhotoInfo built from the name and lookup key is passed only when
            // that URI is null.
            final PhotoLoader.PhotoInfo photoInfo = photoUri == null ? createPhotoInfo(cursor, 1, 6) : null;

            getPhotoLoader().loadPhotoByUri(photoView, photoUri, false /* darkTheme */,
                    isDisplayPhoto(), photoInfo);
        }
    }

    public Uri getContactUri(int partition, Cursor cursor) {
        // Builds a lookup URI from the contact id in column 0 and the lookup key in column 6.
        long contactId = cursor.getLong(0);
        String lookupKey = cursor.getString(6);
        Uri uri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
        long directoryId = ((com.android.contacts.common.list.DirectoryPartition) getPartition(partition)).getDirectoryId();
        // The directory parameter is added only for a non-zero directory id. Both partitions built
        // here use 0, so their URIs come back unchanged.
        return uri != null && directoryId != 0
                ? uri.buildUpon().appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(directoryId)).build()
                : uri;
    }

    /**
     * Creates the {@link com.android.contacts.common.list.DirectoryPartition} for showing all contacts.
     */
    protected com.android.contacts.common.list.DirectoryPartition createAllContactsPartition() {
        // Photos are enabled for this partition, so shouldLoadPhoto returns true for it.
        com.android.contacts.common.list.DirectoryPartition partition = new com.android.contacts.common.list.DirectoryPartition(true, false);
        partition.setDirectoryId(0L);
        partition.setDirectoryType("all type");
        partition.setPriorityDirectory(true);
        partition.setPhotoSupported(true);
        partition.setLabel("all label");
        return partition;
    }

    protected com.android.contacts.common.list.DirectoryPartition createSuggestedPartition() {
        // Used as partition 0 for starred contacts, with a star as its label.
        com.android.contacts.common.list.DirectoryPartition partition = new com.android.contacts.common.list.DirectoryPartition(false, false);
        partition.setDirectoryId(0L);
        partition.setDirectoryType("S");
        partition.setPriorityDirectory(false);
        partition.setPhotoSupported(true);
        partition.setLabel("\u2605");
        return partition;
    }

    boolean isSearching() {
        return !TextUtils.isEmpty(searchString);
    }

    public boolean shouldLoadPhoto(int partition) {
        CompositeCursorAdapter.Partition item = getPartition(partition);
        // A partition that is not a DirectoryPartition always allows photos.
        return item instanceof com.android.contacts.common.list.DirectoryPartition ? ((com.android.contacts.common.list.DirectoryPartition) item).isPhotoSupported() : true;
    }


    /**
     * 得到当前列表中联系人所对应的Uri
     * @param position 在联系人表中的位置
     * @return Uri
     */
    public Uri getContactUriAt(int position) {
        // getItem returns the partition cursor positioned at this row, or null, in which case null
        // is returned.
        int partitionIndex = getPartitionForPosition(position);
        Cursor cursor = (Cursor) getItem(position);
        return cursor != null ? getContactUri(partitionIndex, cursor) : null;
    }

    /**
     * 释放数据源
     */
    public void release() {
        // Each field is set to null once released. With adManager null, later calls to bindAdSlot
        // hide the slot instead of binding ads.
        if (emojiProcessor != null) {
            emojiProcessor.release();
            emojiProcessor = null;
        }
        emojiProvider = null;

        if (adManager != null) {
            adManager.release();
            adManager = null;
        }
    }

    public String getContactId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Reads _ID by column name rather than position, so it works with any projection that
        // includes _ID.
        return cursor == null ? null : cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
    }

    protected static class ContactQuery {
        /**
         * The column order is relied on by position: 0 id, 1 name, 4 photo id, 5 thumbnail URI, 6
         * lookup key. Reordering these columns breaks binding.
         */
        private static final String[] PROJECTION_PRIMARY = {
                ContactsContract.Contacts._ID,          // 0
                ContactsContract.Contacts.DISPLAY_NAME, // 1
                ContactsContract.Contacts.CONTACT_PRESENCE,
                ContactsContract.Contacts.CONTACT_STATUS,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.LOOKUP_KEY, // 6
                ContactsContract.Contacts.IS_USER_PROFILE,
                ContactsContract.Contacts.STARRED
        };
        private static final String[] PROJECTION_ALT_NAME = {
                ContactsContract.Contacts._ID, // 0
                ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE, // 1
                ContactsContract.Contacts.CONTACT_PRESENCE,
                ContactsContract.Contacts.CONTACT_STATUS,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.LOOKUP_KEY, // 6
                ContactsContract.Contacts.IS_USER_PROFILE,
        };
        /**
         * Same first seven columns as PROJECTION_PRIMARY, with snippet added as the last column.
         */
        private static final String[] PROJECTION_SNIPPET = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.CONTACT_PRESENCE,
                ContactsContract.Contacts.CONTACT_STATUS,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.IS_USER_PROFILE,
                ContactsContract.Contacts.STARRED,
                "snippet"
        };
        private static final String[] PROJECTION_ALT_SNIPPET = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                ContactsContract.Contacts.CONTACT_PRESENCE,
                ContactsContract.Contacts.CONTACT_STATUS,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.IS_USER_PROFILE,
                "snippet"
        };
    }

}

/*
 * Holds the ad platform codes, the ordered list of platforms in play and two sets of
 * string-resource ids. At startup initAds picks the id set and then starts the SDK for each listed
 * platform that needs it.
 */
package ads;

import android.content.Context;

import com.aoemo.emojicontact.fb.R;
import com.google.android.gms.ads.MobileAds;
import com.welriren.MntLib;

public class AdSdkInitializer {

    public static final int ADSDK_BATMOBI = 1;
    public static final int ADSDK_FACEBOOK = 2;
    public static final int ADSDK_ADMOB = 3;

    /**
     * 广告平台展示顺序，数组内的平台按顺序参与展示
     */

    public static int[] enabledAdTypes = new int[] {
        AdSdkInitializer.ADSDK_FACEBOOK,
        AdSdkInitializer.ADSDK_ADMOB
    };

    /**
     * R.string id 集合
     */
    public static final int[] strId_Type1 = new int[] {R.string.menu_native, R.string.contacts_icon_guide_native, R.string.preview_native,
        R.string.contacts_information_native, R.string.index_top_native};

    public static final int[] strId_Type2 = new int[] {R.string.facebook_android_menu_native, R.string.facebook_android_icon_guide_native,
        R.string.facebook_preview_native, R.string.facebook_contacts_list_information_native, R.string.facebook_index_top_native};

    /**
     * 选择使用的 id 集合：1 为 strId_Type1，2 为 strId_Type2
     */
    private static final int buildType = 2;

    /**
     * Starts as strId_Type1 and changes only when selectStringSet runs.
     */
    public static int[] strIds = strId_Type1;

    /**
     * init ad id group
     */
    public static void selectStringSet() {
        // buildType is fixed at 2, so this installs strId_Type2; any other value would leave
        // strIds unchanged.
        switch (buildType) {
            case 1:
                strIds = strId_Type1;
                break;
            case 2:
                strIds = strId_Type2;
                break;
        }
    }

    /**
     * Selects the id set first, then walks enabledAdTypes in order. With the current list {2, 3},
     * the Facebook entry matches no case here, so only MobileAds is initialized. A Batmobi entry
     * would get the application context rather than the one passed in.
     */
    public static void initAds(Context context) {
        selectStringSet();
        for (int adType : enabledAdTypes) {
            switch (adType) {
                case ADSDK_ADMOB:
                    MobileAds.initialize(context, context.getString(R.string.ADMOB_APP_ID));
                    break;
                case ADSDK_BATMOBI:
                    MntLib.init(context.getApplicationContext(), context.getString(R.string.BATMOBI_APPKEY));
                    break;

            }
        }
    }
}

/*
 * Holds process-wide state: a static singleton, five preloaded default avatar bitmaps, and flags
 * and counters restored from preferences. onCreate sets the singleton first, because the emoji
 * listener and loadAvatars both reach resources and preferences through getInstance. It then
 * starts emoji loading, loads the avatars, restores the saved values, records the install version
 * on the first launch and initialises ads.
 */
package com.talbevel.contacts;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.emoji.EmojiManager;
import com.talbevel.contacts.emoji.EmojiProvider;

import ads.AdSdkInitializer;
import app.sharing.AnalyticsHelper;
import app.sharing.AppInfo;
import app.sharing.PrefUtils;

public class IuvApplication extends Application {
    private static IuvApplication instance;
    /**
     * The first of five resource IDs that loadAvatars decodes as avatarResId through avatarResId +
     * 4, so those IDs must be consecutive.
     */
    private static int avatarResId = R.mipmap.ic_def_list_avatar1;
    private static Bitmap[] avatarBitmaps = new Bitmap[5];
    private static boolean avatarsLoaded = false;
    public static boolean showRateNotify;
    public static boolean shareSuccess;
    public static int rateInputCount = 0;
    public static int lastRateInputCount = 0;
    public static int prizeInputCount = 0;
    public static int lastPrizeInputCount = 0;
    public static int modifiedContactCount = 0;
    public static int accountStatVersion = 0;
    public static int accountStatReported = 0;
    public static int prizeSelectContactItems = 0;
    public static int prizeSelectContactNotifyNum = 0;
    public static int prizeEmojiInputItems = 0;
    public static int prizeEmojiInputNotifyNum = 0;

    public static IuvApplication getInstance() {
        return instance;
    }

    private void loadAvatars(){
        // Decodes only while the flag is false; getAvatar also calls this if the avatars were not
        // loaded yet.
        if(!avatarsLoaded){
            for (int i = 0; i <   5; i++)
            {
                Bitmap bm =  BitmapFactory.decodeResource(IuvApplication.getInstance()
                        .getResources(), avatarResId + i);
                IuvApplication.avatarBitmaps[i]=bm;
            }
            avatarsLoaded=true;
        }


    }

    private void onInit(){


    }
    public Bitmap getAvatar(int i){
        if(!avatarsLoaded){
            loadAvatars();
        }
        // An index outside 0..4 returns null instead of throwing.
        if((i>=0)&&(i<avatarBitmaps.length)){
            return avatarBitmaps[i];
        }
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        onInit();
        // Must come before getProvider and loadAvatars, which reach the context through
        // getInstance.
        instance=this;

        EmojiManager.getProvider(getApplicationContext(), new EmojiProvider.EmojiListener() {
            @Override
            public void onLoadStart(EmojiProvider provider) {
            }

            @Override
            public void onLoadEnd(EmojiProvider provider) {
                // 先检查一下是否有上传过了
                if (!PrefUtils.getBooleanPref(IuvApplication.getInstance(), "key_has_commit_emoji_system_count", Boolean.valueOf(false))) {
                    // Reported once per install: the preference set below stops later launches
                    // from sending the emoji count again.
                    AnalyticsHelper.trackEventWithDeviceInfo(IuvApplication.getInstance(),"emoji_system_count",provider.getEmojiCount());
                    //保存上传过了
                    PrefUtils.setBooleanPref(IuvApplication.getInstance(), "key_has_commit_emoji_system_count", true);
                }

            }

            @Override
            public void onCleared() {

            }
        });
        loadAvatars();

        // These static fields hold stored preference values so other code can read them without a
        // Context; each one defaults to false or 0 when unset.
        showRateNotify = PrefUtils.getBooleanPref(getApplicationContext(), "KEY_SHOW_NOTIFY_RATE", Boolean.valueOf(false));

        prizeSelectContactItems = PrefUtils.getIntPref(getApplicationContext(), "KEY_PRIZE_SELECT_CONTACT_ITEMS", 0);
        prizeSelectContactNotifyNum = PrefUtils.getIntPref(getApplicationContext(), "KEY_PRIZE_SELECT_CONTACT_NOTIFY_NUM", 0);

        prizeEmojiInputItems = PrefUtils.getIntPref(getApplicationContext(), "KEY_PRIZE_EMOJI_INPUT_ITEMS", 0);
        prizeEmojiInputNotifyNum = PrefUtils.getIntPref(getApplicationContext(), "KEY_PRIZE_EMOJI_INPUT_NOTIFY_NUM", 0);

        shareSuccess =  PrefUtils.getBooleanPref(getApplicationContext(), "key_share_success", Boolean.valueOf(false));

        // 在 Application 第一次 运行的时候记录一下Application 安装时候的版本号
        int installVersionCode = PrefUtils.getIntPref(getApplicationContext(), "install_version_code", 0);
        // 0 means the version has not been recorded yet, so it is saved only on the first launch
        // and kept afterwards, including across upgrades.
        if (0 == installVersionCode) {
            installVersionCode = AppInfo.getVersionCode(getApplicationContext());
            PrefUtils.setIntPref(IuvApplication.getInstance(),"install_version_code",installVersionCode);
        }

        Log.e("Emoji", "installVersionCode=" + installVersionCode + ", Const.SHARE_LOCAK_ENABLE_VERSION_CODE19");
        // Set to false on every process start, whatever was assigned before.
        PurchaseConfig.testFlag = false;

        AdSdkInitializer.initAds(this);
    }


}

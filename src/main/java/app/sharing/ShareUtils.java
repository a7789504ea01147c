/*
 * Builds a fixed list of share targets for known messaging apps, launches a chooser for a chosen
 * slot, and watches on a background thread whether the user has left this app, which is counted as
 * a completed share. init must run first: it stores the context and builds shareTargets once, and
 * shareToTarget and shareImage do nothing while appContext is null. startWatcher polls every two
 * seconds, records success in funnyShareSuccess or IuvApplication.shareSuccess and logs it through
 * AnalyticsHelper; stopWatching and release end polling by clearing watcherThread.
 */
package app.sharing;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.FunnyShareActivity;
import com.talbevel.contacts.IuvApplication;

import processes.ProcessList;
import processinfo.ProcessEntry;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShareUtils {
    /**
     * One entry per share slot: slots 0 to 6 match shareIndexByPackage, and 7, the default, is the
     * generic "more" slot.
     */
    public static class ShareTarget {
        public Intent intent;
        public Drawable icon;
        public int shareIndex = 7;
    }

    /**
     * Maps a package name to its slot, which also indexes shareNames and shareIconResIds, so the
     * three must keep the same order.
     */
    static Map<String, Integer> shareIndexByPackage = new HashMap<>();

    static {
        shareIndexByPackage.put("com.facebook.katana", 0);
        shareIndexByPackage.put("com.snapchat.android", 1);
        shareIndexByPackage.put("com.instagram.android", 2);
        shareIndexByPackage.put("com.whatsapp", 3);
        shareIndexByPackage.put("com.twitter.android", 4);
        shareIndexByPackage.put("com.facebook.orca", 5);
        shareIndexByPackage.put("jp.naver.line.android", 6);
    }

    /**
     * Set by the watcher when this app leaves the foreground after an image share, and reset once
     * the success is logged.
     */
    private static boolean funnyShareSuccess = false;

    /**
     * Indexed by slot and used as analytics labels, with index 7 for the generic entry.
     */
    static final String[] shareNames = new String[]{
            "facebook",
            "snapchat",
            "instagram",
            "whatsapp",
            "twitter",
            "messenger",
            "line",
            "more",
    };

    static final int[] shareIconResIds = new int[]{
            R.mipmap.app_facebook,
            R.mipmap.app_snapchat,
            R.mipmap.app_instagram,
            R.mipmap.app_whatsapp,
            R.mipmap.app_twitter,
            R.mipmap.app_messenger,
            R.mipmap.app_line,
            R.mipmap.app_more,
    };

    static Intent buildShareIntent(Context context, String fragmentUrl, String type) {
        // The emoji strings fill the placeholders of the share_content format resource in order.
        String content = context.getString(R.string.share_content,
                "\uD83D\uDE00",
                "\u270C\uFE0F",
                "\uD83D\uDE18",
                "\uD83D\uDE2C\uD83D\uDE0D\uD83D\uDE1D",
                "\uD83D\uDC97\uD83D\uDC95\uD83D\uDC96\uD83D\uDC9E\uD83D\uDC9D\uD83D\uDC93",
                "\uD83C\uDF54\uD83C\uDF5F"
        );
        // fragmentUrl is appended raw after the id, so it must begin with "&", as in
        // "&referrer=utm_source%3Dshare2other".
        content = content + " " + "https://play.google.com/store/apps/details?id=" + context.getPackageName() + fragmentUrl;
        Intent sendIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        sendIntent.setType(type);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return sendIntent;
    }

    public static void stopWatching() {
        interruptWatcher();
    }

    /**
     * Label of the latest share, cleared at the start of each share call and read by the watcher
     * thread for analytics.
     */
    private static String lastShareName = "";

    public static void shareToTarget(int shareIndex) {
        lastShareName = "";
        if (appContext != null) {
            // Only slots 0 to 7 are accepted; any other index does nothing.
            if (shareIndex >= 0 && shareIndex <= 7) {
                if (shareTargets.length == 0) {
                    return;
                }
                // buildShareTargets gives each slot 0 to 7 exactly one entry, so exactly one
                // chooser opens.
                for (int i = 0; i < shareTargets.length; i++) {
                    ShareTarget st = shareTargets[i];
                    if (st != null && st.intent != null && st.shareIndex == shareIndex) {
                        // A chooser opens even for a target bound to a component; for fallback
                        // targets it lists every app that handles the plain text intent.
                        Intent chooserIntent = Intent.createChooser(st.intent, appContext.getText(R.string.app_name));
                        appContext.startActivity(chooserIntent);
                        AnalyticsHelper.trackEventWithLabel(appContext, "share_action", shareNames[st.shareIndex]);
                        // The watcher starts only while the unlock share has not yet succeeded;
                        // after that, shares are still logged but not watched.
                        if (!IuvApplication.shareSuccess) {
                            startWatcher(false);
                        }
                        // Set after startWatcher, but the watcher first reads it only after its
                        // two-second sleep.
                        lastShareName = shareNames[st.shareIndex];
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the cached image exists and FileStorage gives a URI; false when not
     * initialised, the index is out of range, or the file or URI is missing.
     */
    public static boolean shareImage(int shareIndex, String name) {
        boolean shared = false;
        lastShareName = "";
        if (appContext != null && shareIndex >= 0 && shareIndex <= 7 && shareTargets.length != 0) {
            // FunnyShareActivity.cacheDirName is used as the path of the image file itself.
            File file = new File(FunnyShareActivity.cacheDirName);
            if (file.exists()) {
                Log.v("funnyshare", "shareUtils img\u8def\u5f84\uff1a " + file.getAbsolutePath());
                Uri uri = FileStorage.getFileUri(appContext, file);
                if (uri == null) {
                    Log.v("funnyshare", "shareUtils img\u8def\u5f84\uff1a =null");
                } else {
                    for (int i = 0; i < shareTargets.length; i++) {
                        ShareTarget st = shareTargets[i];
                        if (st != null && st.intent != null && st.shareIndex == shareIndex) {
                            // Works on a copy so the text intent kept in shareTargets is not
                            // turned into an image intent.
                            Intent imageIntent = new Intent(st.intent);
                            String text = "o(*\uffe3\u25bd\uffe3*)\u30d6\ud83d\ude00 " + name
                                    + ", I \u2795 emojis to Y. You Guess \ud83d\ude21?\ud83d\ude08?\ud83d\udc8b?\ud83e\udd13?\ud83c\udf1a?\ud83d\udc36?\ud83d\udc96?\ud83d\udd1e?\n #Emoji Name https://play.google.com/store/apps/details?id="
                                    + appContext.getPackageName() + "&referrer=sharename";
                            imageIntent.setType("image/*");
                            imageIntent.putExtra(Intent.EXTRA_TEXT, text);
                            // EXTRA_STREAM carries the image URI, and the EXTRA_TEXT above
                            // replaces the text set by buildShareIntent.
                            imageIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            imageIntent.putExtra(Intent.EXTRA_SUBJECT, "Emoji Name");
                            imageIntent.putExtra(Intent.EXTRA_TITLE, "Emoji Name");
                            appContext.startActivity(Intent.createChooser(imageIntent, appContext.getText(R.string.app_name)));
                            // Reset before the watcher starts, so a success left over from an
                            // earlier image share is not counted again.
                            funnyShareSuccess = false;
                            lastShareName = shareNames[st.shareIndex];
                            // Image shares always start a watcher, replacing any running one,
                            // whatever the unlock flag says.
                            startWatcher(true);
                        }
                    }
                    shared = true;
                }
            }
        }
        return shared;
    }

    /**
     * volatile because the watcher thread reads both fields while other threads change them.
     */
    private static volatile Context appContext;
    private static volatile Thread watcherThread;
    /**
     * Built once in init and never cleared, not even by release, so a later init reuses the old
     * targets and icons.
     */
    private static ShareTarget[] shareTargets = null;

    public static void init(Context context) {
        appContext = context;
        if (shareTargets == null) {
            shareTargets = buildShareTargets(appContext);
            for (int i = 0; i < shareTargets.length; i++) {
            }
        }
    }

    public static void release() {
        interruptWatcher();
        // Once this is null the watcher's loop test fails and both share methods return early.
        appContext = null;
    }

    /**
     * Clearing the field is what stops the loop: after each sleep it ends once the field no longer
     * holds its own thread.
     */
    private static void interruptWatcher() {
        if (watcherThread != null) {
            watcherThread.interrupt();
            watcherThread = null;
        }
    }

    private static void startWatcher(final boolean funnyShare) {
        // Captured on the calling thread; the pre-Lollipop branch compares it with the pid of the
        // top process.
        final int pid = android.os.Process.myPid();
        // Keeps at most one watcher: the previous one is interrupted and dropped from the field
        // before the new one is stored.
        interruptWatcher();

        watcherThread = new Thread() {
            @Override
            public void run() {
                while (appContext != null) {
                    try {
                        // An interrupt only cuts this sleep short; the field check below then ends
                        // the loop.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (watcherThread != this) {
                        // watcher thread was stopped or replaced
                        break;
                    }
                    // On Lollipop and later the share counts as done when no foreground entry from
                    // ProcessList belongs to this package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        boolean foreground = false;
                        List<ProcessEntry> processes = ProcessList.getRunningProcesses(appContext);
                        for (ProcessEntry r : processes) {
                            if (r.foreground) {
                                if (appContext != null && TextUtils.equals(appContext.getPackageName(), r.getPackageName())) {
                                    // this app is still in the foreground
                                    foreground = true;
                                }
                            }
                        }
                        if (!foreground) {
                            if (funnyShare) {
                                funnyShareSuccess = true;
                            } else {
                                IuvApplication.shareSuccess = true;
                            }
                        }

                    } else {
                        // release may clear appContext between the loop test and this point.
                        if (appContext == null) {
                            break;
                        }
                        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningAppProcessInfo> stack = activityManager.getRunningAppProcesses();
                        // Only the first running process is checked, taken as the top one; if its
                        // pid differs from ours and it lists any package other than this one, the
                        // share counts as done.
                        if (stack.size() > 0) {
                            ActivityManager.RunningAppProcessInfo info = stack.get(0);
                            if (pid != info.pid) {
                                for (String packageName : info.pkgList) {
                                    if (appContext != null) {
                                        if (!TextUtils.equals(packageName, appContext.getPackageName())) {
                                            // not this package, means it's another app.
                                            if (funnyShare) {
                                                funnyShareSuccess = true;
                                            } else {
                                                IuvApplication.shareSuccess = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Image shares never end the loop: each poll that finds this app in the
                    // background logs funny_share_success again and resets the flag, until the
                    // watcher is replaced or stopped.
                    if (funnyShare) {
                        if (funnyShareSuccess) {
                            AnalyticsHelper.trackEventWithLabel(appContext, "funny_share_success", lastShareName);
                            funnyShareSuccess = false;
                        }
                    } else {
                        // A text share ends the watcher after one success, logging it and saving
                        // key_share_success.
                        if (IuvApplication.shareSuccess) {
                            // The field is cleared before leaving, so a later startWatcher begins
                            // with no thread; a newer watcher in it is left running.
                            if (watcherThread == this) {
                                watcherThread = null;
                            }
                            AnalyticsHelper.trackEventWithLabel(appContext, "share_to_unlock_success", lastShareName);
                            PrefUtils.setBooleanPref(appContext, "key_share_success", true);
                            break;
                        }
                    }

                }
            }
        };
        watcherThread.start();
    }

    private static ShareTarget[] buildShareTargets(Context context) {
        // Seven slots, one per known package, each filled by the first activity found for it.
        ShareTarget[] sharetargets = new ShareTarget[7];
        Intent simpleShareIntent = buildShareIntent(context, "&referrer=utm_source%3Dshare2other", "text/plain");
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(simpleShareIntent, 0);

        Intent imageShareIntent = buildShareIntent(context, "&referrer=utm_source%3Dshare2other", "image/*");
        List<ResolveInfo> imageResolveInfos = context.getPackageManager().queryIntentActivities(imageShareIntent, 0);
        // Image handlers come first in the merged list, so for an app found by both queries the
        // component comes from its image-handling activity, while the intent stays text/plain.
        imageResolveInfos.addAll(resolveInfos);

        for (ResolveInfo resolveInfo : imageResolveInfos) {
            ActivityInfo info = resolveInfo.activityInfo;

            Integer shareIndexObj = shareIndexByPackage.get(info.packageName);
            // Later activities of a package whose slot is already filled are skipped.
            if (shareIndexObj != null && sharetargets[shareIndexObj] == null) {
                Intent specialIntent;
                // Facebook, slot 0, gets its own referrer text; every other target copies the
                // generic text intent.
                if (shareIndexObj == 0) {
                    specialIntent = buildShareIntent(context, "&referrer=utm_source%3Dshare2facebook", "text/plain");
                } else {
                    specialIntent = new Intent(simpleShareIntent);
                }
                specialIntent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));
                ShareTarget target = new ShareTarget();
                target.intent = specialIntent;
                target.shareIndex = shareIndexObj;
                // The app's own icon is preferred; the bundled icon is used when the package
                // context is missing or the drawable comes back null.
                Context pkgContext = MarketIntents.getPackageContext(context, info.applicationInfo.packageName);
                if (pkgContext != null) {
                    target.icon = ContextCompat.getDrawable(pkgContext, info.applicationInfo.icon);
                }
                if (target.icon == null) {
                    target.icon = ContextCompat.getDrawable(context, shareIconResIds[shareIndexObj]);
                }
                sharetargets[shareIndexObj] = target;
            }

        }

        // Eight entries: found targets first in slot order, then fallback entries for the slots
        // not found, and the "more" entry last.
        ShareTarget[] returned = new ShareTarget[8];
        // put non-null share targets to the first
        List<Integer> nullShareIndexes = new LinkedList<>();
        for (int shareIndex = 0; shareIndex < sharetargets.length; shareIndex++) {
            nullShareIndexes.add(shareIndex);
        }
        int i = 0;
        // first to fill returned array with non-null.
        for (int shareIndex = 0; shareIndex < sharetargets.length; shareIndex++) {
            if (sharetargets[shareIndex] != null) {
                returned[i] = sharetargets[shareIndex];
                // The cast makes remove take the value, not a list position.
                nullShareIndexes.remove((Integer) shareIndex);
                i++;
            }
        }
        // then to fill the null share target with the default settings.
        for (; i < returned.length; i++) {
            // For example, if only slots 0 and 3 were found, entries 0 and 1 hold them, entries 2
            // to 6 get slots 1, 2, 4, 5 and 6 in that order, and entry 7 is "more".
            ShareTarget target = new ShareTarget();
            // Fallback entries share one intent object with no component, so each opens a chooser
            // of all text-sharing apps.
            target.intent = simpleShareIntent;

            if (i < returned.length - 1) {
                int shareIndex = nullShareIndexes.remove(0);
                target.shareIndex = shareIndex;
                returned[i] = target;
                target.icon = ContextCompat.getDrawable(context, shareIconResIds[shareIndex]);
            } else {
                // more
                returned[i] = target;
                target.icon = ContextCompat.getDrawable(context, shareIconResIds[7]);
                // Only the "more" icon is tinted, multiplied by colorPrimary.
                target.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
            }
        }

        return returned;
    }

}

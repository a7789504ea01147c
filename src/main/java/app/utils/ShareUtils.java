/*
 * Builds a fixed row of eight share slots, launches a chooser for one of them, and then watches
 * whether another app comes to the front to count the share as done. init stores the context and
 * builds the targets once. shareToTarget and shareImage return at once while the context is null,
 * and clear nulls it, which also ends any watch loop. Only one watch thread is registered in
 * shareThread: starting a new one interrupts and replaces the old, and each loop exits once the
 * field no longer points at it.
 */
package app.utils;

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

import com.talbevel.contacts.FunnyShareActivity;
import com.talbevel.contacts.IuvApplication;
import com.talbevel.contacts.R;

import app.packageinfo.PackageEntry;
import app.packages.PackageLister;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShareUtils {
	
	/**
	 * Maps a share app's package to its slot in shareNames and shareIcons; slot 7, "more", has no
	 * package.
	 */
	static Map<String, Integer> appIndexMap = new HashMap<String, Integer>();
	
	/**
	 * volatile because the watch thread reads these fields while other threads set or clear them.
	 */
	private static volatile Context appContext;
	private static volatile Thread shareThread;
	static {
		appIndexMap.put("com.facebook.katana", 0);
		appIndexMap.put("com.snapchat.android", 1);
		appIndexMap.put("com.instagram.android", 2);
		appIndexMap.put("com.whatsapp", 3);
		appIndexMap.put("com.twitter.android", 4);
		appIndexMap.put("com.facebook.orca", 5);
		appIndexMap.put("jp.naver.line.android", 6);
		
	}
	
	/**
	 * shareNames and shareIcons are parallel arrays indexed by slot 0..7.
	 */
	final static String[] shareNames = new String[] {"facebook","snapchat","instagram",
		"whatsapp", "twitter", "messenger", "line", "more"};
	final static int[] shareIcons = new int[] {
		R.mipmap.app_facebook, R.mipmap.app_snapchat, R.mipmap.app_instagram,
		R.mipmap.app_whatsapp, R.mipmap.app_twitter, R.mipmap.app_messenger,
		R.mipmap.app_line, R.mipmap.app_more
	};
	
	/**
	 * Built on the first init and kept afterwards, even across clear.
	 */
	private static ShareTarget[] shareTargets = null;
	
	/**
	 * shareSucceeded marks a detected image share and is reset after it is logged; lastShareName
	 * labels the analytics events.
	 */
	private static boolean shareSucceeded = false;
	private static String lastShareName = "";
	
	/**
	 * The text is the share_content string filled with six emoji arguments, then a store link to
	 * this app with referrer appended verbatim, so referrer must start with "&". NEW_TASK lets the
	 * intent start from a non-activity context.
	 */
	static Intent buildShareIntent(Context context, String referrer, String mime) {
		
		String content = context.getString(
                R.string.share_content, "\uD83D\uDE00",
                "\u270C\uFE0F", "\uD83D\uDE18",
                "\uD83D\uDE2C\uD83D\uDE0D\uD83D\uDE1D",
                "\uD83D\uDC97\uD83D\uDC95\uD83D\uDC96\uD83D\uDC9E\uD83D\uDC9D\uD83D\uDC93",
                "\uD83C\uDF54\uD83C\uDF5F")
                + " https://play.google.com/store/apps/details?id="
                + context.getPackageName() + referrer;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mime);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return shareIntent;
	}

	public static void stopShareWatch() {
		interruptShareThread();
	}
	
	/**
	 * index is a slot number 0..7, not an array position; buildTargets gives each slot to one
	 * entry, so one chooser opens. The watch starts only while IuvApplication.shareSuccess is
	 * still false.
	 */
	public static void shareToTarget(int index) {
		lastShareName = "";
		if (appContext == null || (index < 0) || (index > 7) || (shareTargets.length == 0)) {
			return;
		}
		for (int i = 0; i < shareTargets.length; i++) {
			ShareTarget target = shareTargets[i];
			if (target == null || target.intent == null || target.index != index) {
				continue;
			}
            Intent shareIntent = target.intent;
            appContext.startActivity(Intent.createChooser(
                    shareIntent, appContext.getText(R.string.app_name)));
            
            Analytics.logEvent(appContext, "share_action",
            		shareNames[target.index]);
            
            if (!IuvApplication.shareSuccess) {
            	ShareUtils.startShareWatch(false);
            }
            // Set after the watch thread starts, but the thread reads it only after its first
            // two-second sleep.
            lastShareName = shareNames[target.index];
		}
	}

	/**
	 * Targets are built only on the first call; later calls just replace the stored context.
	 */
	public static void init(Context context) {
		appContext = context;
		
		if (shareTargets == null) {
			shareTargets = buildTargets(appContext);
			for (int i = 0; i < shareTargets.length; i++) {
				
			}
		}
	}
	 
	/**
	 * Shares the image file at FunnyShareActivity.cacheFolderName together with text. Returns
	 * false while uninitialised, for a slot outside 0..7, or when the file or its Uri is missing.
	 */
	public static boolean shareImage(int index, String text) {
		boolean share = false;
		lastShareName = "";
		if (appContext == null || (index < 0) || (index > 7) || (shareTargets.length == 0)) {
			return share;
		}

		File file = new File(FunnyShareActivity.cacheFolderName);
		if (file.exists()) {
			Log.v("funnyshare", "shareUtils img路径： " + file.getAbsolutePath());
		} else {
			return share;
		}

		Uri uri = NetworkUtil.getFileUri(appContext, file);
		if (uri == null) {
			Log.v("funnyshare", "shareUtils img路径： " + "=null");
			return share;
		}

		for (int i = 0; i < shareTargets.length; i++) {
			ShareTarget target = shareTargets[i];
			if (target == null || target.intent == null || target.index != index) {
				continue;
			}

			// A copy, so the image type and stream extras stay out of the stored target that
			// shareToTarget reuses.
			Intent shareIntent = new Intent(target.intent);
			String sContent = "o(*￣▽￣*)ブ\uD83D\uDE00 " + text
					+ ", I ➕ emojis to Y. You Guess \uD83D\uDE21?\uD83D\uDE08?\uD83D\uDC8B?\uD83E\uDD13?\uD83C\uDF1A?\uD83D\uDC36?\uD83D\uDC96?\uD83D\uDD1E?\n"
					+ " #Emoji Name " + "https://play.google.com/store/apps/details?id="
					+ appContext.getPackageName() + "&referrer=" + "sharename";
			shareIntent.setType("image/*");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sContent);
			shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Emoji Name");
			shareIntent.putExtra(Intent.EXTRA_TITLE, "Emoji Name");
			appContext.startActivity(Intent.createChooser(shareIntent, appContext.getText(R.string.app_name)));
			// Reset before the watch starts so a success flag left from an earlier image share is
			// not counted again.
			shareSucceeded = false;
            
			lastShareName = shareNames[target.index];
            startShareWatch(true);
		}
		share = true;
		return share;
	}
	
	/**
	 * Stops the watch and drops the context; shareTargets is kept, so a later init reuses the same
	 * targets.
	 */
	public static void clear() {
		interruptShareThread();
		
		appContext = null;
	}
	
    // Polls every two seconds whether another app has come to the front after sharing.
    private static void startShareWatch(final boolean isFunny) {
    	// Captured on the calling thread; the pre-LOLLIPOP branch compares it with the foreground
    	// process.
    	final int selfPid = android.os.Process.myPid();
    	
    	// Replacing the field makes any older loop find itself stale after its sleep and exit.
    	interruptShareThread();
        shareThread = new Thread() {
            @Override
            public void run() {
            	// Each pass sleeps two seconds, then goes on only while this thread is still
            	// registered and the context is set.
            	while (appContext != null) {
            		try {
        				// An interrupt only cuts the sleep short; the identity check right after
        				// is what ends the loop.
        				Thread.sleep(2000);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}
            		
            		Thread currentThread = shareThread;
                    if (currentThread != this) {
                        break;
                    }

                    // From LOLLIPOP on, success is flagged when PackageLister's list holds no
                    // installed entry for this app's own package.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        List<PackageEntry> list = PackageLister
                                .listPackages(appContext);
                        boolean hit = false;
                        for (PackageEntry packageEntry : list) {
                            if (packageEntry.installed) {
                                if (appContext != null && TextUtils.equals(appContext.getPackageName(), packageEntry.getPackageName())) {
                                	hit = true;
                                }
                            }
                        }
                        if (!hit) {
                        	if (isFunny) {
	                            shareSucceeded = true;
	                        } else {
	                        	IuvApplication.shareSuccess = true;
	                        }
                        }
                    } else {
                    	if (appContext == null) {
                    		break;
                    	}
                    	
                        // Before LOLLIPOP, success is flagged when the first running process is
                        // another process and lists any package other than this app.
                        ActivityManager activityManager = (ActivityManager) appContext
                                .getSystemService(Context.ACTIVITY_SERVICE);
                        Iterator<ActivityManager.RunningAppProcessInfo> processes = activityManager
                                .getRunningAppProcesses().iterator();
                        // only the first listed process is inspected
                        if (processes.hasNext()) {
                            ActivityManager.RunningAppProcessInfo processInfo = processes.next();
                            if (selfPid != processInfo.pid) {
                                for (String pkg : processInfo.pkgList) {
                                	if (appContext != null && !TextUtils.equals(pkg, appContext.getPackageName())) {
                                    	if (isFunny) {
                                            shareSucceeded = true;
                                        } else {
                                        	IuvApplication.shareSuccess = true;
                                        }
                                    	break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // An image share logs every detected success and keeps watching; an unlock
                    // share logs once, stores key_share_success, unregisters itself if still
                    // current and ends the thread.
                    if (isFunny) {
                    	if (shareSucceeded) {
                    		Analytics.logEvent(appContext, "funny_share_success", lastShareName);
                    		shareSucceeded = false;
                    		continue;
                        }
                    } else {
	                    if (IuvApplication.shareSuccess) {
	                    	if (shareThread == this) {
	                    		shareThread = null;
	                    	}
	                    	Analytics.logEvent(appContext, "share_to_unlock_success", lastShareName);
	                        PreferenceUtils.putBoolean2(appContext, "key_share_success", true);
	                    	break;
	                    }
                    }
            	}
            }
        };
        shareThread.start();
    }
	
	/**
	 * index starts as 7, the "more" slot, until buildTargets assigns another.
	 */
	public static class ShareTarget {
		public int index = 7;
		public Drawable icon;
		public Intent intent;
	}
	
	/**
	 * Resolves activities for an image and a text share and gives each mapped package its slot;
	 * the first activity seen for a package wins. Every found target is a text intent pinned to
	 * that activity, slot 0 with its own referrer, using the app's icon or the bundled one when
	 * that cannot be loaded.
	 */
	private static ShareTarget[] buildTargets(Context context) {
		ShareTarget[] slotTargets = new ShareTarget[7];
		Intent textShareIntent = buildShareIntent(context, "&referrer=utm_source%3Dshare2other", "text/plain");
		List<ResolveInfo> infos = context.getPackageManager()
				.queryIntentActivities(textShareIntent, 0);
		Intent imgShareIntent = buildShareIntent(context, "&referrer=utm_source%3Dshare2other", "image/*");
		List<ResolveInfo> imginfos = context.getPackageManager().queryIntentActivities(imgShareIntent, 0);
		// Image matches come first in the combined list, so an activity found by both is taken
		// from the image query and its text duplicate is skipped by the slot check.
		imginfos.addAll(infos);
		for (ResolveInfo resolveInfo : imginfos) {
			ActivityInfo activity = resolveInfo.activityInfo;
			Integer index = appIndexMap.get(activity.packageName);
			if (index == null || slotTargets[index] != null) {
				continue;
			}
			
			Intent targetIntent;
			if (index == 0) {
				targetIntent = buildShareIntent(context, "&referrer=utm_source%3Dshare2facebook", "text/plain");
			} else {
				targetIntent = new Intent(textShareIntent);
			}
            targetIntent.setComponent(new ComponentName(
                    activity.applicationInfo.packageName, activity.name));
            
            ShareTarget target = new ShareTarget();
            target.intent = targetIntent;
            target.index = index;
            
            Context ctx = AppUtils.createPackageContext(context, activity.applicationInfo.packageName);
            if (ctx != null) {
                target.icon = ContextCompat.getDrawable(ctx, activity.applicationInfo.icon);
            }
            if (target.icon == null) {
                  target.icon = ContextCompat.getDrawable(context, shareIcons[index]);
            }
            slotTargets[index] = target;	
		}
		// slotTargets holds slots 0..6 by package. filledTargets packs the found ones to the
		// front.
		ShareTarget[] filledTargets = new ShareTarget[8];
		List<Integer> indexes = new LinkedList<Integer>();
		for (int i = 0; i < slotTargets.length; i++) {
			indexes.add(i);
		}
		int idx = 0;
		for (int i = 0; i < slotTargets.length; i++) {
			if (slotTargets[i] != null) {
				filledTargets[idx] = slotTargets[i];
				// new Integer(i) makes remove drop that value; remove with an int would drop by
				// position instead.
				indexes.remove(new Integer(i));
				idx++;
				
			}
		}
		
		// remaining slots get the generic text intent; the last one is "more"
		for (; idx < filledTargets.length; idx++) {
			ShareTarget target = new ShareTarget();
			// Unfound slots share the unpinned text intent, so their chooser lists every app able
			// to take it.
			target.intent = textShareIntent;
			
			// Example: if only slots 1 and 3 were found, positions 0-1 hold them, positions 2-6
			// get the unused slots 0, 2, 4, 5, 6 in that order, and position 7 keeps index 7 with
			// its icon tinted by colorPrimary.
			if (idx < filledTargets.length - 1) {
				target.index = indexes.remove(0);
				filledTargets[idx] = target;
                  target.icon = ContextCompat.getDrawable(context, shareIcons[target.index]);
			} else {
				filledTargets[idx] = target;
                  target.icon = ContextCompat.getDrawable(context, shareIcons[target.index]);
                  target.icon.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary),PorterDuff.Mode.MULTIPLY);
			}
		}
		
		return filledTargets;
	}

    /**
     * Nulling or replacing the field is also how the watch loop learns to stop.
     */
    private static void interruptShareThread() {
        if (shareThread != null) {
            shareThread.interrupt();
            shareThread = null;
        }
    }
}

package app.sharing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class MarketIntents {
    public static Context getPackageContext(Context context, String packageName) {
        Context pkgContext = null;
        try {
            pkgContext = context.createPackageContext(packageName,
                    Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            pkgContext = null;
        }
        return pkgContext;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] infoList = cm.getAllNetworkInfo();
            if (infoList != null) {
                for (int i = 0; i < infoList.length; i++) {
                    // Returns true at the first connected network. A missing manager or a missing
                    // list counts as offline.
                    if (infoList[i].isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Intent buildMarketIntent(Context ctx, String packageName, boolean checkNetwork) {
        if (checkNetwork && !isNetworkConnected(ctx))
            return null;

        String id;
        // A null package targets this app's own listing. Any other package gets a referrer naming
        // this app, for example id=pkg&referrer=utm_source%3D followed by this package name.
        if (packageName == null) {
            id = ctx.getPackageName();
        } else {
            id = packageName + "&referrer=utm_source%3D" + ctx.getPackageName();
        }


        Uri uri = Uri.parse("market://details?id=" + id);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the intent be started from any context, not only from an Activity.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        intent.setFlags(flags);
        // Prefer the Play Store app when it can handle the intent.
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> ris = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo ri : ris) {
            String packageNameResolved = ri.activityInfo.applicationInfo.packageName;
            if (TextUtils.equals(packageNameResolved, "com.android.vending")) {
                ActivityInfo ai = ri.activityInfo;
                ComponentName componentName = new ComponentName(
                        ai.applicationInfo.packageName, ai.name);
                intent.setComponent(componentName);
                return intent;
            }
        }
        // If no resolver belongs to the store app, the intent stays implicit and the system picks
        // the handler.
        return intent;
    }

    public static Intent getMarketIntent(Context ctx, String packageName) {
        return buildMarketIntent(ctx, packageName, true);
    }
}

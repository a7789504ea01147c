package processinfo;

import android.app.ActivityManager;

/**
 * One running app process: its package and whether it is in the foreground.
 */
public class ProcessEntry {
    public boolean foreground;
    private String packageName;

    public ProcessEntry(ActivityManager.RunningAppProcessInfo info) {
        foreground = info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        packageName = info.pkgList != null && info.pkgList.length > 0 ? info.pkgList[0] : info.processName;
    }

    public String getPackageName() {
        return packageName;
    }
}

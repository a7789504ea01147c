/*
 * Collects the running app processes that ActivityManager reports into a list of ProcessEntry
 * values, one per reported process, in the order they are reported.
 */
package processes;

import android.app.ActivityManager;
import android.content.Context;

import processinfo.ProcessEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The running app processes, as ActivityManager reports them.
 */
public class ProcessList {
    public static List<ProcessEntry> getRunningProcesses(Context context) {
        List<ProcessEntry> processes = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, and the list then comes back empty rather than
        // null.
        if (infos != null) {
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                processes.add(new ProcessEntry(info));
            }
        }
        return processes;
    }
}

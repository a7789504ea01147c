/*
 * Holds one emoji style's package name, type, display name, install state and update time, each
 * filled through a setter. Only the package name, display name and update time can be read back,
 * and RaldeTixComparator sorts items by update time.
 */
package app.style;

import android.content.Context;

/**
 * One emoji style in a style list: its package, type, display name and install state.
 */
public class RaldeTixItem {

    private int type;
    private String pkn;
    private Context context;
    private String displayName;
    private boolean installed;
    /**
     * Compared in reverse by RaldeTixComparator, so the larger value comes first: an item with
     * 2000 sorts ahead of one with 1000.
     */
    private long updateTime;

    public void setType(int type) {
        this.type = type;
    }

    public void setPkn(String pkn) {
        this.pkn = pkn;
    }

    public String getPkn() {
        return pkn;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}

// Stand-in for the Batmobi ad SDK: the ad formats.
package com.welriren;

public enum MntAdType {
    NATIVE(1);

    private final int type;

    MntAdType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}

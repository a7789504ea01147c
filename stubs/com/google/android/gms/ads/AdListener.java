// Stand-in for the AdMob SDK: the ad events; the app overrides the ones it needs.
package com.google.android.gms.ads;

public class AdListener {

    /** The load failed with the given error code. */
    public void a(int errorCode) {
    }

    /** The ad loaded. */
    public void b() {
    }

    /** The ad was clicked (opened). */
    public void a() {
    }
}

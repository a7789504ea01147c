/*
 * Releases ad objects held in fields shared by all instances, plus an optional per-instance
 * loader. release delegates to the loader first, then cleans the native ads, drops the listener
 * and resets the express holder, nulling each one.
 */
package ads;

import com.facebook.ads.NativeAd;
import com.welriren.MntNative;

import app.ads.callback.FacebookAdCallback;

public class NativeAdManager {

    private NativeAdLoader loader;
    /**
     * Static, so these values are shared by every instance, and any instance's release clears them
     * for all.
     */
    private static MntNative mntNative;
    private static NativeAd facebookNativeAd;
    private static ExpressAdHolder expressHolder;
    private static FacebookAdCallback facebookListener;

    public void release() {
        if (loader != null) {
            loader.release();
        }
        if (mntNative != null) {
            mntNative.clean();
            mntNative = null;
        }
        if (facebookNativeAd != null) {
            facebookNativeAd.destroy();
            facebookNativeAd = null;
        }
        if (facebookListener != null) {
            facebookListener = null;
        }
        if (expressHolder != null) {
            expressHolder.reset();
            expressHolder = null;
        }
    }

}

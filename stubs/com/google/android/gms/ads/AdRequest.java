// Stand-in for the AdMob SDK: the request object handed to a load.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

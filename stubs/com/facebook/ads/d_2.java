// Stand-in for the Facebook Audience Network SDK: the listener of one native ad.
package com.facebook.ads;

public interface d_2 {

    /** The ad loaded. */
    void a(a_2 ad);

    /** The load failed. */
    void a(a_2 ad, c_2 error);

    /** The ad was clicked. */
    void b(a_2 ad);

    /** The ad was seen. */
    void c(a_2 ad);
}

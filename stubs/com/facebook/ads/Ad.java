// Stand-in for the Facebook Audience Network SDK (com.facebook.ads): the ad type handed to the
// listener callbacks. No ad server is reachable here; the stand-ins serve a local placeholder ad.
package com.facebook.ads;

public interface Ad {
}

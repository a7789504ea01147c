/*
 * Receives load success, failure and click events; the arguments are untyped and may be null.
 */
package app.ads.callback;

public interface AdCallback {

    void onLoaded(Object ad);

    void onFailed(Object error);

    void onClicked(Object ad);

}

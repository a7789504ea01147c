package app.ads.callback;

/**
 * Callback for Facebook native ad loads.
 */
public interface FacebookAdCallback extends AdCallback {
}

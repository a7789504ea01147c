package app.ads.callback;

/**
 * Callback for Batmobi native ad loads.
 */
public interface BatmobiCallback extends AdCallback {
}

package callback;

/**
 * Told once when a dialog or task completes, with its result (may be null).
 */
public interface ResultCallback {

    void onComplete(Object result);
}

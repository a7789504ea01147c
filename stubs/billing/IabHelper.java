// Stand-in for the store's in-app billing helper. No store is reached: setup succeeds, the
// inventory holds only the SKUs in ownedSkus (empty unless a test fills it), and a purchase
// flow for any other SKU is answered as cancelled, so nothing is ever bought here.
// Subscriptions are not offered, so isSubscriptionSupported() answers false.
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";
    /** SKUs the store reports as owned; nothing in the app adds to it. */
    public static final Set<String> ownedSkus = new LinkedHashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean disposed;

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void setDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) listener.onSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public boolean queryInventory(final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : ownedSkus) {
            inventory.addPurchase(new Purchase(sku, ""));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) listener.onQueryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
        return true;
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final PurchaseFinishedListener listener, final String extraData) {
        if (debugLogging) Log.d(TAG, "purchase " + sku + " request " + requestCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                if (ownedSkus.contains(sku)) {
                    listener.onPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(sku, extraData));
                } else {
                    listener.onPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                }
            }
        });
    }

    public boolean isSubscriptionSupported() {
        return false;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }
}

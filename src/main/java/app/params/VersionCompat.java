/*
 * Chooses between a newer platform call and an older fallback at runtime, based on the running API
 * level. The nested types group these choices by concern: address book index extra keys, status
 * bar color and phone formatting, and permission checks. The top-level methods handle list
 * overlays and low-memory detection. Every member is static, so no state is shared.
 */
package app.params;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.Window;
import android.widget.ListView;

public class VersionCompat {
    public interface AddressBookExtras {
        /**
         * KitKat and below get the short legacy key names, and later versions get the
         * android.provider keys. The choice is made once, when the interface constants are
         * initialized.
         */
        @SuppressLint("InlinedApi")
        String INDEX_EXTRA = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                ? "address_book_index_extras"
                : "android.provider.extra.ADDRESS_BOOK_INDEX";
        String INDEX_TITLES_EXTRA = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                ? "address_book_index_titles"
                : "android.provider.extra.ADDRESS_BOOK_INDEX_TITLES";
        String INDEX_COUNTS_EXTRA = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                ? "address_book_index_counts"
                : "android.provider.extra.ADDRESS_BOOK_INDEX_COUNTS";
    }

    static public class StubCompat {
        // Intentionally empty.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        static public void doNothingWithText(String text) {
        }

        // Intentionally empty.
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        static public void doNothing() {
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static public class WindowCompat {
        static public void setStatusBarColor(Window window, int color) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(color);
            }
        }

        static public String formatPhoneNumber(String phoneNumber, String phoneNumberE164, String defaultCountryIso) {
            // From Lollipop on, the three-argument overload also uses the E.164 form and the
            // country ISO code. Earlier versions ignore both and format only the raw number.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    PhoneNumberUtils.formatNumber(phoneNumber, phoneNumberE164, defaultCountryIso) :
                    PhoneNumberUtils.formatNumber(phoneNumber);
        }
    }

    @SuppressLint("NewApi")
    static public class PermissionCompat {
        static public void requestPermissions(Activity activity, final String[] permissions, final int requestCode) {
            // There is no version check here, and Activity.requestPermissions exists only from API
            // 23, so callers must check the API level themselves.
            activity.requestPermissions(permissions, requestCode);
        }

        static public int checkPermission(Context context, String permission) {
            // Below M, the package manager checks this app's own package. Both paths return
            // PERMISSION_GRANTED or PERMISSION_DENIED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return context.checkSelfPermission(permission);
            else
                return context.getPackageManager().checkPermission(permission, context.getPackageName());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void clearListOverlay(final ListView listview) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && listview != null && listview.getOverlay() != null) {
            listview.getOverlay().clear();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isLowMemoryDevice(final ActivityManager activityManager) {
        // Below KitKat the device is always reported as low-memory, and activityManager is not
        // touched, so it may be null there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        } else {
            return activityManager.isLowRamDevice();
        }
    }
}

/*
 * Groups unrelated helpers: public state-set arrays for drawables, removal of children by id, a
 * CJK character test, a resource lookup, and preferences whose keys and values are both encrypted
 * with AesHexCipher under cipherKey before they reach the default SharedPreferences. Feature flags
 * sit on that store: setFeatureEnabled writes "<name>_true" or "<name>_false" under the key
 * "<name>_enable", and isFeatureEnabled compares the decrypted value with "<name>_true".
 */
package app.sharing;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

public class SecurePrefs {
    /**
     * Public, mutable arrays of android state attributes, shared by every caller, so changing one
     * element affects them all.
     */
    public static int[] emptyStateSet = new int[0];
    public static int[] pressedEnabledState = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static int[] pressedState = new int[]{android.R.attr.state_pressed};
    public static int[] selectedState = new int[]{android.R.attr.state_selected};

    /**
     * Passed to every AesHexCipher call here; stored entries can be read back only while this key
     * stays the same.
     */
    public static String cipherKey = "YOUR_16_CHAR_KEY";

    public static void putEncryptedString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If either encryption throws, that part is stored as plain text, so a key can be
        // encrypted while its value is not.
        try {
            key = AesHexCipher.encrypt(cipherKey, key);
            value = AesHexCipher.encrypt(cipherKey, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefs.edit().putString(key, value).commit();
    }

    public static void removeChildrenById(ViewGroup viewGroup, int id) {
        // Matches are collected first and removed afterwards, because removing inside the index
        // loop would shift later children and skip some.
        List<View> children = new LinkedList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getId() == id) {
                children.add(child);
            }
        }
        for (View child : children) {
            viewGroup.removeView(child);
        }
    }

    /**
     * Besides the ideograph blocks it accepts CJK punctuation, halfwidth and fullwidth forms and
     * the whole General Punctuation block, so characters such as the em dash also count.
     */
    public static boolean isCjkChar(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
        return (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A ||
                block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B ||
                block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
                block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ||
                block == Character.UnicodeBlock.GENERAL_PUNCTUATION);
    }

    /**
     * True when a space must go after c before appended text: not after a space, a CJK
     * character or punctuation.
     */
    public static boolean needsSeparator(char c) {
        // For example 'a' gives true, while a space or U+4E2D gives false.
        return !Character.isWhitespace(c) && !isCjkChar(c);
    }

    public static boolean isFeatureEnabled(Context context, String name) {
        // A missing entry defaults to "<name>_false"; for the name "sound" the stored value must
        // decrypt to exactly "sound_true".
        return TextUtils.equals(getEncryptedString(context, name + "_enable", name + "_false"), name + "_true");
    }

    public static void setFeatureEnabled(Context context, String name, boolean enabled) {
        if (context == null) {
            return;
        }
        putEncryptedString(context, name + "_enable", name + "_" + enabled);
    }

    public static String getEncryptedString(Context context, String key, String defaultValue) {
        try {
            // The key is encrypted the same way as in putEncryptedString, so lookups work only
            // while the cipher gives the same text for the same input every time.
            key = AesHexCipher.encrypt(cipherKey, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (value != null) {
            try {
                // If decryption throws, the stored encrypted text is returned as is, not
                // defaultValue.
                value = AesHexCipher.decrypt(cipherKey, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }
        return defaultValue;
    }

    /**
     * Same lookup as ResourceUtils.getResourceId: 0 for a null context or an unknown name.
     */
    public static int getResourceId(Context context, String resourceName, String type) {
        if (context == null) {
            return 0;
        }
        return context.getResources().getIdentifier(resourceName, type, context.getPackageName());
    }

}

/*
 * Maps code points to drawable names inside the target package: the constructor checks the package
 * once to choose a name pattern and stores it, and toResourceName fills that pattern with each
 * underscore-joined code string.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.content.pm.PackageManager;

import app.sharing.SecurePrefs;

/**
 * Loader for all emojis from the Messenger package.
 *
 */
public class FacebookEmojiProvider extends PackageEmojiProvider {

    public static String facebookPackage = "com.facebook.orca";
    public static String facebookPattern = "emoji_%s_64";

    public FacebookEmojiProvider(final Context ctx) throws PackageManager.NameNotFoundException {
        super(ctx, facebookPackage);
        // The pattern field is static, so the latest constructed provider's result applies to
        // every instance.
        facebookPattern = resolvePattern(packageContext);
    }

    // picks the drawable name pattern available in the given package
    public static String resolvePattern(final Context ctx) {
        String pattern = "emoji_%s_64";
        int found = SecurePrefs.getResourceId(
                ctx, String.format(pattern, "1f601"), "drawable");
        // A zero id means the probe drawable is absent, so the prefixed pattern is used without
        // checking it.
        if (found == 0) {
            pattern = "messenger_emoji_%s_64";
        }
        return pattern;
    }

    @Override
    public String toResourceName(final String codePoint) {
        // For example, with the default pattern, "a_b" becomes "emoji_a_b_64".
        return String.format(facebookPattern, codePoint);
    }
}

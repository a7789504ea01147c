/*
 * Looks up emoji drawables in the style package by wrapping each underscore-joined code string in
 * a pattern, so "a_b" becomes "e_a_b".
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Loader for all emojis from the style project
 *
 */
public class StyleOsEmojiProvider extends PackageEmojiProvider {

    public static String styleOsPackage = "com.talbevel.style.os";
    /**
     * The field is static and public, so changing it alters lookups for every instance.
     */
    public static String stylePattern = "e_%s";

    public StyleOsEmojiProvider(Context ctx) throws PackageManager.NameNotFoundException {
        super(ctx, styleOsPackage);
    }

    @Override
    public String toResourceName(final String codePoint) {
        return String.format(stylePattern, codePoint);
    }
}

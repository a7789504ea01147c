package com.talbevel.contacts.emoji;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import app.sharing.MarketIntents;
import app.sharing.PrefUtils;
import app.sharing.ResourceUtils;

/**
 * Loader for all emojis from a particular package.
 *
 */
public class PackageEmojiProvider extends EmojiProvider {

    Context packageContext;
    String stylePrefix;
    String packageName;
    long lastUpdateTime;

    /**
     * Any failure to find the package or read its info becomes NameNotFoundException, so a
     * constructed provider always has a package context.
     */
    public PackageEmojiProvider(final Context ctx, final String packageName) throws PackageManager.NameNotFoundException {
        packageContext = MarketIntents.getPackageContext(ctx, packageName);
        if (packageContext != null) {
            PackageManager manager = null;
            try {
                manager = packageContext.getPackageManager();
                lastUpdateTime = manager.getPackageInfo(
                        packageContext.getPackageName(), 0).lastUpdateTime;
            } catch (Exception e) {
                throw new PackageManager.NameNotFoundException(packageName
                        + " not found");
            }
            this.packageName = packageName;
            // Also serves as getPrefix, so recents are stored per package, for example under
            // "emoji_style_com.talbevel.style.osrecent".
            this.stylePrefix = "emoji_style_" + packageName;
        } else {
            throw new PackageManager.NameNotFoundException(packageName
                    + " not found");
        }
    }

    /**
     * Load the drawable identifier from the style package
     *
     * @param ctx        unused, the package context is used instead
     * @param codePoint  the parsed code point string
     * @param originalCp the comma separated hex code points
     * @return the id of the drawable
     */
    @Override
    protected int getDrawableId(final Context ctx, final String codePoint,
                                final String originalCp) {
        // Unlike the base class, no "u_" prefix is added. toResourceName builds the name, and ctx
        // is ignored.
        final String codePointValue = originalCp.replace(',', '_');
        return getResourceIdForCode(codePointValue);
    }

    @Override
    public Context getStyleContext(final Context ctx) {
        return packageContext;
    }

    /**
     * Obtain the equivalent drawable for the emoji item selected
     *
     * @param picker the picked item
     */
    @Override
    public EmojiImage getEmojiDrawable(final Context ctx, final EmojiNode picker) {
        final Context newContext = packageContext;
        EmojiImage result = super.getEmojiDrawable(ctx, picker);

        // have to pass a valid context if you want good drawables
        if (newContext != null && result.resId != 0) {
            // Failures are ignored, and the result is returned as the base call left it.
            try {
                // The id belongs to the style package, so the drawable must be read through that
                // package's context, not the caller's.
                result.drawable = ContextCompat.getDrawable(packageContext, result.resId);
                if (result.drawable != null) {
                    // Forces full opacity on every fetch.
                    result.drawable.setAlpha(255);
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    protected void onLoadComplete(Context c) {
        super.onLoadComplete(c);
        if (c != null) {
            // Records the package's last update time once a full load finishes.
            PrefUtils.setLongPref(c, stylePrefix + "KEY_LAST_UPATE_TIME",
                    lastUpdateTime);
        }
    }

    /**
     * Resolve the drawable id in the style package for a code point
     */
    int getResourceIdForCode(final String codePoint) {
        int found = 0;
        final String resourceName = toResourceName(codePoint);
        // An empty name resolves to 0.
        if (!TextUtils.isEmpty(resourceName)) {
            found = ResourceUtils.getResourceId(packageContext, resourceName, "drawable");
        }
        return found;
    }

    /**
     * Provide a translator for the codePoint to a resource file name
     *
     * @param codePoint the underscore separated hex code points
     * @return the resource name
     */
    public String toResourceName(final String codePoint) {
        // Returns the name unchanged here. Subclasses map it to their package's pattern.
        return codePoint;
    }

    @Override
    public String getPrefix() {
        return stylePrefix;
    }

    @Override
    protected void reset() {
        super.reset();
        // Later lookups have no package context.
        packageContext = null;
    }

}

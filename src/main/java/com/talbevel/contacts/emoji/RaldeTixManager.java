package com.talbevel.contacts.emoji;

/**
 * Style-package discovery settings used by RaldeTixUtils; the selected style itself is kept by
 * EmojiConfig2.
 */
public class RaldeTixManager {

    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_INSTALLED = 1;
    public static final int TYPE_WHATSAPP = 2;
    public static final int TYPE_FACEBOOK = 3;

    /** Installed style packages start with this, e.g. com.talbevel.style.os. */
    public static String packagePrefix = "com.talbevel.style.";

    /** Name of the string resource inside a style package that holds its display name. */
    public static String displayNameRes = "app_name";

    /** Whether the WhatsApp and Messenger styles are listed beside the style packages. */
    public static boolean includeExtraStyles = true;
}

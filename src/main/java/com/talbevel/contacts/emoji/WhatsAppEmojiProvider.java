package com.talbevel.contacts.emoji;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Loader for all emojis from the WhatsApp package.
 *
 */
public class WhatsAppEmojiProvider extends PackageEmojiProvider {

    public static String whatsAppPackage = "com.whatsapp";

    public WhatsAppEmojiProvider(Context ctx) throws PackageManager.NameNotFoundException {
        super(ctx, whatsAppPackage);
    }

    @Override
    public String toResourceName(final String codePoint) {
        // The package names its drawables by index ("e1686"), not by code point. Only the codes
        // EmojiConfig2 pairs with such a name are known; any other code gives null, which
        // resolves to no drawable.
        for (int i = 0; i < EmojiConfig2.sampleCodes.length; i++) {
            if (EmojiConfig2.sampleCodes[i].equals(codePoint)) {
                return EmojiConfig2.fallbackNames[i];
            }
        }
        return null;
    }
}

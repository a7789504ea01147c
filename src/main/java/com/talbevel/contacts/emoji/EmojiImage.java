/*
 * Holds one emoji image result, as a drawable, a resource id or a file path; clear resets all
 * three.
 */
package com.talbevel.contacts.emoji;

import android.graphics.drawable.Drawable;

public class EmojiImage {
    public Drawable drawable;
    public String filePath;
    public int resId;

    public EmojiImage() {
    }

    public void clear() {
        this.filePath = null;
        this.resId = 0;
        this.drawable = null;
    }
}

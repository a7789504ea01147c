/*
 * Serializable holder for one emoji category, with its list of nodes and display fields; the icon
 * and type names default to the recents values.
 */
package com.talbevel.contacts.emoji;

import java.io.Serializable;
import java.util.ArrayList;

public class EmojiCategory implements Serializable {
    private static final long serialVersionUID = 1L;
    public String iconName = "ic_emoji_recents_normal";
    public String typeName = "emoji_type_recents";
    public String title = "";
    public int position;
    public ArrayList<EmojiNode> emojis;

    public EmojiCategory(ArrayList<EmojiNode> emojis) {
        this.emojis = emojis;
    }
}

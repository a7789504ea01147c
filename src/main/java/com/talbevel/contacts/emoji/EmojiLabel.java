package com.talbevel.contacts.emoji;

/**
 * Holder for a piece of text.
 */
public class EmojiLabel {

    /**
     * Null until setText is called.
     */
    private String text;

    public EmojiLabel() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

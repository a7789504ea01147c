/*
 * Finds emoji sequences in text by scanning backwards from the end with
 * EmojiManager.getEmojiLength. parseEmojis collects the trailing run of emoji into an
 * EmojiInputBuffer. applySpans replaces every EmojiDrawableSpan on a Spannable with new spans for
 * each emoji that getDrawableByCode can draw.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;

public final class EmojiSpanUtils {

    /**
     * Parses emoticons at the end of the text and collects them into a buffer.
     * 
     * @param context context.
     * @param text text that contains emoticon representations.
     */
    public static EmojiInputBuffer parseEmojis(Context context, String text) {

        if (text != null) {
            EmojiInputBuffer buffer = new EmojiInputBuffer();
            int start = 0;

            // Stops at the first position from the end that does not close an emoji, so only the
            // trailing run is collected, last segment first. For example, in a 6-char text ending
            // in a 2-char emoji, i goes from 5 to 3 and the segment is substring(4, 6). Empty text
            // yields an empty buffer.
            int i = text.length() - 1;
            while (i >= 0) {

                int length = EmojiManager.getEmojiLength(context, text, i, 0);
                if (length == 0) {
                    start = i - 1;
                    break;
                }
                i = i - length;

                int begin = i + 1;
                int end = begin + length;
                buffer.addSegment(text.substring(begin, end));
            }

            return buffer;
        } else {
            return null;
        }

    }

    public static void applySpans(Context context, final Spannable text, int emojiSize, int alignment, int verticalMax,
            int startPosition, int limit, boolean useSystemEmoji) {
        // Returns before any spans are removed, so earlier spans stay in place.
        if (useSystemEmoji) {
            return;
        }

        if (text == null) {
            return;
        }
        int length = text.length();
        // only scan up to limit characters after the start position
        int scanEnd = length;
        // A limit below zero means no limit. For example, length 100, startPosition 10 and limit
        // 20 give a scanEnd of 30.
        if (limit >= 0 && limit < length - startPosition) {
            scanEnd = limit + startPosition;
        }

        // Spans are removed across the whole text, not only within the scanned range.
        EmojiDrawableSpan[] spans = text.getSpans(0, length, EmojiDrawableSpan.class);
        for (int i = 0; i < spans.length; i++) {
            text.removeSpan(spans[i]);
        }

        int end;
        String input = text.toString();

        // search for emoticons from the end backwards
        end = scanEnd - 1;

        Drawable emoticon;
        EmojiDrawableSpan span;

        while (end >= 0) {
            int n = EmojiManager.getEmojiLength(context, input, end, startPosition);
            // Unlike parseEmojis, a non-emoji position is stepped over one char at a time instead
            // of ending the scan.
            if (n == 0) {
                end--;
                continue;
            }
            end = end - n;
            int begin1 = end + 1;
            int end1 = begin1 + n;
            emoticon = EmojiManager.getDrawableByCode(context, input.substring(begin1, end1));
            // Codes without a drawable stay plain text.
            if (emoticon != null) {
                span = new EmojiDrawableSpan(context, emoticon, emojiSize, alignment, verticalMax);
                text.setSpan(span, begin1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

}

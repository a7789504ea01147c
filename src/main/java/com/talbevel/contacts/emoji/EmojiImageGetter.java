/*
 * Turns text into HTML in which each emoji the provider can name becomes an img tag, then supplies
 * Html with drawables for those tags, sized to the text line. Runs of emoji are found through
 * EmojiManager.getEmojiLength, which uses EmojiManager's static provider. Names and drawables come
 * from this instance's own provider, set through setProvider. The font metrics from setTextSize
 * decide each drawable's bounds, and release detaches the context and provider.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.LinkedList;

public class EmojiImageGetter implements Html.ImageGetter {
    private float bottom;
    private float top;
    private float lineHeight;
    Context context;
    private int textSize;
    public EmojiProvider provider = null;
    Paint paint = new Paint();
    /**
     * A single node reused by every getDrawable call; its resId and path are overwritten each time
     * before the provider reads it.
     */
    final EmojiNode reusableNode;

    public EmojiImageGetter(Context context, int textSize) {
        this.reusableNode = new EmojiNode(null, null);
        this.context = context;
        this.setTextSize(textSize);
    }

    /**
     * Without a context, or without a supported provider, returns the text unchanged and
     * unescaped. With a supported provider and null text, it returns an empty string.
     */
    public String convertToHtml(CharSequence source) {
        Context ctx = this.context;
        String html;
        if(ctx == null) {
            html = source.toString();
        } else {
            StringBuffer sb = new StringBuffer();
            EmojiProvider emojiProvider = this.provider;
            if(emojiProvider != null && emojiProvider.isSupported()) {
                if(source != null) {
                    int index = source.length() - 1;
                    LinkedList list = new LinkedList();

                    // scan backwards, collecting the boundaries of each run of consecutive emojis
                    int countFirst;
                    // Each pass walks back from index while matches continue. A match of length n
                    // ending at countFirst moves countFirst back by n and records countFirst + 1,
                    // the start of the match. Example: in a four-char text with a two-char emoji
                    // at 2..3, index 3 matches, countFirst becomes 1 and 2 is recorded; 1 does not
                    // match, so the run's boundaries become [2, 4].
                    for(; index >= 0; index = countFirst) {
                        LinkedList boundaries = new LinkedList();

                        countFirst = index;
                        // The condition ends the walk before position 0 is probed as a match end.
                        while(countFirst > 0) {
                            int length = EmojiManager.getEmojiLength(ctx, source, countFirst, 0);
                            if(length == 0) {
                                break;
                            }

                            countFirst -= length;
                            boundaries.addFirst(Integer.valueOf(countFirst + 1));
                        }

                        // Steps past the character that did not match, so the next pass starts
                        // just before it.
                        --countFirst;
                        if(boundaries.size() > 0) {
                            // Turns the inclusive end index into an exclusive end, which closes
                            // the run's boundary list.
                            ++index;
                            boundaries.addLast(Integer.valueOf(index));
                            // Runs are prepended, so after the scan the list holds them in
                            // left-to-right order.
                            list.addFirst(boundaries);
                        }
                    }

                    if(list.size() > 0) {
                        int end = 0;
                        // copied marks how much of the source has been written out so far.
                        int copied = 0;
                        for(int j = 0; j < list.size(); ++j) {
                            LinkedList runBoundaries = (LinkedList)list.get(j);
                            int previous = -1;

                            for(int i = 0; i < runBoundaries.size(); ++i) {
                                end = ((Integer)runBoundaries.get(i)).intValue();
                                if(i == 0) {
                                    // The first boundary is the run's start, so the plain text
                                    // since the previous run is escaped and appended.
                                    sb.append(Html.escapeHtml(source.subSequence(copied, end)));
                                }

                                // Each pair of neighbouring boundaries spans one emoji. When the
                                // provider has no name for it, the raw characters are appended
                                // unescaped; otherwise an img tag carrying the name is appended.
                                if(previous != -1) {
                                    CharSequence emojiText = source.subSequence(previous, end);
                                    String url = emojiProvider.getNameForCode(emojiText.toString());
                                    if(url == null) {
                                        sb.append(emojiText);
                                    } else {
                                        StringBuffer emojiStringBuffer = new StringBuffer();
                                        emojiStringBuffer.append("<img src=\"");
                                        emojiStringBuffer.append(url);
                                        emojiStringBuffer.append("\"/>");
                                        sb.append(emojiStringBuffer);
                                    }
                                }

                                if(i == runBoundaries.size() - 1) {
                                    copied = end;
                                }

                                previous = end;
                            }
                        }

                        // end still holds the last run's end here, so only the text after the
                        // final emoji remains to escape.
                        if(end < source.length()) {
                            sb.append(Html.escapeHtml(source.subSequence(end, source.length())));
                        }
                    } else {
                        sb.append(Html.escapeHtml(source));
                    }
                }

                html = sb.toString();
            } else {
                html = source.toString();
            }
        }

        return html;
    }

    /**
     * After release, convertToHtml returns plain text and getDrawable returns null, because both
     * check the context first.
     */
    public void release() {
        this.context = null;
        this.provider = null;
    }

    /**
     * Recomputes the font metrics used to size emoji drawables. The constructor calls it, so
     * lineHeight is set before getDrawable runs.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        this.paint.setTextSize(this.textSize);
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
        this.bottom = fontMetrics.bottom;
        this.top = fontMetrics.top;
        this.lineHeight = this.bottom - this.top;
    }

    public void setProvider(EmojiProvider provider) {
        this.provider = provider;
    }

    /**
     * Html calls this for each img tag; source is the name that convertToHtml wrote.
     */
    @Override
    public Drawable getDrawable(String source) {
        Drawable d = null;
        EmojiProvider emojiProvider = this.provider;
        Context ctx = this.context;
        if(ctx != null && emojiProvider.isSupported()) {
            this.reusableNode.resId = 0;
            this.reusableNode.path = source;
            EmojiImage emojiImage = emojiProvider.getEmojiDrawable(ctx, this.reusableNode);
            d = emojiImage.drawable;
            if(d != null && d.getIntrinsicHeight() > 0 && this.lineHeight > 0.0F) {
                // Scales the image to the line height, keeps its aspect ratio, and shifts it so
                // its bottom lines up with the font's bottom. Example: top -30 and bottom 8 give
                // lineHeight 38, so a 72x72 image gets bounds (0, -8, 38, 30).
                d.setBounds(0, (int)(-this.bottom), (int)(this.lineHeight / d.getIntrinsicHeight() * d.getIntrinsicWidth()), (int)(this.lineHeight - this.bottom));
            }
        }

        return d;
    }
}

/*
 * Collects text segments, newest first, and joins them into one string.
 */
package com.talbevel.contacts.emoji;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class EmojiInputBuffer {
    private LinkedList<EmojiLabel> segments = null;

    public EmojiInputBuffer() {
        this.segments = new LinkedList();
        this.clear();
    }

    /**
     * Returns the live list, so a caller's changes affect this buffer.
     */
    public LinkedList<EmojiLabel> getSegments() {
        return this.segments;
    }

    /**
     * Null or empty text is ignored. New segments go to the front, so adding "a" then "b" makes
     * getText return "ba".
     */
    public void addSegment(String segmentText) {
        if(segmentText != null && !segmentText.isEmpty()) {
            EmojiLabel s = new EmojiLabel();
            s.setText(segmentText);
            this.segments.addFirst(s);
        }

    }

    /**
     * Joins segments from newest to oldest and skips empty ones; an empty buffer gives an empty
     * string.
     */
    public String getText() {
        if(this.segments != null && this.segments.size() != 0) {
            StringBuilder buf = new StringBuilder();
            Iterator iterator = this.segments.iterator();

            while(iterator.hasNext()) {
                EmojiLabel segment = (EmojiLabel)iterator.next();
                if(!TextUtils.isEmpty(segment.getText())) {
                    buf.append(segment.getText());
                }
            }

            return buf.toString();
        } else {
            return "";
        }
    }

    public int getSegmentCount() {
        return this.segments != null && this.segments.size() != 0?this.segments.size():0;
    }

    public void clear() {
        if(this.segments != null) {
            this.segments.clear();
        }
    }
}

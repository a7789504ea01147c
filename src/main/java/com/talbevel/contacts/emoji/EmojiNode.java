/*
 * Serializable emoji entry holding a code, an image path or resource id, and optional child
 * variants. selectVariant picks which child stands in for the node, with the node itself as the
 * default. Equality and hashing use only the code.
 */
package com.talbevel.contacts.emoji;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class EmojiNode implements Serializable {
    private static final long serialVersionUID = 2L;
    public String code;
    public String path;
    public int resId = 0;
    /**
     * -1 means no cut; see getDisplayPath.
     */
    public int cutIndex = -1;
    public List<EmojiNode> children;
    /**
     * Points to the node itself until selectVariant picks a child.
     */
    public EmojiNode variant;
    public String selectedVariant;

    public EmojiNode(String code, String path) {
        this.code = code;
        this.path = path;
        this.variant = this;
        this.selectedVariant = "";
    }

    public void addChild(EmojiNode child) {
        if(this.children == null) {
            this.children = new LinkedList();
        }

        this.children.add(child);
    }

    /**
     * With children and a non-empty variant, picks the first child whose path contains the text,
     * and leaves variant unchanged if none does. Otherwise variant resets to this node. The string
     * is stored in every case.
     */
    public void selectVariant(String variant) {
        if(this.hasChildren() && !TextUtils.isEmpty(variant)) {
            Iterator iterator = this.children.iterator();

            while(iterator.hasNext()) {
                EmojiNode child = (EmojiNode)iterator.next();
                if(child.path.contains(variant)) {
                    this.variant = child;
                    break;
                }
            }
        } else {
            this.variant = this;
        }

        this.selectedVariant = variant;
    }

    public boolean hasChildren() {
        return this.children != null;
    }

    /**
     * For cutIndex 4 and path "abc_x" it returns "abc"; a cutIndex of 0 or less returns the whole
     * path.
     */
    public String getDisplayPath() {
        return this.cutIndex > 0?this.path.substring(0, this.cutIndex - 1):this.path;
    }

    /**
     * Nodes are equal when their codes are equal, two null codes included. This matches hashCode,
     * which gives 0 for a null code.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if(!(obj instanceof EmojiNode)) {
            return false;
        } else {
            EmojiNode emoji = (EmojiNode)obj;
            equal = TextUtils.equals(this.code, emoji.code);
            return equal;
        }
    }

    @Override
    public int hashCode() {
        return this.code != null?this.code.hashCode():0;
    }
}

/*
 * Keeps recently used emoji texts as EmojiLabel items, newest first, and can join them into one
 * string.
 */
package com.talbevel.contacts.emoji;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class RecentList {
	private LinkedList<EmojiLabel> items = new LinkedList();

	public RecentList() {
		clear();
	}

	public void addItem(String text) {
		// Null or empty text is ignored; repeats are not merged, so adding "a" twice keeps two
		// entries.
		if ((text != null) && (!text.isEmpty())) {
			EmojiLabel item = new EmojiLabel();
			item.setText(text);
			this.items.addFirst(item);
		}
	}

	public void clear() {
		if (this.items != null) {
			this.items.clear();
		}
	}

	public LinkedList<EmojiLabel> getItems() {
		return this.items;
	}

	/**
	 * Joins newest first with no separator, and items with empty text add nothing, so "x", "" and
	 * "y" join to "xy".
	 */
	public String joinItems() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		Iterator iterator = this.items.iterator();
		while (iterator.hasNext()) {
			EmojiLabel item = (EmojiLabel) iterator.next();
			if (!TextUtils.isEmpty(item.getText())) {
				builder.append(item.getText());
			}
		}
		return builder.toString();
	}

	public int size() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return 0;
		}
		return this.items.size();
	}
}

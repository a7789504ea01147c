package com.talbevel.contacts.emoji;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Newest-first list of used emoji text. No deduplication or size cap is applied here.
 */
public class RecentList {
	private LinkedList<EmojiLabel> items = new LinkedList();

	public RecentList() {
		clear();
	}

	/**
	 * Null or empty text is ignored. New items go to the front.
	 */
	public void addItem(String paramString) {
		if ((paramString != null) && (!paramString.isEmpty())) {
			EmojiLabel localEmojiItem = new EmojiLabel();
			localEmojiItem.setText(paramString);
			this.items.addFirst(localEmojiItem);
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
	 * Concatenates without separators. An empty list gives "".
	 */
	public String joinItems() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return "";
		}
		StringBuilder localStringBuilder = new StringBuilder();
		Iterator localIterator = this.items.iterator();
		while (localIterator.hasNext()) {
			EmojiLabel localEmojiItem = (EmojiLabel) localIterator.next();
			if (!TextUtils.isEmpty(localEmojiItem.getText())) {
				localStringBuilder.append(localEmojiItem.getText());
			}
		}
		return localStringBuilder.toString();
	}

	public int size() {
		if ((this.items == null) || (this.items.size() == 0)) {
			return 0;
		}
		return this.items.size();
	}
}

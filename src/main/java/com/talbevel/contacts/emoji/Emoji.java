/*
 * Holds one emoji's display text and lookup code, plus an optional list of skin-tone variants.
 * setSkinSuffix chooses the active variant and stores it in curSkin, which starts as the emoji
 * itself so there is always something to render. Equality compares text only.
 */
package com.talbevel.contacts.emoji;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Emoji implements Serializable {
	public String text;
	public String code;
	public int tmp_icon_id = 0;
	public int firstZwjJoin = -1;
	public Emoji curSkin;
	public String curSkinSuffix;
	public List<Emoji> skin_list;

	private static final long serialVersionUID = 2L;

	public Emoji(String text, String code) {
		this.text = text;
		this.code = code;
		this.curSkin = this;
		this.curSkinSuffix = "";
	}

	public void addSkin(Emoji emoji) {
		if (this.skin_list == null) {
			this.skin_list = new LinkedList<Emoji>();
		}
		this.skin_list.add(emoji);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Emoji) {
			return TextUtils.equals(this.text, ((Emoji) obj).text);
		} else {
			return false;
		}
	}

	public String getFirstElementCode() {
		// With firstZwjJoin at 5 this returns code characters 0 to 3; a value of zero or below
		// returns the whole code.
		return this.firstZwjJoin > 0 ? this.code.substring(0, firstZwjJoin - 1) : this.code;
	}

	public boolean hasSkin() {
		return this.skin_list != null;
	}

	@Override
	public int hashCode() {
		return code != null ? this.code.hashCode() : text != null ? this.text.hashCode() : super.hashCode();
	}

	public void setSkinSuffix(String suffix) {
		if (hasSkin() && !TextUtils.isEmpty(suffix)) {
			Iterator iterator = this.skin_list.iterator();
			while (iterator.hasNext()) {
				Emoji emoji = (Emoji) iterator.next();
				// The first variant whose code contains the suffix wins; if none matches, curSkin
				// keeps its previous value while curSkinSuffix still takes the new suffix.
				if (emoji.code.contains(suffix)) {
					this.curSkin = emoji;
					break;
				}
			}
		} else {
			this.curSkin = this;
		}
		this.curSkinSuffix = suffix;
	}
}

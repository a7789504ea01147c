/*
 * Turns plain text into HTML in which each recognised emoji becomes an img tag whose src is the
 * provider's code. As Html.ImageGetter, it turns those src values back into drawables sized to the
 * text line. convertToHtml first scans backwards for runs of adjacent emoji, then writes escaped
 * text between runs and one img tag, or the raw characters when the provider has no code, for each
 * emoji. setTextSize sets the line metrics that getDrawable sizes images by; the constructor calls
 * it.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.LinkedList;

public class EmojiHtmlConverter implements Html.ImageGetter {
	public EmojiProvider provider = null;
	final Emoji tempEmoji = new Emoji(null, null);
	private float lineHeight;
	private float bottom;
	private float top;
	private int textSize;
	Paint paint = new Paint();
	Context context;

	public EmojiHtmlConverter(Context context, int textSize) {
		this.context = context;
		this.setTextSize(textSize);
	}

	public String convertToHtml(CharSequence text) {		
		// Without a context or a loaded provider, the text comes back unescaped.
		if (this.context == null) {
			return text.toString();
		} else {
			StringBuffer s = new StringBuffer();
			
			if (provider == null || provider.isLoaded() == false) {
				return text.toString();
			} else if (text == null) {
				return s.toString();
			} else {
				// collect runs of adjacent emoji, scanning from the end
				int i = text.length() - 1;
				LinkedList linkedList = new LinkedList();
				
				while (i >= 0) {
					int sub_index = i;
					LinkedList subSet = new LinkedList();
					// Boundaries are stored as sub_index + 1 after each step back. For "ab"
					// followed by two 2-char emoji (length 6) the run becomes [2, 4, 6], with the
					// 6 appended below as the end.
					while (sub_index > 0) {
						int emojiLength = EmojiManager.emojiLengthAt(context, text, sub_index, 0);
						if (emojiLength == 0) {
							break;
						}
						sub_index -= emojiLength;
						subSet.addFirst(sub_index + 1);
					}
					
					// The character at sub_index is not an emoji end; it stays as plain text, and
					// the next search starts before it.
					sub_index--;
					if (subSet.size() > 0) {
						subSet.addLast(i + 1);
						linkedList.addFirst(subSet);
					}
					i = sub_index;
				}
				
				if (linkedList.size() > 0) {
					int unpushed = 0;
					
					// Runs are already in text order because each was added at the front during
					// the backward scan. For each run, the text since the previous run is escaped,
					// each pair of neighbouring boundaries yields one emoji, and unpushed moves to
					// the run's end.
					for (int sub_index = 0; sub_index < linkedList.size(); sub_index++) {
						LinkedList subSet = (LinkedList) linkedList.get(sub_index);
						int i2 = 0;
						int lastEmoji = -1;
						
						while (i2 < subSet.size()) {
							CharSequence str;
							int emoji = (Integer) subSet.get(i2);
													
							if (i2 == 0) {
								s.append(Html.escapeHtml(text.subSequence(unpushed, emoji)));
							} 
							
							if (lastEmoji != -1) {
								str = text.subSequence(lastEmoji, emoji);
								String emojiPath = provider.getCode(str.toString());
								if (emojiPath != null) {
									s.append("<img src=\"").append(emojiPath).append("\"").append("/>");
								} else {
									s.append(str);
								}
							}
							
							if (i2 == subSet.size() - 1) {
								unpushed = emoji;
							}
							
							i2++;
							lastEmoji = emoji;
						}
					}
					
					if (unpushed < text.length()) {
						s.append(Html.escapeHtml(text.subSequence(unpushed, text.length())));
					}
				} else {
					s.append(Html.escapeHtml(text));
				}
				
				return s.toString();
			}
		}
	}

	public void release() {
		this.context = null;
		this.provider = null;
	}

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

	@Override
	public Drawable getDrawable(String src) {
		Drawable drawable = null;
		EmojiProvider emojiProvider = provider;
		Context context = this.context;
		if (context == null) {
			return null;
		} else if (emojiProvider.isLoaded() == false) {
			return null;
		} else {
			// The shared tempEmoji carries only the src code to getImage, with tmp_icon_id reset
			// on each call.
			this.tempEmoji.tmp_icon_id = 0;
			this.tempEmoji.code = src;
			EmojiImage emojiImage = emojiProvider.getImage(context, this.tempEmoji);
			if (emojiImage == null) {
				return drawable;
			} else {
				drawable = emojiImage.drawable;
				if (drawable != null && drawable.getIntrinsicHeight() > 0 && this.lineHeight > 0.0F) {
					// Scales the image to the line height, keeping its aspect ratio, and shifts it
					// by -bottom. With top -20 and bottom 5 the line height is 25, so a 64-wide,
					// 32-tall image gets width 50 over y from -5 to 20.
					drawable.setBounds(0, (int) (-this.bottom), (int) (this.lineHeight / drawable.getIntrinsicHeight() * drawable.getIntrinsicWidth()),
							(int) (this.lineHeight - this.bottom));
				}
				return drawable;
			}
		}
	}
}

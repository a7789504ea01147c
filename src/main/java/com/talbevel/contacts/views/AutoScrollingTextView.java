/*
 * A TextView that always reports itself as focused and passes only focus gains to its superclass,
 * so behavior that needs focus, such as marquee scrolling, keeps running after focus moves
 * elsewhere.
 */
package com.talbevel.contacts.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoScrollingTextView extends TextView {

	public AutoScrollingTextView(Context context) {
		super(context);
	}

	public AutoScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus losses are not forwarded, so the superclass never handles this view losing focus.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Window focus follows the same rule: only gains reach TextView.
		if (hasWindowFocus)
			super.onWindowFocusChanged(hasWindowFocus);
	}
}

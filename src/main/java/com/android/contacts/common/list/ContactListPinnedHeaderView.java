/*
 * Styles a bold text view from app resources as a contact list section header, with full width and
 * fixed height. setSectionHeaderTitle shows a title or hides the view.
 */
package com.android.contacts.common.list;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;

/**
 * The section header pinned at the top of the contact list.
 */
public class ContactListPinnedHeaderView extends TextView {

    public ContactListPinnedHeaderView(Context context, AttributeSet attrs, ViewGroup parent) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.list_section_header_background));
        setTextColor(getResources().getColor(R.color.list_section_header_text));
        // getDimension already returns pixels, so the size is given in px units and is not scaled
        // by the font setting a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_section_header_text_size));
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.list_section_header_padding);
        setPadding(padding, 0, padding, 0);
        // The fixed pixel height is stored in the layout params, where code that measures the view
        // itself can read it.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.list_section_header_height)));
    }

    /** Shows the title; an empty title hides the header. */
    public void setSectionHeaderTitle(String title) {
        // Null and empty titles both set GONE, so the view takes no space; a later non-empty title
        // makes it visible again.
        if (TextUtils.isEmpty(title)) {
            setVisibility(GONE);
        } else {
            setText(title);
            setVisibility(VISIBLE);
        }
    }
}

package com.android.contacts.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * The contact's picture in the editor: the photo, or the default avatar the AvatarBinder puts in.
 */
public class QuickContactImageView extends ImageView {

    private boolean isBusiness;

    public QuickContactImageView(Context context) {
        super(context);
    }

    /** Marks a contact named after its organization. */
    public void setIsBusiness(boolean isBusiness) {
        this.isBusiness = isBusiness;
    }
}

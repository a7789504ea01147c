package avatar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.contacts.widget.QuickContactImageView;

import contactdata.ContactInfo;
import drawable.DefaultAvatarDrawable;

/**
 * Puts a loaded contact's photo into the image view, or its default avatar when it has none.
 */
public class AvatarBinder {

    public void bind(ContactInfo contact, QuickContactImageView view) {
        byte[] photo = contact.getPhotoBinaryData();
        Bitmap bitmap = photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageDrawable(new DefaultAvatarDrawable(DefaultAvatarDrawable.indexFor(
                    contact.getLookupKey() != null ? contact.getLookupKey() : contact.getDisplayName())));
        }
    }
}

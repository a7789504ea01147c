package drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.talbevel.contacts.IuvApplication;

/**
 * One of the app's five default avatars (IuvApplication.getAvatar), drawn to the bounds, for a
 * contact without a photo. The same key always gets the same avatar.
 */
public class DefaultAvatarDrawable extends Drawable {

    private static final int AVATAR_COUNT = 5;

    private final int avatarIndex;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public DefaultAvatarDrawable(int avatarIndex) {
        this.avatarIndex = avatarIndex;
    }

    /** The avatar for a contact's lookup key or name; 0 when there is neither. */
    public static int indexFor(String key) {
        return key == null ? 0 : (key.hashCode() & 0x7fffffff) % AVATAR_COUNT;
    }

    public int getAvatarIndex() {
        return avatarIndex;
    }

    private Bitmap bitmap() {
        return IuvApplication.getInstance().getAvatar(avatarIndex);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = bitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        Bitmap bitmap = bitmap();
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Bitmap bitmap = bitmap();
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

/*
 * Loads an image URL into an ImageView through Glide, caching on disk. It shows loadingResId while
 * loading and errorResId if the load fails.
 */
package app.sharing;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageLoader {
    public static void loadImage(Context context, String networkImageUrl, ImageView bgView,
                                 int errorResId, int loadingResId) {
        Glide.with(context).load(networkImageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(loadingResId)
                .error(errorResId)
                .into(bgView);
    }
}

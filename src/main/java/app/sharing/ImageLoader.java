package app.sharing;

import android.content.Context;
import android.widget.ImageView;

import imagecache.CacheStrategy;
import imageload.ImageEngine;

public class ImageLoader {
    public static void loadImage(Context context, String networkImageUrl, ImageView bgView,
                                 int errorResId, int loadingResId) {
        ImageEngine.from(context).load(networkImageUrl)
                .cacheStrategy(CacheStrategy.ALL)
                .placeholder(loadingResId)
                .error(errorResId)
                .build()
                .into(bgView);
    }
}

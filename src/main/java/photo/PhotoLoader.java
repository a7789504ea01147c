package photo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import drawable.DefaultAvatarDrawable;

/**
 * Loads contact photos into image views off the main thread, by photo id (the Photo data row) or
 * by photo URI, with a memory cache. A view shows its default avatar until its photo arrives, and
 * keeps it when there is none.
 */
public class PhotoLoader {

    private static final String TAG = "PhotoLoader";
    private static PhotoLoader instance;

    /** What the default avatar of a contact without a photo is chosen by. */
    public static class PhotoInfo {
        final String name;
        final String lookupKey;

        public PhotoInfo(String name, String lookupKey, boolean displayPhoto) {
            this.name = name;
            this.lookupKey = lookupKey;
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final LruCache<Object, Bitmap> cache = new LruCache<Object, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(Object key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** Keys known to have no photo. */
    private final Set<Object> missing = new HashSet<>();
    /** Keys whose cached photo may be out of date since refreshCache. */
    private final Set<Object> stale = new HashSet<>();
    /** The photo each view waits for; loads for views no longer here are dropped. */
    private final Map<ImageView, Object> pending = new HashMap<>();
    private final Set<Object> loading = new HashSet<>();
    private boolean paused;

    private PhotoLoader(Context context) {
        this.context = context;
    }

    public static synchronized PhotoLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoLoader(context.getApplicationContext());
        }
        return instance;
    }

    /** A photo id of 0, or displayPhoto false, shows the default avatar. */
    public void loadPhotoById(ImageView view, long photoId, boolean darkTheme, boolean displayPhoto,
            PhotoInfo info) {
        load(view, photoId == 0 || !displayPhoto ? null : Long.valueOf(photoId), info);
    }

    /** A null URI, or displayPhoto false, shows the default avatar. */
    public void loadPhotoByUri(ImageView view, Uri photoUri, boolean darkTheme, boolean displayPhoto,
            PhotoInfo info) {
        load(view, photoUri == null || !displayPhoto ? null : photoUri, info);
    }

    private void load(ImageView view, Object key, PhotoInfo info) {
        pending.remove(view);
        Bitmap cached = key == null ? null : cache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            if (!stale.remove(key)) {
                return;
            }
        } else {
            String avatarKey = info == null ? null : info.lookupKey != null ? info.lookupKey : info.name;
            view.setImageDrawable(new DefaultAvatarDrawable(DefaultAvatarDrawable.indexFor(avatarKey)));
            if (key == null || (missing.contains(key) && !stale.remove(key))) {
                return;
            }
        }
        pending.put(view, key);
        if (!paused) {
            startLoading(key);
        }
    }

    private void startLoading(final Object key) {
        if (!loading.add(key)) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(key);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading.remove(key);
                        deliver(key, bitmap);
                    }
                });
            }
        });
    }

    private void deliver(Object key, Bitmap bitmap) {
        if (bitmap == null) {
            missing.add(key);
        } else {
            missing.remove(key);
            cache.put(key, bitmap);
        }
        Iterator<Map.Entry<ImageView, Object>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ImageView, Object> entry = it.next();
            if (entry.getValue().equals(key)) {
                if (bitmap != null) {
                    entry.getKey().setImageBitmap(bitmap);
                }
                it.remove();
            }
        }
    }

    private Bitmap decode(Object key) {
        try {
            byte[] bytes = null;
            if (key instanceof Long) {
                Cursor cursor = context.getContentResolver().query(
                        ContentUris.withAppendedId(Data.CONTENT_URI, (Long) key),
                        new String[]{Photo.PHOTO}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            bytes = cursor.getBlob(0);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                InputStream in = context.getContentResolver().openInputStream((Uri) key);
                if (in != null) {
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                }
            }
            return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Log.w(TAG, "No photo for " + key, e);
            return null;
        }
    }

    /** Stops starting loads (e.g. during a fling) until resume. */
    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        for (Object key : new HashSet<>(pending.values())) {
            startLoading(key);
        }
    }

    /** Photos may have changed: cached ones are shown once more, then loaded again. */
    public void refreshCache() {
        stale.addAll(cache.snapshot().keySet());
        stale.addAll(missing);
    }

    /** Drops the waiting loads of {@code view} and the views inside it; all of them for null. */
    public void cancelPendingRequests(View view) {
        Iterator<ImageView> it = pending.keySet().iterator();
        while (it.hasNext()) {
            ImageView pendingView = it.next();
            if (view == null || isInside(pendingView, view)) {
                it.remove();
            }
        }
    }

    private static boolean isInside(View child, View parent) {
        for (Object v = child; v instanceof View; v = ((View) v).getParent()) {
            if (v == parent) {
                return true;
            }
        }
        return false;
    }
}


/*
 * Renders emoji with the system font into bitmaps and keeps them as PNG files under the app's
 * files/buffer directory. getDrawableId decides for each code whether the font can draw it.
 * reloadAll queues every entry through loadEntry, and each bitmap waits in bitmapCache until the
 * TaskQueue callback writes its file, named by the hash of the entry's path. getEmojiDrawable
 * serves a bitmap still in memory, or else hands back the file path and records the code so the
 * listener hears when that file exists. Written bitmaps go into a pool keyed by width for
 * renderEmoji to reuse, and the pool and cache are released once the whole batch is written.
 */
package com.talbevel.contacts.emoji;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.aoemo.emojicontact.fb.R;

import app.sharing.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 使用Android系统字体将emoji渲染到bitmap上
 */
public class EmojiBitmapRenderer extends EmojiProvider {
    /**
     * Default paint, used only for glyph checks and bounds measurement; all drawing goes through
     * textPaint, which loadIfNeeded sizes and colors.
     */
    Paint paint = new Paint();
    /**
     * When set, this marker is saved under getStateFileName() once a full rebuild has been written
     * to disk.
     */
    EmojiSerialMarker stateMarker;

    protected Context appContext;
    private TaskQueue< PendingBitmapLoad > loader;

    // 存储Country Flag的关键字
    Set<String> flagCodes = null;
    /**
     * Reference rendering of the flag sequence that getDrawableId compares against; it is rendered
     * once and recycled by reset.
     */
    Bitmap flagBitmap = null;

    int targetPercent = 100;
    Rect glyphBounds = new Rect();
    Rect spaceBounds = null;
    Rect emojiBounds = null;
    Thread loaderThread = null;

    /**
     * Set by checkFlagGlyph on API 23 and up; while false, flag codes that pass hasGlyph are
     * accepted without the bitmap comparison.
     */
    boolean hasFlagGlyph = false;

    /**
     * Stays false while reloadAll is queueing entries. The loader callback, or reloadAll itself when
     * the loader has caught up, releases the pool and cache only once this is true and no keys
     * remain pending.
     */
    boolean loadingDone = true;
    /**
     * The code most recently requested by getEmojiDrawable that had no file yet; a later request
     * overwrites it, so only the latest one triggers onCleared.
     */
    public String pendingKey;
    /**
     * Codes queued but not yet written; loadEntry adds and the loader callback removes, both under
     * this set's monitor.
     */
    Set<String> pendingKeys = new HashSet<>();

    // 绘制emoji到bitmap上的相关工具
    /** 将Emoji渲染到Bitmap时使用的Paint */
    Paint textPaint = null;

    Canvas drawCanvas = null;

    int textColor = Color.BLACK;

    float baseline;
    int lineHeight;
    static int loadCounter = 0;
    long startTime;

    protected String getStateFileName() { return "emoji_fonts_last_state"; }

    class PendingBitmapLoad {
        Bitmap bitmap;
        String key;
        String filePath;
        String hashId;

        public PendingBitmapLoad(String hashId, String key, Bitmap bitmap, String filePath) {
            this.bitmap = bitmap;
            this.filePath = filePath;
            this.key = key;
            this.hashId = hashId;
        }
    }

    /**
     * 已渲染但尚未写入文件缓存的bitmap，以emoji代码为键
     */
    Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    int reusedCount = 0;

    /**
     * Halves progressTotal, which reloadAll uses both as its starting progress and to size the
     * remaining range.
     */
    public EmojiBitmapRenderer() {
        progressTotal /= 2;
        targetPercent = 99;
    }

    /**
     * Files a written bitmap under its width, the same key renderEmoji derives from the ceiling of
     * the measured text width; null is ignored.
     */
    private void poolBitmap(Bitmap b) {
        if (b != null) {
            synchronized (bitmapPool) {
                List<Bitmap> shots = bitmapPool.get(b.getWidth());
                if (shots == null) {
                    shots = new LinkedList<>();
                    bitmapPool.put(b.getWidth(), shots);
                }
                shots.add(b);
            }
        }
    }


    private void prepareLoad(Context context, String hashCode, String category) {
    }

    public static String bufferPathFor(Context context, EmojiNode e) {
        return getBufferDir(context) + entryHashId(e);
    }

    public static String getBufferDir(Context context) {
        return context.getFilesDir() + File.separator + "buffer" + File.separator;
    }

    public static String entryHashId(EmojiNode e) {
        return String.valueOf(e.path.hashCode());
    }

    /**
     * Reusable bitmaps grouped by pixel width, accessed under this object's monitor.
     */
    SparseArray< List< Bitmap > > bitmapPool = new SparseArray< List< Bitmap > >();

    private void clearPool() {
        if (bitmapPool != null) {
            synchronized (bitmapPool) {
                for (int i = 0; i < bitmapPool.size(); i++) {
                    List<Bitmap> lst = bitmapPool.get(bitmapPool.keyAt(i));
                    if (lst != null) {
                        lst.clear();
                    }
                }
                bitmapPool.clear();
            }
        }
    }

    private void clearCache() {
        if (null != bitmapCache) {
            synchronized (bitmapCache) { bitmapCache.clear(); }
        }
    }

    /**
     * A serializable object with no fields, written as the state file after a completed rebuild;
     * changing serialVersionUID makes markers saved earlier fail to deserialize.
     */
    public static class EmojiSerialMarker implements Serializable {
        private static final long serialVersionUID = 2L;
    }

    /**
     * Returns 1 when the system font can draw code, else 0. On API 23 and up this relies on
     * hasGlyph, and when category is in the flag list it also renders the code and rejects it if
     * the result matches the flag reference. An accepted flag bitmap stays in bitmapCache, so
     * loadEntry reuses it instead of rendering again. Older systems use the width and bounds
     * checks below.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected int getDrawableId(Context context, String code, String category) {
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (paint.hasGlyph(code)) {
                if (flagCodes == null) {
                    flagCodes = new HashSet<>();
                    for (String s : context.getResources().getStringArray(R.array.emoji_code_8_flags)) {
                        flagCodes.add(s);
                    }
                }
                if (flagCodes.contains(category)) {
                    if (hasFlagGlyph) {
                        // 不支持的国旗会渲染成与不存在的国旗🇿🇿相同的图形
                        if (flagBitmap == null) {
                            // Rendered with reuseOnly true, so the reference is a fresh bitmap and
                            // never one from the pool that could later be redrawn.
                            flagBitmap = renderEmoji("🇿🇿", true);
                        }

                        // Also fresh, so recycling it on a match cannot touch a pooled bitmap.
                        Bitmap thisBitmap = renderEmoji(code, true);

                        if (isSameBitmap(thisBitmap, flagBitmap)) {
                            thisBitmap.recycle();
                            ok = false;
                        } else {
                            if (null != bitmapCache) { bitmapCache.put(code, thisBitmap); }
                        }
                    }
                }
            } else {
                ok = false;
            }
        } else {
            // Two reference measurements are taken once: spaceBounds, used to reject codes whose
            // bounds match it exactly, and emojiBounds, whose width limits multi-code-point
            // sequences.
            if (spaceBounds == null) {
                spaceBounds = new Rect();
                String space = codePointsToString(new int[] {0x0124AB});
                measureBounds(space, spaceBounds);
            }
            if (emojiBounds == null) {
                String emojiForm = codePointsToString(new int[] {0x01F427});
                emojiBounds = new Rect();
                measureBounds(emojiForm, emojiBounds);
            }

            measureBounds(code, glyphBounds);
            float width = paint.measureText(code);
            if (width <= 0 || glyphBounds.height() <= 0 || glyphBounds.equals(spaceBounds)) {
                ok = false;
            } else {
                int codePoints = Character.codePointCount(code, 0, code.length());
                // A sequence passes only if it draws as one combined glyph. With a reference width
                // of 40, a total over 50 fails. A total of 48 whose parts measure 24 and 24
                // differs by 0, which is under 4.8, so it fails. A total of 40 whose parts sum to
                // 80 differs by 40 and passes.
                if (codePoints > 1) {
                    if (width > 1.25f * emojiBounds.width()) {
                        ok = false;
                    } else {
                        // now check the characters to see if each rendered
                        // width equals the total width (in which case
                        // it was not a combining emoji
                        float combinedWidth = 0;
                        for (int i = 0, offset = 0; i < codePoints; i++) {
                            int newoffset = Character.offsetByCodePoints(code, offset, 1);
                            combinedWidth += paint.measureText(code, offset, newoffset);
                            offset = newoffset;
                        }
                        if (Math.abs(combinedWidth - width) < .1f * width) {
                            // characters widths combined are about == overall
                            // width so not a combined emoji
                            ok = false;
                        }
                    }
                }
            }
        }
        return ok ? 1 : 0;
    }

    /** 将emoji文本绘制到bitmap上 */
    public Bitmap renderEmoji(String text, boolean reuseOnly) {
        // Draws onto a bitmap that is ceil(width) wide and lineHeight tall, using textPaint and
        // the shared drawCanvas; both are created in loadIfNeeded, so that must run first. Zero
        // width returns null. With reuseOnly false a pooled bitmap of that width is taken if one
        // exists; with reuseOnly true a new bitmap is always made. For example, a width of 41.3
        // uses key 42 and a 42 x lineHeight bitmap.
        float width = textPaint.measureText(text);
        if (width == 0) {
            return null;
        }

        int key = (int) Math.ceil(width);
        Bitmap bitmap = null;
        if (!reuseOnly) {
            // 从缓存池取出一个可复用的bitmap
            synchronized (bitmapPool) {
                List<Bitmap> lnkBitmap = bitmapPool.get(key);
                if (lnkBitmap == null) {
                    lnkBitmap = new LinkedList<>();
                    bitmapPool.put(key, lnkBitmap);
                }
                if (lnkBitmap.size() > 0) {
                    bitmap = lnkBitmap.remove(0);
                    reusedCount++;
                }
            }
        }

        if (bitmap == null) {
            // 生成新的bitmap
            bitmap = Bitmap.createBitmap((int) Math.ceil(width), lineHeight, Bitmap.Config.ARGB_8888);
            drawCanvas.setBitmap(bitmap);
        } else {
            drawCanvas.setBitmap(bitmap);
            // 清空原始内容
            drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        // baseline equals -fm.top, so drawing at y = baseline puts the top of the font box at the
        // bitmap's top edge.
        drawCanvas.drawText(text, 0, baseline, textPaint);
        return bitmap;
    }

    Rect measureBounds(String code, Rect bounds) {
        paint.getTextBounds(code, 0, code.length(), bounds);
        return bounds;
    }

    @Override
    public EmojiImage getEmojiDrawable(Context context, EmojiNode node) {
        // Every call returns the same sharedResult object after clearing it, so callers must read
        // it before the next call.
        sharedResult.clear();

        if (node.children != null) {}

        Bitmap bit = null;
        if (bitmapCache != null) {
            synchronized (bitmapCache) { bit = bitmapCache.get(node.code); }
        }

        BitmapDrawable ret = null;
        if (bit != null && !bit.isRecycled()) {
            ret = new BitmapDrawable(context.getResources(), bit);
        } else {
            // 尚未生成文件缓存时记录该emoji，生成后通知监听者
            String filePath = bufferPathFor(context, node);
            // Only a missing file sets pendingKey; the loader callback calls onCleared when that
            // code's file has been written.
            if (!new File(filePath).exists()) {
                pendingKey = node.code;
            }
            sharedResult.filePath = filePath;
        }
        sharedResult.drawable = ret;
        return sharedResult;
    }

    /**
     * Errors are printed and otherwise swallowed, so the caller gets no sign of a failed write.
     */
    void saveBitmapToFile(Bitmap bmp, String filePath) {
        if (null != bmp && filePath != null) {
            synchronized (bmp) {
                try (OutputStream stream = new FileOutputStream(filePath)) {
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    stream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    /**
     * Replaces bitmapCache and loader on each call, and builds textPaint and drawCanvas on the
     * first call. It then runs the provider's load and, when loading is set, a synchronous
     * reloadAll before onLoadComplete.
     */
    @Override
    public boolean loadIfNeeded(final Context context, int color) {
        checkFlagGlyph();
        bitmapCache = new HashMap<String, Bitmap>();
        appContext = context;
        loader = new TaskQueue<PendingBitmapLoad>(2);

        // For each written entry, the callback saves the file and takes the bitmap out of the
        // cache before it can be pooled. This means getEmojiDrawable never serves a bitmap that
        // renderEmoji may redraw.
        loader.setListener(new TaskQueue.TaskCallback<PendingBitmapLoad>() {
            @Override
            public void onComplete(final PendingBitmapLoad task) {
                if (task == null) return;
                saveBitmapToFile(task.bitmap, task.filePath);
                Bitmap bmp = null;
                if (null != bitmapCache) {synchronized (bitmapCache) {
                    bmp = bitmapCache.remove(task.key);
                }}

                int lastSize = 0;
                // The size is read under the same lock as the removal, so only the callback that
                // empties the set sees zero.
                synchronized (pendingKeys) {
                    pendingKeys.remove(task.key);
                    lastSize = pendingKeys.size();
                }

                if (TextUtils.equals(task.key, pendingKey)) {
                    EmojiListener l = listener;
                    if (null != l) {
                        l.onCleared();
                        pendingKey = null;
                    }
                }

                // Once reloadAll has queued everything and the last write is done, the marker is
                // saved and the pool and cache are released; otherwise the bitmap goes back to the
                // pool.
                if (loadingDone && lastSize == 0) {
                    Log.d("EmojiStandardSystem", "use time=" + (System.currentTimeMillis() - EmojiBitmapRenderer.this.startTime) / 1000f + ", mShotBufferCount=" + reusedCount);
                    Context ctx = appContext;
                    if (null != ctx && null != stateMarker) {
                        FileStorage.saveObject(getStateFileName(), ctx, stateMarker);
                    }
                    clearPool();
                    clearCache();
                } else {
                    poolBitmap(bmp);
                }
            }
        });

        textColor = color;
        // Metrics are computed once. With fm.top at -30 and fm.bottom at 8, textHeight is 38,
        // baseline is 30 and lineHeight is 38.
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setAntiAlias(true);
            float textSize = context.getResources().getDimension(R.dimen.emoji_text_size) / 1.0f;
            textPaint.setTextSize(textSize);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float textHeight = fm.bottom - fm.top;
            baseline = textHeight - fm.bottom;
            lineHeight = (int) Math.ceil(textHeight);
            drawCanvas = new Canvas();
        }
        if (textPaint.getColor() != color) {
            textPaint.setColor(color);
        }

        super.load(context, color);

        if (loading) {
            reloadAll(context, color);
        }
        super.onLoadComplete(context);
        return true;
    }

    /**
     * Bitmaps count as equal when their sizes match and five sampled pixels agree: the center and
     * the four quarter points. For 40 x 40 those are (20,20), (10,10), (10,30), (30,10) and
     * (30,30). Zero-sized bitmaps of equal size count as equal.
     */
    boolean isSameBitmap(Bitmap a, Bitmap b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return false;
        }

        if (a.getWidth() <= 0 || a.getHeight() <= 0) { return true; // 认为相同
        }

        int w = a.getWidth();
        int h = a.getHeight();
        if (a.getPixel(w / 2, h / 2) != b.getPixel(w / 2, h / 2)) { return false; // 中心
        }
        if (a.getPixel(w / 4, h / 4) != b.getPixel(w / 4, h / 4)) { return false; // 四个角
        }
        if (a.getPixel(w / 4, h / 4 * 3) != b.getPixel(w / 4, h / 4 * 3)) { return false; // 四个角
        }
        if (a.getPixel(w / 4 * 3, h / 4) != b.getPixel(w / 4 * 3, h / 4)) { return false; // 四个角
        }
        if (a.getPixel(w / 4 * 3, h / 4 * 3) != b.getPixel(w / 4 * 3, h / 4 * 3)) { return false; // 四个角
        }

        return true;
    }

    /**
     * Reuses a bitmap already in bitmapCache, such as a flag rendered during getDrawableId, or
     * else renders one that may come from the pool. The code is added to pendingKeys before
     * execute, so the callback cannot try to remove it before it is there.
     */
    public void loadEntry(Context context, EmojiNode e) {

        Bitmap bit = null;
        String code = e.code;
        if (null != bitmapCache) {synchronized (bitmapCache) {
            bit = bitmapCache.get(code);
        }}
        prepareLoad(context, code, e.path);

        if (bit == null) {
            bit = renderEmoji(code, false);
            if (null != bitmapCache) { synchronized (bitmapCache) { bitmapCache.put(code, bit); } }
        }

        synchronized (pendingKeys) { pendingKeys.add(code); }
        loader.execute(new PendingBitmapLoad(e.path, e.code, bit, bufferPathFor(context, e)));
    }

    /**
     * Resets state, deletes every buffered file, then queues each entry and its children on every
     * page except page 0. If enabled turns true during the loop, it returns early and leaves
     * loadingDone false, so callbacks keep pooling bitmaps instead of releasing them.
     */
    public final synchronized void reloadAll(final Context context, int color) {
        progress = progressTotal;
        // Progress runs from progressTotal toward 99, and each page adds its share of
        // getEmojiCount times target. For example, progressTotal 40 gives a target of 59, so a
        // full pass adds up to 59.
        int target = (int) (100 - progressTotal) - 1;

        this.pendingKey = null;
        this.enabled = false;

        if (textPaint.getColor() != color) {
            textPaint.setColor(color);
        }

        clearCache();

        synchronized (pendingKeys) { pendingKeys.clear(); }

        loadingDone = false;
        // The state file is removed up front and written again only after every entry is saved, so
        // an interrupted rebuild leaves none behind.
        new File(context.getFilesDir() + File.separator + getStateFileName()).delete();
        reusedCount = 0;

        String baseDir = getBufferDir(context);
        File baseFile = new File(baseDir);
        if (!baseFile.exists()) {
            baseFile.mkdir();
        } else {
            File[] files = baseFile.listFiles();
            for (File f : files) { f.delete(); }
        }

        startTime = System.currentTimeMillis();
        for (int i = 1; i < getPages().size(); i++) {
            ArrayList<EmojiNode> lst = getPages().get(i).emojis;
            int subTotal = 0;
            for (int j = 0; j < lst.size(); j++) {
                EmojiNode e = lst.get(j);
                if (TextUtils.isEmpty(e.code)) {
                    continue;
                }
                // enabled was cleared above, so a true value here means it was set elsewhere
                // during the loop, and the rebuild stops.
                if (enabled) {
                    return;
                }
                loadEntry(context, e);
                subTotal++;
                if (e.children != null) {
                    for (EmojiNode e2 : e.children) {
                        loadEntry(context, e2);
                        subTotal++;
                        if (enabled) {
                            return;
                        }
                    }
                }
            }

            float delta = subTotal / (getEmojiCount() * 1.0f);
            progress += delta * (target * 1.0f);
        }
        loadingDone = true;
        // The loader may have written the last file before loadingDone was set.
        synchronized (pendingKeys) {
            if (pendingKeys.isEmpty()) {
                if (null != stateMarker) { FileStorage.saveObject(getStateFileName(), context, stateMarker); }
                clearPool();
                clearCache();
            }
        }
        progress = 99;
    }

    @Override
    public float getSizeScale() {
        return 1.0f;
    }

    @Override
    public boolean shouldResolveResIds() {
        return false;
    }

    @Override
    public String getPrefix() {
        return "emoji_system_";
    }

    /**
     * Detaches the loader callback, recycles the flag reference and drops the cache and pool;
     * loader exists only after loadIfNeeded has run.
     */
    @Override
    protected void reset() {
        super.reset();
        loader.setListener(null);
        appContext = null;
        if (flagBitmap != null) {
            flagBitmap.recycle();
            flagBitmap = null;
        }

        clearCache();
        clearPool();
        if (loaderThread != null) {
            loaderThread.interrupt();
            loaderThread = null;
        }
    }

    /**
     * Android 6.0及以上系统中检查是否能显示国旗🇿🇿
     */
    @TargetApi(Build.VERSION_CODES.M)
    void checkFlagGlyph() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasFlagGlyph = paint.hasGlyph("🇿🇿");
        }
    }
}

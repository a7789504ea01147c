/*
 * Flattens the provider's category pages into one RecyclerView list, with a table of category
 * start positions that maps a flat position to a category and an index inside it. Binding resolves
 * each node (or its variant), picks a drawable, and doubles the edge padding for the first and
 * last columnCount items of each category. Async image results arrive through the queue listener:
 * it stores the drawable in the view's tag, then posts message 1 so imageHandler applies it. After
 * release(), binding and the listener both return early.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.aoemo.emojicontact.fb.R;

import java.util.ArrayList;

public class EmojiGridAdapter extends RecyclerView.Adapter {
    /**
     * itemCount is the sum of all category sizes; itemPadding is the base horizontal padding in
     * pixels, read once from a dimension resource.
     */
    int itemCount = 0, itemPadding = 0;
    /**
     * Stays -1 until setHighlight stores a position.
     */
    int highlightPosition = -1;
    ArrayList<EmojiCategory> categories;
    /**
     * categoryStartIndices[i] is the flat position of category i's first emoji, so the values
     * never decrease.
     */
    int[] categoryStartIndices;

    EmojiPanel panel;
    EmojiProvider emojiSource;
    /**
     * Handler() binds to the creating thread's Looper, so message 1 applies the Drawable held in
     * the view's tag on that thread; any other tag type is ignored.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (msg.obj != null && msg.obj instanceof ImageView) {
                        ImageView imageView = (ImageView) msg.obj;
                        Object tag = imageView.getTag();
                        if (tag != null && tag instanceof Drawable) {
                            imageView.setImageDrawable((Drawable) tag);
                        }
                    }
                    break;
            }

        }
    };
    TaskQueue<EmojiImageRequest> imageLoadQueue = new TaskQueue<>(2);



    /**
     * Copied from panel.getRowCount() once; bind uses it to find the first and last columnCount
     * items of each category.
     */
    int columnCount;
    Rect tmpRect = new Rect();

    public EmojiGridAdapter(final Context context, EmojiPanel panel) {
        imageLoadQueue.setFifo(false);
        this.panel = panel;

        // panel must be assigned before computeOffsets, which reads panel.provider and fails if it
        // is null.
        columnCount = this.panel.getRowCount();
        computeOffsets();
        itemPadding = context.getResources().getDimensionPixelOffset(R.dimen.emoji_horizontal_padding);
        // The listener only applies a result while the view is still attached, visible and tagged
        // with the same request; otherwise the result is dropped.
        imageLoadQueue.setListener(new TaskQueue.TaskCallback<EmojiImageRequest>() {
            @Override
            public void onComplete(EmojiImageRequest task) {
                // emojiSource is null after release(), so late results are discarded.
                if (emojiSource == null) {
                    return;
                }
                final ImageView imageView = task.targetView;
                if (imageView == null || imageView.getParent() == null || imageView.getVisibility() != View.VISIBLE) {
                    return;
                }

                Object tag = imageView.getTag();
                if (tag == null) {
                    return;
                }
                // A String tag names the emoji the view currently wants; if the view was rebound
                // to another code, this result is stale and dropped.
                if (tag instanceof String) {
                    if (!TextUtils.equals((String) tag, task.emojiCode)) {
                        return;
                    }
                    try {
                        // Replaces the String tag with the Drawable. If loading throws, the tag
                        // stays a String and the handler later ignores it.
                        imageView.setTag(loadBitmapDrawable(context, task.emojiCode));
                    } catch (Exception e) {

                    }
                } else if (tag instanceof Integer && ((Integer) tag).intValue() == task.resId && task.context != null) {
                    try {
                        imageView.setTag(ContextCompat.getDrawable(task.context, task.resId));
                    } catch (Exception e) {

                    }
                }
                // The message is sent even when no Drawable was stored; imageHandler then does
                // nothing.
                Message msg = imageHandler.obtainMessage(1);
                msg.obj = imageView;
                imageHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Decodes emojiCode as a file path through BitmapDrawable. Reading the field into a local
     * means a release() between the null check and the scale lookup cannot null it.
     */
    Drawable loadBitmapDrawable(Context context, String emojiCode) {
        EmojiProvider emojiSource = this.emojiSource;
        if (emojiSource == null) {
            return null;
        }
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                emojiCode);
        // Scales the target density by the provider's size scale, truncated to int; for example
        // 480 dpi with a scale of 1.5 gives 720.
        bitmapDrawable.setTargetDensity((int) (context.getResources().getDisplayMetrics().densityDpi * emojiSource.getSizeScale()));
        return bitmapDrawable;
    }

    public EmojiViewHolder createHolder(ViewGroup parent, int pos) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emoji_item, parent, false);
        return new EmojiViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindHolder((EmojiViewHolder) holder, pos);
    }

    public void bindHolder(EmojiViewHolder holder, int pos) {

        holder.bind(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        return createHolder(parent, pos);
    }

    /**
     * Example: category sizes 3, 0 and 5 give starts [0, 3, 3] and itemCount 8; an empty category
     * shares its start with the next one.
     */
    public void computeOffsets() {
        emojiSource = this.panel.provider;
        categories = emojiSource.getPages();
        categoryStartIndices = new int[categories.size()];
        itemCount = 0;
        for (int i = 0; i < categories.size(); i++) {
            categoryStartIndices[i] = itemCount;
            EmojiCategory category = categories.get(i);
            itemCount += category.emojis.size();
        }
    }

    /**
     * Recomputes the category offsets and redraws, after recents or the provider's pages changed.
     */
    public void refreshItems() {
        computeOffsets();
        notifyDataSetChanged();
    }

    public int getItemPadding() {
        return itemPadding;
    }

    public void setHighlight(int pressPosition) {
        highlightPosition = pressPosition;

    }

    /**
     * A negative index returns 0; an index at or past the category count throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getCategoryStart(int category) {
        if (category < 0) {
            return 0;
        }
        return categoryStartIndices[category];

    }

    /**
     * The end is the next start minus one, and the last category ends at itemCount - 1. With
     * starts [0, 3, 3] and itemCount 8, the ends are 2, 2 (empty, so end < start) and 7.
     */
    public int getCategoryEnd(int category) {
        if (category < categoryStartIndices.length - 1) {
            return categoryStartIndices[category + 1] - 1;
        }

        return itemCount - 1;
    }

    /**
     * Linear search for the category whose range holds position. Empty categories never match, and
     * a position past the end is clamped to the last category. With starts [0, 3, 3] and sizes 3,
     * 0, 5, position 4 gives 2. With no categories it returns -1.
     */
    public int getCategoryIndex(int position) {
        int categoryIndex;
        for (categoryIndex = 0; categoryIndex < categoryStartIndices.length; categoryIndex++) {
            int count = categories.get(categoryIndex).emojis.size();
            if (position >= categoryStartIndices[categoryIndex] && position < categoryStartIndices[categoryIndex] + count) {
                break;
            }
        }
        if (categoryIndex > categoryStartIndices.length - 1) {
            categoryIndex = categoryStartIndices.length - 1;
        }
        return categoryIndex;
    }

    /**
     * Returns the adapter's own array, so a caller that writes to it changes the offsets bind
     * uses.
     */
    public int[] getCategoryStarts() {
        return categoryStartIndices;
    }

    /**
     * After this, bind returns early because panel is null, and pending callbacks return early
     * because emojiSource is null. imageLoadQueue is nulled, so a second call would throw.
     */
    public void release() {
        panel = null;
        categories = null;
        emojiSource = null;
        imageLoadQueue.releaseSlot();
        imageLoadQueue.setListener(null);
        imageLoadQueue = null;
    }

    class EmojiViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        private EmojiNode emojiItem = null;
        private String emojiCode = null, emojiName;
        private int position;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.emoji_img);
            itemView.setBackgroundResource(R.drawable.emoji_item_bg_compat);
            // The tag starts as null and is replaced with the bound node at the end of bind.
            itemView.setTag(emojiItem);
        }

        /**
         * No-op once release() has cleared panel.
         */
        public void bind(int position) {
            if (panel == null) {
                return;
            }
            this.position = position;
            // Converts the flat position into a category and an offset inside it.
            int categoryIndex = getCategoryIndex(position);
            int categoryStart = categoryStartIndices[categoryIndex];
            EmojiCategory category = categories.get(categoryIndex);
            emojiItem = category.emojis.get(position - categoryStart);
            EmojiNode displayEmoji = emojiItem;
            // A node with a variant displays the variant's code and path, but the tag set at the
            // end is still the base node.
            if (emojiItem.variant != null) {
                displayEmoji = displayEmoji.variant;
            }
            emojiCode = displayEmoji.code;
            emojiName = displayEmoji.path;
            if (TextUtils.isEmpty(emojiCode)) {
                // An empty code keeps the cell's layout space (INVISIBLE, not GONE) and clears any
                // recycled image.
                itemView.setVisibility(View.INVISIBLE);
                imageView.setImageDrawable(null);
            } else {
                itemView.setVisibility(View.VISIBLE);
                if (emojiSource.hasVariants()) {
                    // When the provider reports variants, the image view is removed from layout
                    // entirely.
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    Drawable drawable = null;
                    // Text-style emoji show a fixed switch icon instead of their own image.
                    // Failures leave the drawable null, which clears the image.
                    if (emojiSource.isTextStyle(displayEmoji)) {
                        try {
                            drawable = ContextCompat.getDrawable(panel.getContext(), R.mipmap.ic_emoji_style_switch);
                        } catch (Exception ignore) {

                        }
                    } else {
                        try {
                            drawable = EmojiManager.getDrawable(panel.getContext(), displayEmoji);
                        } catch (Exception ignore) {

                        }
                    }
                    imageView.setImageDrawable(drawable);
                }
            }

            // Example: with columnCount 8, categoryStart 16 and categoryEnd 39, positions 16–23
            // get double left padding and positions 32–39 get double right padding. A category
            // with fewer than 8 items gets both.
            int itemPadding = getItemPadding();
            int paddingLeft = itemPadding;
            int paddingRight = itemPadding;
            int bottom = 0;
            if (position < columnCount + categoryStart) {
                //第一行
                paddingLeft = itemPadding * 2;
            }
            int categoryEnd = getCategoryEnd(categoryIndex);
            if (position > categoryEnd-columnCount) {
                paddingRight = itemPadding * 2;
            }
            // Top padding is 0 here, and bottom is always 0.
            itemView.setPadding(paddingLeft, 0, paddingRight, bottom);

            itemView.setTag(emojiItem);
        }
    }

    /**
     * The listener uses emojiCode for String-tagged views and context plus resId for
     * Integer-tagged ones; targetView is the view that receives the result.
     */
    class EmojiImageRequest {
        private Context context;
        private int resId;
        String emojiCode;
        ImageView targetView;
    }


}

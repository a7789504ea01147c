/*
 * A TextView that, on every setText, copies non-empty text into a SpannableStringBuilder and has
 * EmojiSpanUtils.applySpans add emoji spans. Size, alignment, start offset, length limit and the
 * system-emoji flag come from the Emojicon XML attributes, or fall back to text-size based
 * defaults.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talbevel.contacts.R;

/**
 * Very simple Emoji supported TextView
 */
public class EmojiconTextView extends AppCompatTextView {
    private int defaultTextSize;
    private int emojiAlignment, emojiSize;
    private int emojiOffset = 0;
    private int maxEmojiCount = -1;
    private boolean useSystemEmoji = false;


    public EmojiconTextView(Context context) {
        super(context);
        loadAttributes(null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(attrs);
    }

    /**
     * With no attributes, alignment stays 0 (DynamicDrawableSpan.ALIGN_BOTTOM). With attributes,
     * it defaults to ALIGN_BASELINE.
     */
    private void loadAttributes(AttributeSet attrs) {
        defaultTextSize = (int) getTextSize();

        if (attrs == null) {
            emojiSize = (int) getTextSize();
        } else {
            TypedArray array = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Emojicon);
            emojiSize = (int) array.getDimension(R.styleable.Emojicon_emojiconSize,
                    getTextSize());
            emojiAlignment = array.getInt(R.styleable.Emojicon_emojiconAlignment,
                    DynamicDrawableSpan.ALIGN_BASELINE);
            emojiOffset = array.getInteger(R.styleable.Emojicon_emojiconTextStart,
                    0);
            maxEmojiCount = array.getInteger(R.styleable.Emojicon_emojiconTextLength,
                    -1);
            useSystemEmoji = array.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault,
                    false);
            array.recycle();
        }
        // The super constructor already called setText before these fields had values, so the text
        // is processed again with the real settings.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        CharSequence processed = text;
        // Null or empty text goes to super unchanged, with no spans.
        if (!TextUtils.isEmpty(text)) {
            // Spans are added to a copy, so the caller's CharSequence is not modified.
            processed = new SpannableStringBuilder(text);
            EmojiSpanUtils.applySpans(getContext(), (SpannableStringBuilder) processed, emojiSize,
                    emojiAlignment, defaultTextSize, emojiOffset, maxEmojiCount, useSystemEmoji);
        }
        super.setText(processed, type);
    }
}

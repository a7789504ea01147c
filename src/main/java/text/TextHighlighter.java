package text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.TextUtils;

import util.SortKeyBuilder;

/**
 * Marks the part of a name that a search matched, in the given text style (e.g. Typeface.BOLD).
 */
public class TextHighlighter {

    private final int textStyle;

    public TextHighlighter(int textStyle) {
        this.textStyle = textStyle;
    }

    /**
     * Styles the first match of {@code prefix} (in SortKeyBuilder form, any case) at the start of
     * a word of {@code text}, else anywhere in it; the text comes back unchanged when none. Spans
     * already on the text (e.g. emoji images) are kept.
     */
    public CharSequence highlight(CharSequence text, String prefix) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(prefix)) {
            return text;
        }
        // Removing accents keeps one char per char for letters, so indexes still match the text.
        String folded = SortKeyBuilder.build(text.toString()).toUpperCase();
        if (folded.length() != text.length()) {
            folded = text.toString().toUpperCase();
        }
        String needle = prefix.toUpperCase();
        int start = -1;
        for (int i = folded.indexOf(needle); i >= 0; i = folded.indexOf(needle, i + 1)) {
            if (i == 0 || !Character.isLetterOrDigit(folded.charAt(i - 1))) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            start = folded.indexOf(needle);
        }
        if (start < 0) {
            return text;
        }
        SpannableString result = new SpannableString(text);
        result.setSpan(new StyleSpan(textStyle), start, start + needle.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}

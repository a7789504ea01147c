package emojiname;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a full name (emoji included) into the StructuredName columns to store: the display name
 * as given, and its given and family parts so that the provider's name stays the same.
 */
public class EmojiNameParser {

    /**
     * "Ann Lee 😀" gives given "Ann", family "Lee 😀". A name without blanks goes whole into
     * given, except a Chinese, Japanese or Korean one, whose first char is the family name
     * ("张三😀": family "张", given "三😀"). Prefix, middle name and suffix are cleared.
     */
    public static Map<String, String> parse(Context context, String fullName) {
        Map<String, String> columns = new HashMap<>();
        String name = fullName == null ? "" : fullName.trim();
        columns.put(StructuredName.DISPLAY_NAME, name);
        String given = name;
        String family = null;
        int blank = indexOfBlank(name);
        if (blank > 0) {
            given = name.substring(0, blank);
            family = name.substring(blank + 1).trim();
        } else if (name.length() > 1 && isCjk(name.codePointAt(0))) {
            int first = Character.charCount(name.codePointAt(0));
            family = name.substring(0, first);
            given = name.substring(first);
        }
        columns.put(StructuredName.GIVEN_NAME, given);
        columns.put(StructuredName.FAMILY_NAME, family);
        columns.put(StructuredName.PREFIX, null);
        columns.put(StructuredName.MIDDLE_NAME, null);
        columns.put(StructuredName.SUFFIX, null);
        return columns;
    }

    private static int indexOfBlank(String name) {
        for (int i = 0; i < name.length(); i++) {
            if (Character.isWhitespace(name.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isCjk(int codePoint) {
        Character.UnicodeScript script = Character.UnicodeScript.of(codePoint);
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL;
    }
}

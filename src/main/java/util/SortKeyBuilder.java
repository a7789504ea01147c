package util;

import java.text.Normalizer;

/**
 * The form names are compared in for search: accents removed, surrounding blanks trimmed.
 */
public class SortKeyBuilder {

    public static String build(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").trim();
    }
}

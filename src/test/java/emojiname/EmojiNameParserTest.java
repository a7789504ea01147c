/*
 * Checks how EmojiNameParser.parse splits a display name into StructuredName columns. Surrounding
 * spaces are trimmed from the display name, and a trailing emoji stays attached to whichever part
 * it ends. Space-separated names split into the first word as given name and the rest as family
 * name. A name in two CJK characters gives its first character as the family name. A single word
 * becomes the given name only.
 */
package emojiname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.junit.Test;

import java.util.Map;

/** How a name with emoji is split into the StructuredName columns. */
public class EmojiNameParserTest {

    @Test
    public void splitsWordsCjkAndSingleNames() {
        // The first argument is null in every case here.
        Map<String, String> western = EmojiNameParser.parse(null, " Ann Mary Lee \uD83D\uDE00 ");
        assertEquals("Ann Mary Lee \uD83D\uDE00", western.get(StructuredName.DISPLAY_NAME));
        assertEquals("Ann", western.get(StructuredName.GIVEN_NAME));
        assertEquals("Mary Lee \uD83D\uDE00", western.get(StructuredName.FAMILY_NAME));
        // Three words produce no middle name; "Mary" goes into the family name.
        assertNull(western.get(StructuredName.MIDDLE_NAME));

        Map<String, String> cjk = EmojiNameParser.parse(null, "\u5f20\u4e09\uD83D\uDE00");
        assertEquals("\u5f20", cjk.get(StructuredName.FAMILY_NAME));
        assertEquals("\u4e09\uD83D\uDE00", cjk.get(StructuredName.GIVEN_NAME));

        Map<String, String> single = EmojiNameParser.parse(null, "Bob\uD83D\uDE00");
        assertEquals("Bob\uD83D\uDE00", single.get(StructuredName.GIVEN_NAME));
        // With only one word there is no family name at all.
        assertNull(single.get(StructuredName.FAMILY_NAME));
    }
}

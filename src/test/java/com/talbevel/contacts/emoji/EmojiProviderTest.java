/*
 * Robolectric tests, run in native graphics mode, for the emoji provider that EmojiManager returns
 * for the saved style. They cover category pages, code-array parsing, skin-tone variants, node
 * equality, saved recents and the image spans in EmojiconTextView. loadedProvider polls
 * EmojiManager until loading has ended. find looks up a code among the category pages that follow
 * the recents page. Most tests start from that loaded provider; the recents test also builds a
 * fresh EmojiBitmapRenderer and loads it directly, to read back what the first provider saved.
 */
package com.talbevel.contacts.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;

import com.talbevel.contacts.PurchaseConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiProviderTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Waits for the provider the application started for the saved style. */
    static EmojiProvider loadedProvider(Context context) throws InterruptedException {
        EmojiProvider provider = EmojiManager.getProvider(context, null);
        // Up to 600 checks 50 ms apart, about 30 s in all; a provider still loading after that
        // fails the test.
        for (int i = 0; i < 600 && (provider.isInProgress() || provider.getPages() == null); i++) {
            Thread.sleep(50);
            // The provider is fetched again on each pass, so the check looks at whatever
            // EmojiManager returns now.
            provider = EmojiManager.getProvider(context, null);
        }
        assertFalse("provider still loading", provider.isInProgress());
        return provider;
    }

    static EmojiNode find(EmojiProvider provider, String text) {
        // Starts at page 1 to skip recents and compares only top-level nodes, so a variant held
        // among a node's children is never returned.
        for (int i = 1; i < provider.getPages().size(); i++) {
            for (EmojiNode node : provider.getPages().get(i).emojis) {
                if (text.equals(node.code)) {
                    return node;
                }
            }
        }
        return null;
    }

    @Test
    public void systemStyleLoadsEveryCategoryFromTheCodeArrays() throws Exception {
        EmojiProvider provider = loadedProvider(context);

        // The system style is rendered by EmojiBitmapRenderer. Its pages are recents followed by
        // eight categories, and none of them may be empty.
        assertTrue(provider instanceof EmojiBitmapRenderer);
        List<String> types = new ArrayList<>();
        for (EmojiCategory category : provider.getPages()) {
            types.add(category.typeName);
            assertFalse(category.typeName, category.emojis.isEmpty());
        }
        assertEquals(Arrays.asList("emoji_type_recents", "emoji_type_people", "emoji_type_nature",
                "emoji_type_food_drink", "emoji_type_activity", "emoji_type_travel_places",
                "emoji_type_objects", "emoji_type_symbols", "emoji_type_flags"), types);
        // the first face of the people array, drawn by the platform font
        assertEquals("\uD83D\uDE00", provider.getPages().get(1).emojis.get(0).code);
        assertEquals("1f600", provider.getPages().get(1).emojis.get(0).path);
    }

    @Test
    public void codeArraysParseSequencesAndNamesSplitOffTheirTrailingEmoji() throws Exception {
        EmojiProvider provider = loadedProvider(context);

        // A comma-separated list of hex code points becomes one string.
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8", EmojiManager.parseCodePoints("1f1fa,1f1f8", false));
        assertEquals("\u2764\uFE0F", EmojiManager.getEmojiName("2764,fe0f"));
        assertNotNull("a flag sequence is one emoji", find(provider, "\uD83C\uDDFA\uD83C\uDDF8"));

        // the editor splits a display name into plain name and emoji suffix
        EmojiInputBuffer suffix = EmojiSpanUtils.parseEmojis(context, "Anna \uD83D\uDE00\uD83C\uDDFA\uD83C\uDDF8");
        // The suffix holds two segments, because the single emoji and the two-code-point sequence
        // count as one each, and its text leaves out the plain name.
        assertEquals(2, suffix.getSegmentCount());
        assertEquals("\uD83D\uDE00\uD83C\uDDFA\uD83C\uDDF8", suffix.getText());
        // A name with no emoji yields no segments.
        assertEquals(0, EmojiSpanUtils.parseEmojis(context, "Anna").getSegmentCount());
    }

    @Test
    public void skinToneVariantsHangUnderTheirBase() throws Exception {
        EmojiProvider provider = loadedProvider(context);
        EmojiNode thumbsUp = find(provider, "\uD83D\uDC4D");

        // The base node holds five variant children, and none of them can be found as a top-level
        // node.
        assertEquals(5, thumbsUp.children.size());
        assertEquals("no variant is a base of its own", null, find(provider, "\uD83D\uDC4D\uD83C\uDFFD"));
        // selectVariant with modifier 3 sets variant to one of the children; modifier 0 sets it
        // back to the base node itself.
        thumbsUp.selectVariant(PurchaseConfig.skinToneModifiers[3]);
        assertEquals("\uD83D\uDC4D\uD83C\uDFFD", thumbsUp.variant.code);
        thumbsUp.selectVariant(PurchaseConfig.skinToneModifiers[0]);
        assertSame(thumbsUp, thumbsUp.variant);
    }

    @Test
    public void nodesEqualByCodeAreOneKeyWhateverTheirPath() {
        HashSet<EmojiNode> picked = new HashSet<>(Collections.singleton(new EmojiNode("\uD83C\uDF55", "1f355")));

        // Equality and hashing go by code alone, so a node with the same code but a different path
        // is found in the set.
        assertTrue(picked.contains(new EmojiNode("\uD83C\uDF55", "1f355,fe0f")));
    }

    @Test
    public void recentsAreSavedAndRestoredByTheNextProviderAndAfterAReset() throws Exception {
        EmojiProvider provider = loadedProvider(context);
        EmojiNode pizza = find(provider, "\uD83C\uDF55");
        EmojiNode rocket = find(provider, "\uD83D\uDE80");
        provider.addRecent(pizza);
        provider.addRecent(rocket);
        // Re-adding the first node makes it the newest add, which leads the saved list.
        provider.addRecent(pizza);
        provider.saveRecent(context);

        // A new renderer, on loading, reads back the recents that the first provider saved.
        EmojiBitmapRenderer restarted = new EmojiBitmapRenderer();
        restarted.loadIfNeeded(context, Color.BLACK);
        ArrayList<EmojiNode> recents = restarted.getPages().get(0).emojis;

        assertEquals("\uD83C\uDF55", recents.get(0).code);
        assertEquals("\uD83D\uDE80", recents.get(1).code);
        // The restored page holds exactly maxRecentCount entries.
        assertEquals(EmojiConfig.maxRecentCount, recents.size());

        // a reset provider builds its pages again on the next load
        int categories = restarted.getPages().size();
        // After reset, the next loadIfNeeded rebuilds the pages, with the same category count and
        // the saved recents first again.
        restarted.reset();
        restarted.loadIfNeeded(context, Color.BLACK);
        assertEquals(categories, restarted.getPages().size());
        assertEquals("\uD83C\uDF55", restarted.getPages().get(0).emojis.get(0).code);
    }

    @Test
    public void emojiInANameAreDrawnAsImages() throws Exception {
        loadedProvider(context);
        EmojiconTextView name = new EmojiconTextView(context);
        name.setText("Anna \uD83C\uDF55");

        Spanned text = (Spanned) name.getText();
        EmojiDrawableSpan[] spans = text.getSpans(0, text.length(), EmojiDrawableSpan.class);
        assertEquals(1, spans.length);
        // The span starts at index 5, right after the five characters of "Anna ", and carries a
        // drawable for the emoji.
        assertEquals(5, text.getSpanStart(spans[0]));
        assertNotNull(spans[0].getDrawable());
    }
}

package com.talbevel.contacts.emoji;

import android.content.Context;
import android.text.TextUtils;

import app.sharing.FileStorage;
import app.sharing.ResourceUtils;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.PurchaseConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Provider to load pages of emoji codes and return them as drawables
 *
 */
public class EmojiProvider {

    // arranges the pages and contains the drawables to be shown
    protected ArrayList<EmojiCategory> pages;

    // status
    protected final int capacity = 100;
    /**
     * Loading climbs to 99 only. onLoadComplete sets the final 100, which is what isInProgress
     * waits for.
     */
    protected int progressTotal = capacity - 1;
    protected float progress = 0;
    protected EmojiListener listener;
    protected boolean enabled = false;
    protected boolean loading = false;
    /**
     * Held by loadIfNeeded and reset only. A direct call to load does not take it.
     */
    protected final Object lock = new Object();

    // current selections
    private Map<String, String> codeNames = new HashMap<String, String>();
    private EmojiCategory recentPage = null;
    private static String standardName = "EmojiStandard";
    protected String currentType = null;
    private int emojiCount = 0;

    // trie data structure
    private Map<Character, TrieNode> trie;
    /**
     * One character step in the reversed trie. children stays null until a longer code passes
     * through. endOfWord marks where a whole code ends, which is the code's first character.
     */
    static class TrieNode {
        Map<Character, TrieNode> children;
        public boolean endOfWord = false;
        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Same value getPageTypeName returns for any resource outside the eight groups.
     */
    protected static final String emojiTypeRecent = "emoji_type_recents";

    // shared object to return image and resource identifiers
    protected final EmojiImage sharedResult = new EmojiImage();

    // default constructor
    public EmojiProvider() {
    }

    /**
     * Tries to get the longest string match in the emoji
     * collection, walking backwards from pos down to end.
     *
     */
    private int matchTrie(Map<Character, TrieNode> trie, CharSequence cs,
                          final int pos, final int end) {
        // Both pos and end are inclusive: pos is the rightmost character tested, end the lowest
        // index allowed. Returns the matched length in chars, or 0 for none. Example: with "AB"
        // stored and text "xAB", pos 2 and end 0 match B then A and return 2.
        if (trie == null) {
            // no match
            return 0;
        } else if (pos < end) {
            // no match
            return 0;
        }

        final char c = cs.charAt(pos);
        final TrieNode node = trie.get(c);
        if (node == null) {
            // unknown character, no match
            return 0;
        }

        // dive deeper
        if (node.children != null) {
            // A longer match below wins. This node only counts on its own when it ends a code.
            final int deeper = matchTrie(node.children, cs, pos - 1, end);
            if (deeper > 0) {
                return deeper + 1;
            } else if (node.endOfWord) {
                return 1;
            } else {
                // false positive
                return 0;
            }
        } else if (node.endOfWord) {
            return 1;
        } else {
            // no match
            return 0;
        }
    }


    /**
     * Returns a String for the array of codepoints
     *
     * @param codepoints the ints to be converted
     * @return the string representation
     */
    public static String codePointsToString(int... codepoints) {
        // Throws IllegalArgumentException if any value is not a valid code point.
        return new String(codepoints, 0, codepoints.length);
    }

    /**
     * Load the list of Strings representing codepoints, and validated their
     * drawable identifiers. Skin tone variants are attached to the item they follow.
     *
     * @param ctx        the current context
     * @param resource   the first string array resource to load
     * @param groupSize the number of consecutive array resources to load
     */
    private void loadGroups(final Context ctx, int resource, int groupSize) {
        // Progress share per group, by integer division: 99 / 8 = 12, spread evenly over the
        // group's rows. Eight groups add about 96.
        int progressShare = progressTotal / groupSize;
        EmojiCategory leftOvers = null;
        for (int j = 0; j < groupSize; j++) {
            int curGroup = resource + j;
            final String[] codePoints = ctx.getResources().getStringArray(
                    curGroup);
            // a variant comes after the main emoji item
            ArrayList<EmojiNode> variants = new ArrayList<EmojiNode>(
                    codePoints.length);
            // Last base emoji seen. A row that names no drawable is skipped and does not replace
            // it.
            EmojiNode previousItem = null;
            int variantsAdded = 0;
            for (int i = 0; i < codePoints.length; i++) {

                progress += (1.0f / (codePoints.length * 1.0f))
                        * (progressShare * 1.0f);
                final String displayCodePoint = codePoints[i];

                final String codePoint = parseCodePoints(displayCodePoint);

                // validate the resource by getting the identifier
                final int id = getDrawableId(ctx, codePoint,
                        displayCodePoint);
                // Rows without a drawable are dropped entirely, neither base nor variant.
                if (id == 0) {
                    continue;
                }
                String displayPath = displayCodePoint;

                // treat the previous main element as the parent
                if (previousItem != null) {
                    String baseModifier = previousItem.getDisplayPath();
                    // to be a variant, it should begin with the paths of another element
                    if (displayCodePoint.length() > 4 && displayCodePoint.startsWith(baseModifier)) {
                        for (int tone = 1; tone < PurchaseConfig.skinToneModifiers.length; tone++) {
                            String potentialModifier = PurchaseConfig.skinToneModifiers[tone];
                            if (displayCodePoint.startsWith(potentialModifier,
                                    baseModifier.length() + 1)) {
                                // Counts bases that gain their first variant, not the variants
                                // themselves.
                                if (!previousItem.hasChildren()) {
                                    variantsAdded++;
                                }
                                EmojiNode variant = new EmojiNode(codePoint, displayCodePoint);
                                if (shouldResolveResIds()) {
                                    variant.resId = id;
                                } else {
                                    // variant.path will detect this
                                    variant.resId = 0;
                                }
                                variant.path = displayCodePoint;
                                previousItem.addChild(variant);
                                // Marks the row as consumed so it is not also added as a base.
                                displayPath = null;
                                break;
                            }
                        }
                    }
                }

                // same variant case we do not want to increment index
                if (displayPath != null) {
                    previousItem = new EmojiNode(codePoint, displayCodePoint);
                    // cutIndex is the offset of the first "200d" in the display string, moved to
                    // an earlier "fe0f" if one exists after offset 0. It is -1 when there is no
                    // "200d". Example: "2764,fe0f,200d,1f525" gives 10, then 5.
                    previousItem.cutIndex = displayCodePoint.indexOf("200d");
                    int cut = displayCodePoint.indexOf("fe0f");
                    if (cut > 0 && cut < previousItem.cutIndex) {
                        previousItem.cutIndex = cut;
                    }
                    // master list has real resids
                    if (shouldResolveResIds()) {
                        previousItem.resId = id;
                    } else {
                        previousItem.resId = 0;
                    }
                    variants.add(previousItem);
                }
            }

            // add the variants to our storage
            if (variants.size() > 0) {
                // A group under 40 bases is appended to the page started by the previous group
                // instead of getting its own page. That page then takes the later group's type
                // name as title. leftOvers is cleared, so no more than two groups share a page.
                if (leftOvers != null && variants.size() < 40) {
                    // fill in the last row from prior setup
                    leftOvers.emojis.addAll(variants);
                    leftOvers.title = getPageTypeName(curGroup);
                    leftOvers.position += variantsAdded;
                    leftOvers = null;
                } else {
                    // Every page built here holds at least one emoji, which pickRandomEmoji relies
                    // on.
                    pages.add(null);
                    int curCount = pages.size() - 1;
                    leftOvers = new EmojiCategory(variants);
                    leftOvers.position = variantsAdded;
                    leftOvers.iconName = getPageIconName(curGroup);
                    leftOvers.typeName = getPageTypeName(curGroup);
                    pages.set(curCount, leftOvers);
                }
            }
        }
    }

    // get all String codepoints
    private void registerAllCodes(final Context ctx) {
        // Relies on the eight arrays from emoji_code_1_people having consecutive ids in this
        // order, as loadGroups and the page name switches also do. parseCodePoints does the trie
        // insertion.
        if (trie == null || trie.size() <= 0) {
            for (int i = 0; i < 8; i++) {
                final String[] codePoints = ctx.getResources().getStringArray(
                        R.array.emoji_code_1_people + i);
                for (int j = 0; j < codePoints.length; j++)
                    parseCodePoints(codePoints[j]);
            }
        }
    }

    /**
     * Inserts the word last character first. The trie map must already exist, which load ensures.
     */
    private void addToTrie(final String word) {
        final int len = word.length();
        Map<Character, TrieNode> children = trie;
        TrieNode node = null;
        for (int i = len - 1; i >= 0; i--) {
            final char c = word.charAt(i);
            if (children == null) {
                // Reached only after the first character, when the previous node was a leaf.
                children = node.children = new HashMap<Character, TrieNode>();
            }
            node = children.get(c);
            if (node == null) {
                node = new TrieNode();
                children.put(c, node);
            }

            children = node.children;
            if (i == 0) {
                node.endOfWord = true;
            }
        }
    }

    /**
     * Pick a random emoji from all pages not in recent page
     *
     * @return the node selected
     */
    private EmojiNode pickRandomEmoji() {
        Random rand = new Random();
        // Index 0 is the recent page and is skipped. At least one other page is needed, or nextInt
        // throws.
        int pageIndex = 1 + rand.nextInt(pages.size() - 1);
        int emojiIndex = rand.nextInt(pages.get(pageIndex).emojis.size());
        return pages.get(pageIndex).emojis.get(emojiIndex);
    }

    /**
     * Get the longest string match starting at some beginning position and up to an
     * ending position
     *
     * @return the length of the longest match we can find
     */
    protected int longestMatch(final Context ctx, CharSequence cs, final int pos,
                               final int end) {
        // Fills the trie from the code arrays when it is empty. load must already have created the
        // map.
        registerAllCodes(ctx);
        return matchTrie(trie, cs, pos, end);
    }

    /**
     * Load the drawable from the Context and the identifier. The context is provided
     * flexibility to call it with a different context from the usual application context
     *
     * @param ctx              the Context that will help us find the identifier
     * @param codePoint        the parsed code point string
     * @param displayCodePoint the comma separated hex code points
     * @return the id of the drawable
     */
    protected int getDrawableId(final Context ctx, final String codePoint,
                                final String displayCodePoint) {
        if (ctx == null)
            return 0;

        // Example: prefix "u_" and "1f44d,1f3fb" give "u_1f44d_1f3fb". Callers treat a result of 0
        // as a missing drawable.
        final String fn = getDrawablePrefix() + displayCodePoint.replace(',', '_');
        return ResourceUtils.getResourceId(ctx, fn, "drawable");
    }

    /**
     * Obtain the context holding this provider's drawables
     *
     * @param ctx the current context
     */
    public Context getStyleContext(final Context ctx) {
        // by default we use our internal package
        return ctx;
    }

    /**
     * Obtain the equivalent drawable for the emoji item selected
     *
     * @param ctx    the context used to resolve the identifier
     * @param picked the picked item
     */
    public EmojiImage getEmojiDrawable(final Context ctx, EmojiNode picked) {
        // load the identifier
        if (picked.resId == 0) {
            // Resolved lazily and cached in the node. Recent nodes arrive here with 0.
            picked.resId = getDrawableId(ctx, picked.code, picked.path);
        }
        sharedResult.clear();

        sharedResult.resId = picked.resId;
        return sharedResult;
    }

    public final String getCurPageKey(final int type) {
        return "emoji_key_cur_page_in_" + type;
    }

    /**
     * Some provider may only support certain APIs
     */
    public boolean isSupported() {
        return true;
    }

    /**
     * Serialises loading with reset through lock.
     */
    protected boolean loadIfNeeded(final Context ctx, final int type) {
        synchronized (lock) {
            return load(ctx, type);
        }
    }

    /**
     * Check if a node has no display path
     *
     * @param checked the node
     * @return is it a base emoji
     */
    public boolean isBaseEmoji(final EmojiNode checked) {
        return checked != null && checked.path == null;
    }

    /**
     * Should we handle pulling resId
     * right away with this provider?
     */
    public boolean shouldResolveResIds() {
        return true;
    }

    boolean isCurrentType(final String type) {
        return TextUtils.equals(currentType, type);
    }

    /**
     * @return the number of emoji available to the controller
     */
    public int getEmojiCount() {
        return emojiCount;
    }

    protected String getPageIconName(final int res) {
        final String iconName;
        switch (res - R.array.emoji_code_1_people) {
            case 0:
                iconName = "ic_emoji_people_normal";
                break;
            case 1:
                iconName = "ic_emoji_nature_normal";
                break;
            case 2:
                iconName = "ic_emoji_food_normal";
                break;
            case 3:
                iconName = "ic_emoji_activity_normal";
                break;
            case 4:
                iconName = "ic_emoji_places_normal";
                break;
            case 5:
                iconName = "ic_emoji_objects_normal";
                break;
            case 6:
                iconName = "ic_emoji_symbols_normal";
                break;
            case 7:
                iconName = "ic_emoji_flag_normal";
                break;
            default:
                iconName = "ic_emoji_recent_normal";
        }
        return iconName;
    }

    public String getNameForCode(String code) {
        synchronized (codeNames) {
            return codeNames.get(code);
        }
    }

    protected void onLoadComplete(Context c) {
        // Only here does progress reach 100, turning isInProgress false.
        progress = 100;
        if (listener != null) {
            listener.onLoadEnd(EmojiProvider.this);
        }
    }

    /**
     * Load the emoji pages and the recent page from the stored resources.
     *
     * @param ctx the Context holding the stored drawables
     * @param type the type to load
     */
    public boolean load(final Context ctx, final int type) {
        if (trie == null) {
            trie = new HashMap<Character, TrieNode>();
        }

        // Fires on every call, including the early return below. onLoadEnd only fires after a full
        // build.
        if (listener != null) {
            listener.onLoadStart(this);
        }

        // Already built: report whether anything was found, without rebuilding.
        if (pages != null && !pages.isEmpty()) {
            return emojiCount > 0;
        }

        if (pages == null || pages.isEmpty()) {
            loading = true;
            pages = new ArrayList<EmojiCategory>();
            // leave space for recent
            pages.add(null);

            // Loads the eight consecutive category arrays.
            loadGroups(ctx, R.array.emoji_code_1_people, 8);
        }

        this.progress = progressTotal;

        Map<String, String> curEmoji = new HashMap<String, String>();
        // Counts bases and their variants alike. curEmoji maps each path to its code for the
        // recent check below.
        emojiCount = 0;
        for (int i = 1; i < pages.size(); i++) {
            EmojiCategory pageinfo = pages.get(i);
            if (pageinfo.emojis != null) {
                for (int j = 0; j < pageinfo.emojis.size(); j++) {
                    emojiCount++;
                    EmojiNode node = pageinfo.emojis.get(j);
                    if (node != null) {
                        curEmoji.put(node.path, node.code);
                        synchronized (codeNames) {
                            codeNames.put(node.code, node.path);
                        }
                        if (node.hasChildren()) {
                            for (int k = 0; k < node.children.size(); k++) {
                                emojiCount++;
                                EmojiNode oneVariant = node.children.get(k);
                                if (oneVariant != null) {
                                    curEmoji.put(oneVariant.path, oneVariant.code);
                                    synchronized (codeNames) {
                                        codeNames.put(oneVariant.code, oneVariant.path);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no emoji, the recent page is not built and pickRandomEmoji would have nothing to
        // pick.
        if (emojiCount <= 0)
            return false;

        // fill in the recent category info
        recentPage = ((EmojiCategory) FileStorage.loadObject(
                getRecentKey(), ctx));
        if (recentPage == null || recentPage.emojis == null) {
            // emoji_def_recent must hold at least maxRecentCount entries.
            final String[] codePoints = ctx.getResources().getStringArray(
                    R.array.emoji_def_recent);
            ArrayList<EmojiNode> val = new ArrayList<EmojiNode>();
            for (int i = 0; i < EmojiConfig.maxRecentCount; i++) {
                final String codePoint = codePoints[i];
                final String displayCodePoint = parseCodePoints(codePoint);
                val.add(new EmojiNode(displayCodePoint, codePoint));
            }
            recentPage = new EmojiCategory(val);
        } else {
            for (EmojiNode child : recentPage.emojis) {
                // Stored ids are dropped so getEmojiDrawable resolves them again for the current
                // provider.
                child.resId = 0;
            }
        }
        recentPage.iconName = "ic_emoji_recent_normal";
        recentPage.typeName = emojiTypeRecent;

        // load the recent info
        for (int i = 0; i < recentPage.emojis.size(); i++) {
            EmojiNode recentItem = recentPage.emojis.get(i);
            // Unknown entries are overwritten in place, so the recent page keeps its length.
            if (!curEmoji.containsKey(recentItem.path)) {
                // replace a recent node that is not available with a random
                // emoji set
                EmojiNode random = pickRandomEmoji();
                recentItem.path = random.path;
                recentItem.code = random.code;
            }
        }
        // Fills the slot reserved at index 0.
        pages.set(0, recentPage);
        onLoadComplete(ctx);
        return true;
    }

    /**
     * Check if a code group is for the text style
     *
     * @param checked the group
     * @return is it a text style
     */
    public boolean isTextStyle(final EmojiNode checked) {
        return checked != null && checked.code.equals("emoji_style_text");
    }

    protected String getPageTypeName(final int res) {
        final String typeName;
        switch (res - R.array.emoji_code_1_people) {
            case 0:
                typeName = "emoji_type_people";
                break;
            case 1:
                typeName = "emoji_type_nature";
                break;
            case 2:
                typeName = "emoji_type_food_drink";
                break;
            case 3:
                typeName = "emoji_type_activity";
                break;
            case 4:
                typeName = "emoji_type_travel_places";
                break;
            case 5:
                typeName = "emoji_type_objects";
                break;
            case 6:
                typeName = "emoji_type_symbols";
                break;
            case 7:
                typeName = "emoji_type_flags";
                break;
            default:
                typeName = "emoji_type_recents";
        }
        return typeName;
    }

    /**
     * Get the given codePoint as a pure Java string
     *
     * @param codePoint comma separated hex code points
     * @return the string representation of the codePoint list
     */
    protected String parseCodePoints(final String codePoint) {
        // Accepts one hex value or several joined by commas. A bad hex token throws
        // NumberFormatException. Example: "1f1fa,1f1f8" yields two code points, four chars. Every
        // result is also added to the trie.
        String output;
        int indexComma = codePoint.indexOf(',');
        StringBuilder cps = new StringBuilder();
        if (-1 == indexComma) {
            cps.appendCodePoint(Integer.parseInt(codePoint, 16));
            output = cps.toString();
            addToTrie(output);
        } else {
            int ptr = 0;
            while (indexComma != -1) {
                indexComma = codePoint.indexOf(',', ptr);
                int end = indexComma == -1 ? codePoint.length() : indexComma;
                String nextVal = codePoint.substring(ptr, end);
                ptr = end + 1;
                cps.appendCodePoint(Integer.parseInt(nextVal, 16));
            }
            output = cps.toString();
            addToTrie(output);
        }
        return output;
    }

    /**
     * Get the reference to the loaded pages of Strings.
     *
     * @return a refence to the paged items
     */
    public ArrayList<EmojiCategory> getPages() {
        return pages;
    }

    /**
     * Save off the recent state information before we lose it
     *
     * @param ctx the context to persist with
     */
    public void saveRecent(final Context ctx) {
        if (recentPage != null && recentPage.emojis.size() != 0) {
            // dont keep references to resource ids, they are resolved again on load
            for (int i = 0; i < recentPage.emojis.size(); i++) {
                EmojiNode node = recentPage.emojis.get(i);
                if (node != null) {
                    node.resId = 0;
                }
            }
            // The key depends on getPrefix, so each style keeps its own recents.
            FileStorage.saveObject(getRecentKey(), ctx, recentPage);
        }
    }

    /**
     * Add another emoji to the recent stack
     * @param additional the object to add, skipping dups and allowing the max
     * value
     */
    public void addRecent(EmojiNode additional) {
        // A maxSize of 0 or less means no limit. recentPage must be loaded before this is called.
        final int maxSize = EmojiConfig.maxRecentCount;
        EmojiNode found = null;
        if (additional != null) {
            for (int i = 0; i < recentPage.emojis.size(); i++) {
                EmojiNode check = recentPage.emojis.get(i);
                // Entries match by variant.code. An existing match is moved to the front rather
                // than duplicated.
                if (TextUtils.equals(check.variant.code,
                        additional.variant.code)) {
                    found = recentPage.emojis.remove(i);
                    break;
                }
            }
            if (found == null) {
                if (maxSize > 0 && recentPage.emojis.size() >= maxSize) {
                    recentPage.emojis.remove(recentPage.emojis.size() - 1);
                }
            } else {
                // Keeps the stored instance rather than the new one.
                additional = found;
            }
            recentPage.emojis.add(0, additional);
        }
    }

    public final String getRecentKey() {
        return getPrefix() + "recent";
    }

    /**
     * Pads every page except recents with blank nodes up to a multiple of the page size.
     *
     * @param pageSize the size of the pane we want to pad out to
     */
    public final void padPages(final int pageSize) {
        final EmojiNode paddingNode = new EmojiNode("", null);
        for (int i = 1; i < pages.size(); i++) {
            final ArrayList<EmojiNode> data = pages.get(i).emojis;
            // Strips padding from an earlier call so repeated calls don't stack it.
            while (data.remove(paddingNode))
                ;
            // Example: 45 items with pageSize 20 leave 5, so 15 blanks fill the page to 60. Page
            // 0, the recent page, is not padded.
            int emptySpots = data.size() % pageSize;
            if (emptySpots != 0)
                emptySpots = pageSize - emptySpots;
            for (int j = 0; j < emptySpots; j++) {
                data.add(paddingNode);
            }
        }
    }

    /**
     * @return what scale do we want
     */
    public float getSizeScale() {
        return 1.0f;
    }

    public final String getCurTypeKey() {
        return "emoji_key_cur_type";
    }


    public boolean hasVariants() {
        return false;
    }

    public String getPrefix() {
        return "emoji_iphone_";
    }

    public String getDrawablePrefix() {
        return "u_";
    }

    /**
     * Clears the loaded data and detaches the listener
     */
    protected void reset() {
        // Pages are emptied, not discarded.
        synchronized (lock) {
            if (pages != null) {
                pages.clear();
            }
            if (trie != null) {
                trie.clear();
            }
            if (codeNames != null) {
                codeNames.clear();
            }
            listener = null;
            sharedResult.drawable = null;
        }
    }

    public int getMaxRecent() {
        return 100;
    }

    public int getProgress() {
        return (int) progress;
    }

    /**
     * Is the load still running?
     */
    public boolean isInProgress() {
        // True until onLoadComplete. Before that, progress stops at 99.
        return 100 != progress;
    }

    /**
     * Need to be able to listen for loads, and clearing of the loads
     */
    public interface EmojiListener {
        void onLoadStart(EmojiProvider controllerIn);

        void onLoadEnd(EmojiProvider controllerIn);

        void onCleared();
    }
}

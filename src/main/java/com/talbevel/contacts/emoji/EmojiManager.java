/*
 * Static hub holding the single active EmojiProvider and lazily loaded emoji tables. getProvider
 * builds a provider from the saved style and loads it on a background thread, swapping in a bitmap
 * renderer when loading fails. ensureLoaded reads face and people code arrays from resources and
 * parses each hex code into a string. Arrays in the people-to-flags id range also feed a reversed
 * trie and a set. Drawable lookups go through the current provider, trying a ready drawable, then
 * a resource in the style context, then a file path.
 */
package com.talbevel.contacts.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.aoemo.emojicontact.fb.R;

import app.sharing.MarketIntents;
import app.sharing.ResourceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class EmojiManager {
    /**
     * Shared by all the static methods. getProvider replaces it, and initProvider's loader thread
     * may replace it again with the fallback renderer.
     */
    private static EmojiProvider provider = null;

    /**
     * Index 0 of both lists holds null, so group i sits at index i. A non-null faceEmojis marks
     * the tables as loaded.
     */
    static ArrayList<ArrayList<String>> faceEmojis = null;
    static ArrayList<ArrayList<String>> peopleEmojis = null;
    static Set<String> emojiSet = new HashSet();
    /**
     * Root of a trie keyed by characters taken from last to first; ensureLoaded creates it before
     * any word is added.
     */
    static Map<Character, EmojiManager.TrieNode> trieRoot = null;

    public EmojiManager() {
    }

    /**
     * Returns 0 when no provider is set, which leaves EmojiImageGetter finding no emoji.
     */
    public static int getEmojiLength(Context context, CharSequence str, int pos, int end) {
        return provider == null ? 0 : provider.longestMatch(context, str, pos, end);
    }

    /**
     * A node with a resId loads that id straight from the style context. Otherwise the provider's
     * image is tried in order: its drawable, its resId in the style context, then its file path as
     * a bitmap. That bitmap's target density is the screen dpi times the provider's size scale, so
     * 480 dpi and scale 0.5 give 240. Returns null without a provider, a node or a style context.
     */
    public static Drawable getDrawable(Context context, EmojiNode emoji) {
        Drawable drawable = null;
        if(provider != null && emoji != null && provider.getStyleContext(context) != null) {
            if(emoji.resId == 0) {
                EmojiImage img = provider.getEmojiDrawable(context, emoji);
                if(img != null) {
                    if(img.drawable != null) {
                        drawable = img.drawable;
                    } else if(img.resId != 0) {
                        drawable = ContextCompat.getDrawable(provider.getStyleContext(context), img.resId);
                    } else if(!TextUtils.isEmpty(img.filePath)) {
                        drawable = new BitmapDrawable(context.getResources(), img.filePath);
                        ((BitmapDrawable)drawable).setTargetDensity((int)(context.getResources().getDisplayMetrics().densityDpi * provider.getSizeScale()));
                    }
                }
            } else {
                drawable = ContextCompat.getDrawable(provider.getStyleContext(context), emoji.resId);
            }
        }

        return drawable;
    }

    /**
     * Returns null when the provider has no name for the code. Otherwise it builds a node whose
     * path is that name and whose resId is 0, so getDrawable asks the provider for the image.
     */
    public static Drawable getDrawableByCode(Context context, String code) {
        Drawable drawable = null;
        if(provider != null && !TextUtils.isEmpty(code)) {
            if(!TextUtils.isEmpty(provider.getNameForCode(code))) {
                EmojiNode emoji = new EmojiNode(code, provider.getNameForCode(code));
                emoji.resId = 0;
                drawable = getDrawable(context, emoji);
            }
        }

        return drawable;
    }

    /**
     * A provider whose type no longer matches the saved style is reset and rebuilt. The returned
     * provider may still be loading, and it is replaced by the fallback if loading fails.
     */
    public static EmojiProvider getProvider(Context context, EmojiProvider.EmojiListener listener) {
        String style = EmojiConfig2.getRaldeTix(context);
        if(provider != null && !provider.isCurrentType(style)) {
            provider.reset();
            provider = null;
        }

        if(provider == null) {
            initProvider(context, listener);
        }

        return provider;
    }

    /**
     * Each of the number picks chooses a face group above index 0, skipping the null placeholder,
     * then one emoji from it. With five groups the list size is 6, so nextInt(5) + 1 yields 1 to
     * 5. A number of 0 gives an empty string.
     */
    public static String randomEmojis(Context context, int number) {
        Random rand = new Random();
        StringBuilder emojisBuf = new StringBuilder();

        for(int i = 0; i < number; ++i) {
            ArrayList emojis = getEmojiGroups(context);
            ArrayList group = (ArrayList)emojis.get(rand.nextInt(emojis.size() - 1) + 1);
            emojisBuf.append((String)group.get(rand.nextInt(group.size())));
        }

        return emojisBuf.toString();
    }

    /**
     * Returns null when no provider is set.
     */
    public static String getEmojiName(String emojiCode) {
        return provider == null?null:provider.parseCodePoints(emojiCode);
    }

    /**
     * Parses hex code points, separated by commas, into a string. For example, "1f1fa,1f1f8"
     * gives two code points. Text that is not hex, or an empty part such as one after a trailing
     * comma, makes parseInt throw.
     */
    public static String parseCodePoints(String emojiCode, boolean addToDict) {
        int comma = emojiCode.indexOf(',');
        StringBuilder buf = new StringBuilder();
        if(-1 == comma) {
            buf.appendCodePoint(Integer.parseInt(emojiCode, 16));
            String emojiStr = buf.toString();
            if(addToDict) {
                addToTrie(emojiStr);
                emojiSet.add(emojiStr);
            }

            return emojiStr;
        } else {
            int start = 0;
            int cp = 0;

            String emojiStr;
            // comma starts at the first comma's index, so at least two parts are read. Each pass
            // takes one part and moves start past its comma, stopping after the part with no comma
            // behind it. For "1f1fa,1f1f8" the parts span 0..5 and 6..11.
            while(comma != -1) {
                comma = emojiCode.indexOf(',', start);
                int end;
                if(comma == -1) {
                    end = emojiCode.length();
                } else {
                    end = comma;
                }

                emojiStr = emojiCode.substring(start, end);
                start = end + 1;
                cp = Integer.parseInt(emojiStr, 16);
                buf.appendCodePoint(cp);
            }

            emojiStr = buf.toString();
            if(addToDict) {
                // In the multi-part case the set receives only the last code point, while the trie
                // gets the whole sequence.
                if(cp > 0) {
                    StringBuilder s = new StringBuilder();
                    emojiSet.add(s.appendCodePoint(cp).toString());
                }

                addToTrie(emojiStr);
            }

            return emojiStr;
        }
    }

    public static ArrayList<ArrayList<String>> getEmojiGroups(Context context) {
        ensureLoaded(context);
        return faceEmojis;
    }

    /**
     * Reads size arrays whose resource ids follow arrResId one after another. Only arrays whose id
     * lies between emoji_code_1_people and emoji_code_8_flags add their strings to the trie and
     * the set.
     */
    private static void loadGroups(ArrayList<ArrayList<String>> groups, Context context, int arrResId, int size) {
        for(int i = 0; i < size; ++i) {
            int subArrId = i + arrResId;
            boolean addToWords = subArrId >= R.array.emoji_code_1_people && subArrId <= R.array.emoji_code_8_flags;
            String[] codes = context.getResources().getStringArray(i + arrResId);
            ArrayList emojiGroup = new ArrayList(codes.length);

            for(int j = 0; j < codes.length; ++j) {
                String code = parseCodePoints(codes[j], addToWords);
                emojiGroup.add(code);
            }

            // Appending null and then setting the last slot has the same effect as adding the
            // group.
            groups.add(null);
            groups.set(groups.size() - 1, emojiGroup);
        }

    }

    /**
     * True when no provider exists; otherwise it reports the provider's isInProgress.
     */
    public static boolean isEnabled() {
        return provider != null?provider.isInProgress():true;
    }

    /**
     * Loads the buffered bitmap file for the node's path, scaled the same way as the file case in
     * getDrawable. Returns null when the path is empty, the file is missing or loading throws.
     */
    public static Drawable loadFileDrawable(Context context, EmojiNode emoji) {
        if(emoji != null && !TextUtils.isEmpty(emoji.path)) {
            String fileBuf = EmojiBitmapRenderer.bufferPathFor(context, emoji);
            File file = new File(fileBuf);
            if(file.exists()) {
                try {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), fileBuf);
                    drawable.setTargetDensity((int)(context.getResources().getDisplayMetrics().densityDpi * provider.getSizeScale()));
                    return drawable;
                } catch (Exception ignored) {
                    ;
                }
            }
        }

        return null;
    }

    /**
     * Takes the provider table's third column for the package and loads that drawable from the
     * package's own context. Returns null without a provider, a table entry or a matching
     * resource.
     */
    public static Drawable getDrawableByResourceName(Context context, String packageName) {
        Drawable drawable = null;
        if(provider != null) {
            String resourceName = EmojiConfig2.getCodeForProvider(packageName);
            if(!TextUtils.isEmpty(resourceName)) {
                Context packageContext = MarketIntents.getPackageContext(context, packageName);
                int resId = ResourceUtils.getResourceId(packageContext, resourceName, "drawable");
                if(resId != 0) {
                    drawable = ContextCompat.getDrawable(packageContext, resId);
                }
            }
        }

        return drawable;
    }

    /**
     * Loads the tables first, so the set is filled before it is returned.
     */
    public static Set<String> getEmojiSet(Context context) {
        ensureLoaded(context);
        return emojiSet;
    }

    /**
     * Constructor failures are swallowed, and a style that matches no provider class yields the
     * bitmap renderer. The provider is published before it loads, and loading runs on a new
     * thread.
     */
    private static void initProvider(final Context context, final EmojiProvider.EmojiListener listener) {
        if(provider == null) {
            final String style = EmojiConfig2.getRaldeTix(context);
            EmojiProvider pending = null;

            try {
                if(TextUtils.equals(style, StyleOsEmojiProvider.styleOsPackage)) {
                    pending = new StyleOsEmojiProvider(context);
                } else if(TextUtils.equals(style, WhatsAppEmojiProvider.whatsAppPackage)) {
                    pending = new WhatsAppEmojiProvider(context);
                } else if(TextUtils.equals(style, FacebookEmojiProvider.facebookPackage)) {
                    pending = new FacebookEmojiProvider(context);
                }
            } catch (Exception ignored) {
                ;
            }

            if(pending == null) {
                pending = new EmojiBitmapRenderer();
            }

            // getProvider later compares currentType with the saved style.
            pending.currentType = style;
            provider = pending;

            pending.listener = listener;
            final EmojiProvider loading = pending;
            (new Thread() {
                @Override
                public void run() {
                    // fall back to the default renderer when the chosen style cannot be loaded
                    if(!loading.loadIfNeeded(context, Color.BLACK)) {
                        loading.reset();
                        // Saving the default style makes the stored style agree with the
                        // fallback's currentType.
                        EmojiConfig2.saveRaldeTix(context, EmojiConfig2.getDefaultStyle(context));
                        EmojiBitmapRenderer def = new EmojiBitmapRenderer();
                        def.currentType = EmojiConfig2.getDefaultStyle(context);
                        EmojiManager.provider = def;
                        def.listener = listener;
                        def.loadIfNeeded(context, Color.BLACK);
                    }

                }
            }).start();
        }
    }

    // stores the string reversed, so lookups can walk backwards from the end of the text
    private static void addToTrie(String str) {
        int len = str.length();
        Map children = trieRoot;
        EmojiManager.TrieNode node = null;

        for(int i = len - 1; i >= 0; --i) {
            char ch = str.charAt(i);
            // A node made in an earlier step has no child map yet, so one is created on demand;
            // the first step always uses trieRoot.
            if(children == null) {
                node.children = children = new HashMap();
            }

            node = (EmojiManager.TrieNode)children.get(Character.valueOf(ch));
            if(node == null) {
                node = new EmojiManager.TrieNode();
                children.put(Character.valueOf(ch), node);
            }

            children = node.children;
            // Index 0 is the string's first character and the last one walked, so the deepest node
            // marks the word's end. For "ab" the path is b then a, and the a node is marked.
            if(i == 0) {
                node.endOfWord = true;
            }
        }

    }

    /**
     * Loads only once, guarded by faceEmojis being null: five face arrays and eight people arrays.
     * trieRoot is created first so that parseCodePoints can add words while loading.
     */
    public static void ensureLoaded(Context context) {
        if(faceEmojis == null) {
            faceEmojis = new ArrayList();
            peopleEmojis = new ArrayList();
            trieRoot = new HashMap();
            faceEmojis.add(null);
            peopleEmojis.add(null);
            loadGroups(faceEmojis, context, R.array.emoji_1_faces, 5);
            loadGroups(peopleEmojis, context, R.array.emoji_code_1_people, 8);
        }

    }

    /**
     * A node of the reversed trie; endOfWord means the path from the root, read backwards, spells
     * a whole stored string.
     */
    static class TrieNode {
        Map<Character, TrieNode> children;
        public boolean endOfWord = false;

        TrieNode() {
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}

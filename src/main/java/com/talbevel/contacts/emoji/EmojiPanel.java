/*
 * Runs an emoji keyboard panel: a horizontally paged grid of emoji categories supplied by an
 * EmojiProvider, a tab bar with a sliding pointer pill, floating category headers, three skin and
 * style pop-ups, a repeating delete key and a share-to-unlock overlay. The constructor reads the
 * row count and loads the provider, then initViews builds the grid, tabs, gestures and headers,
 * and a pre-draw pass sizes the pointer and restores the stored category. Grid touches go through
 * handleTouch, where two delayed runnables and the touchMode field decide between a quick tap, a
 * single preview, a multi-skin picker and a style picker. Scrolling feeds selectType and
 * layoutHeaders, which also positions the unlock overlay, and per-category scroll positions are
 * kept in preferences under the provider's keys. release has to be the last call, since it saves
 * state and drops the views.
 */
package com.talbevel.contacts.emoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aoemo.emojicontact.fb.R;
import com.talbevel.contacts.IuvApplication;
import com.talbevel.contacts.PurchaseConfig;

import app.sharing.AnalyticsHelper;
import app.sharing.Logger;
import app.sharing.PreDrawHelper;
import app.sharing.PrefUtils;
import app.sharing.ResourceUtils;
import app.sharing.SecurePrefs;
import app.sharing.StatusBarHelper;
import app.sharing.VibrateUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class EmojiPanel implements EmojiProvider.EmojiListener {
    /**
     * Filled by the static initializer with the single selected-state attribute.
     */
    private static int[] selectedStateAttrs;
    private final float skinScale;
    /**
     * Style variant picked in the style pop-up, shared by every instance because it is static; an
     * empty string stands for the base item 0. It is loaded from EmojiConfig2.getRaldeTix in the
     * constructor and compared with that stored value when a style drag ends.
     */
    private static String currentStyle;
    protected EmojiProvider provider;
    private Activity activity;
    private EmojiPanelCallback callback;
    private RecyclerView recyclerView;
    private EmojiGridAdapter emojiAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Height given to the RecyclerView: the callback's height minus the tab bar and header
     * heights, worked out in initViews and reused for the unlock overlay.
     */
    protected int listHeight;
    private LinearLayout listContainer;
    private LinearLayout tabsContainer;
    private ArrayList<TabHolder> tabHolders;
    private FrameLayout headerContainer;
    private LinearLayout singleSkinPanel;
    private LinearLayout moreSkinPanel;
    private LinearLayout styleSkinPanel;
    /**
     * The emoji under the finger, with touchRect holding its global visible rect; set on
     * ACTION_DOWN and replaced while sliding in touchMode 1. touchRect places the pop-ups and is
     * passed to inputEmoji.
     */
    private EmojiNode touchedEmoji;
    private Rect touchRect;
    /**
     * True from an ACTION_DOWN on a non-base emoji until the finger moves more than 4 px, is
     * cancelled or lifts; both delayed tasks do nothing once it is false, so clearing it is enough
     * to void a pending long press.
     */
    private boolean longPressPending;
    /**
     * 0 means no pop-up, 1 the single preview, 2 the multi-skin picker, 3 the style picker; the
     * scroll listener ignores scrolling whenever it is not 0.
     */
    private int touchMode;
    /**
     * Copy of touchedEmoji.selectedVariant taken when the multi-skin picker opens; on release a
     * difference from the current variant triggers a grid refresh.
     */
    private String selectedSkinStyle;
    private float touchDownX;
    private float touchDownY;
    /**
     * Horizontal distance in px from the down point that a finger must exceed in modes 2 and 3
     * before the highlighted picker item is recomputed.
     */
    private int dragThreshold;
    /**
     * Index of the highlighted picker item; it is only rewritten when the computed index changes,
     * so the vibration fires once per new item rather than on every move event.
     */
    private int selectedSkinIndex;
    private int skinItemSize;
    private int skinItemMarginLeft;
    private final int defaultColumns;
    private ImageView deleteButton;
    /**
     * True while the delete key is pressed; the repeat runnable stops rescheduling itself once it
     * is false.
     */
    private boolean deleteHeld;
    private TabGameView tabGameView;
    /**
     * Span count of the horizontal grid, so each column holds this many emojis; the 5 set first is
     * replaced by the resource value in the constructor.
     */
    private int rowCount;
    private RecyclerView.SmoothScroller smoothScroller;
    private LinearLayout tabsWrapper;
    private LinearLayout.LayoutParams tabLayoutParams;
    private final Rect tmpRectA;
    private final Rect tmpRectB;
    private LinearLayout unlockContainer;
    /**
     * Index of the selected category, -1 until the first selectType call; while it is -1
     * selectType skips saving a scroll position.
     */
    private int currentType;
    /**
     * Set by checkUnlockTouch when the touched cell's centre lies inside the unlock overlay; while
     * set, moves are consumed and ACTION_UP calls onUnlockRequired.
     */
    private boolean showUnlockPanel;
    /**
     * Set on every ACTION_MOVE; the grid's touch listener uses it to hide pop-ups once a moving
     * finger leaves the grid vertically.
     */
    private boolean touchMoved;
    private ExpandingPill tabPointer;
    /**
     * Set true by a tab-bar press and by scheduleClearScroll, and cleared by the delayed timer
     * task or when the tab-bar finger lifts.
     */
    private boolean isTabScrolling;
    /**
     * One Timer behind every scheduleClearScroll call; its tasks run on the Timer's background
     * thread, and release cancels it.
     */
    private final Timer timer;
    final Runnable singleSkinTask;
    final Runnable multiSkinTask;
    /**
     * Both handlers are bound to the constructing thread's Looper, so the skin tasks run on that
     * thread; cancelTouchCallbacks removes the pending ones.
     */
    private Handler singleHandler;
    private Handler multiHandler;
    private int reservedValue;

    /**
     * Field setup runs first, then the steps that depend on each other in a set order: rowCount
     * must be read before initViews builds the GridLayoutManager, and the provider must exist
     * before createTabs reads its pages.
     */
    public EmojiPanel(Activity activity, EmojiPanelCallback callback) {
        this.skinScale = 0.6F;
        this.currentType = -1;
        this.singleSkinPanel = null;
        this.moreSkinPanel = null;
        this.styleSkinPanel = null;
        this.longPressPending = false;
        this.touchMode = 0;
        this.selectedSkinStyle = "";
        this.touchDownX = 0.0F;
        this.touchDownY = 0.0F;
        this.dragThreshold = 10;
        this.selectedSkinIndex = 0;
        this.skinItemSize = 0;
        this.skinItemMarginLeft = 0;
        this.defaultColumns = 4;
        this.deleteHeld = false;
        this.rowCount = 5;
        this.smoothScroller = null;
        this.tabsWrapper = null;
        this.tabLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        this.tmpRectA = new Rect();
        this.tmpRectB = new Rect();
        this.unlockContainer = null;
        this.showUnlockPanel = false;
        this.touchMoved = false;
        this.tabPointer = null;
        this.isTabScrolling = false;
        this.timer = new Timer();
        // Fires 100 ms after ACTION_DOWN. If the press is still pending it stops list scrolling
        // and opens the single preview (mode 1), or mode 3 for a text-style emoji; showSkinPanel
        // still shows the single panel in mode 3 when the emoji has no children.
        this.singleSkinTask = new Runnable() {
            @Override
            public void run() {
                if (EmojiPanel.this.longPressPending) {
                    Log.d("皮肤", "-----单肤色模式------");
                    EmojiPanel.this.touchMode = 1;
                    EmojiPanel.this.recyclerView.stopScroll();
                    if (EmojiPanel.this.provider.isTextStyle(EmojiPanel.this.touchedEmoji)) {
                        EmojiPanel.this.touchMode = 3;
                    }

                    EmojiPanel.this.showSkinPanel();
                }

            }
        };
        // Fires 450 ms after ACTION_DOWN and only for an emoji with children, overriding the mode
        // set by the 100 ms task. It vibrates, stores the current variant in selectedSkinStyle for
        // the comparison on release, and opens the multi-skin picker, or the style picker for
        // text-style emojis.
        this.multiSkinTask = new Runnable() {
            @Override
            public void run() {
                if (EmojiPanel.this.longPressPending && EmojiPanel.this.touchedEmoji.hasChildren()) {
                    Log.d("皮肤", "-----多肤色模式------");
                    VibrateUtils.vibrate(EmojiPanel.this.activity, EmojiConfig.vibrateDuration);
                    EmojiPanel.this.recyclerView.stopScroll();
                    EmojiPanel.this.touchMode = 2;
                    EmojiPanel.this.selectedSkinStyle = EmojiPanel.this.touchedEmoji.selectedVariant;
                    if (EmojiPanel.this.provider.isTextStyle(EmojiPanel.this.touchedEmoji)) {
                        EmojiPanel.this.touchMode = 3;
                    }

                    EmojiPanel.this.showSkinPanel();
                }

            }
        };
        this.singleHandler = new Handler();
        this.multiHandler = new Handler();
        this.listHeight = 0;
        this.reservedValue = 0;
        this.activity = activity;
        this.rowCount = this.activity.getResources().getInteger(R.integer.emoji_row_count);
        this.provider = EmojiManager.getProvider(activity, this);
        // Called with the row count before the adapter or the tabs read the provider's pages.
        this.provider.padPages(this.rowCount);
        this.skinItemSize = activity.getResources().getDimensionPixelOffset(R.dimen.emoji_skin_item_size);
        this.skinItemMarginLeft = activity.getResources().getDimensionPixelOffset(R.dimen.emoji_skin_item_margin_left);
        // The callback is stored before initViews, which reads callback.getHeight() to size the
        // list.
        this.callback = callback;
        this.initViews();
        this.refreshTabIcons();
        // Marks the tab bar as scrolling for the first second after creation, as every
        // scheduleClearScroll call does.
        this.scheduleClearScroll();
        // Seeds the shared style with the stored choice so the style picker highlights it on its
        // first open.
        currentStyle = EmojiConfig2.getRaldeTix(this.activity);
    }

    /**
     * Makes category nNewType current. When it changes, the tab is highlighted and, except on the
     * first call, the previous category's scroll position and the new category index are saved
     * before recents are written. With isEnsureHeaderVisible the grid jumps to the new category's
     * saved position; reselecting the current category instead resets its saved position to the
     * category start. isMoveHeader only controls the pointer animation in highlightTab.
     */
    private void selectType(int nNewType, boolean isMoveHeader, boolean isEnsureHeaderVisible) {
        // Clamps an index past the end to the last page: with 10 pages, nNewType 12 becomes 9, so
        // a stored index from a larger page set lands on the last category.
        if (nNewType > this.provider.getPages().size() - 1) {
            nNewType = this.provider.getPages().size() - 1;
        }

        if (this.currentType != nNewType) {
            this.highlightTab(nNewType, isMoveHeader);
            if (-1 != this.currentType) {
                // saveCurrentPosition stores nNewType as the current type but files the visible
                // position under currentType's key, which still holds the old category here
                // because the field is only updated at the end.
                this.saveCurrentPosition(nNewType, isEnsureHeaderVisible);
                this.updateSkinType();
            }
        }

        if (isEnsureHeaderVisible) {
            int scrollTo = this.emojiAdapter.getCategoryStart(nNewType);
            if (this.currentType != nNewType) {
                // restore the saved position, clamped to the category's range
                int savedPos = PrefUtils.getIntPref(this.activity, this.provider.getCurPageKey(nNewType), scrollTo);
                scrollTo = this.emojiAdapter.getCategoryStart(nNewType);
                int categoryEnd = this.emojiAdapter.getCategoryEnd(nNewType);
                // A saved position below the category start keeps the start. Example with start 40
                // and end 79: saved 30 gives 40, saved 55 gives 55, saved 95 gives 79.
                if (savedPos >= scrollTo) {
                    if (savedPos > categoryEnd) {
                        scrollTo = categoryEnd;
                    } else {
                        scrollTo = savedPos;
                    }
                }
            } else {
                // Reselecting the shown category resets its saved position to the category's first
                // item and scrolls there.
                PrefUtils.setIntPref(this.activity, this.provider.getCurPageKey(nNewType), scrollTo);
            }

            Log.d("皮肤", "设置滚动位置: mCurType=" + this.currentType + "，nNewType=" + nNewType + ", scrollTo=" + scrollTo);
            // Offset 0 puts the target item at the left edge of the horizontal grid.
            this.gridLayoutManager.scrollToPositionWithOffset(scrollTo, 0);
        }

        // Updated last because the save steps above need the previous value.
        this.currentType = nNewType;
    }

    /**
     * Shows the node's drawable in the ImageView with the given id and toggles the focus
     * background on it; a null drawable keeps the previous image, and a null node or id 0 leaves
     * the view untouched.
     */
    private void setSkinHighlight(EmojiNode node, int imageViewId, boolean isHighlighted) {
        if (node != null && imageViewId != 0) {
            ImageView currentEmojiView = (ImageView) this.activity.findViewById(imageViewId);
            if (isHighlighted) {
                currentEmojiView.setBackgroundResource(R.drawable.emojis_skin_item_focus_color);
            } else {
                currentEmojiView.setBackground(null);
            }

            Drawable d = EmojiManager.getDrawable(this.activity, node);
            if (d != null) {
                currentEmojiView.setImageDrawable(d);
            }

        }
    }

    /**
     * Handles every touch on the grid and its result is returned by the grid's OnTouchListener, so
     * true keeps the event from the RecyclerView's own handling and false lets the list scroll.
     * ACTION_DOWN records the touched emoji and posts the two delayed tasks, ACTION_MOVE either
     * leaves press mode or drives the open pop-up, and ACTION_UP inputs the emoji, saves a style
     * or requests unlock. Touches over empty space hide the pop-ups and are consumed; while the
     * provider is loading, events pass through untouched.
     */
    private boolean handleTouch(View view, MotionEvent motionEvent) {
        boolean shouldCallSuper = false;
        if (this.recyclerView == null) {
            Log.d("皮肤", "异常： recyclerView == null");
            AnalyticsHelper.trackEventWithLabel(this.activity, "debug", "onTouchHandler异常：recyclerView == null");
        } else {
            // Looks up the cell with the event's grid-local coordinates; touchRect below holds
            // global coordinates instead.
            View touchChildView = this.recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
            if (touchChildView == null) {
                Log.v("皮肤", "touchChildView==null");
                this.hideSkinPanels();
                shouldCallSuper = true;
            } else if (this.isLoading()) {
                Log.v("皮肤", "isLoading");
            } else {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Grid cells carry their EmojiNode as the view tag.
                        EmojiNode emojiNode = (EmojiNode) touchChildView.getTag();
                        // Base emojis record no press, so neither a pop-up nor an input follows
                        // from this touch.
                        if (this.provider.isBaseEmoji(emojiNode)) {
                            Log.d("皮肤", "按下填充emoji");
                            break;
                        } else {
                            Rect viewRect = new Rect();
                            touchChildView.getGlobalVisibleRect(viewRect);
                            // The press state is set before checkUnlockTouch, which tests the
                            // centre of touchRect.
                            this.longPressPending = true;
                            this.touchMode = 0;
                            this.touchedEmoji = emojiNode;
                            this.touchRect = viewRect;
                            this.touchDownX = motionEvent.getX();
                            this.touchDownY = motionEvent.getY();
                            // On the unlock overlay no timers are posted; later moves are consumed
                            // and ACTION_UP requests unlock.
                            if (this.checkUnlockTouch()) {
                                shouldCallSuper = true;
                                break;
                            }

                            // Neither task is cancelled by movement; a move only clears
                            // longPressPending, which turns both into no-ops when they fire.
                            this.singleHandler.postDelayed(this.singleSkinTask, 100L);
                            this.multiHandler.postDelayed(this.multiSkinTask, 450L);
                            break;
                        }
                    // Clearing the flag voids any delayed task still waiting.
                    case MotionEvent.ACTION_CANCEL:
                        this.longPressPending = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        this.touchMoved = true;
                        // The first move of more than 4 px on either axis while the press is
                        // pending ends it: down at x=100 and a move to x=105 gives 5 > 4. That
                        // move is consumed; later moves fall to the branches below, which in mode
                        // 0 return false and let the list scroll.
                        if (this.longPressPending && (Math.abs(this.touchDownX - motionEvent.getX()) > 4.0F || Math.abs(this.touchDownY - motionEvent.getY()) > 4.0F)) {
                            this.showUnlockPanel = false;
                            this.longPressPending = false;
                            Log.d("皮肤", "按下后检测到坐标偏移，进入表情列表滑动模式");
                            shouldCallSuper = true;
                        } else {
                            // Once the press is on the unlock overlay every move is consumed until
                            // the finger lifts.
                            if (this.showUnlockPanel) {
                                shouldCallSuper = true;
                                break;
                            }

                            // In a pop-up mode this checks touchRect, which in mode 1 follows the
                            // slid-to cell; if its centre is on the overlay the pop-ups close and
                            // unlock handling takes over.
                            if (this.touchMode != 0 && this.checkUnlockTouch()) {
                                this.touchMode = 0;
                                this.hideSkinPanels();
                                shouldCallSuper = true;
                                break;
                            }

                            // Single-preview mode: sliding over another normal emoji moves the
                            // preview to it; base and text-style cells are skipped but still
                            // consume the event.
                            if (this.touchMode == 1) {
                                this.recyclerView.stopScroll();
                                EmojiNode movingEmoji = (EmojiNode) touchChildView.getTag();
                                if (this.provider.isBaseEmoji(movingEmoji)) {
                                    Log.d("皮肤", "移动到填充emoji");
                                    shouldCallSuper = true;
                                } else if (this.provider.isTextStyle(movingEmoji)) {
                                    Log.d("皮肤", "移动到Style样式切换emoji");
                                    shouldCallSuper = true;
                                } else {
                                    // The same emoji under the finger leaves the preview as it is.
                                    if (!movingEmoji.equals(this.touchedEmoji)) {
                                        Rect movedRect = new Rect();
                                        touchChildView.getGlobalVisibleRect(movedRect);
                                        this.touchedEmoji = movingEmoji;
                                        this.touchRect = movedRect;
                                        this.showSkinPanel();
                                        Log.d("皮肤", "表情滑行切换...");
                                    }

                                    shouldCallSuper = true;
                                }
                            } else if (this.touchMode == 2) {
                                this.recyclerView.stopScroll();
                                if (Math.abs(this.touchDownX - motionEvent.getX()) > (float) this.dragThreshold) {
                                    Rect containerRect = new Rect();
                                    touchChildView.getGlobalVisibleRect(containerRect);
                                    int itemWidth = this.skinItemSize;
                                    int x = (int) this.moreSkinPanel.getX();
                                    int index;
                                    // Left of the panel selects item 0 and right of its right edge
                                    // selects item 5.
                                    if (motionEvent.getX() < (float) x) {
                                        index = 0;
                                    } else if (motionEvent.getX() > (float) this.moreSkinPanel.getRight()) {
                                        index = 5;
                                    } else {
                                        // Example: panel x 200, margin 10, item size 60 and finger
                                        // x 335 give (335 - 200 - 10) / 60 = 125 / 60 = 2, the
                                        // third item. A finger between the panel edge and the
                                        // margin gives a negative value smaller than one item,
                                        // which truncates to 0.
                                        index = (int) (motionEvent.getX() - x - this.skinItemMarginLeft) / itemWidth;
                                    }

                                    if (this.selectedSkinIndex != index) {
                                        this.selectedSkinIndex = index;
                                        Log.d("皮肤", "移动切换焦点选择项: " + index);
                                        VibrateUtils.vibrate(this.activity, EmojiConfig.vibrateDuration);

                                        // The six items use consecutive ids from
                                        // emoji_image_view0. The chosen one gets the focus
                                        // background, and its skin-tone modifier from
                                        // PurchaseConfig.skinToneModifiers is applied to the
                                        // touched emoji at once.
                                        for (int i = 0; i < 6; ++i) {
                                            ImageView item = (ImageView) this.activity.findViewById(R.id.emoji_image_view0 + i);
                                            if (index == i) {
                                                item.setBackgroundResource(R.drawable.emojis_skin_item_focus_color);
                                                this.touchedEmoji.selectVariant(PurchaseConfig.skinToneModifiers[i]);
                                            } else {
                                                item.setBackground(null);
                                            }
                                        }
                                    }

                                    shouldCallSuper = true;
                                }
                            } else if (this.touchMode == 3) {
                                this.recyclerView.stopScroll();
                                if (Math.abs(this.touchDownX - motionEvent.getX()) > (float) this.dragThreshold) {
                                    Rect parentRec = new Rect();
                                    touchChildView.getGlobalVisibleRect(parentRec);
                                    int itemWidth = this.skinItemSize;
                                    int startX = (int) this.styleSkinPanel.getX();
                                    int index;
                                    if (motionEvent.getX() < (float) startX) {
                                        index = 0;
                                    } else if (motionEvent.getX() > (float) this.styleSkinPanel.getRight()) {
                                        // Right of the panel selects the last child, index
                                        // children.size(), since children start at item 1.
                                        index = this.touchedEmoji.children.size();
                                    } else {
                                        index = (int) (motionEvent.getX() - startX - this.skinItemMarginLeft) / itemWidth;
                                    }

                                    if (this.selectedSkinIndex != index) {
                                        this.selectedSkinIndex = index;
                                        Log.d("皮肤", "移动切换Style焦点选择项: " + index);
                                        VibrateUtils.vibrate(this.activity, EmojiConfig.vibrateDuration);
                                        ImageView org = (ImageView) this.activity.findViewById(R.id.emoji_style_item_0);
                                        // Item 0 clears the shared style to the empty string,
                                        // meaning the base look.
                                        if (this.selectedSkinIndex == 0) {
                                            org.setBackgroundResource(R.drawable.emojis_skin_item_focus_color);
                                            currentStyle = "";
                                        } else {
                                            org.setBackground(null);
                                        }

                                        Drawable dr = EmojiManager.loadFileDrawable(this.activity, this.touchedEmoji);
                                        if (dr != null) {
                                            org.setImageDrawable(dr);
                                        }

                                        int idx = 0;

                                        // Child idx sits at item idx + 1 with id
                                        // emoji_style_item_0 + idx + 1; the selected child's
                                        // variant becomes the shared style, which ACTION_UP then
                                        // saves.
                                        for (Iterator childIterator = this.touchedEmoji.children.iterator(); childIterator.hasNext(); ++idx) {
                                            EmojiNode item = (EmojiNode) childIterator.next();
                                            if (this.selectedSkinIndex == idx + 1) {
                                                this.setStyleHighlight(item, R.id.emoji_style_item_0 + idx + 1, true);
                                                currentStyle = item.selectedVariant;
                                            } else {
                                                this.setStyleHighlight(item, R.id.emoji_style_item_0 + idx + 1, false);
                                            }
                                        }
                                    }

                                    shouldCallSuper = true;
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A press that began on the unlock overlay ends by asking the callback to
                        // start unlocking; nothing is input.
                        if (this.showUnlockPanel) {
                            this.showUnlockPanel = false;
                            this.callback.onUnlockRequired();
                            shouldCallSuper = true;
                        } else if (this.touchMode == 3) {
                            this.longPressPending = false;
                            this.touchMode = 0;
                            this.hideSkinPanels();
                            if (!EmojiConfig2.getRaldeTix(this.activity).equals(currentStyle)) {
                                Log.d("皮肤", "---------切换Style成功--------");
                                EmojiConfig2.saveRaldeTix(this.activity, currentStyle);
                                EmojiConfig2.saveEmojiPackage(this.activity, "raldetix_dialog", currentStyle);
                                this.callback.onStyleChanged();
                            }

                            shouldCallSuper = true;
                        } else {
                            // Lifted before the 100 ms task fired and without moving past 4 px: a
                            // plain tap. The pending tasks are cancelled, a pop-up flashes for 100
                            // ms as feedback, and a non-text-style emoji is sent with inputEmoji;
                            // a true result adds it to recents through selectSkin.
                            if (this.longPressPending && this.touchMode == 0) {
                                Log.d("皮肤", "-----快速按下输入emoji------");
                                this.cancelTouchCallbacks();
                                if (this.provider.isTextStyle(this.touchedEmoji)) {
                                    this.touchMode = 3;
                                }

                                this.showSkinPanel();
                                // Text-style emojis are never input on a tap; they only flash a
                                // pop-up.
                                if (!this.provider.isTextStyle(this.touchedEmoji) && this.callback.inputEmoji(this.touchedEmoji.variant.code, this.touchRect)) {
                                    this.selectSkin(this.touchedEmoji);
                                }

                                (new Handler()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        EmojiPanel.this.hideSkinPanels();
                                    }
                                }, 100L);
                                this.longPressPending = false;
                                this.touchMode = 0;
                                shouldCallSuper = true;
                                break;
                            }

                            // Lifted after a pop-up opened. In mode 0 with no pending press, as
                            // after a scroll, nothing happens and the event returns false so the
                            // list finishes its own gesture.
                            this.longPressPending = false;
                            if (this.touchMode != 0) {
                                // The multi-skin picker changed the variant, so the grid is
                                // refreshed to draw the new skin.
                                if (this.touchMode == 2 && !this.selectedSkinStyle.equals(this.touchedEmoji.selectedVariant)) {
                                    Log.d("皮肤", "----------肤色发生修改--------");
                                    this.emojiAdapter.refreshItems();
                                    this.scheduleClearScroll();
                                }

                                this.cancelTouchCallbacks();
                                Log.d("皮肤", "----------松开按钮 mSkinSelectorShowType = SKIN_SELECTOR_SHOW_NONE;--------");
                                this.touchMode = 0;
                                // Modes 1 and 2 end here by inputting the touched emoji's current
                                // variant code; a true result records it in recents.
                                if (this.callback.inputEmoji(this.touchedEmoji.variant.code, this.touchRect)) {
                                    this.selectSkin(this.touchedEmoji);
                                }

                                this.hideSkinPanels();
                                shouldCallSuper = true;
                            }
                        }
                }
            }
        }

        return shouldCallSuper;
    }

    /**
     * Always stores newType under the provider's current-type key. With savePosition it also
     * stores the first visible position under the page key of currentType, which callers rely on
     * still being the category being left.
     */
    private void saveCurrentPosition(int newType, boolean savePosition) {
        PrefUtils.setIntPref(this.activity, this.provider.getCurTypeKey(), newType);
        if (savePosition) {
            int savePos = this.gridLayoutManager.findFirstVisibleItemPosition();
            // When the list's last item is visible, the first completely visible position is
            // stored instead: with 200 items and a visible range ending at 199, the first fully
            // shown position is kept rather than a cut-off one.
            if (this.gridLayoutManager.findLastVisibleItemPosition() == this.emojiAdapter.getItemCount() - 1) {
                savePos = this.gridLayoutManager.findFirstCompletelyVisibleItemPosition();
            }

            Log.d("皮肤", "保存当前位置: mCurType=" + this.currentType + ", savePos=" + savePos);
            PrefUtils.setIntPref(this.activity, this.provider.getCurPageKey(this.currentType), savePos);
        }
    }

    /**
     * Same as setSkinHighlight except the image comes from the drawable resource named by the
     * node's selectedVariant, as style children are shown.
     */
    private void setStyleHighlight(EmojiNode emojiNode, int imageViewId, boolean isHighlighted) {
        if (emojiNode != null && imageViewId != 0) {
            ImageView currentEmojiView = (ImageView) this.activity.findViewById(imageViewId);
            if (isHighlighted) {
                currentEmojiView.setBackgroundResource(R.drawable.emojis_skin_item_focus_color);
            } else {
                currentEmojiView.setBackground(null);
            }

            Drawable d = EmojiManager.getDrawableByResourceName(this.activity, emojiNode.selectedVariant);
            if (d != null) {
                currentEmojiView.setImageDrawable(d);
            }

        }
    }

    /**
     * Removes both delayed skin tasks so a press that has already been resolved cannot open a
     * pop-up later.
     */
    private void cancelTouchCallbacks() {
        Log.d("皮肤", "-----取消触摸检测cancelTouchHanlder------");
        if (this.singleHandler != null && this.singleSkinTask != null) {
            this.singleHandler.removeCallbacks(this.singleSkinTask);
        }

        if (this.multiHandler != null && this.multiSkinTask != null) {
            this.multiHandler.removeCallbacks(this.multiSkinTask);
        }

    }

    /**
     * Hides all three pop-ups; initViews must have run, since the panel fields start null.
     */
    private void hideSkinPanels() {
        this.singleSkinPanel.setVisibility(View.GONE);
        this.moreSkinPanel.setVisibility(View.GONE);
        this.styleSkinPanel.setVisibility(View.GONE);
    }

    /**
     * Opens one pop-up for touchedEmoji at touchRect, chosen by touchMode and whether the emoji
     * has children: the style panel for mode 3, the six-item skin panel for mode 2, and the single
     * preview otherwise, including modes 2 and 3 without children. Each panel's bottom edge is set
     * to the cell's bottom minus the status bar height, using the panel's measured size.
     */
    private void showSkinPanel() {
        if (this.provider.isBaseEmoji(this.touchedEmoji)) {
            Log.d("皮肤", "填充emoji不显示");
        } else if (this.touchMode == 3 && this.touchedEmoji.hasChildren()) {
            this.singleSkinPanel.setVisibility(View.GONE);
            this.moreSkinPanel.setVisibility(View.GONE);
            this.styleSkinPanel.setVisibility(View.VISIBLE);
            // The style panel's left edge lines up with the cell's left edge.
            float px = (float) this.touchRect.left;
            int barHeight = StatusBarHelper.getStatusBarHeight(this.activity);
            float py = (float) this.touchRect.bottom - (float) this.styleSkinPanel.getMeasuredHeight() - (float) barHeight;
            this.styleSkinPanel.setX(px);
            this.styleSkinPanel.setY(py);

            // 1-based index of the child matching the current style, 0 when none matches
            Iterator<EmojiNode> iterator = this.touchedEmoji.children.iterator();
            int originIdx = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    originIdx = 0;
                    break;
                }
                EmojiNode node = iterator.next();
                ++originIdx;
                // The match is case-insensitive; when nothing matches, the loop leaves 0 and the
                // base item is highlighted.
                if (node.selectedVariant.equalsIgnoreCase(currentStyle)) {
                    break;
                }
            }

            ImageView org = (ImageView) this.activity.findViewById(R.id.emoji_style_item_0);
            if (originIdx == 0) {
                org.setBackgroundResource(R.drawable.emojis_skin_item_focus_color);
            } else {
                org.setBackground(null);
            }

            Drawable dr = EmojiManager.loadFileDrawable(this.activity, this.touchedEmoji);
            if (dr != null) {
                org.setImageDrawable(dr);
            }

            int idx = 0;

            for (Iterator childIterator = this.touchedEmoji.children.iterator(); childIterator.hasNext(); ++idx) {
                EmojiNode item = (EmojiNode) childIterator.next();
                if (originIdx == idx + 1) {
                    this.setStyleHighlight(item, R.id.emoji_style_item_0 + idx + 1, true);
                } else {
                    this.setStyleHighlight(item, R.id.emoji_style_item_0 + idx + 1, false);
                }
            }
        } else if (this.touchMode == 2 && this.touchedEmoji.hasChildren()) {
            this.moreSkinPanel.setVisibility(View.VISIBLE);
            this.singleSkinPanel.setVisibility(View.GONE);
            this.styleSkinPanel.setVisibility(View.GONE);
            // Estimates the cell's column from its left edge, capped at 5: cell width 90 and left
            // 300 give 300 / 90 = 3.
            int idx = this.touchRect.width();
            int i = this.touchRect.left / idx;
            if (i > 5) {
                i = 5;
            }

            // one background per column position, consecutive resource ids
            this.moreSkinPanel.setBackgroundResource(R.mipmap.emoji_skin_popup_bg_0 + i);
            // Places the panel so its right edge sits (6 - i) items past the cell's left edge plus
            // the margin. Example: left 300, margin 10, i = 3, item size 60 and panel width 400
            // give 300 + 10 + 180 - 400 = 90.
            float panelX = (float) (this.touchRect.left + this.skinItemMarginLeft + (6 - i) * this.skinItemSize) - (float) this.moreSkinPanel.getMeasuredWidth();
            int statusBarHeight = StatusBarHelper.getStatusBarHeight(this.activity);
            float panelY = (float) this.touchRect.bottom - (float) this.moreSkinPanel.getMeasuredHeight() - (float) statusBarHeight;
            // The first column uses a fixed x instead.
            if (i == 0) {
                panelX = -12.0F;
            }

            this.moreSkinPanel.setX(panelX);
            this.moreSkinPanel.setY(panelY);

            // Finds which of the six skin-tone modifiers equals the emoji's selected variant,
            // case-insensitively; no match gives 0.
            int nSkinSelIdx = 0;
            while (true) {
                if (nSkinSelIdx >= 6) {
                    nSkinSelIdx = 0;
                    break;
                }
                if (this.touchedEmoji.selectedVariant.equalsIgnoreCase(PurchaseConfig.skinToneModifiers[nSkinSelIdx])) {
                    break;
                }
                ++nSkinSelIdx;
            }

            // Item 0 shows the touched emoji itself, highlighted when the modifier at index 0
            // matched or nothing did.
            if (nSkinSelIdx == 0) {
                this.setSkinHighlight(this.touchedEmoji, R.id.emoji_image_view0, true);
            } else {
                this.setSkinHighlight(this.touchedEmoji, R.id.emoji_image_view0, false);
            }

            idx = 0;

            // Children fill items 1 to 5, and child idx is highlighted when the matched modifier
            // index is idx + 1; a sixth child or more is only logged, since the row has six views.
            for (Iterator childIterator = this.touchedEmoji.children.iterator(); childIterator.hasNext(); ++idx) {
                EmojiNode item = (EmojiNode) childIterator.next();
                if (idx >= 5) {
                    Log.d("皮肤", "肤色最多支持5个： code=" + item.path + ", index=" + (idx + 1));
                } else if (nSkinSelIdx == idx + 1) {
                    Log.d("皮肤", "高亮肤色: " + (idx + 1));
                    this.setSkinHighlight(item, R.id.emoji_image_view0 + idx + 1, true);
                } else {
                    this.setSkinHighlight(item, R.id.emoji_image_view0 + idx + 1, false);
                }
            }
        } else {
            this.singleSkinPanel.setVisibility(View.VISIBLE);
            this.moreSkinPanel.setVisibility(View.GONE);
            this.styleSkinPanel.setVisibility(View.GONE);
            // Centres the preview over the cell: cell left 300, width 90 and panel width 150 give
            // 300 - (150 - 90) / 2 = 270.
            float px = (float) (this.touchRect.left - (this.singleSkinPanel.getMeasuredWidth() - this.touchRect.width()) / 2);

            int barHeight = StatusBarHelper.getStatusBarHeight(this.activity);
            float py = (float) this.touchRect.bottom - (float) this.singleSkinPanel.getMeasuredHeight() - (float) barHeight;
            this.singleSkinPanel.setX(px);
            this.singleSkinPanel.setY(py);
            // The preview's single image shows the touched emoji without the focus background.
            this.setSkinHighlight(this.touchedEmoji, R.id.emoji_image_view, false);
        }
    }

    /**
     * Wires up the panel's views in dependency order: heights from the callback, grid listeners
     * and the snap scroller, adapter and horizontal GridLayoutManager, delete key, tabs and tab
     * gestures, then the pre-draw pass and headers. createTabs has to run before the pre-draw
     * runnable and initHeaders, both of which read tabHolders.
     */
    private void initViews() {
        this.listContainer = (LinearLayout) this.activity.findViewById(R.id.emoji_list_container);
        this.tabsWrapper = (LinearLayout) this.activity.findViewById(R.id.emoji_tabs_container);
        this.recyclerView = (RecyclerView) this.activity.findViewById(R.id.emoji_list_recycler_view);
        int toolBarHeight = this.activity.getResources().getDimensionPixelOffset(R.dimen.emoji_header_height);
        int tabHeight = this.activity.getResources().getDimensionPixelOffset(R.dimen.emoji_tab_height);
        int containerHeight = this.callback.getHeight();
        // Example: callback height 900, tab height 120 and header height 60 give a 720 px list
        // inside a 780 px container.
        this.listHeight = containerHeight - tabHeight - toolBarHeight;
        this.listContainer.getLayoutParams().height = containerHeight - tabHeight;
        this.tabsWrapper.getLayoutParams().height = tabHeight;
        this.recyclerView.getLayoutParams().height = this.listHeight;
        // The scroll listener only acts in touchMode 0 once loading is done, so a pop-up drag or a
        // reload neither snaps the list nor switches categories.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private boolean scrollingBack;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Logger.d("iuv", "onscrolled   " + EmojiPanel.this.touchMode);
                if (!EmojiPanel.this.isLoading() && EmojiPanel.this.touchMode == 0) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // snap to a full page in the direction of the last scroll
                        int firstVisibleItemPosition = EmojiPanel.this.gridLayoutManager.findFirstVisibleItemPosition();
                        int lastVisibleItemPosition = EmojiPanel.this.gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                        // Differing positions mean the first column is cut off. After a leftward
                        // scroll (dx < 0) the list scrolls back to that partial column, otherwise
                        // on to the first full one, and smoothScroller aligns the target to the
                        // start edge.
                        if (firstVisibleItemPosition != lastVisibleItemPosition) {
                            int target = this.scrollingBack ? firstVisibleItemPosition : lastVisibleItemPosition;
                            EmojiPanel.this.smoothScroller.setTargetPosition(target);
                            EmojiPanel.this.gridLayoutManager.startSmoothScroll(EmojiPanel.this.smoothScroller);
                        }
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!EmojiPanel.this.isLoading() && EmojiPanel.this.touchMode == 0) {
                    super.onScrolled(recyclerView, dx, dy);
                    // isSized holds once the pre-draw pass has configured the pointer; before that
                    // neither the category nor the headers follow the scroll. While the pointer is
                    // expanded by a tab-bar drag, the category is left to the drag and only the
                    // headers move.
                    if (EmojiPanel.this.tabPointer != null && EmojiPanel.this.tabPointer.isSized()) {
                        if (!EmojiPanel.this.tabPointer.isExpanded()) {
                            int firstVisibleItemPosition = EmojiPanel.this.gridLayoutManager.findFirstVisibleItemPosition();
                            int type = EmojiPanel.this.emojiAdapter.getCategoryIndex(firstVisibleItemPosition);
                            EmojiPanel.this.selectType(type, true, false);
                        }

                        EmojiPanel.this.layoutHeaders();
                        // Keeps the direction of the latest scroll step for the snap decision when
                        // the list goes idle.
                        this.scrollingBack = dx < 0;
                    }

                }
            }
        });
        this.singleSkinPanel = (LinearLayout) this.activity.findViewById(R.id.skin_selector_single_container);
        this.moreSkinPanel = (LinearLayout) this.activity.findViewById(R.id.skin_selector_more_container);
        this.styleSkinPanel = (LinearLayout) this.activity.findViewById(R.id.skin_selector_style_container);
        this.recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A drag that has moved and is now above or below the grid closes any open pop-up
                // before the event reaches handleTouch.
                if (EmojiPanel.this.touchMoved && (event.getY() < 0.0F || event.getY() > (float) v.getHeight())) {
                    EmojiPanel.this.hideSkinPanels();
                    EmojiPanel.this.touchMoved = false;
                }

                return EmojiPanel.this.handleTouch(v, event);
            }
        });
        // Scroller used for the idle snap, reused from one snap to the next.
        this.smoothScroller = new LinearSmoothScroller(this.recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The result is milliseconds per pixel: at density 2 it is 2.5 ms, so a 400 px
                // snap takes about one second.
                return 5.0F / displayMetrics.density;
            }

            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // The direction comes from the grid's layout manager so the scroller knows which
                // way the target lies.
                return EmojiPanel.this.gridLayoutManager.computeScrollVectorForPosition(targetPosition);
            }
        };
        this.emojiAdapter = new EmojiGridAdapter(this.activity, this);
        this.recyclerView.setAdapter(this.emojiAdapter);
        // With horizontal orientation the span count is the number of rows, so items fill each
        // column from top to bottom before the next column starts.
        this.gridLayoutManager = new GridLayoutManager(this.activity, this.rowCount);
        this.gridLayoutManager.setOrientation(GridLayoutManager.HORIZONTAL);
        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        this.deleteButton = (ImageView) this.activity.findViewById(R.id.emoji_delete);
        // Keeps deleting while the key is held: each run calls onDeleteTick and posts itself again
        // after deleteRepeatInterval until deleteHeld turns false.
        final Runnable repeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (EmojiPanel.this.callback != null && EmojiPanel.this.deleteHeld) {
                    EmojiPanel.this.callback.onDeleteTick();
                    EmojiPanel.this.deleteButton.postDelayed(this, EmojiConfig.deleteRepeatInterval);
                }

            }
        };
        this.deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // A press deletes once straight away, then starts the repeat after
                    // deleteRepeatDelay; removing any queued runnable first stops two repeat
                    // chains from running together.
                    case MotionEvent.ACTION_DOWN:
                        EmojiPanel.this.deleteHeld = true;
                        if (EmojiPanel.this.callback != null) {
                            EmojiPanel.this.callback.onDeleteTick();
                            EmojiPanel.this.deleteButton.removeCallbacks(repeatRunnable);
                            EmojiPanel.this.deleteButton.postDelayed(repeatRunnable, EmojiConfig.deleteRepeatDelay);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        EmojiPanel.this.deleteHeld = false;
                }

                // Returning false lets the view's own touch handling run after this listener.
                return false;
            }
        });
        // A click listener makes the view clickable, so its own handling accepts the press and the
        // later move, up and cancel events keep reaching the touch listener above.
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.tabsContainer = (LinearLayout) this.activity.findViewById(R.id.emoji_tabs);
        // createTabs fills tabHolders and initTabGestures creates tabGameView and tabPointer; the
        // pre-draw runnable below reads all three.
        this.createTabs();
        this.initTabGestures();
        final ImageView firstTabIcon = (this.tabHolders.get(0)).icon;
        // Runs once before the first draw, when tab sizes are known. The pointer's size is the
        // smallest of the first icon's width, its height and the diagonal of its drawable scaled
        // by 0.6, and its track runs between the centres of the first and last tabs relative to
        // tabGameView. Example: a 100 by 80 view with a 48 by 48 drawable gives 28.8 by 28.8, a
        // diagonal of about 40.7, so size 40.
        PreDrawHelper.runOnPreDraw(firstTabIcon, false, new Runnable() {
            @Override
            public void run() {
                int defaultSize = firstTabIcon.getWidth();
                int buttonHeight = firstTabIcon.getHeight();
                if (defaultSize >= buttonHeight) {
                    defaultSize = buttonHeight;
                }

                firstTabIcon.getGlobalVisibleRect(EmojiPanel.this.tmpRectA);
                if (EmojiPanel.this.tabGameView != null) {
                    EmojiPanel.this.tabGameView.getGlobalVisibleRect(EmojiPanel.this.tmpRectB);
                }

                // Tabs share one equal-weight layout, so the first icon's half-width also centres
                // the last tab.
                int pointerStartX = EmojiPanel.this.tmpRectA.left - EmojiPanel.this.tmpRectB.left + firstTabIcon.getWidth() / 2;
                if (EmojiPanel.this.tabHolders != null) {
                    EmojiPanel.this.tabHolders.get(EmojiPanel.this.tabHolders.size() - 1).icon.getGlobalVisibleRect(EmojiPanel.this.tmpRectA);
                }

                int pointerEndX = EmojiPanel.this.tmpRectA.left - EmojiPanel.this.tmpRectB.left + firstTabIcon.getWidth() / 2;
                float iconWidth = (float) firstTabIcon.getDrawable().getIntrinsicWidth();
                float iconHeight = (float) firstTabIcon.getDrawable().getIntrinsicHeight();
                iconWidth *= 0.6F;
                iconHeight *= 0.6F;
                int imageWidth = (int) Math.sqrt(iconWidth * iconWidth + iconHeight * iconHeight);
                if (defaultSize >= imageWidth) {
                    defaultSize = imageWidth;
                }

                if (EmojiPanel.this.tabPointer != null) {
                    EmojiPanel.this.tabPointer.configure(defaultSize, (float) pointerStartX, (float) pointerEndX);
                }

                if (EmojiPanel.this.activity != null && EmojiPanel.this.provider != null) {
                    // Restores the stored category, index 1 when none is stored, and scrolls to
                    // its saved position.
                    EmojiPanel.this.selectType(PrefUtils.getIntPref(EmojiPanel.this.activity, EmojiPanel.this.provider.getCurTypeKey(), 1), true, true);
                }

            }
        });
        this.initHeaders();
        this.unlockContainer = (LinearLayout) this.activity.findViewById(R.id.share_to_unlock_container);
        // The unlock overlay gets the list's height; its left edge and width are set later by
        // updateUnlockView.
        this.unlockContainer.getLayoutParams().height = this.listHeight;
    }

    /**
     * Only when PurchaseConfig.testFlag is set and sharing has not succeeded: reports whether the
     * centre of touchRect falls inside the unlock overlay's global rect, edges included, and
     * mirrors that in showUnlockPanel. Otherwise it returns false and leaves showUnlockPanel as it
     * was.
     */
    private boolean checkUnlockTouch() {
        boolean bShowUnlockPanel = false;
        if (PurchaseConfig.testFlag && !IuvApplication.shareSuccess) {
            this.emojiAdapter.getItemPadding();
            Rect shareRect = new Rect();
            this.unlockContainer.getGlobalVisibleRect(shareRect);
            float left = (float) shareRect.left;
            float right = (float) shareRect.right;
            float top = (float) shareRect.top;
            float bottom = (float) shareRect.bottom;
            if (!((float) this.touchRect.centerX() < left) && !((float) this.touchRect.centerX() > right) && !((float) this.touchRect.centerY() < top) && !((float) this.touchRect.centerY() > bottom)) {
                this.showUnlockPanel = true;
                bShowUnlockPanel = true;
            } else {
                this.showUnlockPanel = false;
            }
        }

        return bShowUnlockPanel;
    }

    /**
     * Under testFlag, hides the overlay (8 is View.GONE) after a successful share, otherwise makes
     * it visible (0 is View.VISIBLE) and stretches it from the computed left edge to the
     * callback's right edge.
     */
    private void updateUnlockView() {
        if (PurchaseConfig.testFlag) {
            if (IuvApplication.shareSuccess) {
                this.unlockContainer.setVisibility(8);
            } else {
                if (this.unlockContainer.getVisibility() != 0) {
                    this.unlockContainer.setVisibility(0);
                }

                int leftMargin = this.computeUnlockLeft();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.unlockContainer.getLayoutParams();
                params.leftMargin = leftMargin;
                params.width = this.callback.getWidth() - leftMargin;
                this.unlockContainer.setLayoutParams(params);
            }
        }

    }

    /**
     * Returns the overlay's left edge in px from the first locked position, one full column
     * (rowCount items) after the start of category 1. Example: category 1 starting at 120 with 5
     * rows locks from 125; with first visible position 110 that is child index 15.
     */
    private int computeUnlockLeft() {
        int nUnlockIndex1 = this.emojiAdapter.getCategoryStarts()[1] + this.rowCount * 1;
        int itemPaddingLeft = this.emojiAdapter.getItemPadding();
        int firstVisibleItemPosition = this.gridLayoutManager.findFirstVisibleItemPosition();
        int visibleItemCount = this.gridLayoutManager.findLastVisibleItemPosition() - firstVisibleItemPosition;
        int lockChildIndex = nUnlockIndex1 - firstVisibleItemPosition;
        int unlockLeft;
        // A locked position already scrolled off to the left puts the overlay at 0, covering the
        // whole width.
        if (lockChildIndex >= 0) {
            String errMsg;
            // Past the visible range the overlay starts at the callback's width, leaving it no
            // width, and the case is reported as an analytics event.
            if (lockChildIndex >= visibleItemCount) {
                errMsg = "分享解锁-不可见： lockChildIndex=" + lockChildIndex + ", firstVisibleItemPosition=" + firstVisibleItemPosition + ", visibleItemCount=" + visibleItemCount;
                AnalyticsHelper.trackEventWithLabel(this.activity, "debug", errMsg);
                unlockLeft = this.callback.getWidth();
            } else {
                View child = this.recyclerView.getChildAt(lockChildIndex);
                if (child != null && this.recyclerView.getChildViewHolder(child) != null) {
                    EmojiGridAdapter.EmojiViewHolder emojiHolder = (EmojiGridAdapter.EmojiViewHolder) this.recyclerView.getChildViewHolder(child);
                    // Otherwise the overlay starts at the left of that cell's image, less the item
                    // padding.
                    unlockLeft = emojiHolder.imageView.getLeft() - itemPaddingLeft;
                } else {
                    errMsg = "分享解锁-异常： lockChildIndex=" + lockChildIndex + ", firstVisibleItemPosition=" + firstVisibleItemPosition + ", visibleItemCount=" + visibleItemCount;
                    AnalyticsHelper.trackEventWithLabel(this.activity, "debug", errMsg);
                    unlockLeft = this.callback.getWidth();
                }
            }
        } else {
            unlockLeft = 0;
        }

        return unlockLeft;
    }

    /**
     * Binds the tab bar: tabGameView draws the pointer pill, a GestureDetector turns scrolls and
     * taps on the tab controller into pointer drags and category selection, and the controller's
     * touch listener settles the category when the finger lifts.
     */
    private void initTabGestures() {
        this.tabGameView = (TabGameView) this.activity.findViewById(R.id.emoji_tab_game_view);
        this.tabGameView.getPaint().setAntiAlias(true);
        this.tabPointer = new ExpandingPill();
        this.tabGameView.addItem(this.tabPointer);
        final GestureDetector detector = new GestureDetector(this.activity, new GestureDetector.OnGestureListener() {
            // A tab-bar press stops list scrolling and marks the tab bar as scrolling; returning
            // true lets the detector report the scroll and tap that follow.
            @Override
            public boolean onDown(MotionEvent e) {
                EmojiPanel.this.recyclerView.stopScroll();
                EmojiPanel.this.isTabScrolling = true;
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            // While the pointer is expanded, the scroll drags the grid directly; otherwise the
            // scroll expands the pointer once it passes over a tab icon and marks every tab
            // selected. With the pointer expanded the loop ends on its first pass.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean gestureTriggered = false;
                float x = e2.getX();
                float y = e2.getY();

                int nNewItemPos;
                for (int i = 0; i < EmojiPanel.this.tabHolders.size(); ++i) {
                    if (EmojiPanel.this.tabPointer.isExpanded()) {
                        // map the finger position along the tab bar to an item position
                        nNewItemPos = (int) ((float) EmojiPanel.this.emojiAdapter.getItemCount() * x / ((float) EmojiPanel.this.tabGameView.getWidth() * 1.0F));
                        // Example: 1000 items, a tab bar 800 px wide and finger x = 200 give 1000
                        // * 200 / 800 = 250; an x outside the bar is clamped to the first or last
                        // item.
                        if (nNewItemPos < 0) {
                            nNewItemPos = 0;
                        } else if (nNewItemPos > EmojiPanel.this.emojiAdapter.getItemCount() - 1) {
                            nNewItemPos = EmojiPanel.this.emojiAdapter.getItemCount() - 1;
                        }

                        EmojiPanel.this.gridLayoutManager.scrollToPositionWithOffset(nNewItemPos, 0);
                        gestureTriggered = true;
                        break;
                    }

                    ImageView ivIcon = (EmojiPanel.this.tabHolders.get(i)).icon;
                    // Mode 0 expands the pointer at this icon's centre when x is within its
                    // horizontal span.
                    if (EmojiPanel.this.hitTestTab(0, ivIcon, x, y)) {
                        EmojiPanel.this.highlightTab(-1, true);
                        gestureTriggered = true;
                        break;
                    }
                }

                return gestureTriggered;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                boolean gestureTriggered = false;
                float x = event.getX();
                float y = event.getY();

                for (int i = 0; i < EmojiPanel.this.tabHolders.size(); ++i) {
                    ImageView ivIcon = (EmojiPanel.this.tabHolders.get(i)).icon;
                    // Mode 3 only tests whether x is within the icon's span; the hit tab becomes
                    // the category, scrolled to its saved position, and the tab bar is marked
                    // scrolling for a second.
                    if (EmojiPanel.this.hitTestTab(3, ivIcon, x, y)) {
                        EmojiPanel.this.recyclerView.stopScroll();
                        EmojiPanel.this.selectType(i, true, true);
                        EmojiPanel.this.scheduleClearScroll();
                        gestureTriggered = true;
                        break;
                    }
                }

                return gestureTriggered;
            }
        });
        // On up or cancel this ends a pointer drag: the category under the grid's first visible
        // item is selected without a scroll, its tab highlighted and the pointer collapsed onto
        // it. The switch falls through, so every event, these included, also goes to the gesture
        // detector.
        this.activity.findViewById(R.id.emoji_tab_controler).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        EmojiPanel.this.isTabScrolling = false;
                        if (EmojiPanel.this.tabPointer.isExpanded()) {
                            int downRecyclerPos = EmojiPanel.this.gridLayoutManager.findFirstVisibleItemPosition();
                            int selectedTabIndex = EmojiPanel.this.emojiAdapter.getCategoryIndex(downRecyclerPos);
                            ImageView ivIcon = (EmojiPanel.this.tabHolders.get(selectedTabIndex)).icon;
                            EmojiPanel.this.hitTestTab(1, ivIcon, event.getX(), event.getY());
                            EmojiPanel.this.selectType(selectedTabIndex, false, false);
                            EmojiPanel.this.highlightTab(selectedTabIndex, false);
                        }
                    default:
                        return detector.onTouchEvent(event);
                }
            }
        });
    }

    /**
     * Updates the tabs' selected state: -1 selects every icon, any other index selects only that
     * tab and changes only icons whose state differs. With animation and a real index, the pointer
     * moves to the centre of the chosen icon, measured relative to tabGameView.
     */
    void highlightTab(int selectedTabIndex, boolean bAnimation) {
        for (int i = 0; i < this.tabHolders.size(); ++i) {
            if (selectedTabIndex == -1) {
                (this.tabHolders.get(i)).icon.setSelected(true);
            } else if ((this.tabHolders.get(i)).icon.isSelected() != (i == selectedTabIndex)) {
                (this.tabHolders.get(i)).icon.setSelected(i == selectedTabIndex);
            }
        }

        if (bAnimation && selectedTabIndex >= 0) {
            ImageView ivIcon = (this.tabHolders.get(selectedTabIndex)).icon;
            ivIcon.getGlobalVisibleRect(this.tmpRectA);
            this.tabGameView.getGlobalVisibleRect(this.tmpRectB);
            int txPos = this.tmpRectA.left - this.tmpRectB.left + ivIcon.getWidth() / 2;
            int tyPos = this.tmpRectA.top - this.tmpRectB.top + ivIcon.getHeight() / 2;
            this.tabPointer.setPos(txPos, tyPos);
        }

    }

    /**
     * Records the emoji in the provider's recent list; called after the callback accepts an input.
     */
    public void selectSkin(EmojiNode emoji) {
        this.provider.addRecent(emoji);
    }

    /**
     * Sets a header's text and measures it for layoutHeaders. With a subtitle, every
     * emoji_header_and string in the title is replaced by emoji_header_replace_and, and the and
     * string plus the subtitle are appended. headerWidth is the text width in px and headerHeight
     * the font's bottom minus top.
     */
    void bindHeader(TabHolder holder, int i) {
        String title = this.activity.getString(holder.titleRes);
        String subTitle;
        if (holder.subtitleRes != 0) {
            title = title.replace(this.activity.getString(R.string.emoji_header_and), this.activity.getString(R.string.emoji_header_replace_and));
            subTitle = this.activity.getString(R.string.emoji_header_and);
            title = title + subTitle;
            title = title + this.activity.getString(holder.subtitleRes);
        }

        holder.header.setText(title);
        Paint paint = holder.header.getPaint();
        holder.headerWidth = paint.measureText(title);
        Paint.FontMetrics fm = paint.getFontMetrics();
        holder.headerHeight = fm.bottom - fm.top;
    }

    /**
     * Posting defers the refresh to the grid's UI thread; the adapter is checked again inside
     * because release may have dropped it before the runnable runs.
     */
    @Override
    public void onCleared() {
        if (this.emojiAdapter != null && this.recyclerView != null) {
            this.recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (EmojiPanel.this.emojiAdapter != null) {
                        EmojiPanel.this.emojiAdapter.refreshItems();
                    }

                }
            });
        }

    }

    @Override
    public void onLoadEnd(EmojiProvider provider) {

    }

    @Override
    public void onLoadStart(EmojiProvider provider) {

    }

    /**
     * Host contract: getHeight sizes the list in initViews, getWidth bounds the unlock overlay,
     * onDeleteTick fires per delete step, onStyleChanged after a new style is saved, and
     * onUnlockRequired when a touch on the overlay ends.
     */
    public interface EmojiPanelCallback {
        int getHeight();

        int getWidth();

        void onDeleteTick();

        void onStyleChanged();

        /**
         * Receives the variant's code and the cell's global rect; true means the emoji was taken,
         * and it then goes to recents.
         */
        boolean inputEmoji(String unicode, Rect rect);

        void onUnlockRequired();
    }

    /**
     * Per-category tab state: string resource ids for the header title and subtitle (a 0 subtitle
     * means none), the tab icon, the header TextView, and the header text's measured width and
     * height in px.
     */
    class TabHolder {
        public int titleRes;
        public int subtitleRes;
        ImageView icon;
        TextView header;
        float headerWidth;
        float headerHeight;

        TabHolder() {
        }
    }

    /**
     * Tests a position against a tab icon, both relative to tabGameView, checking x only, within
     * (left, left + width]. Mode 0 expands the pointer at the icon's centre on a hit, mode 1
     * collapses it onto that centre and always returns false, mode 3 is a plain hit test, and any
     * other mode returns false.
     */
    boolean hitTestTab(int testMode, View child, float x, float y) {
        child.getGlobalVisibleRect(this.tmpRectA);
        this.tabGameView.getGlobalVisibleRect(this.tmpRectB);
        int cx = this.tmpRectA.left - this.tmpRectB.left;
        int cy = this.tmpRectA.top - this.tmpRectB.top;
        int cwidth = child.getWidth();
        int cheight = child.getHeight();
        int pointerX = cx + cwidth / 2;
        int pointerY = cy + cheight / 2;
        if (testMode == 0) {
            if (x > (float) cx && x <= (float) (cx + cwidth)) {
                this.tabPointer.expand(pointerX, pointerY);
                return true;
            }
        } else if (testMode == 1) {
            this.tabPointer.collapse(pointerX, pointerY);
        } else if (testMode == 3 && x > (float) cx && x <= (float) (cx + cwidth)) {
            return true;
        }

        return false;
    }

    Context getContext() {
        return this.activity;
    }

    /**
     * Loads each tab icon from the mipmap named by its category, sets the pointer circle colour
     * and the adapter's highlight, then redraws the grid; tabHolders must not outnumber the
     * provider's pages.
     */
    void refreshTabIcons() {
        for (int i = 0; i < this.tabHolders.size(); ++i) {
            TabHolder holder = this.tabHolders.get(i);
            EmojiCategory c = this.provider.getPages().get(i);
            Drawable d = ResourceUtils.getMipmapDrawable(this.activity, c.iconName);
            holder.icon.setImageDrawable(d);
        }

        this.tabGameView.setColor(ContextCompat.getColor(this.activity, R.color.emoji_circle_bg));
        this.emojiAdapter.setHighlight(-16777216);
        this.emojiAdapter.refreshItems();
    }

    public void updateSkinType() {
        this.provider.saveRecent(this.activity);
    }

    /**
     * A missing provider, as after release, counts as loading, so the touch and scroll handlers
     * ignore events.
     */
    public boolean isLoading() {
        return this.provider == null ? true : this.provider.isInProgress();
    }

    /**
     * Removes tab views left by an earlier call, then adds one equal-weight ImageView per page
     * with its index as tag. The icons are disabled, and a disabled view performs no clicks, so
     * their click listeners act only if the icons are enabled again; otherwise tab selection comes
     * through the tab-bar gestures.
     */
    void createTabs() {
        this.tabHolders = new ArrayList<>(this.provider.getPages().size());
        SecurePrefs.removeChildrenById(this.tabsContainer, R.id.emoji_tab);

        for (int i = 0; i < this.provider.getPages().size(); ++i) {
            EmojiCategory c = this.provider.getPages().get(i);
            final ImageView icon = new ImageView(this.activity);
            icon.setId(R.id.emoji_tab);
            icon.setScaleType(ImageView.ScaleType.CENTER);
            this.tabsContainer.addView(icon, this.tabLayoutParams);
            icon.setTag(i);
            icon.setEnabled(false);
            this.tabHolders.add(new TabHolder());
            TabHolder holder = this.tabHolders.get(this.tabHolders.size() - 1);
            // Title and subtitle ids are looked up from the category's typeName and title as
            // string resource names.
            holder.titleRes = ResourceUtils.getResourceId(this.activity, c.typeName, "string");
            holder.subtitleRes = ResourceUtils.getResourceId(this.activity, c.title, "string");
            holder.icon = icon;
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EmojiPanel.this.selectType((Integer) icon.getTag(), true, true);
                }
            });
        }

    }

    /**
     * Registers the pre-draw header layout, then creates the header views, which exist by the time
     * the runnable runs at the first draw.
     */
    void initHeaders() {
        PreDrawHelper.runOnPreDraw(this.recyclerView, false, new Runnable() {
            @Override
            public void run() {
                EmojiPanel.this.layoutHeaders();
            }
        });
        this.headerContainer = (FrameLayout) this.activity.findViewById(R.id.emoji_header);
        this.createHeaderViews();
    }

    /**
     * Replaces any header views from an earlier call with one hidden header per tab; layoutHeaders
     * shows the visible ones.
     */
    void createHeaderViews() {
        SecurePrefs.removeChildrenById(this.headerContainer, R.id.emoji_header);

        for (int i = 0; i < this.tabHolders.size(); ++i) {
            TabHolder holder = this.tabHolders.get(i);
            holder.header = (TextView) LayoutInflater.from(this.activity).inflate(R.layout.emoji_header, this.headerContainer, false);
            this.bindHeader(holder, i);
            holder.header.setVisibility(View.GONE);
            holder.header.setId(R.id.emoji_header);
            this.headerContainer.addView(holder.header, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }

    }

    /**
     * Places the header of each category that overlaps the visible range. A header starts at its
     * category's first visible cell, but no further left than the grid's left plus twice the
     * padding, so a category whose start has scrolled away keeps its header at the left. It is
     * pushed left to end inside the category's last visible cell and centred vertically in the
     * header strip. Finally the unlock overlay is repositioned for the same scroll position.
     */
    void layoutHeaders() {
        int firstVisibleItemPosition = this.gridLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = this.gridLayoutManager.findLastVisibleItemPosition();
        int firstVisibleTabIndex = Integer.MAX_VALUE;
        int lastVisibleTabIndex = Integer.MAX_VALUE;
        int[] categoryStarts = this.emojiAdapter.getCategoryStarts();
        int itemPaddingLeft = this.emojiAdapter.getItemPadding();
        int defaultMargin = this.recyclerView.getLeft() + itemPaddingLeft * 2;
        int itemCount = 0;

        for (int i = 0; i < categoryStarts.length; ++i) {
            int categoryStart = categoryStarts[i];
            final TabHolder holder = this.tabHolders.get(i);
            int categoryEnd = this.emojiAdapter.getItemCount();
            // Category bounds are half-open: the end is the next category's start, or the item
            // count for the last category.
            if (i < categoryStarts.length - 1) {
                categoryEnd = categoryStarts[i + 1];
            }

            if (firstVisibleTabIndex == Integer.MAX_VALUE && firstVisibleItemPosition >= categoryStart && firstVisibleItemPosition < categoryEnd) {
                firstVisibleTabIndex = i;
            }

            // If the first visible position matched no category, the category of the last visible
            // position becomes both ends of the range.
            if (lastVisibleTabIndex == Integer.MAX_VALUE && lastVisibleItemPosition >= categoryStart && lastVisibleItemPosition < categoryEnd) {
                if (firstVisibleTabIndex == Integer.MAX_VALUE) {
                    firstVisibleTabIndex = i;
                    lastVisibleTabIndex = i;
                } else {
                    lastVisibleTabIndex = i;
                }
            }

            if (i >= firstVisibleTabIndex && i <= lastVisibleTabIndex) {
                ++itemCount;
                holder.header.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.header.getLayoutParams();
                int categoryStartChildIndex = categoryStart - firstVisibleItemPosition;
                int startPos;
                // Only children before the last visible one are used; a category starting off
                // screen or at the last child gets the default margin.
                if (categoryStartChildIndex >= 0 && categoryStartChildIndex < lastVisibleItemPosition - firstVisibleItemPosition) {
                    startPos = itemPaddingLeft * 2 + this.recyclerView.getChildAt(categoryStartChildIndex).getLeft();
                    if (startPos < defaultMargin) {
                        startPos = defaultMargin;
                    }
                } else {
                    startPos = defaultMargin;
                }

                // The category's last position as a child index; when that child is outside the
                // range used, endPos stays at Integer.MAX_VALUE and no clamp happens.
                int categoryEndChildIndex = categoryEnd - firstVisibleItemPosition - 1;
                int endPos = Integer.MAX_VALUE;
                if (categoryEndChildIndex >= 0 && categoryEndChildIndex < lastVisibleItemPosition - firstVisibleItemPosition) {
                    endPos = this.recyclerView.getChildAt(categoryEndChildIndex).getLeft() + this.recyclerView.getChildAt(categoryEndChildIndex).getWidth() - itemPaddingLeft * 2;
                }

                // keep the header inside its category's last visible column
                if ((float) startPos + holder.headerWidth > (float) endPos) {
                    // Example: startPos 40, headerWidth 120 and endPos 130 give 40 + 120 > 130, so
                    // startPos becomes 10.
                    startPos = (int) ((float) endPos - holder.headerWidth);
                }

                lp.leftMargin = startPos;
                // Example: a 60 px strip and a 36 px text height give a top margin of 12.
                lp.topMargin = (int) (((float) this.headerContainer.getHeight() - holder.headerHeight) / 2.0F);
                holder.header.setLayoutParams(lp);
            } else {
                holder.header.setVisibility(View.GONE);
            }
        }

        this.updateUnlockView();
    }

    /**
     * Marks the tab bar as scrolling now and clears the mark after 1000 ms on the Timer thread,
     * unless the pointer is expanded by then. Each call adds its own task, so an earlier task can
     * clear the mark less than a second after a later call.
     */
    void scheduleClearScroll() {
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (EmojiPanel.this.tabPointer == null || !EmojiPanel.this.tabPointer.isExpanded()) {
                    EmojiPanel.this.isTabScrolling = false;
                }

            }
        }, 1000L);
        this.isTabScrolling = true;
    }

    public int getRowCount() {
        return this.rowCount;
    }

    /**
     * Tears the panel down in order: the timer is cancelled, the current category's position and
     * the recent list are saved while activity, provider and grid still exist, then views and
     * references are dropped. The panel cannot be used afterwards; scheduling on the cancelled
     * Timer throws IllegalStateException.
     */
    public void release() {
        this.timer.cancel();
        this.saveCurrentPosition(this.currentType, true);
        this.updateSkinType();
        if (this.emojiAdapter != null) {
            this.emojiAdapter.release();
            this.emojiAdapter = null;
        }

        if (this.tabGameView != null) {
            this.tabGameView.clearItems();
            this.tabGameView = null;
        }

        if (this.activity != null) {
            this.activity = null;
        }

        if (this.tabHolders != null) {
            for (int i = 0; i < this.tabHolders.size(); ++i) {
                this.tabHolders.get(i).icon = null;
                this.tabHolders.get(i).header = null;
            }

            this.tabHolders.clear();
            this.tabHolders = null;
        }

        if (this.provider != null) {
            this.provider = null;
        }

        this.recyclerView.setAdapter(null);
        this.recyclerView = null;
        this.callback = null;
        this.listContainer = null;
        this.tabsWrapper = null;
    }

    static {
        // The shared style stays null until the first panel's constructor loads it.
        selectedStateAttrs = new int[]{android.R.attr.state_selected};
        currentStyle = null;
    }
}

/*
 * Lays out emoji items left to right on at most two lines. It flies each new item in along a curve
 * and fades out items the user taps. placeEmoji appends at a running cursor, wrapping once, and
 * when the second line is full it shrinks every item and calls relayout. A tap queues the item in
 * touchedItems, and removeTouched fades it out. When the fade ends, the item leaves the children,
 * the scale grows back toward 1 and the rest slide into place.
 */
package com.talbevel.contacts.emoji.animate;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.android.contacts.test.NeededForReflection;
import com.talbevel.contacts.emoji.EmojiNode;
import com.talbevel.contacts.emoji.EmojiProvider;

import java.util.LinkedList;

public class EmojiFlowLayout extends AnimateGroup {
	AnimateGameView view;
	/**
	 * Cleared at the start of onTouch and selectLast, filled by taps, then faded by removeTouched.
	 */
	LinkedList<AnimateItem> touchedItems = new LinkedList<AnimateItem>();
	/**
	 * Layout order; an item leaves this list as soon as its fade starts but stays among children
	 * until the fade ends.
	 */
	LinkedList<EmojiItem> emojiItems = new LinkedList<EmojiFlowLayout.EmojiItem>();
	float curX = 0; // 当前输出字符的x坐标
	float curY = 0; // 当前输出字符的y坐标
	float marginLeft = 0; // 文本区域的最小左边界坐标，也是每行文本开始的位置
	float gap = 0; // 字符间的间距
	/**
	 * Start of the first line; the second line starts from marginLeft.
	 */
	float firstX = 0;
	/**
	 * Wrapping happens only while this is below 2, which limits the layout to two lines.
	 */
	int lineIndex = 1; // 当前行索引
	int countInLine = 0; // 一行的字符数
	/**
	 * Shared by all emoji items; shrinks on overflow and grows back after removals.
	 */
	float textScale = 1;

	public EmojiFlowLayout( AnimateGameView view) {
		this.view = view;
		// The fade and rise animators only change fields, so the view must keep redrawing itself
		// to show them.
		this.view.setAutoInvalidate(true);
	}

	public int lineHeightOf(TextItem item) {
		// E.g. height 40 gives a step of 38, so the lines overlap slightly.
		return (int) (item.height * 0.95f);
	}

	void applyScale() {
		for (TextItem child : emojiItems) {
			child.setScale(textScale);
		}
	}

	public void setFirstX(float x) {
		if (firstX != x) {
			firstX = x;
			// Moves every item at once, without animation, only when the start really changes.
			relayout(true, false);
		}
		firstX = x;
	}

	public void setMarginLeft(int margin) {
		marginLeft = margin;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
	}

	final Rect viewRect = new Rect();
	final Rect visibleRect = new Rect();

	public void placeEmoji(Rect globalRect, String string, Drawable drawable,
			boolean showDivider) {
		EmojiItem text = new EmojiItem();
		text.setAnchor(0, 0);
		addChild(text);
		Log.e("动画", "moveEmoji:  mCurTextScale=" + textScale + ", curX=" + curX
				+ ", mFirstX=" + firstX + ", mMarginLeft=" + marginLeft);
		text.setTextSize(textSize);
		text.setText(string);
		// Narrow items are widened to a square so each slot is at least as wide as it is tall.
		if (text.width < text.height) {
			text.width = text.height;
		}
		if (drawable != null) {
			// mutate gives this item its own drawable state, so the alpha and bounds set later
			// stay local.
			text.setDrawable(drawable.mutate());
		}
		text.setScale(textScale);
		// Three cases: room on this line; no room on the first line, which wraps; no room on the
		// second line, which shrinks everything.
		if (lineIndex < 2 || curX + text.width * text.scale <= width) {
			if (curX + text.width * text.scale > width && lineIndex < 2) {
				curY += lineHeightOf(text);
				curX = marginLeft
						+ text.width * text.scale * text.anchorX;
				lineIndex++;
				countInLine = 0;
			}
		} else if (emojiItems.size() > 0 && countInLine > 0) {
			// For n items on the line the scale is multiplied by n/(n+2), e.g. 4 items give 4/6,
			// about 0.67.
			float per = countInLine
					/ (1.0f * countInLine + 2);
			textScale *= per;
			applyScale();
			// Passing all as false skips the newest item, already last in emojiItems, and leaves
			// curX just after the one before it.
			relayout(false, globalRect != null);
			Log.e("动画", "调整mCurTextScale=" + textScale + ", curX=" + curX
					+ ", width=" + width);
		}
		// Size 1 means this item is the only one, so it always starts at firstX.
		if (emojiItems.size() == 1) {
			curX = firstX;
		}
		curX += gap;
		if (globalRect != null) {
			// The item starts over the source rectangle and flies to the cursor; without one it
			// appears there at once.
			text.flyFrom(globalRect, string, showDivider, posX, posY, curX, curY);
		} else {
			text.setPos(curX, curY);
		}
		countInLine++;
		curX += text.width * text.scale;
	}

	@Override
	void addChild(AnimateItem item) {
		super.addChild(item);
		if (item instanceof EmojiItem) {
			emojiItems.add((EmojiItem) item);
		}
	}
	/**
	 * Rebuilds each item's drawable from its text; items the provider has no name for, or all
	 * items when it is unsupported, keep a null drawable and draw as text. One EmojiNode is reused
	 * for every lookup.
	 */
	public void loadIcons(EmojiProvider emojiProvider, Context context) {
		if (context != null) {
			EmojiNode emojiNode = new EmojiNode(null, null);
			for (EmojiItem emoji : emojiItems) {
				emoji.drawable = null;
				if (emojiProvider.isSupported()) {
					emojiNode.resId = 0;
					String path = emojiProvider.getNameForCode(emoji.getText());
					if (path != null) {
						emojiNode.path = path;
						emojiNode.code = emoji.getText();
						emoji.setDrawable(emojiProvider.getEmojiDrawable(
								context, emojiNode).drawable);
					}
				}
			}
		}
	}

	/**
	 * Walks emojiItems from firstX using the same single-wrap rule as placeEmoji. When all is
	 * false the last item is skipped, so the cursor ends ready for it. Items already in place are
	 * not moved again.
	 */
	void relayout(boolean all, boolean animate) {
		curY = 0;
		lineIndex = 1;
		countInLine = 0;
		int index = 0;
		for (EmojiItem item : emojiItems) {
			if (index == 0) {
				curX = firstX;
			}
			if (all || index != emojiItems.size() - 1) {
				if (item.posX != curX || item.posY != curY) {
					if (animate) {
						item.animateTo(curX, curY);
					} else {
						item.setPos(curX, curY);
					}
				}
				curX += item.width * item.scale + gap;
				countInLine++;
				// Wraps after placing when a next item of this size would overflow.
				if (curX + item.width * item.scale > width && lineIndex < 2) {
					curY += lineHeightOf(item);
					curX = marginLeft + item.width * item.anchorX * item.scale;
					lineIndex++;
					countInLine = 0;
				}
			} else {
				break;
			}
			index++;
		}
	}

	@Override
	public boolean onTouch(float x, float y, int action) {
		// Clearing first means only taps from this event get removed, after the group has visited
		// every child.
		touchedItems.clear();
		boolean ret = super.onTouch(x, y, action);
		removeTouched();
		return ret;
	}

	/**
	 * Skips empty texts; a count of 0 or less still takes one item, because the check comes after
	 * appending.
	 */
	public String textOfFirst(int count) {
		StringBuilder res = new StringBuilder();
		int i = 0;
		for (TextItem text : emojiItems) {
			if (!TextUtils.isEmpty(text.getText())) {
				res.append(text.getText());
				i++;
				if (i >= count) {
					break;
				}
			}
		}
		return res.toString();
	}

	public void selectLast() {
		if (emojiItems == null || emojiItems.size() == 0) {
			return;
		}
		touchedItems.clear();
		// Treats the last item as tapped, so it fades out the same way.
		touchedItems.add(emojiItems.getLast());
		removeTouched();
	}

	float textSize = 0;

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	/**
	 * Drops every item at once, with no fade; textScale is left unchanged.
	 */
	public void reset() {
		emojiItems.clear();
		if (children != null) {
			children.clear();
		}
		lineIndex = 1;
		countInLine = 0;
		curX = firstX;
		curY = 0;
	}

	/**
	 * Draws a Drawable instead of text when it has one. It animates three ways: a curved fly-in, a
	 * straight slide on relayout, and a rise with a fade on removal.
	 */
	class EmojiItem extends TextItem {
		private ObjectAnimator fadeAnimator;
		private ObjectAnimator moveYAnimator;
		private ObjectAnimator orderAnimator;
		private Drawable drawable;
		boolean selected = false;
		PathMeasure pathMeasure = new PathMeasure();
		float pathLength = 0;
		final Path path = new Path();

		/**
		 * Drives setEmojiMovePercentage from 0 to 1 over 500 ms along path.
		 */
		final ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(this,
				"emojiMovePercentage", 0f, 1f);
		{
			moveAnimator.setDuration(500);
		}

		void fadeOut() {
			if (fadeAnimator == null) {
				fadeAnimator = ObjectAnimator.ofInt(this, "alpha", 255, 0);
				fadeAnimator.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Leaving children only after the fade keeps the item visible while it
						// fades; it already left emojiItems in removeTouched.
						removeChild(EmojiItem.this);
						if (textScale < 1) {
							// Grows by (n+0.3)/n up to 1, e.g. scale 0.5 with 3 items becomes
							// 0.55.
							textScale *= (countInLine + 0.3f)
									/ (countInLine * 1);
							if (textScale > 1) {
								textScale = 1;
							}
							applyScale();
						}
						relayout(true, true);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			}
			if (moveYAnimator == null) {
				moveYAnimator = new ObjectAnimator();
				moveYAnimator.setTarget(this);
				moveYAnimator.setPropertyName("y");
			}
			// The range is read from the current posY on each call, so the rise is always half a
			// height.
			moveYAnimator.setFloatValues(posY, posY - height / 2);
			moveYAnimator.setDuration(500);
			moveYAnimator.start();

			fadeAnimator.setDuration(500);
			fadeAnimator.start();

			// Stops a fly-in still running so it cannot move the item while it fades.
			moveAnimator.cancel();
		}

		/**
		 * Slides straight to (x, y) with a decelerating 500 ms animator, returning before the
		 * start if the item is already there. It shares path and pathMeasure with the fly-in, so a
		 * running fly-in is cancelled first.
		 */
		public void animateTo(float x, float y) {
			if (moveAnimator.isRunning()) {
				moveAnimator.cancel();
			}
			if (orderAnimator == null) {
				orderAnimator = ObjectAnimator.ofFloat(this,
						"emojiOrderPercentage", 0f, 1f);
			}
			orderAnimator.setDuration(500);
			orderAnimator.setInterpolator(new DecelerateInterpolator());
			path.reset();
			path.moveTo(posX, posY);
			path.lineTo(x, y);
			pathMeasure.setPath(path, false);
			pathLength = pathMeasure.getLength();
			if (pathLength <= 0.0f) {
				return;
			}

			// The fly-in tilts the item along its curve; the slide keeps it upright.
			setRotate(0);
			orderAnimator.start();
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			if (drawable == null) {
				super.draw(canvas, paint);
			} else {
				drawable.setAlpha(alpha);
				canvas.save();
				canvas.rotate(rotation, posX, posY);
				canvas.scale(scale, scale, posX, posY);
				canvas.translate(posX - width * anchorX,
						posY - height * (1 - anchorY));
				drawable.draw(canvas);
				canvas.restore();
			}
		}

		/**
		 * Builds a path in group coordinates from the centre of a screen rectangle to (endX,
		 * endY). visibleRect converts screen coordinates to view ones, and startX, startY convert
		 * view coordinates to group ones. The first curve bends toward a point half the
		 * rectangle's height above the start; the second bends through a point half the item's
		 * height below the end.
		 */
		void flyFrom(Rect globalRect, String drawableKey, boolean showDivider,
				float startX, float startY, float endX, float endY) {
			path.reset();
			view.getGlobalVisibleRect(visibleRect);
			viewRect.set(globalRect);
			float destX = viewRect.right - viewRect.left;
			float destY = viewRect.bottom - viewRect.top;
			// E.g. rect left 200 and width 100, visible left 0, startX 50, width 40, scale 1: 200
			// + 50 - 50 - 20 = 180.
			destX = (viewRect.left - visibleRect.left) + destX * 0.5f - startX
					- width * 0.5f * scale;
			destY = (viewRect.top - visibleRect.top) + destY * 0.5f - startY
					+ height * 0.5f * scale;
			float midX = destX;
			float midY = destY - (viewRect.bottom - viewRect.top) * 0.5f;
			float jumpY = endY + height * 0.5f;
			setPos(destX, destY);
			path.moveTo(destX, destY);
			path.quadTo(midX, midY, (midX + endX) * 0.5f,
					(jumpY + midY) * 0.5f);
			path.quadTo(endX, jumpY, endX, endY);
			pathMeasure.setPath(path, false);
			pathLength = pathMeasure.getLength();
			if (pathLength <= 0.0f) {
				pathLength = 1.0f;
			}
			moveAnimator.setPropertyName("emojiMovePercentage");
			if (moveAnimator.isRunning()) {
				moveAnimator.cancel();
			}
			moveAnimator.start();
		}

		/**
		 * Fits the drawable to the text height while keeping its aspect ratio and uses its width;
		 * e.g. 64 wide by 32 tall at height 40 gets width 80. Height must already be set by
		 * setTextSize.
		 */
		public void setDrawable(Drawable emoji) {
			drawable = emoji;
			if (drawable != null) {
				int emojiHeight = drawable.getIntrinsicHeight();
				int emojiWidth = drawable.getIntrinsicWidth();
				drawable.setBounds(0, (int) bottom / 2,
						(int) (height / (emojiHeight * 1.0f) * (emojiWidth * 1.0f)),
						(int) (height + bottom / 2.0f));
				width = drawable.getBounds().width();
			}
		}

		@Override
		public void setText(String text) {
			super.setText(text);
			// Setting text drops the drawable, so callers set the drawable after the text.
			drawable = null;
		}

		public EmojiItem() {
		}

		/**
		 * 事件处理函数。
		 *
		 * @param x
		 *            触屏x位置。
		 * @param y
		 *            触屏y位置
		 * @param action
		 *            动作
		 *
		 */
		@Override
		public boolean onTouch(float x, float y, int action) {
			super.onTouch(x, y, action);
			// DOWN is claimed so the gesture keeps coming; UP queues the item once, and selected
			// blocks a second queueing.
			switch (action) {
			case MotionEvent.ACTION_UP:
				if (!selected) {
					touchedItems.add(this);
					selected = true;
					return true;
				}
				return false;
			case MotionEvent.ACTION_DOWN:
				return true;
			}
			return false;
		}

		@NeededForReflection
		void setEmojiMovePercentage(float p) {
			// Moves to fraction p of the path; adding 90 degrees to the tangent angle points the
			// item's top along the travel, e.g. heading right gives 90.
			pathMeasure.getPosTan(pathLength * p, tanPos, tanVector);
			double degree = Math.atan2(tanVector[1], tanVector[0]) * 180.0
					/ Math.PI;
			degree = 90 + degree;
			setPos(tanPos[0], tanPos[1]);
			setRotate((float) degree);
			view.invalidate();
		}

		@NeededForReflection
		void setEmojiOrderPercentage(float p) {
			// Same walk as the fly-in but with no turning; used by animateTo.
			pathMeasure.getPosTan(pathLength * p, tanPos, tanVector);
			setPos(tanPos[0], tanPos[1]);
			view.invalidate();
		}
	}

	/**
	 * Scratch output for getPosTan; every setter reads it right after filling it.
	 */
	final float[] tanPos = new float[2];
	final float[] tanVector = new float[2];

	public void removeTouched() {
		for (AnimateItem touch : touchedItems) {
			if (!(touch instanceof EmojiItem)) {
				continue;
			}
			EmojiItem emoji = (EmojiItem) touch;
			emoji.fadeOut();
		}
		// Removed at once, so getText, getCount and layout ignore items that are still fading.
		emojiItems.removeAll(touchedItems);
	}

	public String getText() {
		StringBuilder res = new StringBuilder();
		for (TextItem text : emojiItems) {
			if (!TextUtils.isEmpty(text.getText())) {
				res.append(text.getText());
			}
		}
		return res.toString();
	}

	public int getCount() {
		return emojiItems.size();
	}
}

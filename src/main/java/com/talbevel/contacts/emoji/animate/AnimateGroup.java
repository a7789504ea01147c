/*
 * An item that contains children and draws them inside its own translated and scaled frame. It
 * forwards a touch only to children whose scaled box holds the point. The list is created on the
 * first addChild, so a group without children draws nothing and claims no touch.
 */
package com.talbevel.contacts.emoji.animate;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.LinkedList;

public class AnimateGroup extends AnimateItem {
	final RectF bounds = new RectF();
	LinkedList<AnimateItem> children = null;

	@Override
	public void draw(Canvas canvas, Paint paint) {
		if (children != null) {
			super.draw(canvas, paint);
			canvas.save();
			canvas.translate(posX, posY);
			canvas.scale(scale, scale, posX, posY);
			for (AnimateItem item : children) {
				item.draw(canvas, paint);
			}
			canvas.restore();
		}
	}

	void addChild(AnimateItem item) {
		if (children == null) {
			children = new LinkedList<AnimateItem>();
		}
		// The group's paint must already be set, since a TextItem child reads its text size from
		// it.
		item.setPaint(paint);
		children.add(item);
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
		if (children == null) {
			return false;
		}
		boolean ret = false;
		float localX, localY;
		for (AnimateItem item : children) {
			localX = x - item.posX;
			localY = y - item.posY;
			// Child box in group coordinates; e.g. posX 100, width 40, anchorX 0, scale 1 gives
			// left 100, right 140.
			bounds.set(item.posX - item.width * item.anchorX * item.scale,
					item.posY - item.height * (1 - item.anchorY) * item.scale,
					item.posX + item.width * (1 - item.anchorX) * item.scale,
					item.posY - item.height * (1 - item.anchorY) * item.scale
							+ item.height * item.scale);
			if (bounds.contains(x, y)) {
				ret = item.onTouch(localX, localY, action) || ret;
			}
		}
		return ret;
	}

	boolean removeChild(AnimateItem item) {
		return children.remove(item);
	}
}

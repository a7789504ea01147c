/*
 * Holds the shared state of one drawn element: position, scale, rotation, anchor, alpha, size and
 * visibility, plus a Paint set by its container. Here draw only writes this item's alpha into that
 * paint, and subclasses call it before they draw, while onTouch claims nothing. The setters are
 * plain stores marked for reflection, so property animators such as "alpha" or "y" can drive them
 * by name.
 */
package com.talbevel.contacts.emoji.animate;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.android.contacts.test.NeededForReflection;

public abstract class AnimateItem {
	protected float posX;
	protected float posY;
	// scale用来控制文字显示的大小
	protected float scale;
	// 旋转角度
	protected float rotation;
	// anchorX表示锚定点，anchorX表示在文字宽度的哪个位置，范围是0.0-1.0之间。
	protected float anchorX = 0.5f;
	// anchorY表示锚定点，anchorY表示在文字高度的哪个位置，范围是0.0-1.0之间。
	protected float anchorY = 0.5f;
	// alpha表示可见度。范围是0到255之间。
	protected int alpha = 255;
	// 绘图的画笔
	protected Paint paint;
	// width表示控件的宽度。
	protected float width;
	// height表示控件的高度。
	protected float height;
	/**
	 * AnimateGameView checks this for top-level items only; AnimateGroup draws its children
	 * without checking it.
	 */
	boolean visible = true;


	AnimateItem() {
		scale = 1;
	}

	/**
	 * 渲染绘图函数。
	 *
	 * @param paint
	 *            绘图的画笔。
	 * @param canvas
	 *            绘图的画板。
	 *
	 */
	public void draw(Canvas canvas, Paint paint) {
		int color = this.paint.getColor();
		// Keeps the RGB bits and replaces the top byte, e.g. 0xFF112233 with alpha 128 becomes
		// 0x80112233. Since the paint is shared, this lasts until the next item sets its own.
		this.paint.setColor((color & 0xFFFFFF) | (alpha << 24));
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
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
	public boolean onTouch(float x, float y, int action) {
		return false;
	}

	@NeededForReflection
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@NeededForReflection
	public void setAnchor(float anchorX, float anchorY) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	@NeededForReflection
	public void setPos(float x, float y) {
		posX = x;
		posY = y;
	}

	@NeededForReflection
	public void setRotate(float angle) {
		rotation = angle;
	}

	@NeededForReflection
	public void setScale(float scale) {
		this.scale = scale;
	}

	@NeededForReflection
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@NeededForReflection
	public void setWidth(float width) {
		this.width = width;
	}

	@NeededForReflection
	public void setX(float x) {
		posX = x;
	}

	@NeededForReflection
	public void setY(float y) {
		posY = y;
	}
}

package com.talbevel.contacts.emoji.animate;

import android.graphics.Canvas;
import android.graphics.Paint;

public class TextItem extends AnimateItem {

	// 控件写的文字。
	private String text;
	private float textSize = 0;
	private float top;
	protected float bottom = 0;

	/**
	 * Changes the text size of the shared paint, sets height to bottom - top from the font
	 * metrics and measures any text set earlier again. A paint must already be set.
	 */
	public void setTextSize(float textSize) {
		this.textSize = textSize;
		paint.setTextSize(this.textSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		bottom = fm.bottom;
		top = fm.top;
		height = bottom - top;
		if (text != null) {
			width = paint.measureText(text);
		}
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
	@Override
	public void draw(Canvas canvas, Paint paint) {
		if (text == null)
			return;
		super.draw(canvas, paint);
		canvas.save();
		canvas.rotate(rotation, posX, posY);
		canvas.scale(scale, scale, posX, posY);
		// The x position is shifted left by anchorX of the width. The baseline is raised by the
		// font's bottom, so posY sits at the anchorY fraction of the height.
		canvas.drawText(text, posX - width * anchorX,
				posY + height * anchorY - bottom, this.paint);
		canvas.restore();
	}

	@Override
	public void setPaint(Paint paint) {
		super.setPaint(paint);
		// Taking a paint also takes its text size and recomputes height.
		setTextSize(paint.getTextSize());
	}

	/**
	 * 设置文字函数。
	 *
	 * @param text
	 *            设置的文字。
	 *
	 */
	public void setText(String text) {
		this.text = text;
		// Width is measured at the paint's current text size.
		width = paint.measureText(this.text);
	}

	public String getText() {
		return text;
	}

}

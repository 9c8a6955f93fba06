package com.caldalio.umabase.ui.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws a one-line text with the given paint. Its bounds are set to the text's size on
 * construction, so it can be used with TextView.setCompoundDrawables directly.
 */
public class TextDrawable extends Drawable {

	private final Paint paint;
	private final String text;
	private final int width;
	private final int height;
	private final int baseline;

	public TextDrawable(Paint paint, String text) {
		this.paint = paint;
		this.text = text;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		this.width = (int) Math.ceil(paint.measureText(text));
		this.height = fm.descent - fm.ascent;
		this.baseline = -fm.ascent;
		setBounds(0, 0, width, height);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawText(text, getBounds().left, getBounds().top + baseline, paint);
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}

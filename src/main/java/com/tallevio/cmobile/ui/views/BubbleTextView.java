/*
 * Holds a text and a color for a custom view, and prepares two bold, anti-aliased fill paints: a
 * white one with a black glow, and an inner one. Each setter triggers a redraw only when the value
 * actually changes.
 */
package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Objects;

public class BubbleTextView extends View {

	private String text = null;
	private int color = 0;
	private Paint outerPaint;
	private Paint innerPaint;
	
	public BubbleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		outerPaint = new Paint();
		outerPaint.setAntiAlias(true);
	    outerPaint.setStyle(Paint.Style.FILL);
	    outerPaint.setTypeface(Typeface.DEFAULT_BOLD);

	    // The inner paint copies the outer paint before white and the shadow are set, so it shares
	    // anti-aliasing, fill and bold type but has neither of them.
	    innerPaint = new Paint(outerPaint);

	    outerPaint.setColor(Color.WHITE);
	    outerPaint.setShadowLayer(10, 0, 0, Color.BLACK);
	}

	public BubbleTextView(Context context) {
		this(context, null);
	}
	
	public void setText(String text) {
		// Objects.equals accepts null on either side, so setting null twice does not redraw.
		if (!Objects.equals(text, this.text)) {
			this.text = text;
			invalidate();
		}
	}
	
	public void setColor(int color) {
		// The colour starts at 0, so setColor(0) on a new view does not invalidate.
		if (color != this.color) {
			this.color = color;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	}
}

/*
 * Draws a round speed display: an outer ring coloured by the current advice, an inner disc, the
 * speed in a digital font over a dim "88" backdrop, and the unit beneath. setSpeed() stores the
 * values, rebuilds the ring paint and requests a redraw. onDraw() recomputes every size from the
 * view's padding, width and height on each call.
 */
package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.ui.utils.ColorUtils;
import com.tallevio.cmobile.utils.Utils;

/**
 * GLOSA speedometer
 */
public class Speedometer extends View {

	private Paint advicePaint;
	private Paint speedometerBackgroundPaint;
	private Paint textPaint;
	private Paint textPlaceholderPaint;
	private Paint unitPaint;
	
	private DisplayMetrics metrics;
	
	/**
	 * Null shows "--" instead of digits.
	 */
	private Double speed = null;
	private Glosa.ADVICE advice = Glosa.ADVICE.UNAVALIABLE;
	
	private Rect bounds = new Rect();
	private Rect unitBounds = new Rect();
	
	public Speedometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		metrics = new DisplayMetrics();
		
		speedometerBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		speedometerBackgroundPaint.setStyle(Paint.Style.FILL);
		speedometerBackgroundPaint.setColor(ColorUtils.getColor(context, R.color.speedometer_background));
		Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/digital.ttf");
		
		textPlaceholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPlaceholderPaint.setTypeface(font);
		textPlaceholderPaint.setTextAlign(Paint.Align.CENTER);
		textPlaceholderPaint.setColor(ColorUtils.getColor(context, R.color.speedometer_placeholder));
		textPaint = new Paint(textPlaceholderPaint);
		textPaint.setColor(ColorUtils.getColor(context, R.color.speedometer_font));
		unitPaint = new Paint(textPaint);
		unitPaint.setTypeface(Typeface.DEFAULT);
		
		initPaints();
		
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
	}
	
	/**
	 * Init speed borrder paint with current advice color
	 */
	private void initPaints() {
		advicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		advicePaint.setStyle(Paint.Style.FILL);
		
		// With no advice or an unavailable one, the ring uses the plain border colour.
		if (advice == null || advice == Glosa.ADVICE.UNAVALIABLE) {
			advicePaint.setColor(ColorUtils.getColor(getContext(), R.color.speedometer_border));
		} else {
			advicePaint.setColor(ColorUtils.fromAdvice(advice));
		}
	}
	
	/**
	 * Set current speed and advice for this speedometer
	 * @param speed		new speed to display
	 * @param advice	new advice state
	 */
	public void setSpeed(Double speed, Glosa.ADVICE advice) {
		boolean needUpdate = false;
    if (this.speed != speed) {
    	this.speed = speed;
    	needUpdate = true;
    }
    if (this.advice != advice) {
    	this.advice = advice;
    	needUpdate = true;
    }
    if (needUpdate) {
    	// The ring paint is rebuilt first because onDraw reads advicePaint directly;
    	// postInvalidate lets this be called from a non-UI thread.
    	initPaints();
    	postInvalidate();
    }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int top = getPaddingTop();
		final int bottom = getHeight() - getPaddingBottom();
		
		final int paddingRight = getPaddingEnd();
		final int paddingLeft = getPaddingStart();
		
		// The circle's radius follows the width, while the text is sized from the height.
		final float radius = (getWidth() - paddingRight - paddingLeft) / 2f;
		final float centerX = paddingLeft + radius;
		
		final float diameter = bottom - top;
		final float centerY = top + diameter / 2f;
		
		canvas.drawCircle(
			centerX, centerY,
			radius,
			advicePaint
		);
		// Inset by 3 dp, which leaves a 3 dp ring in the advice colour.
		canvas.drawCircle(
				centerX, centerY,
				radius - (3 * metrics.density),
				speedometerBackgroundPaint
		);
		
		String displayableSpeed = "--";
		if (speed != null) {
			double speedValue = Utils.convertToLocalSpeed(getContext(), speed);
			displayableSpeed = String.format(Utils.getLocale(getContext()), "%d", (int) speedValue);
		}
		String numberPlaceholder = "188";
		int currentSpeedLength = displayableSpeed.length();
		int placeholderLength = numberPlaceholder.length();
		// The backdrop keeps as many trailing characters of "188" as the speed text has: 57 gives
		// "88", "--" gives "88", 120 gives "188".
		numberPlaceholder = numberPlaceholder.substring(placeholderLength - currentSpeedLength, placeholderLength);
		
		
		float textSize = 50;
		textPlaceholderPaint.setTextSize(textSize);
		// Measured at 50, then scaled so "188" spans 80% of the height: a 200 px height where
		// "188" measures 75 px gives 160 × 50 / 75 ≈ 106.7.
		textSize = diameter * 0.8f * textSize / textPlaceholderPaint.measureText("188");
		textPlaceholderPaint.setTextSize(textSize);
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(numberPlaceholder, 0, numberPlaceholder.length(), bounds);
		// Subtracting the glyph bounds' centre puts the digits' centre on centerY. Both strings
		// are then raised 3 dp, with the speed drawn over its backdrop.
		float adaptedCenterY = centerY - bounds.exactCenterY();
		canvas.drawText(
			numberPlaceholder,
			centerX, adaptedCenterY - (3 * metrics.density),
			textPlaceholderPaint
		);
		canvas.drawText(
			displayableSpeed,
			centerX, adaptedCenterY - (3 * metrics.density),
			textPaint
		);
		
		String unit = Utils.getSpeedUnit(getContext()).toDisplayString();
		unitPaint.setTextSize(textSize / 4);
		unitPaint.getTextBounds(unit, 0, unit.length(), unitBounds);
		// The unit, at a quarter of the digit size, is centred one third of the way from the
		// digits' lower edge to the bottom of the circle.
		adaptedCenterY = centerY + ((radius - (bounds.height() / 2f)) / 3) + (bounds.height() / 2f) - unitBounds.exactCenterY();
		canvas.drawText(
			unit,
			centerX, adaptedCenterY,
			unitPaint
		);
	}
}

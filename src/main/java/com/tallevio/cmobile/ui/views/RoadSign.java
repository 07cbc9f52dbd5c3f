package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.normetec.its.common.ldm.ivi.IviRSCUnit;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.utils.IviUtils;
import com.tallevio.cmobile.utils.Utils;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Custom view to display road sign image, possibly with
 * overlaid text
 */
public class RoadSign extends AppCompatImageView {
	
	private static final DecimalFormat DECIMAL_0 = new DecimalFormat("#");
	private static final DecimalFormat DECIMAL_1 = new DecimalFormat("#.#");
	
	private Paint textPaint;
	private Paint textWhitePaint;
	private Paint outlinePaint;
	
	private IviRoadSign currentSign = null;
	
	private float[] imageMatrix = new float[9];
	private int actualBitmapWidth = 0;
	private int actualBitmapHeight = 0;
	
	public RoadSign(Context context) {
		super(context);
		init();
	}

	public RoadSign(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextLocale(Locale.FRANCE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		textWhitePaint = new Paint(textPaint);
		textWhitePaint.setColor(Color.WHITE);
		
		outlinePaint = new Paint();
		outlinePaint.setAntiAlias(true);
		outlinePaint.setColor(Color.WHITE);
		outlinePaint.setTextAlign(Paint.Align.CENTER);
		outlinePaint.setTextLocale(Locale.FRANCE);
		outlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// The wide white stroke, drawn under the black digits, gives them a halo. Its width is in
		// pixels and does not follow the text size.
		outlinePaint.setStrokeWidth(28);
		outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentSign == null) return;
		
		IviRoadSign.ServiceCategoryCode serviceCategoryCode = currentSign.getServiceCategoryCode();
		int pictoCode = currentSign.getPictogramCategoryCode();
		// Only informative and regulatory signs get overlaid text; other categories show the
		// bitmap alone.
		switch (serviceCategoryCode) {
			case informative:
				if (currentSign.getSpeed() != null) {
					switch (pictoCode) {
						case 887: //RSCV-P-887
							// -1 marks an unset bound. The larger of min and max is shown in
							// white, spanning 80% of the image width.
							if (currentSign.getSpeed().min != -1 || currentSign.getSpeed().max != -1) {
								drawText(canvas, getSpeedValue(Math.max(currentSign.getSpeed().min, currentSign.getSpeed().max), null, DECIMAL_0), 0.5f, 0.5f, 0.8f, textWhitePaint);
							}
							break;
					}
				}
				break;
			case regulatory:
				if (currentSign.getVehicleDimensions() != null) {
					// Dimensions are passed with no unit, so they are shown as metres; -1 means
					// unset. Width and height get one decimal. Length gets none and is drawn
					// smaller and lower.
					if (pictoCode == 499 && currentSign.getVehicleDimensions().width != -1) {
						drawText(canvas, getMeterValue(currentSign.getVehicleDimensions().width, null, DECIMAL_1), 0.5f, 0.5f, 0.5f);
					} else if (pictoCode == 511 && currentSign.getVehicleDimensions().height != -1) {
						drawText(canvas, getMeterValue(currentSign.getVehicleDimensions().height, null, DECIMAL_1), 0.5f, 0.5f, 0.5f);
					} else if (pictoCode == 514 && currentSign.getVehicleDimensions().length != -1) {
						drawText(canvas, getMeterValue(currentSign.getVehicleDimensions().length, null, DECIMAL_0), 0.52f, 0.64f, 0.29f);
					}
				}
				
				if (currentSign.getSpeed() != null) {
					switch (pictoCode) {
						case 557: //RSCV-R-557
							if (currentSign.getSpeed().max != -1) {
								drawText(canvas, getSpeedValue(currentSign.getSpeed().max, null, DECIMAL_0), 0.5f, 0.5f, 0.6f);
							}
							break;
						case 614: //RSCV-R-614
							if (currentSign.getSpeed().max != -1) {
								// The outline is drawn first, then plain text at the same place
								// and size on top of it.
								drawText(canvas, getSpeedValue(currentSign.getSpeed().max, null, DECIMAL_0), 0.5f, 0.5f, 0.6f, outlinePaint);
								drawText(canvas, getSpeedValue(currentSign.getSpeed().max, null, DECIMAL_0), 0.5f, 0.5f, 0.6f);
							}
							break;
					}
				}
				break;
		}
	}
	
	/**
	 * Return length value after conversion (if needed) in meter
	 * @param value		length value
	 * @param origUnit	original unit
	 * @param decimals	number of decims
	 * @return	String with length in meter
	 */
	private String getMeterValue(double value, IviRSCUnit origUnit, DecimalFormat decimals) {
		// A null unit, or one that is not listed, leaves the value unchanged. Example: 10 feet
		// gives 3.048, formatted by "#.#" as "3m". The decimal separator follows the default
		// locale.
		if (origUnit != null) {
			switch (origUnit) {
				case kilometer: value *= 1000; break;
				case mile: value *= 1609.34; break;
				case yard: value *= 0.9144; break;
				case foot: value *= 0.3048; break;
				case decimeter: value /= 10; break;
				case centimeter: value /= 100; break;
			}
		}
		return decimals.format(value) + "m";
	}
	
	/**
	 * Return weight in metric tons
	 * @param value			weight value
	 * @param origUnit	original unit
	 * @param decimals	number of decims
	 * @return		String with formatted result
	 */
	private String getTonValue(double value, IviRSCUnit origUnit, DecimalFormat decimals) {
		if (origUnit != null) {
			switch (origUnit) {
				// Example: 10000 pounds gives 4.53592, which is "4.5t" with DECIMAL_1.
				case pound: value *= 0.000453592; break;
				case hundredkg: value /= 10; break;
			}
		}
		return decimals.format(value) + "t";
	}
	
	/**
	 * Return speed in speed local unit
	 * @param value			speed value
	 * @param origUnit	original unit
	 * @param decimals	number of decims
	 * @return		String with formatted result
	 */
	private String getSpeedValue(double value, IviRSCUnit origUnit, DecimalFormat decimals) {
		if (origUnit != null) {
			switch (origUnit) {
				// Miles per hour are scaled to kilometres per hour before the local-unit
				// conversion, e.g. 50 becomes 80.467.
				case milesperh: value *= 1.60934; break;
			}
		}
		return decimals.format(Utils.convertToLocalSpeed(getContext(), value));
	}
	
	/**
	 * Return text size in pixel to display given text in given width
	 * @param text		text to compute
	 * @param width		expected max width to fill
	 * @param paint		paint used to display text
	 * @return	required text size in pixel to exactly fill width
	 */
	private float computeTextSize(String text, float width, Paint paint) {
		// Text width grows linearly with size, so one measurement at 40 gives the answer directly:
		// 80 px at 40 for a 120 px target gives 60. The paint keeps the size set here.
		float arbitraryTextSize = 40;
		paint.setTextSize(arbitraryTextSize);
		return width / paint.measureText(text) * arbitraryTextSize;
	}
	
	/**
	 * Draw text on view
	 * @param canvas	canvas to draw on
	 * @param text	text to display
	 * @param textLeft	x to draw in width ratio
	 * @param textTop	y to draw in height ratio
	 * @param textWidth	width ratio to fill on view
	 */
	private void drawText(Canvas canvas, String text, float textLeft, float textTop, float textWidth) {
		drawText(canvas, text, textLeft, textTop, textWidth, textPaint);
	}
	
	/**
	 * Draw text on view
	 * @param canvas	canvas to draw on
	 * @param text	text to display
	 * @param textLeft	x to draw in width ratio
	 * @param textTop	y to draw in height ratio
	 * @param textWidth	width ratio to fill on view
	 * @param paint		painter to use
	 */
	private void drawText(Canvas canvas, String text, float textLeft, float textTop, float textWidth, Paint paint) {
		if (getDrawable() == null) return;
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		// Computes the box that a centred, aspect-preserving image occupies. The position ratios
		// apply to that box, not to the view. Example: a 200x100 view with a square drawable gives
		// a 100x100 box with 50 px on each side.
		double drawableRatio = (double)getDrawable().getBounds().width() / (double)getDrawable().getBounds().height();
		double viewRatio = (double)width / (double)height;
		boolean adjustWidth = drawableRatio > viewRatio;
		
		int scaledWidth = width;
		int scaledHeight = height;
		if (adjustWidth) {
			scaledHeight = (int)((double)width / drawableRatio);
		} else {
			scaledWidth = (int)((double)height * drawableRatio);
		}
		
		int paddingHorizontal = (width - scaledWidth) / 2;
		int paddingVertical = (height - scaledHeight) / 2;
		
		paint.setTextSize(computeTextSize(text, scaledWidth * textWidth, paint));
		// y is a baseline; subtracting half of ascent plus descent centres the glyphs on the
		// target point.
		canvas.drawText(text,
			paddingHorizontal + scaledWidth * textLeft,
			paddingVertical + scaledHeight * textTop - (paint.descent() + paint.ascent()) / 2,
			paint
		);
	}
	
	public void setValue(IviRoadSign sign) {
		// When IviUtils reports the same base bitmap, nothing is reloaded and currentSign is not
		// replaced.
		if (IviUtils.hasSameBaseBitmap(currentSign, sign)) return;
		
		try {
			setImageBitmap(IviUtils.getBitmap(getContext(), sign));
		} catch (Exception ex) {
			// On failure the image is cleared but currentSign is still set. drawText then returns
			// early because there is no drawable.
			setImageBitmap(null);
			LogFactory.getLog().error("Cannot get bitmap", ex);
		}
		
		currentSign = sign;
	}
}

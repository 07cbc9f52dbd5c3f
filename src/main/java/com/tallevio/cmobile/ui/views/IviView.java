/*
 * Renders an in-vehicle information screen as up to three panels inflated from one layout: a sign
 * with optional subtext beside a block of LED-font text, a row of lane signs, and a larger sign
 * shown alone. update() picks the visible panels from which parts of the screen are present, fills
 * them, then posts a second pass 16 ms later, because the text size and lane widths come from view
 * sizes. lastDisplay holds the screen already rendered, so a later call with an equal screen does
 * nothing. setInapp() only affects the background chosen on the next render.
 */
package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.normetec.its.common.display.IviDisplay;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Custom view displaying IVI panel
 */
public class IviView extends FrameLayout {
	
	
	public static final int MAX_CHAR_PER_LINE = 21;
	public static final int MIN_CHAR_PER_LINE = 18;
	public static final int TEXT_MAX_LINES = 4;
	
	/**
	 * Bound to the main looper, so the delayed second pass runs on the UI thread; update() clears
	 * all pending posts before rendering a new screen.
	 */
	private Handler handler;
	private View vms;
	private View vmsSignAndText;
	private RoadSign vmsSign;
	private AppCompatTextView vmsSignSubtext;
	private RelativeLayout vmsText;
	private AppCompatTextView vmsText4lines;
	private AppCompatTextView vmsText3lines;
	private View vmsRoadConfiguration;
	private LinearLayout vmsLanes;
	private View vmsSignOnly;
	private RoadSign signOnly;
	private AppCompatTextView signOnlySubtext;
	
	private Typeface led;
	
	/**
	 * Screen that was last rendered; update() skips work when the new screen equals it. Null once
	 * the panels were hidden.
	 */
	private IviDisplay.IviScreen lastDisplay = null;
	/**
	 * When false, update() clears the vms background for every screen; when true the background
	 * depends on which panels are shown.
	 */
	private boolean inapp = true;
	
	private DisplayMetrics metrics = new DisplayMetrics();
	
	public IviView(Context context) {
		super(context);
		init(context);
	}

	public IviView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		context.setTheme(R.style.AppTheme);
		
		View vmsLayout = inflate(context, R.layout.ivi_display, null);
		handler = new Handler(context.getMainLooper());
		vms = vmsLayout.findViewById(R.id.vms);
		vmsSignAndText = vmsLayout.findViewById(R.id.vmsSignAndText);
		vmsSign = vmsLayout.findViewById(R.id.vmsSign);
		vmsSignSubtext = vmsLayout.findViewById(R.id.vmsSignSubtext);
		vmsText = vmsLayout.findViewById(R.id.vmsText);
		vmsText4lines = vmsLayout.findViewById(R.id.vmsText4lines);
		vmsText3lines = vmsLayout.findViewById(R.id.vmsText3lines);
		vmsRoadConfiguration = vmsLayout.findViewById(R.id.vmsRoadConfiguration);
		vmsLanes = vmsLayout.findViewById(R.id.vmsLanes);
		vmsSignOnly = vmsLayout.findViewById(R.id.vmsSignOnly);
		signOnly = vmsLayout.findViewById(R.id.signOnly);
		signOnlySubtext = vmsLayout.findViewById(R.id.signOnlySubtext);
		
		led = Typeface.createFromAsset(context.getAssets(), "fonts/basis33.ttf");
		vmsText3lines.setTypeface(led);
		vmsText4lines.setTypeface(led);
		vmsSignSubtext.setTypeface(led);
		signOnlySubtext.setTypeface(led);
		
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		
		addView(vmsLayout);
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
	
	public void update(IviDisplay.IviScreen display) {
		// Nothing is shown and nothing is to be shown.
		if (lastDisplay == null && display == null) return;
		// lastDisplay is set only by the posted runnable after it re-runs update(), so each new
		// screen renders twice: now, and 16 ms later. The pass posted by the second render finds
		// the screen equal and stops.
		if (display == null || !display.equals(lastDisplay)) {
			// A pass still pending for an earlier screen would render that screen again.
			handler.removeCallbacksAndMessages(null);
			if (display == null) {
				vms.setVisibility(View.INVISIBLE);
				vmsSignOnly.setVisibility(View.INVISIBLE);
				vmsRoadConfiguration.setVisibility(View.INVISIBLE);
				lastDisplay = null;
				return;
			} else {
				boolean displayText = display.mainText != null;
				boolean displaySign = display.sign != null && !display.sign.isNoRoadSign();
				boolean displayLanes = display.lanes != null;
				boolean displaySignOnly = displaySign && !displayText && !displayLanes;
				
				// Same as displaySign = displaySign && !displaySignOnly: a sign with neither text
				// nor lanes goes to the sign-only panel, not vmsSign.
				if (!displaySign || displaySignOnly) {
					displaySign = false;
				}
				
				vms.setVisibility(displaySign || displayText || displayLanes ? View.VISIBLE : View.GONE);
				vmsSignAndText.setVisibility(displaySign || displayText ? View.VISIBLE : View.INVISIBLE);
				vmsSign.setVisibility(displaySign ? View.VISIBLE : View.GONE);
				vmsText.setVisibility(displayText ? View.VISIBLE : View.INVISIBLE);
				vmsSignSubtext.setVisibility(displaySign && display.subtext != null ? View.VISIBLE : View.GONE);
				vmsRoadConfiguration.setVisibility(displayLanes ? View.VISIBLE : View.INVISIBLE);
				vmsSignOnly.setVisibility(displaySignOnly ? View.VISIBLE : View.INVISIBLE);
				
				if (displayText && !displaySign && !displayLanes) {
					// Text alone takes 80% of the display width, e.g. 864 px of 1080; any other
					// mix fills the parent.
					vms.getLayoutParams().width = (int)(metrics.widthPixels * 0.8);
				}
				else {
					vms.getLayoutParams().width = LayoutParams.MATCH_PARENT;
				}
				requestLayout();
				
				// Lanes with a sign or text get the framed background, and sign-only clears it.
				// Other in-app cases keep the background the previous screen left.
				if (inapp) {
					if (displayLanes && (displaySign || displayText)) {
						vms.setBackgroundResource(R.drawable.ivi_background);
					} else if (displaySignOnly) {
						vms.setBackgroundResource(0);
					}
				} else {
					vms.setBackgroundResource(0);
				}
				
				if (displaySign) {
					vmsSign.setValue(display.sign);
					// A null subtext becomes an empty string, which fillLine turns into 8 spaces.
					displaySubtext(display.subtext == null ? "" : display.subtext);
				}
				
				if (displayText) {
					displayText(display.mainText);
				}
				
				if (displayLanes) {
					vmsLanes.removeAllViews();
					// Each lane is at most a fifth of the area's width and no wider than its
					// height. Example: area 1000×150 with 3 lanes gives min(200,150)=150, then
					// min(333,150)=150, so each lane is 146 px plus 2 px margins per side.
					int maxPossibleWidth = Math.min(vmsRoadConfiguration.getWidth() / 5, vmsRoadConfiguration.getHeight());
					int signWidth = Math.min(vmsRoadConfiguration.getWidth() / display.lanes.size(), maxPossibleWidth);
					
					LinearLayout.LayoutParams laneLayoutParams = new LinearLayout.LayoutParams(signWidth - 4, LinearLayout.LayoutParams.WRAP_CONTENT);
					laneLayoutParams.setMargins(2, 2, 2, 2);
					
					for (Map.Entry<Integer, IviRoadSign> laneData : display.lanes.entrySet()) {
						View laneView = inflate(getContext(), R.layout.lane_item, null);
						RoadSign laneViewSign = laneView.findViewById(R.id.sign);
						String laneSubText;
						TextView laneViewSubText = laneView.findViewById(R.id.subtext);
						laneViewSubText.setTypeface(led);
						// Subtext is looked up by the lane's key; a lane without an entry gets an
						// empty, unframed label.
						laneSubText = display.lanesSubtext != null ? display.lanesSubtext.get(laneData.getKey()) : null;
						if (laneSubText != null) {
							laneViewSubText.setText(laneSubText);
							LogFactory.getLog().log("lane subtext = " + laneSubText);
							laneViewSubText.setBackgroundResource(R.drawable.ivi_component_background);
						}	else {
							laneViewSubText.setText("");
							laneViewSubText.setBackgroundResource(0);
						}
						// Labels are hidden for every lane only when there is no subtext at all;
						// otherwise all show, empty ones included.
						if (display.lanesSubtext == null || display.lanesSubtext.isEmpty()) {
							laneViewSubText.setVisibility(GONE);
						} else {
							laneViewSubText.setVisibility(VISIBLE);
						}
						laneViewSign.setValue(laneData.getValue());
						vmsLanes.addView(laneView, laneLayoutParams);
					}
				}
				
				if (displaySignOnly) {
					signOnly.setValue(display.sign);
					if (display.subtext != null) {
						signOnlySubtext.setVisibility(VISIBLE);
						signOnlySubtext.setText(display.subtext);
					} else {
						signOnlySubtext.setVisibility(GONE);
					}
				}
			}
			// Render again on next frame, once view sizes are known
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Re-renders with the sizes now measured, then records the screen so later
					// equal calls stop early.
					update(display);
					lastDisplay = display;
				}
			}, 16);
		}
	}
	
	/**
	 * Display text in the text element, padded to a fixed line length
	 * @param text	text to display
	 * @return	List of String, each element is one line
	 */
	private List<String> displayText(String text) {
		// All lines count toward the longest length, but only the first four are kept, and fewer
		// than three are padded with empty lines. Example: "STOP\nACCIDENT" becomes [STOP,
		// ACCIDENT, ""].
		String[] lines = text.split("\n");
		List<String> linesList = new ArrayList<>();
		int maxLineLength = -1;
		for (String line : lines) {
			maxLineLength = line.length() > maxLineLength ? line.length() : maxLineLength;
			if (linesList.size() < TEXT_MAX_LINES) {
				linesList.add(line);
			}
		}
		while (linesList.size() < TEXT_MAX_LINES - 1) {
			linesList.add("");
		}
		// Four lines with a non-blank first and a blank last drop to three, which selects the
		// 3-line view.
		if (linesList.size() == TEXT_MAX_LINES && !linesList.get(0).trim().isEmpty() && linesList.get(3).trim().isEmpty()) {
			linesList.remove(3);
		}
		
		AppCompatTextView textView = null;
		// Lines are padded to the longest length clamped to 18..21: a longest line of 10 pads all
		// to 18, and a 25-char line stays 25 while shorter ones pad to 21.
		int actualMaxLineLength = Math.min(Math.max(maxLineLength, MIN_CHAR_PER_LINE), MAX_CHAR_PER_LINE);
		String spacesLength = "";
		text = "";
		for (String line : linesList) {
			line = fillLine(line, false, actualMaxLineLength);
		
			if (spacesLength.isEmpty()) {
				// The first padded line, with spaces turned into 'm', is the reference string
				// measured to size the font.
				spacesLength = line.replaceAll(" ", "m");
			}
			
			if (!text.isEmpty()) {
				text+= "\n";
			}
			text+= line;
		}
		
		if (linesList.size() == 4) {
			vmsText4lines.setVisibility(View.VISIBLE);
			vmsText3lines.setVisibility(View.GONE);
			textView = vmsText4lines;
		} else {
			vmsText3lines.setVisibility(View.VISIBLE);
			vmsText4lines.setVisibility(View.GONE);
			textView = vmsText3lines;
		}
		// The size is measured at 30 and scaled so the reference line fills the view width divided
		// by 1.15. Example: width 600 px and reference 500 px give 600 / 575 × 30 ≈ 31.3. The
		// height is then set to the line count times that size.
		Rect bounds = new Rect();
		int textWidth = textView.getWidth();
		textView.setLineSpacing(0, 1f);
		textView.setTextSize(30);
		textView.getPaint().getTextBounds(spacesLength, 0, spacesLength.length(), bounds);
		float newTextSize = textWidth / (bounds.width() * 1.15f) * 30;
		int height = textView.getHeight();
		textView.setTextSize(newTextSize);
		textView.getPaint().getTextBounds(spacesLength, 0, spacesLength.length(), bounds);
		textView.setHeight((int)(linesList.size() * newTextSize));
		LogFactory.getLog().log("Size = "+newTextSize);
		textView.setLines(linesList.size());
		
		textView.setText(text);
		
		vmsText.requestLayout();
		
		return linesList;
	}
	
	/**
	 * Display subtext under the sign, padded to 8 chars
	 * @param text	text to display
	 */
	private void displaySubtext(String text) {
		vmsSignSubtext.setText(
			fillLine(text, true, 8)
		);
	}
	
	/**
	 * Fill a line with spaces up to given length
	 * @param line			line to fill
	 * @param filleOnRight  alternate filling on both sides (centered) instead of only on the right
	 * @param maxLineLength	length to reach
	 * @return				filled line
	 */
	private String fillLine(String line, boolean filleOnRight, int maxLineLength) {
		// With the flag false, spaces go only on the right; with it true they alternate right,
		// left, right. Example: "ab" to 5 gives "ab ", " ab ", " ab  ". Lines already at or over
		// the length come back unchanged.
		StringBuilder lineBuilder = new StringBuilder(line);
		boolean fillRight = true;
		while (lineBuilder.length() < maxLineLength) {
			if (fillRight) {
				lineBuilder.append(' ');
			} else {
				lineBuilder.insert(0, ' ');
			}
			if (filleOnRight) {
				fillRight = !fillRight;
			}
		}
		return lineBuilder.toString();
	}

	public void setInapp(boolean inapp) {
		this.inapp = inapp;
	}
}

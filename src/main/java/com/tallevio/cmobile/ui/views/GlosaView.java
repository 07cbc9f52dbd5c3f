/*
 * Draws a road of lanes, one per Glosa item: each lane gets an arrow whose branches come from the
 * item's action digits, a colour from its advice, and for some advice a sign bitmap. update joins
 * all actions into one string and asks mustUpdateView whether anything visible changed. If so, it
 * stores the list and posts a redraw. onDraw then splits the width into lanes and draws the road,
 * the arrows and, in debug mode, per-lane text. Scaled sign bitmaps are cached per source bitmap
 * and rebuilt only when the size changes.
 */
package com.tallevio.cmobile.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.normetec.its.glosa.Glosa;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlosaView extends View {
	
	public static final int RED = Color.parseColor("#FF0000");
	public static final int ORANGE = Color.parseColor("#2853FF");
	public static final int GREEN = Color.parseColor("#00CC00");
	public static final int GREY = Color.parseColor("#C6C6C6");
	
	/**
	 * These decoded source bitmaps are also the keys of scaleMap.
	 */
	private Bitmap SPEED_SIGN = null;
	private Bitmap ECO = null;
	private Bitmap GO = null;
	
	/**
	 * Maps each source bitmap to its most recently scaled copy; there is one entry per source,
	 * whatever sizes were requested before.
	 */
	private Map<Bitmap, Bitmap> scaleMap = new HashMap<Bitmap, Bitmap>();
	
	/**
	 * This is the state that mustUpdateView compares against; onDraw only reads the list.
	 */
	private List<Glosa> lastGlosas = null;
	private String lastActionString = "";

	/**
	 * A single rectangle is reused for every lane in each draw, so its values are only valid
	 * during the current lane's drawing.
	 */
	private Rect drawingRect = new Rect();
	private Paint headPaint = null;
	private Paint textPaint = null;
	private Paint debugPaint = null;
	private Paint laneSeparatorPaint = null;
	private Paint laneSeparatorDottedPaint = null;
	private Paint roadPaint = null;
	/**
	 * When true, each lane also shows its state, advice, time, signal id and distance as text.
	 */
	boolean debugMode = false;
	
	/**
	 * Display density; it scales stroke widths and the road's border margin.
	 */
	private float density = 0.0f;
	
	//si es inapp, se muestra cuando hay 5 carriles, en vez de 6
	private boolean inapp = true;
	
	public GlosaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		// Density must be read before initPaints, because the stroke widths multiply it; with 0
		// they would be hairlines.
		density = metrics.density;
		loadBitmaps();
		initPaints();
	}

	public GlosaView(Context context) {
		this(context, null);
	}
	
	public void loadBitmaps() {
		SPEED_SIGN =  BitmapFactory.decodeResource(getResources(), R.drawable.advice_speed);
		ECO = BitmapFactory.decodeResource(getResources(), R.drawable.advice_stop_engine);
		GO = BitmapFactory.decodeResource(getResources(), R.drawable.advice_start);
	}

	public void initPaints() {
		headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headPaint.setStyle(Style.FILL_AND_STROKE);
		headPaint.setStrokeJoin(Join.ROUND);
		// Fill plus a round-joined stroke makes the arrow extend 2 density units beyond its path,
		// with rounded corners.
		headPaint.setStrokeWidth(4*density);

		roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		roadPaint.setStyle(Style.FILL);
		roadPaint.setColor(Color.parseColor("#2B2B2B"));

		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setColor(Color.WHITE);

		debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugPaint.setTextAlign(Paint.Align.LEFT);
		debugPaint.setTypeface(Typeface.DEFAULT_BOLD);
		debugPaint.setColor(Color.WHITE);
		
		laneSeparatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		laneSeparatorPaint.setStrokeWidth(3*density);
		laneSeparatorPaint.setColor(Color.WHITE);
		laneSeparatorPaint.setStyle(Style.STROKE);

		laneSeparatorDottedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		laneSeparatorDottedPaint.setStrokeWidth(3*density);
		laneSeparatorDottedPaint.setColor(Color.WHITE);
		laneSeparatorDottedPaint.setStyle(Style.STROKE);
		// The dash pattern is 50 px on and 100 px off, starting 30 px in, and is not scaled by
		// density.
		laneSeparatorDottedPaint.setPathEffect(new DashPathEffect(new float[]{50,100}, 30));
	}
	
	/**
	 * Returns the cached copy while its size matches. Otherwise it scales again and replaces the
	 * cache entry. For example, 96x96 twice reuses one bitmap, and a later 120x120 recycles it and
	 * creates a new one.
	 */
	public Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
		Bitmap scaled = scaleMap.get(bitmap);

		if (scaled == null || scaled.getWidth() != width || scaled.getHeight() != height) {
			// createScaledBitmap gives the source itself at its own size; that one is not recycled.
			if (scaled!=null && scaled!=bitmap) {
				scaled.recycle();
			}

			scaleMap.put(bitmap, Bitmap.createScaledBitmap(bitmap, 
															width, 
															height, 
															true));
		}
		
		return scaleMap.get(bitmap);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Lane counts up to this value are sized as if this many lanes existed: 5 when inapp, which is
	 * the default, and 6 otherwise.
	 */
	public int getMinLanesToComputeWidth()
	{
		return inapp ? 5 : 6;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// update may replace the list from another thread while this draw runs.
		List<Glosa> lastGlosas = this.lastGlosas;
		if (lastGlosas != null && !lastGlosas.isEmpty()) {
			int w = getMeasuredWidth();
			int h = getMeasuredHeight();
			int startx = 0;
			int laneWidth = w;
			// Example with w=600, inapp and 3 lanes: laneWidth=120 and startx=(600-360)/2=120, so
			// the lanes are centred. With 7 lanes: laneWidth=85, startx=0, and 5 px are left free
			// on the right.
			if (lastGlosas.size()<=getMinLanesToComputeWidth()) {
				laneWidth = w/ getMinLanesToComputeWidth();
				startx = (w-lastGlosas.size()*laneWidth)/2;
			} else {
				laneWidth = w/lastGlosas.size();
			}
			
			int borderMargin = (int)(4*density);
			
			// A rounded strip 2*borderMargin high spans all lanes. The lane bodies start at
			// borderMargin and cover its lower half, so only the top corners show as rounded.
			canvas.drawRoundRect(startx, 
								0, 
								startx+lastGlosas.size()*laneWidth, 
								borderMargin*2, 
								borderMargin, 
								borderMargin, 
								roadPaint);
			for (int i=0; i<lastGlosas.size(); i++) {
				drawingRect.left = startx + i*laneWidth;
				drawingRect.top = 0;
				drawingRect.right = startx + (i+1)*laneWidth;
				// The lane rectangle spans the full height, so arrows and signs are positioned
				// from the top of the view, not from the road's margin.
				drawingRect.bottom = h;

				canvas.drawRoundRect(drawingRect.left, 
									drawingRect.top + borderMargin,
									drawingRect.right,
									drawingRect.bottom,
									0,
									0,
									roadPaint);
				
				drawingRect.left += 0;
				drawingRect.top += 0;
				drawingRect.bottom -= 0;
				drawingRect.right -= 0;

				// The debug text is drawn after the arrow so it appears on top.
				drawArrowInRect(canvas, drawingRect, lastGlosas.get(i));

				if (debugMode) {
					drawDebug(canvas, drawingRect, lastGlosas.get(i));
				}
			}
		}
	}
	
	private void drawDebug(Canvas canvas, Rect r, Glosa glosa) {
		// The text size is a tenth of the height, and the five lines are spaced an eighth of the
		// height apart. The time is truncated to one decimal: 12.37 becomes 123, then 12.3s.
		debugPaint.setTextSize((r.bottom-r.top)/10);
		int y = r.top + (r.bottom - r.top)/8;
		canvas.drawText(glosa.state.name(), r.left, y, debugPaint);
		y += (r.bottom - r.top)/8;
		canvas.drawText(glosa.advice.name(), r.left, y, debugPaint);
		y += (r.bottom - r.top)/8;
		canvas.drawText(((int)(glosa.timeBeforeChange*10))/10f+"s", r.left, y, debugPaint);
		y += (r.bottom - r.top)/8;
		canvas.drawText(glosa.lane.getSignalId()+"", r.left, y, debugPaint);
		y += (r.bottom - r.top)/8;
		canvas.drawText(Math.round(glosa.distance)+"m", r.left, y, debugPaint);
	}
	

	private void drawArrowInRect(Canvas canvas, Rect rect, Glosa glosa) {
		//calcular el tamaño en el que dibujar el dibujo de glosa
		//en principio es el ancho menos un 10%
		int bitmapsize = (int) Math.min((rect.width()*0.9),2*(rect.height()/5.0));
		textPaint.setTextSize((int)((bitmapsize)*0.6));
		// Ascent is negative, so this is usually negative; subtracting it later moves the baseline
		// down so the digits sit centred on a point.
		int offsety = (int) (textPaint.ascent() + textPaint.descent())/2;
		
		Bitmap bmp = null;
		boolean drawSpeed = false;
		// With a size of 0, for an empty rectangle, no colour is chosen here and headPaint keeps
		// the colour from its previous use.
		if (bitmapsize > 0) {
			switch (glosa.advice) {
				case SPEED: {
					bmp = getScaledBitmap(SPEED_SIGN, bitmapsize, bitmapsize);
					headPaint.setColor(ORANGE);
					drawSpeed = true;
				} break;
				case STOP_ENGINE: {
					bmp = getScaledBitmap(ECO, bitmapsize, bitmapsize);
					headPaint.setColor(RED);
				} break;
				case START: {
					bmp = getScaledBitmap(GO, bitmapsize, bitmapsize);
					headPaint.setColor(GREEN);
				} break;
				case PASS: {
					headPaint.setColor(GREEN);
				} break;
				case STOP: {
					headPaint.setColor(RED);
				} break;
				default: {
					headPaint.setColor(GREY);
				} break;
			}
		}
		
		// The arrow is drawn before the sign, so the bitmap covers the lower part of the stem.
		canvas.drawPath(getArrowPath(rect, glosa.action), headPaint);
		
		if (bmp != null) {
			// The sign is centred horizontally and its bottom edge is on the lane's bottom.
			canvas.drawBitmap(bmp, 
							rect.left + (rect.width()-bitmapsize)/2f, 
							rect.top + rect.height()-bitmapsize - 0, 
							headPaint);
			if (drawSpeed) {
				int speed = (int) Utils.convertToLocalSpeed(getContext(), glosa.adviceSpeed);
				// The speed is rounded down to a multiple of 5 (for example, 47 becomes 45) and
				// centred on the sign's middle.
				canvas.drawText("" + (speed-speed%5),
								rect.left + rect.width()/2f, 
								rect.top + (rect.height()-bitmapsize/2f-offsety-0), 
								textPaint);
			}
		}
	}
	
	private Path getArrowPath(Rect rect, String action) {
		Path path = new Path();
		
		// The action must start with three digits, for left, ahead and right, where 0 means off;
		// shorter or non-numeric text throws. For example, "011" gives ahead and right.
		boolean left = Integer.parseInt(action.substring(0, 1))!=0;
		boolean ahead = Integer.parseInt(action.substring(1, 2))!=0;
		boolean right = Integer.parseInt(action.substring(2, 3))!=0;
		
		int w = rect.width();
		int h = rect.height();
		
		// vertical coordinates are proportional to the width, only the stem reaches the full height
		if (ahead) {
			path.moveTo(w*0.4f, w*0.7f);
			
			if (left) {
				path.lineTo(w*0.27f, w*0.7f);
				path.lineTo(w*0.27f, w*0.75f);
				path.lineTo(w*0.1f, w*0.6f);
				path.lineTo(w*0.27f, w*0.45f);
				path.lineTo(w*0.27f, w*0.5f);
			}
			
			path.lineTo(w*0.4f, w*0.50f);
			path.lineTo(w*0.4f, w*0.35f);
			
			path.lineTo(w*0.3f, w*0.35f);
			path.lineTo(w*0.5f, w*0.1f);
			path.lineTo(w*0.7f, w*0.35f);
			path.lineTo(w*0.6f, w*0.35f);
			path.lineTo(w*0.6f, w*0.50f);
			
			if (right) {
				path.lineTo(w*0.73f, w*0.50f);
				path.lineTo(w*0.73f, w*0.45f);
				path.lineTo(w*0.9f, w*0.6f);
				path.lineTo(w*0.73f, w*0.75f);
				path.lineTo(w*0.73f, w*0.7f);
			}
			
			path.lineTo(w*0.6f, w*0.7f);
			path.lineTo(w*0.6f, h);
			path.lineTo(w*0.4f, h);
			path.lineTo(w*0.4f, w*0.7f);

		} else {
			path.moveTo(w*0.4f, w*0.4f);
			
			if (left) {
				path.lineTo(w*0.27f, w*0.4f);
				path.lineTo(w*0.27f, w*0.45f);
				path.lineTo(w*0.1f, w*0.3f);
				path.lineTo(w*0.27f, w*0.15f);
				path.lineTo(w*0.27f, w*0.2f);
			}
			
			path.lineTo(w*0.4f, w*0.20f);
			path.lineTo(w*0.6f, w*0.20f);
			
			if (right) {
				path.lineTo(w*0.73f, w*0.20f);
				path.lineTo(w*0.73f, w*0.15f);
				path.lineTo(w*0.9f, w*0.3f);
				path.lineTo(w*0.73f, w*0.45f);
				path.lineTo(w*0.73f, w*0.4f);
			}
			
			path.lineTo(w*0.6f, w*0.4f);
			path.lineTo(w*0.6f, h);
			path.lineTo(w*0.4f, h);
			path.lineTo(w*0.4f, w*0.4f);
		}
		
		Matrix matrix = new Matrix();
		// The path is built in lane-local coordinates and then moved to the lane's origin.
		matrix.setTranslate(rect.left, rect.top);
		path.transform(matrix);

		path.close();
		
		return path;
	}
	
	/**
	 * A redraw is needed when either list is null, the counts differ, the joined actions differ,
	 * or, at any index, the advice or state differs, or for SPEED advice the advice speed differs.
	 * Changes only to distance or time do not trigger a redraw, so the debug text can lag behind.
	 */
	public boolean mustUpdateView(List<Glosa> newGlosas, String actionString) {
		if (lastGlosas == null || newGlosas == null) {
			return true;
		}
		if (lastGlosas.size() != newGlosas.size()) {
			return true;
		}
		if (!actionString.equals(lastActionString)) {
			return true;
		}
		
		for (int i=0; i<lastGlosas.size(); i++) {
			Glosa g1 = lastGlosas.get(i);
			Glosa g2 = newGlosas.get(i);
			if (g1.advice != g2.advice ||
				g1.state != g2.state ||
				(g2.advice == Glosa.ADVICE.SPEED && g1.adviceSpeed != g2.adviceSpeed)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void update(List<Glosa> newGlosas) {
		String actionString = "";
		if (newGlosas != null) {
			for (Glosa glosa : newGlosas) {
				// The actions are joined into one comparison key, for example "010" and "011"
				// become "010011".
				actionString += glosa.action;
			}
		}
		

		if (mustUpdateView(newGlosas, actionString)) {
			//postInvalidate por si estamos en otro hilo
			lastGlosas = newGlosas;
			lastActionString = actionString;
			postInvalidate();
		}
	}

	public String getLastActionString() {
		return lastActionString;
	}
	
	public void setInapp(boolean inapp) {
		// There is no redraw here; the new lane minimum applies from the next draw.
		this.inapp = inapp;
	}
}

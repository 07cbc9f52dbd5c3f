/*
 * Loads, scales and caches map marker icons as oscim bitmaps for stations, events, points of
 * interest and parking areas. Public getters build a string key and ask getBitmap for it at a size
 * in dp. On a miss they either fall back to a default drawable through
 * associateIdentifierWithResId, or draw a composed image and store it with
 * associateIdentifierWithBitmap. Sizes become pixels using a display density that is read once and
 * kept in a field. Results go into one shared map keyed by name, so a later call with the same key
 * and size returns the stored object.
 */
package com.tallevio.cmobile.ui.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.normetec.its.common.EtsiTypes;
import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.ldm.poi.LdmParkingPoi;
import com.normetec.its.common.ldm.poi.PoiType;
import com.normetec.its.common.logs.LogFactory;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.ui.parking.ParkingAdapter;
import com.tallevio.cmobile.utils.EventUtils;
import com.tallevio.cmobile.utils.IviUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;

public class BitmapCache {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BitmapCache instance;

    private static final File ICONS_DIRECTORY = new File(
            Environment.getExternalStorageDirectory(), "cmobile/icons");

    private static final boolean SEARCH_ICONS_IN_STORAGE = false;

    /**
     * Icon sizes in dp. getBitmap and associateIdentifierWithResId multiply them by the display
     * density, so at density 2.0 a STATION_SIZE of 96 becomes 192 pixels wide.
     */
    private static final int END_OF_LINE_SIZE = 16;
    private static final int STATION_SIZE = 96;
    private static final int LOCAL_STATION_SIZE = 72;
    private static final int SMALL_LOCAL_STATION_SIZE = 56;
    private static final int DEFAULT_SIZE = 72;
    private static final int RSU_SIZE = 56;
    private static final int PARKING_HIGHLIGHT_SIZE = 76;
    private static final int PARKING_SIZE = 56;
    private static final int PARKING_SMALL_SIZE = 32;

    /**
     * Display density, 0 until getDensity first reads it from the default display, then reused for
     * the life of the instance.
     */
    private double density = 0;

    /**
     * Bitmaps keyed by resource name or composed identifier. One key holds one bitmap, so asking
     * for the same name at two sizes, as the two local station getters do, replaces the entry on
     * each switch.
     */
    private Map<String, Bitmap> cache = new HashMap<>();

    private BitmapCache() {
        // private constructor for singleton
    }

    private double getDensity(Context context) {
        if (density == 0) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
        }
        return density;
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Drops every stored bitmap but keeps the density value.
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Road side units use the 56 dp size and all other types use 96 dp, while a null type maps to
     * the default name. When no drawable matches the type name, the default station drawable is
     * stored under the type-specific key, so the next call hits the cache.
     */
    public Bitmap getBitmapByStationType(Context context, EtsiTypes.StationType type) {
        int stationSize = STATION_SIZE;
        if (type == EtsiTypes.StationType.roadSideUnit) {
            stationSize = RSU_SIZE;
        }
        String resId = (type == null) ? "ico_station_default" : "ico_station_" + type.getValue();
        Bitmap bmp = getBitmap(context, resId, stationSize);
        if (bmp != null) {
            return bmp;
        }
        return associateIdentifierWithResId(context, resId, R.drawable.ico_station_default, stationSize);
    }

    public Bitmap getLocalStationBitmap(Context context) {
        return getBitmap(context, "ico_local_station", LOCAL_STATION_SIZE);
    }

    public Bitmap getSmallLocalStationBitmap(Context context) {
        return getBitmap(context, "ico_local_station", SMALL_LOCAL_STATION_SIZE);
    }

    public Bitmap getEndOfLine(Context context) {
        return getBitmap(context, "end_of_line", END_OF_LINE_SIZE);
    }

    public Bitmap getEndOfLineActivated(Context context) {
        return getBitmap(context, "end_of_line_activated", END_OF_LINE_SIZE);
    }

    /**
     * Tries sources in order: the road sign that EventUtils maps the cause and subcause to, a
     * drawable named after the exact pair, the drawable for the same cause with subcause 0, and
     * finally the unknown-cause drawable. Each fallback is stored under the exact-pair key.
     */
    public Bitmap getBitmapByCause(Context context, int cause, int subcause) {
        String key = "ico_cause_" + cause + "_subcause_" + subcause;
        IviRoadSign mapping = EventUtils.causeToRoadSign(cause, subcause);
        if (mapping != null) {
            android.graphics.Bitmap bitmap = IviUtils.getBitmap(context, mapping);
            if (bitmap != null) {
                // Scales the sign uniformly to fit a square of DEFAULT_SIZE dp, centered. At
                // density 3.0 a 100x50 sign fits 216x216 and becomes 216x108. This branch runs
                // before any cache lookup, so it rebuilds the bitmap on every call that has a
                // mapping.
                Matrix matrix = new Matrix();
                matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new RectF(0, 0, (float) getDensity(context) * DEFAULT_SIZE, (float) getDensity(context) * DEFAULT_SIZE), Matrix.ScaleToFit.CENTER);
                Bitmap scaled = new AndroidBitmap(
                        android.graphics.Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(), matrix, true));
                return associateIdentifierWithBitmap(context, key, scaled);
            }
        }

        Bitmap bmp = getBitmap(context, key);

        if (bmp != null) {
            return bmp;
        }

        // A drawable found for subcause 0 is cached under its own name by getBitmap and is stored
        // again here under the exact key.
        Bitmap defaultBmp = getBitmap(context, "ico_cause_" + cause + "_subcause_" + 0);
        if (defaultBmp != null) {
            return associateIdentifierWithBitmap(context, key, defaultBmp);
        }

        return associateIdentifierWithResId(context, key, R.drawable.ico_cause_unknow, DEFAULT_SIZE);
    }

    public Bitmap getDiffusion(Context context) {
        return getBitmap(context, "mask_transmission");
    }

    public Bitmap getCancellation(Context context) {
        return getBitmap(context, "ico_cancellation");
    }

    public Bitmap getIviCancellation(Context context) {
        return getBitmap(context, "ico_ivi_cancellation");
    }

    public Bitmap getIvi(Context context) {
        return getBitmap(context, "ico_ivi");
    }

    public Bitmap getRsuName(Context context) {
        return getBitmap(context, "ico_station_15_no_emit");
    }

    public Bitmap getBitmapByPoiType(Context context, PoiType type) {
        return getBitmapByPoiType(context, type, DEFAULT_SIZE);
    }

    /**
     * A null type uses the ico_poi_default name, and unknown names fall back to the ico_poi_7520
     * drawable stored under the requested key.
     */
    public Bitmap getBitmapByPoiType(Context context, PoiType type, int size) {
        String key = "ico_poi_" + (type == null ? "default" : type.getValue());

        Bitmap bmp = getBitmap(context, key, size);

        if (bmp != null) {
            return bmp;
        }

        return associateIdentifierWithResId(context, key, R.drawable.ico_poi_7520, size);
    }

    private Bitmap getBitmap(Context context, String name) {
        return getBitmap(context, name, DEFAULT_SIZE);
    }

    /**
     * Returns the cached bitmap only when its width in dp, rounded, equals the requested size. At
     * density 2.0 a cached 144-pixel bitmap matches size 72 but not 56, and the mismatch triggers
     * a reload that replaces the entry. On a miss the name is resolved by reflection on the
     * generated R.drawable class. When no such field exists it returns null, which lets callers
     * with composed keys fall through to their own drawing.
     */
    private Bitmap getBitmap(Context context, String name, int size) {
        Bitmap bitmap = cache.get(name);
        if (bitmap != null && Math.round(bitmap.getWidth() / getDensity(context)) == size) {
            return bitmap;
        }
        LogFactory.getLog().log("Loading bitmap (id=" + name + ")");

        // Look up the drawable resource by its name
        int resId;
        int scaledSize = (int) Math.round(size * getDensity(context));
        try {
            resId = R.drawable.class.getDeclaredField(name).getInt(null);
        } catch (Exception e) {
            return null;
        }
        Bitmap scaledBmp = createBitmapFromResId(context, resId, scaledSize);
        cache.put(name, scaledBmp);
        return scaledBmp;
    }

    private android.graphics.Bitmap loadFromFile(String filename) {
        try {
            return BitmapFactory.decodeFile(ICONS_DIRECTORY + "/" + filename + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * size is in dp, as for getBitmap.
     */
    private Bitmap associateIdentifierWithResId(Context context, String id, int resId, int size) {
        Bitmap b = createBitmapFromResId(context, resId, (int) Math.round(size * getDensity(context)));
        cache.put(id, b);
        return b;
    }

    /**
     * The size argument is already in pixels here, unlike in associateIdentifierWithResId.
     */
    private Bitmap createBitmapFromResId(Context context, int resId, int size) {
        android.graphics.Bitmap droidBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        return resizeBitmap(droidBitmap, size);
    }

    /**
     * Keeps the aspect ratio and truncates the height: a 100x50 drawable asked for 144 pixels wide
     * becomes 144x72, and a 3x7 one at width 10 becomes 10x23.
     */
    private Bitmap resizeBitmap(android.graphics.Bitmap originalBitmap, int newWidth) {
        double ratio = (double) newWidth * originalBitmap.getHeight() / originalBitmap.getWidth();
        int newHeight = (int) ratio;
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
        return new AndroidBitmap(bmp);
    }

    public Bitmap getParkingOccupancyBitmap(Context context, LdmParkingPoi parking) {
        return getParkingOccupancyBitmap(context, parking, false);
    }

    /**
     * Builds a key from the size variant, parking type, the value from
     * ParkingAdapter.getParkingColorResId and the closed flag, so each combination gets its own
     * image. On a miss it draws the POI icon into a square of the chosen dp size, dims it when
     * closed, and paints a status dot in the top right corner.
     */
    public Bitmap getParkingOccupancyBitmap(Context context, LdmParkingPoi parking, boolean small) {
        int resId = ParkingAdapter.getParkingColorResId(context, parking);
        boolean closed = parking.getStatus() == LdmParkingPoi.ParkingOpeningStatus.closed;
        String identifier = "ico_poi_parking_" + (small ? "small_" : "") + parking.getType().getValue() + "_" + resId + "_" + closed;
        int size = small ? PARKING_SMALL_SIZE : PARKING_SIZE;
        Bitmap bmp = getBitmap(context, identifier, size);
        if (bmp != null) {
            return bmp;
        } else {
            int scaledSize = (int) Math.round(size * getDensity(context));
            Bitmap originalParking = getBitmapByPoiType(context, parking.getType());
            android.graphics.Bitmap bitmap = AndroidGraphics.getBitmap(originalParking);
            // The 72 dp POI icon is copied as mutable ARGB_8888 so a Canvas can draw on it, then
            // forced into a square of scaledSize pixels, which stretches a non-square icon.
            android.graphics.Bitmap scaleBmp = android.graphics.Bitmap.createScaledBitmap(bitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true),
                    scaledSize,
                    scaledSize,
                    true);
            Canvas c = new Canvas(scaleBmp);
            if (closed) {
                // Make the icon partly transparent when the parking is closed
                int filterColor = 0x48000000;
                // DST_IN keeps the icon's pixels but multiplies their alpha by 0x48 out of 0xFF,
                // leaving roughly 28 percent opacity.
                c.drawColor(filterColor, PorterDuff.Mode.DST_IN);
            }
            int width = c.getWidth();
            int height = c.getHeight();
            int radius;
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            int white = Color.WHITE;
            p.setColor(white);
            // Integer division happens before scaling. For 56 dp at density 2.0 the radius is 9*2
            // = 18 pixels, and the white disc is centered 18 pixels in from the top right corner.
            // The colored disc inside it has radius 18 - 4 = 14, leaving a 2 dp white ring.
            radius = (int) ((size / 6) * getDensity(context));
            c.drawCircle(width - radius, radius, radius, p);
            // The value from getParkingColorResId is used directly as the ARGB paint color.
            p.setColor(resId);
            c.drawCircle(width - radius, radius, radius - (int) (2 * getDensity(context)), p);
            return associateIdentifierWithBitmap(context, identifier, new AndroidBitmap(scaleBmp));
        }
    }

    private Bitmap associateIdentifierWithBitmap(Context context, String id, Bitmap b) {
        cache.put(id, b);
        return b;
    }

    /**
     * Centers the regular 56 dp occupancy bitmap on the highlight drawable scaled to 76 dp. At
     * density 2.0 that is 112 pixels on 152, offset by 20 on each axis. The occupancy bitmap is
     * built first, so it gets cached as well.
     */
    public Bitmap getParkingHighlight(Context context, LdmParkingPoi parking) {
        String identifier = "ico_poi_parking_highlight" + parking.getType().getValue() + "_" + ParkingAdapter.getParkingColorResId(context, parking);
        Bitmap bmp = getBitmap(context, identifier, PARKING_HIGHLIGHT_SIZE);
        if (bmp != null) {
            return bmp;
        } else {
            int scaledSize = (int) Math.round(PARKING_HIGHLIGHT_SIZE * getDensity(context));
            Bitmap small = getParkingOccupancyBitmap(context, parking);
            Bitmap highlight = getBitmap(context, "ico_parking_highlight", PARKING_HIGHLIGHT_SIZE);
            android.graphics.Bitmap originalParking = AndroidGraphics.getBitmap(highlight);
            android.graphics.Bitmap scaleBmp = android.graphics.Bitmap.createScaledBitmap(originalParking.copy(android.graphics.Bitmap.Config.ARGB_8888, true),
                    scaledSize,
                    scaledSize,
                    true);
            Canvas c = new Canvas(scaleBmp);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            int width = c.getWidth();
            int height = c.getHeight();
            int x = (width - small.getWidth()) / 2;
            int y = (height - small.getHeight()) / 2;
            c.drawBitmap(AndroidGraphics.getBitmap(small), x, y, p);
            return associateIdentifierWithBitmap(context, identifier, new AndroidBitmap(scaleBmp));
        }
    }

}

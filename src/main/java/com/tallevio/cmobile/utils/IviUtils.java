/*
 * Loads road sign images from the app assets for IviRoadSign values, and tells whether two signs
 * share an image.
 */
package com.tallevio.cmobile.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.normetec.its.common.ldm.ivi.IviRoadSign;
import com.normetec.its.common.logs.LogFactory;

import java.io.IOException;
import java.io.InputStream;

public class IviUtils {
    /**
     * Two nulls count as the same; otherwise IviRoadSign.equals decides.
     */
    public static boolean hasSameBaseBitmap(IviRoadSign one, IviRoadSign other) {
        if (one == null && other == null) {
            return true;
        } else if (one == null || other == null) {
            return false;
        }
        return one.equals(other);
    }

    /**
     * Returns null for a null sign, as causeToRoadSign gives for an unlisted cause, or when the
     * asset cannot be loaded or decoded.
     */
    public static Bitmap getBitmap(Context context, IviRoadSign iviRoadSign) {
        if (iviRoadSign == null) {
            return null;
        }
        return getBitmapFromAssets(context, buildSignAssetsPath(iviRoadSign));
    }

    /**
     * Splits the service category value into its first digit and the rest: a value of 12 with
     * pictogram 111 gives signs/FR/1/2/111.png. The value needs at least one digit.
     */
    private static String buildSignAssetsPath(IviRoadSign iviRoadSign) {
        String serviceCode = String.valueOf(iviRoadSign.getServiceCategoryCode().getValue());
        return "signs/FR/" + serviceCode.substring(0, 1) + "/" + serviceCode.substring(1) + "/" + iviRoadSign.getPictogramCategoryCode() + ".png";
    }

    private static Bitmap getBitmapFromAssets(Context context, String filePath) {
        AssetManager assets = context.getAssets();
        Bitmap bitmap = null;
        try {
            try (InputStream stream = assets.open(filePath)) {
                bitmap = BitmapFactory.decodeStream(stream);
            }
        } catch (IOException e) {
            LogFactory.getLog().error("Cannot load bitmap from assets", e);
        }
        return bitmap;
    }
}

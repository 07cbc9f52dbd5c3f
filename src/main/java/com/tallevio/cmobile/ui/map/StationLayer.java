/*
 * Marker layer that shows a single station icon at a given point, replaced on each setPosition.
 * For stations other than road-side units the icon is rotated by heading plus map bearing, and
 * optionally tilted around the X axis, with an Android Camera, producing a new bitmap per call.
 * Road-side units keep the layer's default centered symbol.
 */
package com.tallevio.cmobile.ui.map;

import android.graphics.Camera;
import android.graphics.Matrix;

import com.normetec.its.common.EtsiTypes;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public class StationLayer extends ItemizedLayer
{
    private Bitmap bitmap;
    private EtsiTypes.StationType type;

    /**
     * With a null type the station is not a road-side unit, so its icon is rotated.
     */
    public StationLayer(Map map, Bitmap bitmap)
    {
        this(map, bitmap, null);
    }

    public StationLayer(Map map, Bitmap bitmap, EtsiTypes.StationType type)
    {
        super(map, new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER));

        this.bitmap = bitmap;
        this.type = type;
    }

    public void setPosition(double lat, double lon, int heading, float inclination)
    {
        // Removing earlier markers keeps exactly one item on the layer.
        removeAllItems(false);

        MarkerItem marqueur = new MarkerItem(null, null, new GeoPoint(lat, lon));

        if (type != EtsiTypes.StationType.roadSideUnit)
        {
            android.graphics.Bitmap marqueurAndroid = AndroidGraphics.getBitmap(bitmap);

            Matrix matrice = new Matrix();
            Camera camera = new Camera();

            if (inclination != 0)
            {
                camera.rotateX(inclination);
            }

            // Negated because screen rotation runs opposite to heading; Java % keeps the sign,
            // e.g. heading 200 and bearing 0 give -200, folded below to +160.
            float rotation = -(heading + mMap.getMapPosition().getBearing()) % 360;

            if (rotation < -180)
            {
                rotation += 360;
            }
            else if (rotation > 180)
            {
                rotation -= 360;
            }

            camera.rotateZ(rotation);
            camera.getMatrix(matrice);
            // permet d'appliquer la rotation au centre de l'image
            matrice.preTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
            matrice.postTranslate(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            // Filtering smooths the rotated edges; the new bitmap's bounds can grow with rotation,
            // and the centered hotspot keeps it placed on the point.
            marqueurAndroid =
                    android.graphics.Bitmap.createBitmap(marqueurAndroid, 0, 0, marqueurAndroid.getWidth(), marqueurAndroid.getHeight(), matrice, true);

            marqueur.setMarker(new MarkerSymbol(new AndroidBitmap(marqueurAndroid), MarkerSymbol.HotspotPlace.CENTER));
        }

        addItem(marqueur);
    }
}

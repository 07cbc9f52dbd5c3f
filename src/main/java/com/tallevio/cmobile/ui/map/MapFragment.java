/*
 * Abstract fragment that hosts a map view, builds its base layer from the map-type preference, and
 * tracks whether the map follows the vehicle (auto-center). onCreateView binds touch input and
 * calls setupMap, which picks an online bitmap, online vector or offline map-file tile source,
 * attaches a tile cache per type, and installs a base layer only when the type changed. onResume
 * rebuilds the map if a pause destroyed the cache and restores the saved viewport through
 * MapPreferencesExtended; onPause saves it and, unless doNotDestroyOnNextPause was called, closes
 * the source and disposes the cache. Dragging the map turns auto-center off and shows the center
 * button; tapping the button turns it back on, and subclasses hear each change through
 * onAutoCenterToggled.
 */
package com.tallevio.cmobile.ui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normetec.its.common.logs.LogFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tallevio.cmobile.R;
import com.tallevio.cmobile.backend.ServiceListenerFragment;
import com.tallevio.cmobile.backend.geomessaging.RegionManager;
import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.MotionEvent;
import org.oscim.layers.tile.TileLayer;
import org.oscim.layers.tile.bitmap.BitmapTileLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.map.Map;
import org.oscim.theme.VtmThemes;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.bitmap.BitmapTileSource;
import org.oscim.tiling.source.mapfile.MapFileTileSource;

/**
 * Fragment based on a CTD OSciMap4 mapfile or a tiles cartography
 */
public abstract class MapFragment extends ServiceListenerFragment implements Map.InputListener
{
    /**
     * States of the floating center button: HIDDEN hides it, TARGET shows it.
     */
    public enum CenterButtonMode
    {
        HIDDEN,
        TARGET,
    }

    private MapView mMapView;
    private TileLayer mTileLayer;
    private TileSource mTileSource;
    private TileCache mCache;
    private MapPreferencesExtended mPrefs;

    protected Map mMap;
    /**
     * Null means no tile source has been built yet; setupMap compares the preference against this
     * value to decide whether to rebuild the source.
     */
    private String mapType = null;
    private String mapFile = null;
    /**
     * Starts true, so the map follows the position until the user drags it or a saved state says
     * otherwise.
     */
    boolean autoCenter = true;
    private FloatingActionButton centerButton;
    private boolean isBitmap = false;
    /**
     * Set back to true on every resume, so doNotDestroyOnNextPause covers a single pause only.
     */
    private boolean destroyOnPause = true;
    private CenterButtonMode centerButtonMode = CenterButtonMode.HIDDEN;


    static final boolean USE_CACHE = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_map, null);

        mMapView = rootView.findViewById(R.id.mapView);
        mMap = mMapView.map();

        // Registers this fragment so onInputEvent receives the map's touch events.
        mMap.input.bind(this);

        // preferences storing the map state (scale, position, …)
        mPrefs = new MapPreferencesExtended(getClass().getSimpleName(), getActivity());

        centerButton = rootView.findViewById(R.id.centerButton);
        centerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onCenterButtonClicked(v);
            }
        });
        // Hidden at start to match centerButtonMode HIDDEN; setCenterButtonMode acts only on a
        // change of mode, so a visible button here would stay visible.
        centerButton.hide();

        // A new MapView has no base layer yet, whatever the map type.
        mTileLayer = null;
        setupMap();

        return rootView;
    }

    /**
     * Calling this will force the map to use the new settings
     */
    public void forceMapUpdate()
    {
        // Clearing both fields makes setupMap rebuild the tile source and base layer even when the
        // map-type preference has not changed.
        mTileLayer = null;
        mapType = null;
        setupMap();
    }

    private void setupMap()
    {
        // Only "online" and "offline" are accepted; any other value makes setupMap throw.
        String newMapType = PreferenceUtils.getString(getActivity(), PreferenceUtils.MAP_TYPE);

        boolean newTileLayer = false;

        if (mapType == null || !mapType.equals(newMapType))
        {
            newTileLayer = true;
            isBitmap = false;

            // The previous source is closed before being replaced so its connections or file are
            // released.
            if (mTileSource != null)
            {
                mTileSource.close();
            }

            if ("online".equals(newMapType))
            {
                LogFactory.getLog().log("Building online cartography");

                // The region decides whether online tiles are raster bitmaps or vector tiles.
                if (RegionManager.isTilesAsBitmap())
                {
                    mTileSource =
                            BitmapTileSource.builder()
                                    .url(RegionManager.getTilesUrl())
                                    .zoomMax(18)
                                    .httpFactory(new OkHttpEngine.OkHttpFactory())
                                    .build();

                    // isBitmap selects the layer type below and adds "_bitmap" to the cache file
                    // name.
                    isBitmap = true;
                }
                else
                {
                    mTileSource = CTDOSciMap4TileSource.builder().url(RegionManager.getTilesUrl()).httpFactory(new OkHttpEngine.OkHttpFactory()).build();
                }
            }
            else if ("offline".equals(newMapType))
            {
                LogFactory.getLog().log("Building offline cartography");

                mTileSource = new MapFileTileSource();
            }
            else
            {
                // Thrown before mapType is assigned, so the previous type stays recorded.
                throw new RuntimeException("Unknown map type : " + newMapType);
            }

            mapType = newMapType;
            mapFile = null;
        }

        // The offline source needs a map file path from preferences; the step is skipped while the
        // fragment is detached and getActivity is null.
        if (mapType.equals("offline") && getActivity() != null)
        {
            String newMapFile = PreferenceUtils.getString(getActivity(), PreferenceUtils.MAP_FILE);
            if (!newMapFile.equals(mapFile))
            {
                ((MapFileTileSource)mTileSource).setMapFile(newMapFile);
            }
        }

        // cache tiles
        mCache = new TileCache(getActivity(), null, "tilev2_" + mapType + ((isBitmap) ? "_bitmap" : "") + ".db");
        // A new cache is made on every call; the file name depends on type, e.g.
        // "tilev2_online_bitmap.db" or "tilev2_offline.db", so raster and vector tiles never share
        // a database.
        mTileSource.setCache(mCache);

        // When a layer exists and the type is unchanged, only the cache is swapped and the current
        // base layer is kept.
        if (mTileLayer != null && !newTileLayer)
        {
            return;
        }

        if (isBitmap)
        {
            BitmapTileLayer tileLayer = new BitmapTileLayer(mMap, mTileSource);
            mMap.setBaseMap(tileLayer);
            mTileLayer = tileLayer;
        }
        else
        {
            // Vector tiles also need a render theme, which bitmap tiles do not.
            VectorTileLayer tileLayer = mMap.setBaseMap(mTileSource);
            tileLayer.setTileSource(mTileSource);
            mTileLayer = tileLayer;
            mMap.setTheme(VtmThemes.DEFAULT);
        }
    }

    protected void addLabelLayer()
    {
        // Labels are added only over a vector base layer; with bitmap tiles the call does nothing,
        // and it must come after setupMap has set mTileLayer.
        if (mTileLayer != null && mTileLayer instanceof VectorTileLayer)
        {
            mMap.layers().add(new LabelLayer(mMap, (VectorTileLayer) mTileLayer));
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Re-arms destruction so only the one pause after doNotDestroyOnNextPause keeps the map.
        destroyOnPause = true;

        // A pause that destroyed the map leaves no cache; the source and base layer are built
        // again.
        if (mCache == null)
        {
            forceMapUpdate();
        }

        // load the map centering point, and scale
        if (!mPrefs.load(mMap, this))
        {
            // With no saved viewport the map falls back to this fixed position at scale 1024
            // (0x400).
            mMap.setMapPosition(new MapPosition(44.8, -0.5, 0x400));
        }

        // Syncs the button with autoCenter, which mPrefs.load may just have changed through
        // setAutoCenter.
        setCenterButtonMode(autoCenter ? CenterButtonMode.HIDDEN : CenterButtonMode.TARGET);

        mMapView.onResume();
    }

    /**
     * Called when a map event occurs.
     * @param event
     *         type of the event
     * @param eventData
     *         data relative to the event
     */
    @Override
    public void onInputEvent(Event event, MotionEvent eventData)
    {
        // Any move gesture disables auto-center; setAutoCenter ignores repeated values, so only
        // the first move event triggers the callback.
        if (eventData.getAction() == MotionEvent.ACTION_MOVE)
        {
            setAutoCenter(false);
        }
    }

    public void doNotDestroyOnNextPause()
    {
        destroyOnPause = false;
    }

    @Override
    public void onPause()
    {
        // saving the map center, and scale
        mPrefs.save(mMap, isAutoCenter());

        // The viewport is saved before the map view pauses, while its position is still current.
        mMapView.onPause();

        super.onPause();

        if (destroyOnPause)
        {
            destroyMap();
        }
    }

    @Override
    public void onDestroy()
    {
        // destroyMap nulls the cache, so after a pause that already destroyed the map the dispose
        // step is skipped here.
        destroyMap();

        super.onDestroy();
    }

    private void destroyMap()
    {
        if (mTileSource != null)
        {
            mTileSource.close();
        }

        if (mCache != null)
        {
            mCache.dispose();
            // A null cache is the signal onResume uses to rebuild the map.
            mCache = null;
        }
    }

    /*
     * UI stuff
     */

    public void setAutoCenter(boolean autoCenter)
    {
        // The button update and subclass callback run only when the value actually changes.
        if (this.autoCenter != autoCenter)
        {
            this.autoCenter = autoCenter;

            setCenterButtonMode(autoCenter ? CenterButtonMode.HIDDEN : CenterButtonMode.TARGET);

            onAutoCenterToggled(autoCenter);
        }
    }

    public boolean isAutoCenter()
    {
        return autoCenter;
    }

    /**
     * Called after each change of auto-center, from user drags, the center button or a restored
     * preference.
     */
    public abstract void onAutoCenterToggled(boolean isAutocenter);

    public void onCenterButtonClicked(View view)
    {
        setAutoCenter(true);
        setCenterButtonMode(CenterButtonMode.HIDDEN);
    }

    public void setCenterButtonMode(CenterButtonMode mode)
    {
        // Compared with the tracked mode, so the button is shown or hidden only on a change.
        if (centerButtonMode != mode)
        {
            centerButtonMode = mode;

            if (mode == CenterButtonMode.HIDDEN)
            {
                centerButton.hide();
            }
            else if (mode == CenterButtonMode.TARGET)
            {
                centerButton.show();
            }
        }
    }

}

/*
 * Turns cause codes and station types into drawable resource ids. It builds a resource name and
 * reads the matching static field of R.drawable by reflection, falling back to a default icon when
 * the lookup throws. Full-size and small cause ids are cached per cause code in separate maps, and
 * callers share the one instance returned by getInstance.
 */
package com.tallevio.cmobile.utils;

import android.util.Log;

import com.normetec.its.common.ldm.LdmStation;
import com.tallevio.cmobile.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class CauseDrawable {

    /**
     * Created on the first getInstance call.
     */
    private static CauseDrawable instance;

    /**
     * Cause code to full-size id, fallback ids included, so a missing drawable is looked up and
     * logged once per cause.
     */
    private Map<Integer, Integer> props = new HashMap<>();

    /**
     * Same cache for the small icons, kept apart because their names differ.
     */
    private Map<Integer, Integer> propsSmall = new HashMap<>();

    private CauseDrawable(){}

    public static CauseDrawable getInstance() {
        if (instance == null) {
            instance = new CauseDrawable();
        }
        return instance;
    }

    public int getResourceId(int cause) {
        if (props.containsKey(cause)) {
            return props.get(cause);
        } else {
            int id = findDrawableByCause(cause);
            props.put(cause, id);
            return id;
        }
    }

    public int getSmallResourceId(int cause){
        if (propsSmall.containsKey(cause)){
            return propsSmall.get(cause);
        } else {
            int id = findSmallDrawableByCause(cause);
            propsSmall.put(cause, id);
            return id;
        }
    }

    public int getStationDrawableId(LdmStation station){
        final String resForStationType;
        // A station type value of 5 gives "ico_station_5". A failed lookup returns the default
        // icon without logging, and nothing is cached.
        resForStationType = "ico_station_" + station.getStationType().getValue();
        try {
            final Field field = R.drawable.class.getDeclaredField(resForStationType);
            return field.getInt(null);
        } catch (Exception e){
            return R.drawable.ico_station_default;
        }
    }

    private int findDrawableByCause(int cause){
        // Subcause is always 0 on this path, so only subcause-0 icons are ever used.
        return findDrawableByCause(cause, 0);
    }

    private int findDrawableByCause(int cause, int subCause){
        int id;
        // Cause 12 gives "ico_cause_12_subcause_0_400".
        String resName = "ico_cause_" + cause + "_subcause_" + subCause + "_400";
        try {
            Field field = R.drawable.class.getDeclaredField(resName);
            id = field.getInt(null);
        } catch (Exception e) {
            Log.e("CauseDrawable", "unable to find bitmap id : " + e.getClass().getName() + " : " + e.getMessage());
            id = R.drawable.ico_cause_unknow_400;
        }
        return id;
    }

    private int findSmallDrawableByCause(int cause){
        return findSmallDrawableByCause(cause, 0);
    }

    private int findSmallDrawableByCause(int cause, int subCause){
        int id;
        // Same name as the full-size icon but without the "_400" suffix.
        String resName = "ico_cause_" + cause + "_subcause_" + subCause;
        try {
            Field field = R.drawable.class.getDeclaredField(resName);
            id = field.getInt(null);
        } catch (Exception e) {
            Log.e("CauseDrawable", "unable to find bitmap id : " + e.getClass().getName() + " : " + e.getMessage());
            id = R.drawable.ico_cause_unknow;
        }
        return id;
    }

}

package com.tallevio.cmobile.backend.geomessaging;

import android.content.Context;

import com.tallevio.cmobile.ui.preferences.PreferenceUtils;

import com.normetec.its.common.ldm.Point;
import com.normetec.its.common.logs.LogFactory;
import com.normetec.its.common.mapmatching.MapMatching;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tallevio.cmobile.beans.Region;
import com.tallevio.cmobile.utils.GsonPointArrayAdapter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Classe permettant la gestion des zones de la base locale 
 */
public class RegionManager {

    /** Liste complete des zones */
    private static final List<Region> REGIONS = new ArrayList<Region>();

    /** Derniere position de controle pour le changement de zone */
    private static Point lastCheckedPosition = null;

    /** Distance minimale pour faire le controle pour le changement de zone */
    private static final int CHECK_DISTANCE_INTERVAL = 1000;

    /** Zone courante suite au dernier controle pour le changement de zone*/
    private static Region currentRegion = null;
    
    /** Ecouteur de changement de zone */
    private static RegionChangeListener listener = null;

    /**
     * Set while the latest download attempt failed. Cleared after a success, including when a 304
     * means the regions come from the saved file.
     */
    public static boolean ERROR = false;
    
    /**
     * Delay in milliseconds between download attempts after a failure.
     */
    private static final int RETRY_INTERVAL = 5000;
    
    /**
     * Replaced only by a downloaded file that carries a tilesUrl. Reads and writes go through the
     * REGIONS lock.
     */
    private static String TILES_URL = "http://203.0.113.10/croadsvtm";
    private static boolean TILES_AS_BITMAP = false;

    /**
     * Charge la liste des zones
     * Cette fonction ne bloque pas et est thread safe
     */
    public static void load(final Context context, RegionChangeListener listener){
        // The listener is static, so each call to load replaces the one given earlier.
        RegionManager.listener=listener;
        final File filesDir = context.getFilesDir();
        final File regionsFile = new File(filesDir,"regions_v2.json");
        final String regionsUrl = PreferenceUtils.getString(context, "regions_url");
        // On lance le telechargement dans un thread, avec nouvel essai en cas d'erreur
        Thread downloadThread = new Thread(){
            public void run(){
                try {
                    // Retries every RETRY_INTERVAL until one download succeeds. An interrupt
                    // during the sleep ends the thread with nothing loaded.
                    while (true){
                        try {
                            // On telecharge les zones dans le fichier
                            downloadRegions(regionsFile, regionsUrl);
    
                            // On considere qu'on a pas de probleme meme si on peut avoir une version obsolete
                            ERROR = false;
                            break;
                        } catch (Exception e) {
                            ERROR = true;
                            LogFactory.getLog().error("Unable to load regions", e);
                            Thread.sleep(RETRY_INTERVAL);
                        }
                    }
                } catch (InterruptedException e1) {
                    LogFactory.getLog().error("Regions loop interrupted", e1);
                }
            }

        };
        downloadThread.start();
    }

    /**
     * Saves a new file on 200, reuses the saved file on 304, then swaps the in-memory list. Any
     * failure throws so that the caller retries.
     */
    private static void downloadRegions(File regionsFile, String regionsUrl) throws Exception {
        RegionInformation regionInfo;
        Gson gson = new GsonBuilder().registerTypeAdapter(Point.class,new GsonPointArrayAdapter()).create();
        // cached is the saved file's last-modified time in milliseconds, or 0 when there is no
        // file yet. This lets the server answer 304 when nothing changed.
        String requestUrl = regionsUrl + "?cached="+ (regionsFile.exists() ? regionsFile.lastModified() : 0);
        LogFactory.getLog().log(requestUrl);
        // On telecharge les zones dans le fichier
        URL url = new URL(requestUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        switch (connection.getResponseCode()) {
        case 200:
            LogFactory.getLog().log("Received regions file, saving");
            regionInfo=gson.fromJson(new InputStreamReader(connection.getInputStream()), RegionInformation.class);
            // A missing or empty region list is rejected before writing, so the previous file
            // stays on disk and the download is retried.
            if (regionInfo != null && regionInfo.regions != null && regionInfo.regions.length != 0) {
                regionsFile.getParentFile().mkdirs();
                FileWriter writer = new FileWriter(regionsFile);
                gson.toJson(regionInfo, writer);
                writer.flush();
                writer.close();
            } else {
                throw new RuntimeException("File does not contain any region");
            }
            break;
        case 304:
            LogFactory.getLog().log("304 Regions File not modified");
            regionInfo = null;
            break;
        default:
            LogFactory.getLog().log("HTTP " + connection.getResponseCode());
            throw new RuntimeException("HTTP error " + connection.getResponseCode());
        }
        // Reached only after a 304, so the list comes from the file saved by an earlier 200.
        if (regionInfo == null) {
            try (FileReader reader = new FileReader(regionsFile)) {
                regionInfo=gson.fromJson(reader, RegionInformation.class);
            }
        }
        // Clearing lastCheckedPosition and currentRegion makes the next checkForRegionChange
        // search the new list at once. Otherwise it would wait for CHECK_DISTANCE_INTERVAL of
        // movement.
        synchronized (REGIONS) {                    
            REGIONS.clear();
            lastCheckedPosition=null;
            currentRegion=null;
            Collections.addAll(REGIONS, regionInfo.regions);
            // tilesAsBitmap is taken only together with a non-null tilesUrl. Otherwise both keep
            // their current values.
            if (regionInfo.tilesUrl!=null){
                TILES_URL=regionInfo.tilesUrl;
                TILES_AS_BITMAP=regionInfo.tilesAsBitmap;
            }
            LogFactory.getLog().log(REGIONS.size()+" regions loaded");
        }
    }
    
    /** 
     * @return True si la liste des zones est remplie false si on n'a pas encore 
     * reussi a charger la liste des zones 
     */
    public static boolean isInitialized(){
        synchronized(REGIONS){
            return !RegionManager.REGIONS.isEmpty();
        }
    }
    
    /**
     * Force la zone courante à 'nulle' et force la recalcul à la prochaine
     * demande de zone
     */
    public static void clearCurrentRegion(){
        synchronized(REGIONS){
            lastCheckedPosition = null;
            currentRegion = null;
        }
    }
    
    /**
     * Force la suppression des zones attendues jusque là. 
     * Remet leur nombre à 0 et la zone courante à 'nulle'. 
     * Le prochain controle de zone repart donc de zéro
     */
    public static void clearRegions(){
        synchronized(REGIONS){
            REGIONS.clear();
            lastCheckedPosition = null;
            currentRegion = null;
        }      
    }

    /**
     * Verifie si un changement de zone s'est produit
     * Cette fonction ne bloque pas mais n'est pas thread safe
     * On verifie un changement de zone que tous les CHECK_DISTANCE_INTERVAL, pas plus
     * @param latitude La latitude du point dont on veut la zone
     * @param longitude La longitude du point dont on veut la zone
     * 
     * @return true si la zone courrante a change depuis la dernier controle de zone, false sinon
     */
    public static boolean checkForRegionChange(double latitude, double longitude) {
        // Si on a deja une position precedente et qu'on ne s'en est pas eloigné
        // de plus de CHECK_DISTANCE_INTERVAL, alors, on ne fais pas le changement de zone...
        Point lastChecked = lastCheckedPosition;
        if (lastChecked!=null && !(MapMatching.distance(latitude, longitude, lastChecked.y, lastChecked.x) > CHECK_DISTANCE_INTERVAL))
            return false;
        
        // Tout ces parametres vont etre sauvegardes
        lastCheckedPosition= new Point(longitude,latitude);
        
        // Here either no check was done since the last reset, or the position moved more than
        // CHECK_DISTANCE_INTERVAL from the last checked one. That position has already been
        // replaced.
        LogFactory.getLog().log("Checking for region change");

        // Among the regions containing the point, the highest priority wins. On equal priority the
        // earlier one in the list is kept because the comparison is strict.
        synchronized (REGIONS) {
            Region bestRegion = null, region;
            Iterator<Region> it = REGIONS.iterator();
            while (it.hasNext()) {
                region = it.next();
                if (region.containsPoint(latitude, longitude)) {
                    if (bestRegion == null || bestRegion.getPriority()<region.getPriority()) {
                        bestRegion = region;
                    }
                }
            }

            if (bestRegion != null) {
                // Regions are compared by identity. After a reload currentRegion is null, so the
                // same area is reported once as a change.
                if (bestRegion != currentRegion) {
                    LogFactory.getLog().log("Region changed ! We're now in "+bestRegion.getName());
                    currentRegion = bestRegion;
                    if (listener!=null)
                        listener.onRegionChanged(currentRegion);
                    return true;
                }
                LogFactory.getLog().log("Region didn't change");
                return false;
            } 
            LogFactory.getLog().log("We are not in any region");
            // Leaving every region counts as a change only if a region was current, and the
            // listener then receives null.
            boolean regionChanged = currentRegion != null;
            currentRegion = null;
            if (regionChanged && listener != null) {
                listener.onRegionChanged(currentRegion);
            }
            return regionChanged; 
           
        }     
    }

    /**
     * Retourne la zone courante 
     * @return La zone basée sur le dernier controle de zone
     */
    public static Region getCurrentRegion(){
        synchronized(REGIONS){
            return currentRegion;
        }
    }

    /**
     * Retourne le parametre regions attendu par la plateforme de geomessaging
     */
     public static String getRegionParameter(){
        synchronized (REGIONS) {
            if (currentRegion==null)
                return null;
            return currentRegion.getRegion();
        }
    }

    /**
     * Retourne le parametre country_code attendu par la plateforme de geomessaging
     */
     public static String getCountryCodeParameter(){
        synchronized (REGIONS) {
            if (currentRegion==null)
                return null;
            return currentRegion.getCountryCode();
        }
    }
     
    public static boolean isTilesAsBitmap() {
        synchronized (REGIONS) {
            return TILES_AS_BITMAP;
        }
    }
    
    /**
     * Takes the tiles address of the settings, until a regions file gives one.
     */
    public static void loadDefaultTilesUrl(Context context) {
        synchronized (REGIONS) {
            TILES_URL = PreferenceUtils.getString(context, "tiles_url");
        }
    }

    public static String getTilesUrl(){
        synchronized (REGIONS) {
            return TILES_URL;
        }
    }
    
    public interface RegionChangeListener {
        public void onRegionChanged(Region newRegion);
    }
    
    public static class RegionInformation {
        public boolean tilesAsBitmap;
        public String tilesUrl;
        public Region[] regions;
    }
}

/*
 * Keeps a registry of downloaded maps, and of the maps currently being processed, in one private
 * SharedPreferences file, and answers simple storage and connectivity checks. Registered names and
 * their file paths live in two separate preference strings, each a list of entries that are each
 * followed by '@'. The two lists are kept in the same order, so position i in one matches position
 * i in the other. Registering, removing and checking a map all read both lists, rebuild the
 * strings and write them back together through writePrefs. The processing list is a third '@'
 * string in the same file, changed only through setMapProcessing and setMapProcessed.
 */
package es.fenvoza.cartoapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class OruxdownloaderUtils {

    public static final String MAP_ZIP_EXTENSION = "zip";
    public static final String MAP_RAR_EXTENSION = "rar";

    public static final String ORUXMAPS_FOLDER_NAME = "oruxmaps";
    public static final String ORUXMAPS_MAP_FILES_FOLDER_NAME = "mapfiles";

    /**
     * The names key and the paths key hold the paired '@'-terminated lists, the states key holds
     * the processing list, and all three live in the file named by PREFS_FILE_NAME.
     */
    private static final String REGISTERED_MAPS_KEY = "es.fenvoza.oruxdownloader.prefs.registeredmaps";
    private static final String MAPS_STATES = "es.fenvoza.oruxdownloader.prefs.mapsstates";
    private static final String REGISTERED_MAPS_PATH = "es.fenvoza.oruxdownloader.prefs.mapspaths";
    private static final String PREFS_FILE_NAME = "es.fenvoza.oruxdownloader.prefs";


    /**
     * Returns true only when both <external storage>/oruxmaps and its mapfiles subfolder exist; a
     * missing parent returns false without checking the child.
     */
    public static boolean checkOruxmapsFolders() {
        boolean oruxmapsFoldersExist = false;
        File oruxmapsFolder = new File(Environment.getExternalStorageDirectory() + File.separator + ORUXMAPS_FOLDER_NAME);

        if (oruxmapsFolder.exists()) {
            File oruxmapsMapsFilesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + oruxmapsFolder.getName() + File.separator + ORUXMAPS_MAP_FILES_FOLDER_NAME);
            if (oruxmapsMapsFilesFolder.exists()) {
                oruxmapsFoldersExist = true;
            }
        }

        return oruxmapsFoldersExist;
    }

    /**
     * Prepends the new name and path, then copies the existing pairs in order, so both strings
     * keep matching positions. Example: with stored "a@" and "/p/a@", registering b at /p/b writes
     * "b@a@" and "/p/b@/p/a@". A name that is already present leaves the prefs untouched, even if
     * its path differs.
     */
    public static void registerMap(String mapName, String mapPath, Context context) throws IOException {
        List<String> registeredMaps = getRegisteredMaps(context);

        if (!registeredMaps.contains(mapName)) {
            List<String> registeredPaths = getRegisteredPaths(context);
            String toSharedPrefsMaps = mapName + "@";
            String toSharedPrefsPaths = mapPath + "@";
            // Indexing the paths list by the size of the names list requires both lists to have
            // the same length.
            for (int i = 0, j = registeredMaps.size(); i < j; i++) {
                toSharedPrefsMaps += registeredMaps.get(i) + "@";
                toSharedPrefsPaths += registeredPaths.get(i) + "@";
            }

            writePrefs(toSharedPrefsMaps, toSharedPrefsPaths, context);
        }
    }

    /**
     * Splitting on '@' drops the trailing empty piece, so "b@a@" yields [b, a], and an unset key
     * gives an empty list. A non-empty result comes from Arrays.asList and is fixed-size, so
     * callers must not add or remove entries.
     */
    public static List<String> getRegisteredMaps(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String mapsString = sharedPref.getString(REGISTERED_MAPS_KEY, "");
        List<String> mapList;

        if (mapsString.isEmpty()) {
            mapList = new ArrayList<>();
        } else {
            String splitToken = "@";
            mapList = Arrays.asList(mapsString.split(splitToken));
        }

        return mapList;
    }

    /**
     * Parsed the same way as getRegisteredMaps; entry i is the path paired with name i.
     */
    public static List<String> getRegisteredPaths(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String pathsString = sharedPref.getString(REGISTERED_MAPS_PATH, "");
        List<String> pathsList;

        if (pathsString.isEmpty()) {
            pathsList = new ArrayList<>();
        } else {
            String splitToken = "@";
            pathsList = Arrays.asList(pathsString.split(splitToken));
        }

        return pathsList;
    }

    /**
     * Rebuilds both strings, keeping every pair whose name differs from map, so every copy of that
     * name is dropped together with its path; an unknown name rewrites the prefs unchanged.
     */
    public static void deleteRegisteredMap(String map, Context context) {
        List<String> registeredMaps = getRegisteredMaps(context);
        List<String> registeredPaths = getRegisteredPaths(context);
        String toSharedPrefsMaps = "";
        String toSharedPrefsPaths = "";

        for (int i = 0, j = registeredMaps.size(); i < j; i++) {
            if (!registeredMaps.get(i).equals(map)) {
                toSharedPrefsMaps += registeredMaps.get(i) + "@";
                toSharedPrefsPaths += registeredPaths.get(i) + "@";
            }
        }
        writePrefs(toSharedPrefsMaps, toSharedPrefsPaths, context);
    }

    /**
     * Returns true only if the name is registered and the file at its paired path exists. When the
     * file is gone, the stale registration is removed as a side effect, so a later call fails the
     * indexOf check.
     */
    public static boolean isMapRegistered(String mapName, Context context) {
        List<String> registeredMaps = getRegisteredMaps(context);
        List<String> registeredPaths = getRegisteredPaths(context);
        int position;
        boolean exists = false;

        // The empty-paths guard avoids an index error when names exist but no paths were stored.
        if ((position = registeredMaps.indexOf(mapName)) != -1 && !registeredPaths.isEmpty()) {
            String path = registeredPaths.get(position);
            if (path != null) {
                File mapFile = new File(path);
                exists = mapFile.exists();
                if (!exists) {
                    OruxdownloaderUtils.deleteRegisteredMap(mapName, context);
                }
            }
        }

        return exists;
    }

    /**
     * Both keys go through one editor so names and paths stay in step; apply() updates the
     * in-memory prefs at once and writes to disk asynchronously.
     */
    private static void writePrefs(String registeredMaps, String registeredPaths, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor setEditor = sharedPref.edit();
        setEditor.putString(REGISTERED_MAPS_KEY, registeredMaps);
        setEditor.putString(REGISTERED_MAPS_PATH, registeredPaths);
        setEditor.apply();
    }

    /**
     * Prepends map to the processing list when absent; a map already listed is not added again.
     */
    public static void setMapProcessing(String map, Context context) {
        List<String> processingMaps = getProcessingMapList(context);

        if (!processingMaps.contains(map)) {
            String processingMapsText = map + "@";
            for (String procMap : processingMaps) {
                processingMapsText += procMap + "@";
            }
            writeMapProcess(processingMapsText, context);
        }
    }

    /**
     * Writes the list back without map, and writes nothing when map was not listed.
     */
    public static void setMapProcessed(String map, Context context) {
        List<String> processingMaps = getProcessingMapList(context);
        if (processingMaps.contains(map)) {
            String processingMapsText = "";
            for (String procMap : processingMaps) {
                if (!procMap.equals(map)) {
                    processingMapsText += procMap + "@";
                }
            }
            writeMapProcess(processingMapsText, context);
        }
    }

    private static void writeMapProcess(String mapList, Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor setEditor = sharedPref.edit();
        setEditor.putString(MAPS_STATES, mapList);
        setEditor.apply();
    }

    private static List<String> getProcessingMapList(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String mapsString = sharedPref.getString(MAPS_STATES, "");
        List<String> mapList;

        if (mapsString.isEmpty()) {
            mapList = new ArrayList<>();
        } else {
            String splitToken = "@";
            mapList = Arrays.asList(mapsString.split(splitToken));
        }

        return mapList;
    }

    public static boolean isMapProcessing(String map, Context context) {
        List<String> processingMaps = getProcessingMapList(context);
        return processingMaps.contains(map);
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, so the null check turns
     * that case into false instead of throwing.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reports whether the Wi-Fi radio is switched on, not whether it is connected.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

}

/*
 * Downloads one map package per queued intent over HTTP into a temp folder under the destination
 * directory, then hands it to a DecompresserTask for installation. IntentService runs
 * onHandleIntent for each intent in turn on a single worker thread, and map, destFile and
 * notifHelper are reset at the start of each call. The installed semaphore holds that thread in
 * decompressFile until processFinish releases it, so those fields still belong to the current map
 * when the install callback reads them. Progress reaches the user through NotificationHelper, and
 * results reach listening screens through broadcasts carrying the EXTRA_* keys.
 */
package es.fenvoza.cartoapp.network;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import es.fenvoza.cartoapp.DetailActivity;
import es.fenvoza.cartoapp.business.AsyncResponse;
import es.fenvoza.cartoapp.business.DecompresserTask;
import es.fenvoza.cartoapp.business.NotificationHelper;
import es.fenvoza.cartoapp.config.OruxdownloaderConfig;
import es.fenvoza.cartoapp.dto.MapPackage;
import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

public class DownloadService extends IntentService implements AsyncResponse {

    /**
     * Values sent in EXTRA_ACTION: ACTION_DOWNLOADED after the transfer, or after a failed one
     * while the maps folders exist; ACTION_INSTALLED after the decompress step; ACTION_NO_ORUXMAPS
     * when a failure happens and the folder check also fails.
     */
    public final static String ACTION_DOWNLOADED = "es.fenvoza.cartoapp.service.action.downloaded";
    public final static String ACTION_INSTALLED = "es.fenvoza.cartoapp.service.action.installed";
    public final static String ACTION_NO_ORUXMAPS = "es.fenvoza.oruxdownloader.service.action.no-oruxmaps";

    /**
     * Every broadcast uses this one intent action, and receivers tell events apart by
     * EXTRA_ACTION, EXTRA_SUCCESS and EXTRA_MAP_NAME.
     */
    public static final String NOTIFICATION = "es.fenvoza.cartoapp.service.receiver";
    public static final String EXTRA_ACTION = "es.fenvoza.cartoapp.service.action";
    public static final String EXTRA_SUCCESS = "es.fenvoza.cartoapp.service.success";
    public static final String EXTRA_MAP_NAME = "es.fenvoza.cartoapp.service.map";

    private static final String LOG_TAG = DownloadService.class.getName();

    /**
     * Per-job state, overwritten by each onHandleIntent call and read later by processFinish,
     * onTaskRemoved, deleteTempFiles and notifyToActivity.
     */
    private MapPackage map;
    private File destFile;

    private NotificationHelper notifHelper;
    /**
     * Starts with no permits, so the acquire in decompressFile blocks until processFinish releases
     * one, and each install pairs one acquire with one release.
     */
    private final Semaphore installed = new Semaphore(0);

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        map = (MapPackage) intent.getSerializableExtra(DetailActivity.EXTRA_MAP);
        destFile = (File) intent.getSerializableExtra(DetailActivity.EXTRA_FILE);

        // A fresh helper is built for each map, keyed by the map's name.
        notifHelper = new NotificationHelper(getApplicationContext(), map.getName(), 1);
        notifHelper.createNotification();

        // notify we are going to download this map
        OruxdownloaderUtils.setMapProcessing(map.getName(), this);
        
        try {

            // Validations
            if (!OruxdownloaderUtils.checkOruxmapsFolders()) {
                throw new FileNotFoundException("oruxmaps folder not exists");
            }

            // Encode the map name as URL parameter: %C3%A1 = á
            String mapNameEncoded = URLEncoder.encode(map.getName(), "UTF-8").replaceAll("\\+", "%20");

            // URLEncoder applies form encoding and turns spaces into "+", which the previous line
            // rewrites as %20 so the name is valid in a URL path, e.g. "Sierra Nevada" becomes
            // "Sierra%20Nevada".
            URL url = new URL("http://downloads.example/cartoapp/rest/download/" + mapNameEncoded);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod("GET");
            connection.connect();

            // Get file size. This could return -1 if no Content-Length currently exists.
            long lengthOfFile = connection.getContentLength();
            // getContentLength gives -1 without a Content-Length header, and the package's
            // declared size then serves as the divisor for progress.
            if (lengthOfFile == -1) {
                lengthOfFile = map.getFileSize();
            }

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());

            // The file is written to the temp subfolder first. mkdir creates only this last level,
            // and if that fails the FileOutputStream below throws an IOException that the catch
            // block handles.
            File tempFolder = new File(destFile.getAbsolutePath() + File.separator + OruxdownloaderConfig.TEMP_FOLDER);

            if(!tempFolder.exists()) {
                tempFolder.mkdir();
            }

            // resolveInFolder returns null when the name built from the map escapes the temp
            // folder; the input is closed before throwing so the catch block reports a download
            // error.
            File outputFile = resolveInFolder(tempFolder, map.getName() + "." + map.getFileExtension());
            if (outputFile == null) {
                input.close();
                throw new IOException("Invalid map file name: " + map.getName());
            }

            // FileOutputStream truncates any earlier file of the same name.
            OutputStream output = new FileOutputStream(outputFile);

            byte data[] = new byte[1024];
            long total = 0; int progress; int lastProgress = 0; int count;

            // read returns -1 at end of stream, and each pass writes up to 1024 bytes.
            while ((count = input.read(data)) != -1) {

                total += count;

                // update notification
                progress = (int) (total * 100 / lengthOfFile);
                // Progress is an integer percentage, e.g. 512000 of 1024000 bytes gives 50. The
                // notification changes only when that value changes, so there is about one update
                // per percent rather than one per 1 KB chunk.
                if(progress != lastProgress) {
                    lastProgress = progress;
                    notifHelper.progressUpdate(progress);
                }

                output.write(data, 0, count);
                output.flush();
            }

            output.close();
            input.close();

            // On success the map is not marked processed here; processFinish does that after
            // installation.
            notifHelper.downloadCompleted();
            notifyToActivity(ACTION_DOWNLOADED, true);

            // decompress the downloaded file
            decompressFile();

        } catch (IOException e) {

            // Any IOException lands here, including the missing-folder check, a connection failure
            // and the invalid file name.
            Log.e(LOG_TAG, "Error downloading the file.", e);

            notifHelper.downloadError();
            // The folder check is repeated to choose which action to broadcast, and success is
            // false in both cases.
            notifyToActivity(OruxdownloaderUtils.checkOruxmapsFolders() ?
                    ACTION_DOWNLOADED : ACTION_NO_ORUXMAPS, false);
            // notify we have finished processing this map (because some error downloading)
            OruxdownloaderUtils.setMapProcessed(map.getName(), this);
        }
    }

    /**
     * Returns name resolved inside folder, or null if its canonical path leaves the folder, e.g.
     * "../x.zip" in /a/tmp resolves to /a/x.zip and is rejected. The separator is appended so that
     * a sibling path such as /a/tmp2/x does not pass the prefix test.
     */
    private static File resolveInFolder(File folder, String name) throws IOException {
        File file = new File(folder, name);
        String folderPath = folder.getCanonicalPath();
        if (!folderPath.endsWith(File.separator)) {
            folderPath = folderPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(folderPath) ? file : null;
    }

    /**
     * Runs on the service worker thread and returns only after processFinish has released the
     * semaphore.
     */
    private void decompressFile() {

        notifHelper.installing();

        DecompresserTask decompresserTask = new DecompresserTask(map.getName(),
                map.getFileExtension(), destFile.getAbsolutePath(), getApplicationContext());
        // This service is the task's delegate, so the task's result arrives through processFinish.
        decompresserTask.delegate = this;
        decompresserTask.execute();
        // the next queued download waits for this install, so it does not take over map and destFile
        installed.acquireUninterruptibly();
    }

    /**
     * Steps in order: update the notification, clear the temp folder, register the map at
     * outputPath while ignoring I/O failures, broadcast ACTION_INSTALLED and mark the map
     * processed. Only then is onHandleIntent released.
     */
    @Override
    public void processFinish(boolean success, String outputPath) {

        // update notification
        if(!success) {
            notifHelper.decompressionError();
        }
        else {
            notifHelper.installationCompleted();
        }

        // Temp files are removed on both success and failure.
        deleteTempFiles();

        try {
            // register the map
            OruxdownloaderUtils.registerMap(map.getName(), outputPath, this);
        } catch (IOException ignored) {}

        notifyToActivity(ACTION_INSTALLED, success);

        // notify we have finished processing this map (install or error)
        OruxdownloaderUtils.setMapProcessed(map.getName(), this);

        // the service stops by itself once the last queued download is installed
        installed.release();
    }

    @Override
    public void onDestroy () {
        super.onDestroy();
        Log.i(LOG_TAG, "SERVICE ON DESTROY ***********");
    }

    /**
     * Called when the user removes the app's task, and clears the state left by the map most
     * recently handled.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(LOG_TAG, "SERVICE ON TASK REMOVED ***********");
        // notify we have finished processing this map because we are removing the task
        OruxdownloaderUtils.setMapProcessed(map.getName(), this);
        // delete temp files
        deleteTempFiles();
        // cancel notification
        notifHelper.cancelNotification();
    }

    /**
     * Renames each entry in the temp folder by appending the current milliseconds, then deletes it
     * under the new name.
     */
    private void deleteTempFiles() {

        Log.i(LOG_TAG, "Removing temp files...");

        File tempFolder = new File(destFile.getAbsolutePath() + File.separator + OruxdownloaderConfig.TEMP_FOLDER);
        if(tempFolder.exists() && tempFolder.listFiles().length > 0) {
            for (File file : tempFolder.listFiles()) {
                // rename temp file with a timestamp suffix
                File renamed = new File(file.getAbsolutePath() + Long.toString(System.currentTimeMillis()));
                file.renameTo(renamed);
                // delete temp file
                renamed.delete();
            }
        }
    }

    /**
     * The map name ties each broadcast to the job that sent it.
     */
    private void notifyToActivity(String action, boolean result) {

        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_SUCCESS, result);
        intent.putExtra(EXTRA_MAP_NAME, map.getName());
        sendBroadcast(intent);
    }
}

/*
 * Downloads a map package over HTTP into a temporary folder on external storage, shows its
 * progress in a notification, then unpacks it and deletes the temporary files. onPreExecute
 * creates the notification. doInBackground streams the file and publishes percentages.
 * onPostExecute stops on a null result, or else starts a DecompresserTask with this task as its
 * delegate. The unpack task calls processFinish back, which reports a failed unpack and empties
 * the temporary folder.
 */
package es.fenvoza.cartoapp.developing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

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

public abstract class DownloadTask extends AsyncTask<String, String, String> implements AsyncResponse {

    private static final String LOG_TAG = DownloadTask.class.getName();

    private Context context;
    private HttpURLConnection connection;
    private NotificationHelper notifHelper;
    private MapPackage map;

    public DownloadTask(Context context, MapPackage map) {
        this.context = context;
        this.map = map;
        this.notifHelper = new NotificationHelper(context, map.getName(), 1);
    }

    @Override
    protected void onPreExecute() {
        // Creates the builder that the later progress and status calls reuse, so it has to run
        // before any of them.
        notifHelper.createNotification();
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            // FileNotFoundException is an IOException, so a missing folder ends in the catch below
            // with an error notification and a null result.
            if (!OruxdownloaderUtils.checkOruxmapsFolders()) {
                throw new FileNotFoundException("oruxmaps folder not exists");
            }

            URL url = new URL(OruxdownloaderConfig.HOST + OruxdownloaderConfig.DOWNLOAD_PATH + map.getName());
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            // getContentLength gives -1 when the length is unknown, and the package's stored size
            // then serves as the divisor for the percentage.
            long fileSize = connection.getContentLength();
            if (fileSize == -1) {
                fileSize = map.getFileSize();
            }

            InputStream input = new BufferedInputStream(connection.getInputStream());

            File path = new File(Environment.getExternalStorageDirectory() + File.separator + OruxdownloaderConfig.TEMP_FOLDER);
            if (!path.exists()) {
                path.mkdirs();
            }

            File outputFile = new File(path + File.separator + map.getName() + "." + map.getFileExtension());
            // Rejects a map name whose resolved path leaves the temporary folder, such as one
            // containing "..". The input stream is closed before throwing.
            if (!outputFile.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                input.close();
                throw new IOException("File outside download folder: " + map.getName());
            }
            OutputStream output = new FileOutputStream(outputFile);

            byte[] data = new byte[1024];
            long total = 0;
            int count = 0;
            while ((count = input.read(data)) != -1) {
                total += count;
                // The percentage is worked in long before the cast: 512 of 2048 bytes gives 51200
                // / 2048 = 25.
                publishProgress(String.valueOf((int)(total * 100 / fileSize)));
                output.write(data, 0, count);
                output.flush();
            }
            output.close();
            input.close();
            return outputFile.getAbsolutePath();
        } catch(IOException e) {
            Log.e(LOG_TAG, "Error downloading the file.", e);
            notifHelper.downloadError();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Converts back the percentage string published by doInBackground.
        int downloaded = Integer.parseInt(progress[0]);
        notifHelper.progressUpdate(downloaded);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // a failed download (no file) keeps its error notification and is not unpacked
        if (result == null) {
            return;
        }
        notifHelper.downloadCompleted();
        DecompresserTask decompresserTask = new DecompresserTask(map.getName(), map.getFileExtension(), Environment.getExternalStorageDirectory().getAbsolutePath(), context);
        // The delegate is set before execute because the unpack task calls it in its onPostExecute
        // without checking for null.
        decompresserTask.delegate = this;
        decompresserTask.execute();
    }

    @Override
    public void processFinish(boolean success, String outputPath) {
        // Success needs a non-null result that exists on disk, and only failure is reported here.
        // The cleanup below runs in both cases.
        if (!success) {
            notifHelper.decompressionError();
        }

        Log.i(LOG_TAG, "Removing temp files...");
        File temp = new File(Environment.getExternalStorageDirectory() + File.separator + OruxdownloaderConfig.TEMP_FOLDER);
        if (temp.exists()) {
            if (temp.listFiles().length > 0) {
                // Only direct entries of the folder are handled. If renameTo fails, the delete
                // targets the new, absent name and the original file stays.
                for (File file : temp.listFiles()) {
                    File renamed = new File(file.getAbsolutePath() + Long.toString(System.currentTimeMillis()));
                    file.renameTo(renamed);
                    renamed.delete();
                }
            }
        }
    }
}

package es.fenvoza.cartoapp.business;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import es.fenvoza.cartoapp.config.OruxdownloaderConfig;
import es.fenvoza.cartoapp.utils.OruxdownloaderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Tarea asíncrona encargada de la descompresión de los mapas descargados en el
 * directorio oruxmaps/mapfiles.
 * <p/>
 * Permite la descompresión de archivos con formato ZIP y RAR.
 *
 */
public class DecompresserTask extends AsyncTask<String, String, File> {

    private final static String LOG_TAG = DecompresserTask.class.getName();

    private String fileName;
    private String fileExtension;
    private Context context;
    private String outputParentPath;

    public AsyncResponse delegate = null;

    /**
     * Constructor.
     *
     * @param fileName        El nombre del fichero
     * @param fileExtension   La extensión
     * @param outputParentPath La ruta donde se almacena el archivo descomprimido
     * @param context         El contexto en el que se llama a la aplicación
     */
    public DecompresserTask(String fileName, String fileExtension, String outputParentPath, Context context) {
        this.fileName = fileName;
        this.fileExtension = fileExtension;
        this.context = context;
        this.outputParentPath = outputParentPath;
    }

    @Override
    protected File doInBackground(String... strings) {
        try {
            File inputFile = getOutputFile(new File(outputParentPath + File.separator + OruxdownloaderConfig.TEMP_FOLDER), fileName + "." + fileExtension);
            File outputFolder = getOutputFile(new File(outputParentPath + File.separator + OruxdownloaderUtils.ORUXMAPS_FOLDER_NAME + File.separator + OruxdownloaderUtils.ORUXMAPS_MAP_FILES_FOLDER_NAME), fileName);
            return fileExtension.equals(OruxdownloaderUtils.MAP_ZIP_EXTENSION)?unZip(outputFolder, inputFile): fileExtension.equals(OruxdownloaderUtils.MAP_RAR_EXTENSION)? unRar(outputFolder, inputFile): null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Invalid map file name: " + fileName, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File outputFile) {
        super.onPostExecute(outputFile);
        delegate.processFinish(outputFile != null && outputFile.exists(), outputFile != null ? outputFile.getAbsolutePath() : null);
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        Toast.makeText(context, messages[0], Toast.LENGTH_LONG).show();
    }

    /**
     * Descomprime archivos ZIP.
     *
     * @param outputFolder El directorio en el que se almacena el archivo descomprimido
     * @param file         El objeto File comprimido
     * @return El objeto File descomprimido
     */
    private File unZip(File outputFolder, File file) {

        final int BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        File outputFile = null;
        try {
            ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
            ZipEntry zipEntry;
            int length;

            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                outputFile = getOutputFile(outputFolder, zipEntry.getName());
                Log.i(LOG_TAG, "Unzipping file: " + zipEntry.getName() + " in " + outputFile.getAbsolutePath());
                // folders of the package are created, not written as files
                if (zipEntry.isDirectory()) {
                    outputFile.mkdirs();
                    continue;
                }
                outputFile.getParentFile().mkdirs();

                FileOutputStream outputStream = new FileOutputStream(outputFile);
                while ((length = zipInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.close();
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
            Log.i(LOG_TAG, "All files decompressed.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error unzipping files.", e);
            publishProgress("Error al instalar el mapa. Si el error persiste póngase en contacto con el administrador.");
            // a package unpacked halfway is no install
            outputFile = null;
        }
        return outputFile;
    }

    /**
     * Descomprime archivos RAR.
     *
     * @param outputFolder El directorio en el que se almacena el archivo descomprimido
     * @param file         El objeto File comprimido
     * @return El objeto File descomprimido
     */
    private File unRar(File outputFolder, File file) {

        File outputFile = null;
        try {
            Archive rarFile = new Archive(new FileVolumeManager(file));
            FileHeader fileHeader;

            if (!outputFolder.exists()) {
                outputFolder.mkdirs();
            }

            rarFile.getMainHeader().print();

            while ((fileHeader = rarFile.nextFileHeader()) != null) {
                outputFile = getOutputFile(outputFolder, fileHeader.getFileNameString());
                Log.i(LOG_TAG, "Decompressing file: " + fileHeader.getFileNameString());
                if (fileHeader.isDirectory()) {
                    outputFile.mkdirs();
                    continue;
                }
                outputFile.getParentFile().mkdirs();

                FileOutputStream outputStream = new FileOutputStream(outputFile);
                rarFile.extractFile(fileHeader, outputStream);
                outputStream.close();
            }
            rarFile.close();
            Log.i(LOG_TAG, "All files decompressed");
        } catch (RarException re) {
            Log.e(LOG_TAG, "[RarException] Error decompressing files." , re);
            // a package unpacked halfway is no install
            outputFile = null;
        } catch (IOException ie) {
            Log.e(LOG_TAG, "[IOException] Error decompressing files." , ie);
            outputFile = null;
        }
        return outputFile;
    }

    /**
     * Crea un objeto File con el nombre del archivo descomprimido.
     *
     * @param outputFolder       El directorio en el que se almacena el archivo descomprimido
     * @param compressedFileName El nombre del archivo dentro del paquete comprimido
     * @return El objeto File descomprimido
     */
    private File getOutputFile(File outputFolder, String compressedFileName) throws IOException {
        File outputFile = new File(outputFolder + File.separator + compressedFileName);
        // Evita que una entrada del paquete se escriba fuera del directorio de destino
        if (!outputFile.getCanonicalPath().startsWith(outputFolder.getCanonicalPath() + File.separator)) {
            throw new IOException("Entry outside target folder: " + compressedFileName);
        }
        return outputFile;
    }
}

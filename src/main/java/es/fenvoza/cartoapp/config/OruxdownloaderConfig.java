/*
 * Constants for the REST server address and request paths, the registry file name, and the
 * temporary download folder used by the download and unpack tasks.
 */
package es.fenvoza.cartoapp.config;

public class OruxdownloaderConfig {
    public final static String HOST = "http://maps.example/cartoapp/rest/";
    public final static String LIST_PATH = "list";
    public final static String DOWNLOAD_PATH = "download/";
    public final static String THUMB_PATH = "mapthumb/";
    public final static String REGISTER_FILE = ".reg";
    public final static String TEMP_FOLDER = "Oruxdownloader";
}

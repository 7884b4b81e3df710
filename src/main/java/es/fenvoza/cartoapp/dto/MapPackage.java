package es.fenvoza.cartoapp.dto;

import java.io.Serializable;

/**
 * Paquete de mapas tal como lo devuelve el servicio REST (un elemento del array JSON de la lista).
 * Viaja entre actividades y hacia el DownloadService como Serializable.
 */
public class MapPackage implements Serializable {

    private String name;
    private String description;
    private String url;
    private long fileSize;
    private String fileExtension;
    private boolean thumbnail;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public boolean getThumbnail() {
        return thumbnail;
    }
}

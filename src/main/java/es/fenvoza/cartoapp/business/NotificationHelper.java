package es.fenvoza.cartoapp.business;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import es.fenvoza.cartoapp.R;

/**
 * Helper que construye las notificaciones que informan al usuario de los estados en los que
 * se encuentra la descarga y la posterior instalación de los paquetes.
 *
 */
public class NotificationHelper {

    private NotificationManager notificationManager;
    private CharSequence contentTitle;
    private int notificationID = 1;
    private PendingIntent contentIntent;
    private NotificationCompat.Builder notifBuilder;
    private String mapName;

    private Context context;

    /**
     * Constructor
     *
     * @param context El contexto en el que se llama a la aplicación
     * @param mapName El nombre del mapa descargado
     */
    public NotificationHelper(Context context, String mapName, int notificationID) {
        this.context = context;
        this.mapName = mapName;
        this.notificationID = notificationID;
    }

    /**
     * Crea la notificación en la barra del sistema.
     */
    public void createNotification() {
        notificationManager = getManager();
        contentTitle = context.getString(R.string.notification_map_name) + " " + mapName;

        Intent notificationIntent = new Intent();
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notifBuilder = new NotificationCompat.Builder(context);
        notifBuilder.setAutoCancel(false);
        notifBuilder.setContentTitle(context.getString(R.string.notification_downloading_text));
        notifBuilder.setContentText(contentTitle);
        notifBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        notifBuilder.setContentIntent(contentIntent);

        notificationManager.notify(notificationID, notifBuilder.build());
    }

    /**
     * Actualiza la barra de progreso de descarga situada en la notificación.
     *
     * @param progress El porcentaje de la descarga
     */
    public void progressUpdate(int progress) {
        notifBuilder.setProgress(100, progress, false);
        notifBuilder.setAutoCancel(false);
        notificationManager = getManager();
        notificationManager.notify(notificationID, notifBuilder.build());
    }

    /**
     * Indica que el mapa se ha descargado correctamente.
     */
    public void downloadCompleted() {
        buildNotification(R.string.notification_downloaded_text, mapName, android.R.drawable.stat_sys_download_done);
    }

    /**
     * Indica que el mapa se está instalando.
     */
    public void installing() {
        buildNotification(R.string.notification_installing_text, mapName, android.R.drawable.stat_sys_download);
    }

    /**
     * Indica que el mapa se ha instalado.
     */
    public void installationCompleted() {
        buildNotification(R.string.notification_installed_text, mapName, android.R.drawable.ic_dialog_info);
        notificationID++;
    }

    /**
     * Indica que se ha producido un error en la descarga.
     */
    public void downloadError() {
        buildNotification(R.string.notification_download_error_text, mapName, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Indica que se ha producido un error en la descompresión del paquete.
     */
    public void decompressionError() {
        buildNotification(R.string.notification_install_error_text, mapName, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Indica que la descarga ha sido cancelada por el usuario.
     */
    public void cancelNotification() {
        buildNotification(R.string.notification_download_cancel_text, mapName, android.R.drawable.ic_dialog_alert);
    }

    /**
     * Prepara la notificación.
     *
     * @param text  El identificador del texto de la notificación
     * @param title El nombre del mapa que se muestra en la notificación
     * @param icon  El id del icono de la notificación
     */
    public void buildNotification(int text, String title, int icon) {
        notifBuilder.setContentTitle(context.getString(text));
        notifBuilder.setContentText(context.getString(R.string.notification_map_name) + " " + title);
        notifBuilder.setSmallIcon(icon);
        notifBuilder.setProgress(0, 0, false);

        notificationManager = getManager();
        notificationManager.notify(notificationID, notifBuilder.build());
    }

    /**
     * Devuelve el gestor de notificaciones.
     * @return El gestor de notificaciones
     */
    private NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }
}

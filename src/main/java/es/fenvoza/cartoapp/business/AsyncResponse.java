package es.fenvoza.cartoapp.business;

/**
 * Interfaz que define la funcionalidad que se ejecutará al finalizar una tarea asíncrona.
 *
 */
public interface AsyncResponse {
    void processFinish(boolean success, String outputPath);
}

package app.soldalio.documentos;

import android.Manifest;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;

/**
 * Puente con el micrófono: inicia, pausa, reanuda, detiene y recupera grabaciones, con un servicio en
 * primer plano mientras se graba.
 */
@CapacitorPlugin(
    name = "Grabadora",
    permissions = {
        @Permission(alias = "microfono", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "avisos", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class GrabadoraPlugin extends Plugin {

    /** Calidad de voz. */
    private static final int KBPS_POR_DEFECTO = 64;

    @PluginMethod
    public void iniciar(PluginCall call) {
        // Only the microphone decides. Refusing notifications does not stop the recording.
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            arrancar(call);
        } else {
            /*
             * Se pide también el permiso de avisos, que la notificación del servicio necesita
             * para mostrarse en Android 13 y posteriores.
             */
            requestPermissionForAliases(new String[] { "microfono", "avisos" }, call, "alResponderPermisos");
        }
    }

    @PermissionCallback
    private void alResponderPermisos(PluginCall call) {
        if (getPermissionState("microfono") == PermissionState.GRANTED) {
            arrancar(call);
        } else {
            call.reject("Permiso de micrófono denegado.");
        }
    }

    private void arrancar(PluginCall call) {
        // There is no default, so a missing path is rejected before the microphone is touched.
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta la ruta de la grabación.");
            return;
        }

        try {
            // If the call gives no kbps, 64 is used.
            Grabacion.iniciar(getContext(), ruta, call.getInt("kbps", KBPS_POR_DEFECTO));
        } catch (IOException | RuntimeException e) {
            /*
             * RuntimeException cubre la grabación ya en curso y los fallos de MediaRecorder, por
             * ejemplo que otra app tenga cogido el micrófono.
             */
            call.reject("No se pudo usar el micrófono. Cierra otras apps que lo estén usando.", e);
            return;
        }

        // El servicio en primer plano mantiene viva la grabación con la app en segundo plano.
        ContextCompat.startForegroundService(getContext(), servicio(getContext()));
        call.resolve();
    }

    @PluginMethod
    public void pausar(PluginCall call) {
        Grabacion.pausar();
        call.resolve();
    }

    @PluginMethod
    public void reanudar(PluginCall call) {
        Grabacion.reanudar();
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject respuesta = new JSObject();
        // "inactivo" has priority, then "pausado". With no recording, ms comes from the last
        // values left by the previous recording.
        String estado = !Grabacion.activa() ? "inactivo" : Grabacion.pausada() ? "pausado" : "grabando";
        respuesta.put("estado", estado);
        respuesta.put("ms", Grabacion.transcurridoMs());
        // Nivel de entrada, de 0 a 1.
        respuesta.put("nivel", Grabacion.nivel());
        respuesta.put("ruta", Grabacion.ruta());
        call.resolve(respuesta);
    }

    /** El reempaquetado puede tardar, así que se hace en un hilo aparte. */
    @PluginMethod
    public void detener(PluginCall call) {
        new Thread(() -> {
            try {
                // Grabacion.detener throws IllegalStateException when nothing is being recorded,
                // and that rejects the call.
                call.resolve(comoRespuesta(Grabacion.detener(getContext())));
            } catch (IOException | RuntimeException e) {
                call.reject(e.getMessage(), e);
            } finally {
                // The service is stopped on both success and failure, so the notification does not
                // stay up.
                getContext().stopService(servicio(getContext()));
            }
        })
            .start();
    }

    @PluginMethod
    public void cancelar(PluginCall call) {
        Grabacion.cancelar(getContext());
        getContext().stopService(servicio(getContext()));
        call.resolve();
    }

    /**
     * Termina una grabación que quedó a medias porque el proceso murió mientras se grababa. El resultado
     * indica en {@code encontrado} si había archivo.
     */
    @PluginMethod
    public void recuperar(PluginCall call) {
        String ruta = call.getString("ruta");
        new Thread(() -> {
            Grabacion.Archivo archivo;
            try {
                // A null path is treated as "not found" rather than as an error.
                archivo = ruta == null ? null : Grabacion.recuperar(getContext(), ruta);
            } catch (IOException | RuntimeException e) {
                call.reject(e.getMessage(), e);
                return;
            }
            try {
                // With no file, the response carries only encontrado = false.
                JSObject respuesta = archivo == null ? new JSObject() : comoRespuesta(archivo);
                respuesta.put("encontrado", archivo != null);
                call.resolve(respuesta);
            } catch (RuntimeException e) {
                call.reject(e.getMessage(), e);
            }
        })
            .start();
    }

    private static Intent servicio(Context contexto) {
        return new Intent(contexto, GrabadoraService.class);
    }

    private static JSObject comoRespuesta(Grabacion.Archivo archivo) {
        JSObject respuesta = new JSObject();
        respuesta.put("ruta", archivo.ruta);
        respuesta.put("duracionMs", archivo.duracionMs);
        respuesta.put("tipo", archivo.tipo);
        respuesta.put("tamano", archivo.tamano);
        return respuesta;
    }
}

/*
 * Bridges the web layer to a remote file store over HTTPS: it uploads a file from the app's files
 * directory, reads a stored file's name, downloads its content to a local file, deletes it, and
 * toggles keep-screen-on. Each network method hands its work to enHilo, which runs it on a new
 * thread and resolves or rejects the call. Connections come from abrir, which adds the key and
 * version headers. exigirExito checks the status before any body is read. File bodies pass through
 * copiar in fixed-size chunks rather than being held whole in memory.
 */
package app.soldalio.documentos;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente hacia la Files API de Anthropic.
 *
 * <p>Los documentos no pasan por el puente de Capacitor: se leen del archivo de entrada y se escriben en el
 * de salida, dentro del directorio de archivos de la app.
 */
@CapacitorPlugin(name = "ArchivosClaude")
public class ArchivosClaudePlugin extends Plugin {

    private static final String BASE = "https://api.anthropic.com/v1/files";

    private static final String VERSION_API = "2026-10-21";

    /**
     * Chunk size for copiar, 64 KiB, used for every upload, download and error-body read.
     */
    private static final int TAMANO_BUFFER = 64 * 1024;
    private static final int ESPERA_CONEXION_MS = 30_000;

    /** La transferencia de un archivo grande puede tardar minutos. */
    private static final int ESPERA_LECTURA_MS = 300_000;

    @PluginMethod
    public void pantalla(PluginCall call) {
        /*
         * Mantiene la pantalla encendida mientras dura una transferencia, para que no se
         * interrumpa a mitad. FLAG_KEEP_SCREEN_ON no exige ningún permiso.
         */
        boolean activa = Boolean.TRUE.equals(call.getBoolean("activa", false));
        // Window flags can only be changed on the UI thread, so the call resolves inside the
        // runnable, after the flag is applied.
        getActivity().runOnUiThread(() -> {
            if (activa) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void subir(PluginCall call) {
        enHilo(call, () -> {
            File entrada = new File(getContext().getFilesDir(), call.getString("ruta", ""));
            // The nanoTime suffix makes the boundary differ from one upload to the next.
            String limite = "----MisDocumentos" + System.nanoTime();
            // Quotes are stripped from the name so it cannot close the filename parameter early;
            // for example a"b.pdf is sent as ab.pdf.
            byte[] cabecera = ("--" + limite + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\""
                    + call.getString("nombre", "documento").replace("\"", "") + "\"\r\n"
                    + "Content-Type: " + call.getString("tipo", "application/octet-stream") + "\r\n\r\n").getBytes(UTF_8);
            byte[] cola = ("\r\n--" + limite + "--\r\n").getBytes(UTF_8);

            // An empty suffix posts to the base URL itself.
            HttpURLConnection conexion = abrir(call.getString("clave", ""), "POST", "");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + limite);
            /*
             * Longitud fija conocida por adelantado: así el archivo se envía por streaming sin
             * acumularlo entero en memoria.
             */
            conexion.setFixedLengthStreamingMode(cabecera.length + entrada.length() + cola.length);

            // The header, the file bytes and the trailer must be written in this order, and their
            // byte total must match the declared fixed length. For example, 150 + 1000 + 40 means
            // exactly 1190 bytes must be written.
            try (OutputStream salida = conexion.getOutputStream();
                    InputStream origen = new FileInputStream(entrada)) {
                salida.write(cabecera);
                copiar(origen, salida);
                salida.write(cola);
            }
            JSObject respuesta = new JSObject();
            // If the JSON has no id, getString throws JSONException and the call is rejected.
            respuesta.put("id", respuestaJson(conexion).getString("id"));
            return respuesta;
        });
    }

    @PluginMethod
    public void metadatos(PluginCall call) {
        enHilo(call, () -> {
            JSObject respuesta = new JSObject();
            // optString yields an empty string when the response has no filename.
            respuesta.put("nombre", respuestaJson(abrir(call.getString("clave", ""), "GET", id(call)))
                    .optString("filename"));
            return respuesta;
        });
    }

    @PluginMethod
    public void descargar(PluginCall call) {
        enHilo(call, () -> {
            File salida = new File(getContext().getFilesDir(), call.getString("ruta", ""));
            // The parent folders are created so that FileOutputStream can open a nested path. The
            // result of mkdirs is not checked.
            File carpeta = salida.getParentFile();
            if (carpeta != null) {
                carpeta.mkdirs();
            }
            HttpURLConnection conexion = abrir(call.getString("clave", ""), "GET", id(call) + "/content");
            conexion.setRequestProperty("Accept", "application/binary");
            // The status is checked before the output file is opened, so an error body is never
            // written into it.
            exigirExito(conexion);
            try (InputStream entrada = conexion.getInputStream();
                    OutputStream destino = new FileOutputStream(salida)) {
                copiar(entrada, destino);
            }
            JSObject respuesta = new JSObject();
            // The reported size is the length of the local file after the copy.
            respuesta.put("tamano", salida.length());
            return respuesta;
        });
    }

    @PluginMethod
    public void borrar(PluginCall call) {
        enHilo(call, () -> {
            HttpURLConnection conexion = abrir(call.getString("clave", ""), "DELETE", id(call));
            exigirExito(conexion);
            // Closing the body releases the connection.
            conexion.getInputStream().close();
            return new JSObject();
        });
    }

    /** Ejecuta el trabajo de red en un hilo aparte y resuelve o rechaza la llamada con su resultado. */
    private void enHilo(PluginCall call, Trabajo trabajo) {
        // Each call gets its own new thread; there is no pool and no limit on concurrent requests.
        new Thread(() -> {
            try {
                call.resolve(trabajo.hacer());
            } catch (ErrorApi e) {
                // ErrorApi must be caught before the broader IOException catch. Its HTTP status
                // becomes the rejection code, for example "404".
                call.reject(e.getMessage(), String.valueOf(e.status), e);
            } catch (IOException | JSONException | RuntimeException e) {
                call.reject(e.toString(), e);
            }
        }).start();
    }

    private HttpURLConnection abrir(String clave, String metodo, String sufijo) throws IOException {
        HttpURLConnection conexion = (HttpURLConnection) new URL(BASE + sufijo).openConnection();
        conexion.setRequestMethod(metodo);
        conexion.setConnectTimeout(ESPERA_CONEXION_MS);
        conexion.setReadTimeout(ESPERA_LECTURA_MS);
        conexion.setRequestProperty("x-api-key", clave);
        conexion.setRequestProperty("anthropic-version", VERSION_API);
        return conexion;
    }

    private static String id(PluginCall call) throws IOException {
        // URL-encoding keeps the id within one path segment; for example a/b becomes /a%2Fb.
        return "/" + URLEncoder.encode(call.getString("id", ""), UTF_8.name());
    }

    private static void exigirExito(HttpURLConnection conexion) throws IOException {
        int status = conexion.getResponseCode();
        // Any 2xx status counts as success.
        if (status >= 200 && status < 300) {
            return;
        }
        // getErrorStream can be null. leerTodo then returns an empty array, the JSON parse fails,
        // and the message stays "Error <status>".
        byte[] cuerpo = leerTodo(conexion.getErrorStream());
        String mensaje = "Error " + status;
        try {
            // Uses error.message from a body shaped like {"error":{"message":...}}. Any other
            // shape keeps the generic text.
            mensaje = new JSONObject(new String(cuerpo, UTF_8)).getJSONObject("error").getString("message");
        } catch (JSONException ignorado) {
            // El cuerpo no siempre es JSON: se queda el mensaje genérico.
        }
        throw new ErrorApi(status, mensaje);
    }

    private static JSONObject respuestaJson(HttpURLConnection conexion) throws IOException, JSONException {
        exigirExito(conexion);
        return new JSONObject(new String(leerTodo(conexion.getInputStream()), UTF_8));
    }

    private static byte[] leerTodo(InputStream entrada) throws IOException {
        ByteArrayOutputStream acumulado = new ByteArrayOutputStream();
        if (entrada != null) {
            copiar(entrada, acumulado);
        }
        return acumulado.toByteArray();
    }

    private static void copiar(InputStream origen, OutputStream destino) throws IOException {
        byte[] buffer = new byte[TAMANO_BUFFER];
        // The loop ends only when read returns -1. A read of 0 bytes just runs the loop again.
        for (int leidos; (leidos = origen.read(buffer)) >= 0;) {
            destino.write(buffer, 0, leidos);
        }
    }

    private interface Trabajo {
        JSObject hacer() throws IOException, JSONException;
    }

    /**
     * Extends IOException so Trabajo and the helpers can throw it without changing their
     * signatures, while still carrying the HTTP status.
     */
    private static final class ErrorApi extends IOException {
        final int status;

        ErrorApi(int status, String mensaje) {
            super(mensaje);
            this.status = status;
        }
    }
}

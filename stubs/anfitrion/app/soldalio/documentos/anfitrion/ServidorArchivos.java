// Sustituto de la Files API (api.anthropic.com), que aquí no se alcanza: un servidor HTTPS en el puerto 443 de
// esta máquina, escrito a partir de lo que manda y lee ArchivosClaudePlugin. Guarda los archivos en memoria.
// El nombre del servidor apunta aquí con -Djdk.net.hosts.file, y su certificado, hecho al compilar (recursos.sh),
// es el almacén de confianza (javax.net.ssl.trustStore).
package app.soldalio.documentos.anfitrion;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServidorArchivos implements AutoCloseable {

    private static final String RUTA = "/v1/files";

    private final String clave;
    private final HttpsServer servidor;
    private final Map<String, Archivo> archivos = new ConcurrentHashMap<>();

    private ServidorArchivos(String clave) throws IOException, GeneralSecurityException {
        this.clave = clave;
        char[] contrasena = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            almacen.load(entrada, contrasena);
        }
        KeyManagerFactory llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        llaves.init(almacen, contrasena);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(llaves.getKeyManagers(), null, null);
        servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext(RUTA, this::atender);
        servidor.start();
    }

    /** Arranca el servidor; solo acepta peticiones con esta clave en x-api-key. */
    public static ServidorArchivos arrancar(String clave) throws IOException, GeneralSecurityException {
        return new ServidorArchivos(clave);
    }

    @Override
    public void close() {
        servidor.stop(0);
    }

    private void atender(HttpExchange intercambio) throws IOException {
        try (intercambio) {
            // Only the key is checked; the real service also requires the anthropic-version and
            // anthropic-beta headers, which this stub ignores.
            if (!clave.equals(intercambio.getRequestHeaders().getFirst("x-api-key"))) {
                error(intercambio, 401, "authentication_error", "La clave de la API no es válida.");
                return;
            }
            String metodo = intercambio.getRequestMethod();
            String[] partes = intercambio.getRequestURI().getPath().substring(RUTA.length()).split("/");
            if (partes.length <= 1 && "POST".equals(metodo)) {
                Archivo nuevo = recibir(intercambio);
                archivos.put(nuevo.id, nuevo);
                json(intercambio, 200, nuevo.json());
                return;
            }
            // A GET on the bare collection path lands here and gives 404, while the real service
            // lists the files.
            Archivo archivo = partes.length > 1 ? archivos.get(partes[1]) : null;
            if (archivo == null) {
                error(intercambio, 404, "not_found_error", "No existe el archivo " + (partes.length > 1 ? partes[1] : "") + ".");
            } else if (partes.length == 3 && "content".equals(partes[2]) && "GET".equals(metodo)) {
                // Every stored file can be downloaded here, while the real service refuses content
                // downloads of files that were uploaded.
                intercambio.getResponseHeaders().set("Content-Type", archivo.tipo);
                responder(intercambio, 200, archivo.bytes);
            } else if (partes.length == 2 && "GET".equals(metodo)) {
                json(intercambio, 200, archivo.json());
            } else if (partes.length == 2 && "DELETE".equals(metodo)) {
                archivos.remove(archivo.id);
                json(intercambio, 200, new JSONObject().put("id", archivo.id).put("type", "file_deleted"));
            } else {
                error(intercambio, 405, "invalid_request_error", "Método no admitido.");
            }
        } catch (JSONException | RuntimeException e) {
            error(intercambio, 400, "invalid_request_error", String.valueOf(e.getMessage()));
        }
    }

    /** Lee el formulario multipart con su única parte «file». */
    private static Archivo recibir(HttpExchange intercambio) throws IOException {
        String tipo = intercambio.getRequestHeaders().getFirst("Content-Type");
        byte[] limite = ("--" + tipo.substring(tipo.indexOf("boundary=") + "boundary=".length())).getBytes(UTF_8);
        byte[] cuerpo = intercambio.getRequestBody().readAllBytes();
        int cabecera = buscar(cuerpo, limite, 0) + limite.length;
        int datos = buscar(cuerpo, "\r\n\r\n".getBytes(UTF_8), cabecera) + 4;
        int fin = buscar(cuerpo, ("\r\n" + new String(limite, UTF_8)).getBytes(UTF_8), datos);
        String cabeceras = new String(cuerpo, cabecera, datos - cabecera, UTF_8);
        if (!cabeceras.contains("name=\"file\"")) {
            throw new IllegalArgumentException("Falta la parte «file».");
        }
        return new Archivo("file_" + UUID.randomUUID().toString().replace("-", ""),
            valor(cabeceras, "filename=\"", "\""), valor(cabeceras, "Content-Type: ", "\r\n"),
            Arrays.copyOfRange(cuerpo, datos, fin));
    }

    private static int buscar(byte[] donde, byte[] que, int desde) {
        for (int i = desde; i <= donde.length - que.length; i++) {
            if (Arrays.equals(donde, i, i + que.length, que, 0, que.length)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Formulario multipart mal formado.");
    }

    private static String valor(String texto, String antes, String despues) {
        int inicio = texto.indexOf(antes) + antes.length();
        return texto.substring(inicio, texto.indexOf(despues, inicio));
    }

    private static void error(HttpExchange intercambio, int status, String tipo, String mensaje) throws IOException {
        try {
            json(intercambio, status, new JSONObject().put("type", "error")
                .put("error", new JSONObject().put("type", tipo).put("message", mensaje)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void json(HttpExchange intercambio, int status, JSONObject cuerpo) throws IOException {
        intercambio.getResponseHeaders().set("Content-Type", "application/json");
        responder(intercambio, status, cuerpo.toString().getBytes(UTF_8));
    }

    private static void responder(HttpExchange intercambio, int status, byte[] cuerpo) throws IOException {
        intercambio.sendResponseHeaders(status, cuerpo.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(cuerpo);
        }
    }

    private static final class Archivo {
        final String id;
        final String nombre;
        final String tipo;
        final byte[] bytes;

        Archivo(String id, String nombre, String tipo, byte[] bytes) {
            this.id = id;
            this.nombre = nombre;
            this.tipo = tipo;
            this.bytes = bytes;
        }

        /**
         * The metadata lacks created_at and downloadable, which the real service includes.
         */
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("type", "file").put("filename", nombre)
                .put("mime_type", tipo).put("size_bytes", bytes.length);
        }
    }
}

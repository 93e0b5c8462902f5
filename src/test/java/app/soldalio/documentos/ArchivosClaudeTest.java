/*
 * Tests the ArchivosClaude plugin against ServidorArchivos: uploading files from the app's files
 * folder, reading their metadata, downloading, deleting, how API errors come back, and the
 * pantalla method that keeps the screen on. JUnit builds a new object for each test, so each test
 * gets a fresh server, started with CLAVE in the constructor and closed in parar. Every call goes
 * through llamar, which adds that same key, so key and server always match except where a test
 * builds its own options.
 */
package app.soldalio.documentos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import app.soldalio.documentos.anfitrion.Anfitrion;
import app.soldalio.documentos.anfitrion.ServidorArchivos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArchivosClaudeTest {

    private static final String CLAVE = "sk-prueba";

    private final ServidorArchivos servidor;
    private final Anfitrion anfitrion = new Anfitrion();
    /**
     * Plugin paths such as docs/nota.txt are relative to this folder, which is why the tests write
     * and read files through it.
     */
    private final File archivos = anfitrion.actividad().getFilesDir();

    public ArchivosClaudeTest() throws Exception {
        servidor = ServidorArchivos.arrancar(CLAVE);
    }

    @After
    public void parar() {
        servidor.close();
    }

    private JSONObject llamar(String metodo, String opciones) throws Exception {
        return anfitrion.llamar("ArchivosClaude", metodo, new JSONObject(opciones).put("clave", CLAVE));
    }

    private JSONObject datos(String metodo, String opciones) throws Exception {
        JSONObject respuesta = llamar(metodo, opciones);
        // On failure the whole response becomes the assertion message, so the error text shows in
        // the test report.
        assertTrue(respuesta.toString(), respuesta.getBoolean("success"));
        return respuesta.optJSONObject("data");
    }

    private File escribir(String ruta, String texto) throws Exception {
        File archivo = new File(archivos, ruta);
        // Creates missing parent folders so that nested paths like docs/factura.pdf can be
        // written.
        archivo.getParentFile().mkdirs();
        Files.writeString(archivo.toPath(), texto);
        return archivo;
    }

    @Test
    public void subeLeeDescargaYBorra() throws Exception {
        // The content holds a CRLF followed by a line that starts with --, so the byte-for-byte
        // comparison below fails if the round trip alters those bytes or stops at them.
        byte[] factura = Files.readAllBytes(escribir("docs/factura.pdf", "%PDF-1.4 factura\r\n--no es un límite").toPath());
        escribir("docs/nota.txt", "nota");
        String primero = datos("subir", "{ruta: 'docs/factura.pdf', nombre: 'Factura \"marzo\".pdf', tipo: 'application/pdf'}").getString("id");
        String segundo = datos("subir", "{ruta: 'docs/nota.txt', nombre: 'nota.txt', tipo: 'text/plain'}").getString("id");
        assertNotEquals(primero, segundo);
        // The double quotes in the upload name must be gone from the stored name.
        assertEquals("Factura marzo.pdf", datos("metadatos", "{id: '" + primero + "'}").getString("nombre"));
        assertEquals("nota.txt", datos("metadatos", "{id: '" + segundo + "'}").getString("nombre"));

        JSONObject bajado = datos("descargar", "{id: '" + primero + "', ruta: 'bajados/factura.pdf'}");
        assertEquals(factura.length, bajado.getLong("tamano"));
        assertArrayEquals(factura, Files.readAllBytes(new File(archivos, "bajados/factura.pdf").toPath()));

        datos("borrar", "{id: '" + segundo + "'}");
        // After deletion, the API's not-found answer must reach the caller as the status code in
        // text form plus a message naming the id.
        JSONObject error = llamar("metadatos", "{id: '" + segundo + "'}").getJSONObject("error");
        assertEquals("No existe el archivo " + segundo + ".", error.getString("message"));
        assertEquals("404", error.getString("code"));
    }

    @Test
    public void losErroresDeLaApiLleganConSuEstadoYNoTocanElDestino() throws Exception {
        // Built directly instead of through llamar, so that the wrong key reaches the server.
        JSONObject error = anfitrion.llamar("ArchivosClaude", "metadatos",
            new JSONObject("{clave: 'mala', id: 'file_1'}")).getJSONObject("error");
        assertEquals("401", error.getString("code"));
        assertEquals("La clave de la API no es válida.", error.getString("message"));

        File destino = escribir("previo.txt", "lo de antes");
        // A failed download must leave an existing file at the destination path untouched.
        assertEquals("404", llamar("descargar", "{id: 'file_no', ruta: 'previo.txt'}").getJSONObject("error").getString("code"));
        assertEquals("lo de antes", Files.readString(destino.toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void mantieneLaPantallaEncendida() throws Exception {
        datos("pantalla", "{activa: true}");
        int banderas = anfitrion.actividad().getWindow().getAttributes().flags;
        // Only the FLAG_KEEP_SCREEN_ON bit is compared, so other window flags do not affect the
        // result.
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, banderas & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        datos("pantalla", "{activa: false}");
        assertEquals(0, anfitrion.actividad().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

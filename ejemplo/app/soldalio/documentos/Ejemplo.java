/*
 * Runs the app under Robolectric through Anfitrion while ServidorArchivos stands in for the Files
 * API. It then sends each line of the llamadas file to the bridge and prints the call name next to
 * the JSON the web layer would receive. The Anfitrion answer fields are set once, before the first
 * call, so every call in the file sees the same choices.
 */
package app.soldalio.documentos;

import app.soldalio.documentos.anfitrion.Anfitrion;
import app.soldalio.documentos.anfitrion.ServidorArchivos;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ejemplo: arranca la app bajo Robolectric (el anfitrión) y hace las llamadas del archivo que nombra la propiedad
 * {@code llamadas}, una por línea como {@code Plugin.metodo {opciones}}, e imprime cada respuesta en JSON.
 *
 * <p>Las pantallas del sistema se contestan según las propiedades {@code permiso} (conceder o denegar),
 * {@code selector} (archivos separados por comas; sin ninguno se cierra) y {@code consentimiento} (aceptar o
 * cancelar). El sustituto de la Files API arranca con la clave de {@code archivos.clave}.
 */
@RunWith(RobolectricTestRunner.class)
public class Ejemplo {

    @Test
    public void ejecutar() throws Exception {
        // The server is closed when the try block ends, including when a call throws.
        try (ServidorArchivos servidor = ServidorArchivos.arrancar(System.getProperty("archivos.clave", "clave-de-ejemplo"))) {
            Anfitrion anfitrion = new Anfitrion();
            // Only the exact value denegar denies, so an absent property grants. The same holds
            // for cancelar on the next line.
            anfitrion.conceder = !"denegar".equals(System.getProperty("permiso"));
            anfitrion.consentir = !"cancelar".equals(System.getProperty("consentimiento"));
            // An absent selector property splits into one empty name, which the filter drops. The
            // list then stays empty and the picker is closed.
            anfitrion.elegidos = Arrays.stream(System.getProperty("selector", "").split(","))
                .filter(nombre -> !nombre.isBlank()).map(nombre -> new File(nombre).getAbsoluteFile())
                .collect(Collectors.toList());
            for (String linea : Files.readAllLines(Path.of(System.getProperty("llamadas")))) {
                linea = linea.strip();
                if (linea.isEmpty() || linea.startsWith("#")) {
                    continue;
                }
                // For example, Grabadora.iniciar {ruta: 'uno'} splits into Grabadora and iniciar,
                // with options {ruta: 'uno'}, and a line with no options gets {}. The first part
                // must contain a dot, or llamada[1] does not exist.
                String[] partes = linea.split("\\s+", 2);
                String[] llamada = partes[0].split("\\.", 2);
                JSONObject opciones = new JSONObject(partes.length > 1 ? partes[1] : "{}");
                System.out.println(partes[0] + " " + anfitrion.llamar(llamada[0], llamada[1], opciones));
            }
        }
    }
}

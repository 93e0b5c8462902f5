// Parte de los sustitutos de audio: lee las tramas ADTS (AAC) de un archivo, de 1024 muestras cada una a la
// frecuencia que dice su cabecera.
package app.soldalio.documentos.anfitrion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

final class Adts {

    private static final int[] FRECUENCIAS = {
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    final byte[] bytes;
    /** Inicio y longitud de cada trama. */
    final List<int[]> tramas = new ArrayList<>();
    final int frecuencia;
    final int canales;

    /** Lee el archivo; si no empieza por una trama ADTS, no es AAC y da IOException. */
    Adts(String ruta) throws IOException {
        bytes = Files.readAllBytes(Path.of(ruta));
        int frecuencia = 0;
        int canales = 0;
        for (int i = 0; i + 7 <= bytes.length; ) {
            int longitud = ((bytes[i + 3] & 0x03) << 11) | ((bytes[i + 4] & 0xFF) << 3) | ((bytes[i + 5] & 0xE0) >> 5);
            int indice = (bytes[i + 2] & 0x3C) >> 2;
            if ((bytes[i] & 0xFF) != 0xFF || (bytes[i + 1] & 0xF0) != 0xF0 || longitud < 7
                    || i + longitud > bytes.length || indice >= FRECUENCIAS.length) {
                break;
            }
            frecuencia = FRECUENCIAS[indice];
            canales = ((bytes[i + 2] & 0x01) << 2) | ((bytes[i + 3] & 0xC0) >> 6);
            tramas.add(new int[] { i, longitud });
            i += longitud;
        }
        if (tramas.isEmpty()) {
            throw new IOException("No es audio AAC (ADTS): " + ruta);
        }
        this.frecuencia = frecuencia;
        this.canales = canales;
    }

    /** Instante en que empieza la trama, en microsegundos. */
    long tiempoUs(int trama) {
        return trama * 1024L * 1_000_000L / frecuencia;
    }
}

// Sustituto del micrófono para MediaRecorder bajo Robolectric: lo que «oye» es el audio AAC (ADTS) del archivo que
// nombra la propiedad microfono.audio, y lo escribe en el archivo de salida al empezar a grabar. Sin esa
// propiedad no oye nada y el archivo queda vacío.
package app.soldalio.documentos.anfitrion;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class MicrofonoAnfitrion extends ShadowMediaRecorder {

    public static final String AUDIO = "microfono.audio";

    @Implementation
    @Override
    protected void start() {
        super.start();
        String audio = System.getProperty(AUDIO);
        try (OutputStream salida = new FileOutputStream(getOutputPath())) {
            if (audio != null) {
                // The whole file is written at start, unlike Android, which writes the recording
                // as it goes until stop.
                Files.copy(Path.of(audio), salida);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

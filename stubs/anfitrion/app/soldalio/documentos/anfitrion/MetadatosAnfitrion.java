// Sustituto de MediaMetadataRetriever bajo Robolectric, que solo contesta lo registrado en la prueba: este lee la
// duración del archivo real, por sus tramas ADTS.
package app.soldalio.documentos.anfitrion;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class MetadatosAnfitrion {

    private Adts audio;

    @Implementation
    protected void setDataSource(String ruta) {
        try {
            audio = new Adts(ruta);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int clave) {
        // Only the duration is answered; Android also answers other keys, such as the MIME type.
        return clave == MediaMetadataRetriever.METADATA_KEY_DURATION
            ? String.valueOf(audio.tiempoUs(audio.tramas.size()) / 1000) : null;
    }
}

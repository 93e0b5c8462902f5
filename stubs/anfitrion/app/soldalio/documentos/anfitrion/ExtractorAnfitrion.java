// Sustituto de MediaExtractor bajo Robolectric, que solo lee lo registrado en la prueba: este lee el archivo real,
// con una sola pista de audio AAC cuyas muestras son sus tramas ADTS. Un archivo sin tramas ADTS no se abre.
package app.soldalio.documentos.anfitrion;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ExtractorAnfitrion {

    private Adts audio;
    private int trama;

    @Implementation
    protected void setDataSource(String ruta) throws IOException {
        audio = new Adts(ruta);
        trama = 0;
    }

    /**
     * selectTrack does nothing and getTrackFormat ignores its index, so any index reads the one
     * AAC track, whereas the real MediaExtractor reads only the tracks that were selected.
     */
    @Implementation
    protected void selectTrack(int pista) {
    }

    @Implementation
    protected MediaFormat getTrackFormat(int pista) {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audio.frecuencia, audio.canales);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int desplazamiento) {
        if (trama >= audio.tramas.size()) {
            return -1;
        }
        int[] actual = audio.tramas.get(trama);
        buffer.position(desplazamiento);
        buffer.put(audio.bytes, actual[0], actual[1]);
        return actual[1];
    }

    @Implementation
    protected long getSampleTime() {
        return trama < audio.tramas.size() ? audio.tiempoUs(trama) : -1;
    }

    @Implementation
    protected boolean advance() {
        return ++trama < audio.tramas.size();
    }
}

package app.soldalio.documentos;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Captura de audio con el micrófono del móvil.
 *
 * <p>Se graba en AAC y luego se rehace el contenedor para obtener un M4A sin recodificar nada: las
 * muestras se copian tal cual.
 *
 * <p>{@link #recuperar} sirve para el archivo que dejó una grabación cuyo proceso murió: todo este estado
 * es estático y arranca a {@code null}, así que el proceso nuevo no sabe nada de la sesión anterior.
 */
final class Grabacion {

    private static final String TAG = "Grabacion";

    /** Frecuencia de muestreo, en Hz. */
    private static final int FRECUENCIA = 44100;

    /**
     * 256 KiB: each compressed sample read during remuxing must fit in this buffer.
     */
    private static final int TAMANO_MUESTRA = 256 * 1024;

    /** Grabadora única: solo hay una grabación a la vez. */
    @Nullable
    private static MediaRecorder grabador;

    @Nullable
    private static String rutaBase;

    /** Acumulado antes de esta pausa, para sumarle solo lo grabado desde entonces. */
    private static long acumuladoMs;

    /** Momento en el que empezó (o se reanudó) el tramo en curso; es 0 mientras está en pausa o parada. */
    private static long desdeMs;

    private Grabacion() {}

    static synchronized boolean activa() {
        return grabador != null;
    }

    static synchronized boolean pausada() {
        return grabador != null && desdeMs == 0L;
    }

    /** Ruta base en curso, o {@code null} si no hay. */
    @Nullable
    static synchronized String ruta() {
        return rutaBase;
    }

    /** Tiempo realmente grabado, sin contar las pausas, medido con el reloj del sistema. */
    static synchronized long transcurridoMs() {
        // elapsedRealtime keeps counting during deep sleep and is unaffected by clock changes.
        // Example: 10,000 accumulated and a segment started 5,000 ms ago give 15,000.
        return acumuladoMs + (desdeMs > 0 ? SystemClock.elapsedRealtime() - desdeMs : 0L);
    }

    /**
     * Nivel de entrada desde la última consulta, en escala de raíz cuadrada.
     *
     * @return de 0 a 1
     */
    static double nivel() {
        // getMaxAmplitude returns the peak since the previous call, from 0 to 32767. Example: 8192
        // gives 8192/32767 ≈ 0.25, and the square root gives ≈ 0.5.
        synchronized (Grabacion.class) {
            MediaRecorder recorder = grabador;
            // While paused the level is 0, and getMaxAmplitude is not queried.
            if (recorder == null || desdeMs == 0L) {
                return 0;
            }
            return Math.sqrt(recorder.getMaxAmplitude() / 32767.0);
        }
    }

    /** @param rutaBase ruta sin extensión, relativa al directorio de archivos de la app */
    static synchronized void iniciar(Context contexto, String rutaBase, int kbps) throws IOException {
        if (grabador != null) {
            throw new IllegalStateException("Ya hay una grabación en curso.");
        }
        File destino = new File(contexto.getFilesDir(), rutaBase + ".aac");
        File carpeta = destino.getParentFile();
        if (carpeta != null) {
            carpeta.mkdirs();
        }

        // The Context constructor exists only from Android 12 (S). Older versions use the
        // no-argument one.
        MediaRecorder recorder =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(contexto)
                : new MediaRecorder();
        try {
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // parameters, then output file, prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(FRECUENCIA);
            // kbps is multiplied into bits per second, so the default 64 becomes 64,000.
            recorder.setAudioEncodingBitRate(kbps * 1000);
            recorder.setOutputFile(destino.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            // Releasing on failure frees the microphone, and the static state stays untouched, so
            // activa() remains false.
            recorder.release();
            throw e;
        }

        // State is assigned only after start succeeds. desdeMs is non-zero from here on, which
        // marks the recording as not paused.
        grabador = recorder;
        Grabacion.rutaBase = rutaBase;
        acumuladoMs = 0L;
        desdeMs = SystemClock.elapsedRealtime();
    }

    static synchronized void pausar() {
        MediaRecorder recorder = grabador;
        if (recorder == null || desdeMs == 0L) {
            return;
        }
        recorder.pause();
        // The total must be computed before desdeMs is reset, because transcurridoMs still needs
        // the start of the running segment.
        acumuladoMs = transcurridoMs();
        desdeMs = 0L;
    }

    static synchronized void reanudar() {
        MediaRecorder recorder = grabador;
        if (recorder == null || desdeMs != 0L) {
            return;
        }
        recorder.resume();
        desdeMs = SystemClock.elapsedRealtime();
    }

    /** Detiene y libera la grabadora sin tocar el archivo. Devuelve la ruta base de la grabación. */
    private static String cerrar() {
        // Callers hold the lock and have already checked that grabador is not null.
        String ruta = rutaBase;
        try {
            grabador.stop();
        } catch (RuntimeException e) {
            // Si no se llegó a grabar nada válido, stop falla; la grabadora se libera igualmente.
            Log.w(TAG, "No se pudo detener limpiamente", e);
        }
        grabador.release();
        // The elapsed time is frozen, so estado keeps reporting the last recorded length.
        acumuladoMs = transcurridoMs();
        desdeMs = 0L;
        grabador = null;
        rutaBase = null;
        return ruta;
    }

    /**
     * @return el archivo ya listo, en M4A si se pudo reempaquetar y en AAC si no
     */
    static Archivo detener(Context contexto) throws IOException {
        long transcurrido;
        String ruta;
        synchronized (Grabacion.class) {
            if (grabador == null) {
                throw new IllegalStateException("No hay ninguna grabación en curso.");
            }
            // The duration is read before stopping, so it covers exactly up to this moment.
            transcurrido = transcurridoMs();
            ruta = cerrar();
        }
        // Remuxing runs outside the lock, so estado() polling is not blocked while it lasts.
        return finalizar(contexto, ruta, transcurrido);
    }

    static synchronized void cancelar(Context contexto) {
        if (grabador == null) {
            return;
        }
        String ruta = cerrar();
        // The path is captured by cerrar before it clears rutaBase. Only the raw .aac exists at
        // this point.
        new File(contexto.getFilesDir(), ruta + ".aac").delete();
    }

    /**
     * Termina una grabación que dejó un proceso ya muerto, o devuelve {@code null} si no hay archivo.
     *
     * <p>La duración sale de los metadatos del contenedor.
     */
    static Archivo recuperar(Context contexto, String ruta) throws IOException {
        File aac = new File(contexto.getFilesDir(), ruta + ".aac");
        // A missing or empty file means there is nothing to recover: null is returned instead of
        // letting finalizar throw.
        if (!aac.isFile() || aac.length() == 0L) {
            return null;
        }
        return finalizar(contexto, ruta, -1L);
    }

    /**
     * Empaqueta el .aac en M4A y entrega el resultado.
     *
     * <p>Si el reempaquetado falla, se conserva el .aac crudo en vez de perder la grabación.
     *
     * @param duracionMs el ya medido, o menor que 0 para leerlo del contenedor
     */
    private static Archivo finalizar(Context contexto, String ruta, long duracionMs) throws IOException {
        File aac = new File(contexto.getFilesDir(), ruta + ".aac");
        File m4a = new File(contexto.getFilesDir(), ruta + ".m4a");

        if (!aac.isFile() || aac.length() == 0L) {
            throw new IOException("La grabación quedó vacía.");
        }

        try {
            aM4a(aac, m4a);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Se conserva el archivo AAC", e);
            // Any partial M4A left behind by the failed remux is removed, so only the .aac
            // remains.
            m4a.delete();
            return new Archivo(
                ruta + ".aac",
                duracionMs >= 0 ? duracionMs : duracionDe(aac),
                "audio/aac",
                aac.length()
            );
        }
        // The .aac is deleted only after the M4A has been written completely.
        aac.delete();

        return new Archivo(
            ruta + ".m4a",
            duracionMs >= 0 ? duracionMs : duracionDe(m4a),
            "audio/mp4",
            m4a.length()
        );
    }

    /** Duración leída de los metadatos del contenedor, o 0 si no se puede leer. */
    private static long duracionDe(File archivo) {
        var lector = new MediaMetadataRetriever();
        try {
            lector.setDataSource(archivo.getAbsolutePath());
            String duracion = lector.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric value throws NumberFormatException, which the catch below turns into
            // 0.
            return duracion != null ? Long.parseLong(duracion) : 0L;
        } catch (RuntimeException e) {
            return 0L;
        } finally {
            try {
                // release declares IOException. A failure there is only logged, so it does not
                // replace the returned duration.
                lector.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "No se pudo liberar el lector", e);
            }
        }
    }

    /** Copia las muestras de un contenedor en otro sin decodificarlas. */
    private static void aM4a(File origen, File destino) throws IOException {
        var extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(origen.getAbsolutePath());
            // The file produced by AAC_ADTS holds a single audio track, so track 0 is the one
            // copied.
            extractor.selectTrack(0);

            MediaFormat formato = extractor.getTrackFormat(0);
            muxer = new MediaMuxer(destino.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Tracks must be added before start, and the muxer accepts no further tracks after it.
            int pista = muxer.addTrack(formato);
            muxer.start();

            var buffer = ByteBuffer.allocate(TAMANO_MUESTRA);
            var info = new MediaCodec.BufferInfo();
            // Each read writes from offset 0 of the buffer. A negative count means there are no
            // more samples.
            for (int leidos = extractor.readSampleData(buffer, 0); leidos >= 0; leidos = extractor.readSampleData(buffer, 0)) {
                info.set(0, leidos, extractor.getSampleTime(), MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(pista, buffer, info);
                extractor.advance();
            }
            // stop writes the container's closing data. Without it the M4A is not playable, even
            // though release still runs in finally.
            muxer.stop();
        } finally {
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * Result of a finished recording. ruta is relative to the files directory and includes the
     * extension.
     */
    static final class Archivo {

        final String ruta;
        final long duracionMs;
        final String tipo;
        final long tamano;

        Archivo(String ruta, long duracionMs, String tipo, long tamano) {
            this.ruta = ruta;
            this.duracionMs = duracionMs;
            this.tipo = tipo;
            this.tamano = tamano;
        }
    }
}

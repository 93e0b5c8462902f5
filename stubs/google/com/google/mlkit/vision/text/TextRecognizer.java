// Sustituto de ML Kit (com.google.mlkit:text-recognition): en lugar del modelo de Google, que es código nativo
// de Android, lee el texto con Tesseract (paquete tesseract-ocr de Debian, con los datos de español e inglés).
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognizer {

    TextRecognizer() {}

    /** Reconoce fuera del hilo principal; un fallo de Tesseract hace fallar la tarea. */
    public Task<Text> process(InputImage imagen) {
        TaskCompletionSource<Text> resultado = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                Process tesseract = new ProcessBuilder("tesseract", "stdin", "stdout", "-l", "spa+eng")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
                try (OutputStream entrada = tesseract.getOutputStream()) {
                    entrada.write(imagen.getBytes());
                }
                String texto = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0) {
                    throw new IOException("Tesseract no pudo leer la imagen (código " + tesseract.exitValue() + ").");
                }
                // Only the trimmed full text is returned; ML Kit's result also gives blocks, lines
                // and their positions.
                resultado.setResult(new Text(texto.strip()));
            } catch (IOException | InterruptedException e) {
                resultado.setException(e);
            }
        }).start();
        return resultado.getTask();
    }
}

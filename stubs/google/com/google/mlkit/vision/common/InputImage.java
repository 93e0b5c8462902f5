// Sustituto de ML Kit (com.google.mlkit:vision-common), que aquí no se puede usar: su modelo es código nativo
// de Android. Solo tiene lo que llama TextoPlugin: la imagen son los bytes del archivo.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class InputImage {

    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Lee la imagen entera; un archivo que no se puede leer da IOException. */
    public static InputImage fromFilePath(Context contexto, Uri uri) throws IOException {
        try (InputStream entrada = contexto.getContentResolver().openInputStream(uri)) {
            if (entrada == null) {
                throw new IOException("No se pudo abrir " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            entrada.transferTo(bytes);
            // Bytes are kept undecoded here, while ML Kit decodes the file into a bitmap.
            return new InputImage(bytes.toByteArray());
        }
    }

    public byte[] getBytes() {
        return bytes;
    }
}

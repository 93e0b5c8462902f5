// Sustituto de ML Kit (com.google.mlkit:text-recognition): el texto reconocido en una imagen.
package com.google.mlkit.vision.text;

public final class Text {

    private final String texto;

    public Text(String texto) {
        this.texto = texto;
    }

    public String getText() {
        return texto;
    }
}

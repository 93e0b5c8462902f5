// Sustituto de ML Kit (com.google.mlkit:text-recognition): da el lector de texto.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {

    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions opciones) {
        // The options are ignored here.
        return new TextRecognizer();
    }
}

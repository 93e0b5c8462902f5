package app.soldalio.documentos;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;

/**
 * OCR con ML Kit (Google) sobre una página guardada en los archivos de la app.
 */
@CapacitorPlugin(name = "Texto")
public class TextoPlugin extends Plugin {

    // Se crea una vez y se reutiliza en cada llamada.
    private final TextRecognizer lector =
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

    @PluginMethod
    public void reconocer(PluginCall call) {
        String ruta = call.getString("ruta");
        if (ruta == null) {
            call.reject("Falta la ruta de la página.");
            return;
        }

        InputImage imagen;
        try {
            // La ruta es relativa a la carpeta de archivos de la app.
            Uri uri = Uri.fromFile(new File(getContext().getFilesDir(), ruta));
            imagen = InputImage.fromFilePath(getContext(), uri);
        } catch (IOException e) {
            call.reject("No se pudo leer la página.", e);
            return;
        }

        // Recognition is asynchronous, and the call stays pending until one listener resolves or
        // rejects it.
        lector.process(imagen)
            .addOnSuccessListener(texto -> {
                JSObject salida = new JSObject();
                // A page with no text resolves with an empty string, not a rejection.
                salida.put("texto", texto.getText());
                call.resolve(salida);
            })
            .addOnFailureListener(e -> call.reject(e.getMessage(), e));
    }
}

package app.soldalio.documentos;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

/**
 * Lee un código QR con el escáner de Google Play Services y devuelve el
 * contenido del código leído.
 */
@CapacitorPlugin(name = "LectorQr")
public class LectorQrPlugin extends Plugin {

  @PluginMethod
  public void leer(PluginCall call) {
    // Cancelling rejects with "cancelado", the same message ImportarPlugin uses, so callers can
    // treat a closed scanner like a closed picker.
    GmsBarcodeScanning.getClient(getContext())
        .startScan()
        .addOnSuccessListener(barcode -> {
          JSObject resultado = new JSObject();
          resultado.put("valor", barcode.getRawValue());
          call.resolve(resultado);
        })
        .addOnCanceledListener(() -> call.reject("cancelado"))
        .addOnFailureListener(e -> call.reject(e.getMessage(), e));
  }
}

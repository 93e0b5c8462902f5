// Sustituto del escáner de códigos de Google Play Services: la cámara es un aparato, así que lo que «ve» es la
// imagen que nombra la propiedad del sistema camara.imagen, y el código QR se descifra con ZXing.
package com.google.mlkit.vision.codescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public final class GmsBarcodeScanner {

    /** Propiedad con la imagen que ve la cámara; sin ella, el usuario cierra el escáner. */
    public static final String CAMARA = "camara.imagen";

    GmsBarcodeScanner() {}

    public Task<Barcode> startScan() {
        String imagen = System.getProperty(CAMARA);
        if (imagen == null || imagen.isEmpty()) {
            return Tasks.forCanceled();
        }
        Bitmap foto = BitmapFactory.decodeFile(imagen);
        if (foto == null) {
            return Tasks.forException(new IllegalArgumentException("No se pudo leer la imagen de la cámara."));
        }
        int[] pixeles = new int[foto.getWidth() * foto.getHeight()];
        foto.getPixels(pixeles, 0, foto.getWidth(), 0, 0, foto.getWidth(), foto.getHeight());
        try {
            // Only QR codes are read here, while the real scanner also reads other formats such as
            // EAN and Code 128.
            String valor = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(foto.getWidth(), foto.getHeight(), pixeles)))).getText();
            return Tasks.forResult(new Barcode(valor));
        } catch (ReaderException e) {
            return Tasks.forException(new IllegalArgumentException("No hay ningún código QR en la imagen.", e));
        }
    }
}

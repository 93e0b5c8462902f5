// Sustituto del escáner de códigos de Google Play Services (com.google.android.gms:play-services-code-scanner).
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public final class GmsBarcodeScanning {

    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context contexto) {
        return new GmsBarcodeScanner();
    }
}

// Sustituto de ML Kit (com.google.mlkit:barcode-scanning-common): un código leído.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {

    private final String valor;

    public Barcode(String valor) {
        this.valor = valor;
    }

    public String getRawValue() {
        return valor;
    }
}

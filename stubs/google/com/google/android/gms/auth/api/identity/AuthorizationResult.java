// Sustituto de Google Identity: un token de acceso, o la pantalla de consentimiento que hay que mostrar antes.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {

    private final String token;
    private final PendingIntent pantalla;

    AuthorizationResult(String token, PendingIntent pantalla) {
        this.token = token;
        this.pantalla = pantalla;
    }

    public String getAccessToken() {
        return token;
    }

    public boolean hasResolution() {
        return pantalla != null;
    }

    public PendingIntent getPendingIntent() {
        return pantalla;
    }
}

// Sustituto de la autorización de Google Identity (com.google.android.gms:play-services-auth), un servicio de
// inicio de sesión que aquí no existe: no habla con Google.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {

    private Identity() {}

    public static AuthorizationClient getAuthorizationClient(Activity actividad) {
        return new AuthorizationClient(actividad);
    }
}

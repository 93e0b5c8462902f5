// Sustituto de Google Identity: mientras el usuario no haya consentido en este proceso, authorize pide la pantalla
// de consentimiento (acción CONSENTIMIENTO, que contesta el anfitrión); con su respuesta OK se genera el token, y
// las autorizaciones siguientes lo dan sin pantalla.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AuthorizationClient {

    /** Acción de la pantalla de consentimiento. */
    public static final String CONSENTIMIENTO = "com.google.android.gms.auth.api.identity.CONSENTIMIENTO";

    /** Token concedido en este proceso, o null mientras no haya consentimiento. */
    private static String token;

    private final Activity actividad;

    AuthorizationClient(Activity actividad) {
        this.actividad = actividad;
    }

    /**
     * The request is ignored; the real client asks for the scopes it names.
     */
    public Task<AuthorizationResult> authorize(AuthorizationRequest solicitud) {
        synchronized (AuthorizationClient.class) {
            if (token != null) {
                return Tasks.forResult(new AuthorizationResult(token, null));
            }
        }
        Intent pantalla = new Intent(CONSENTIMIENTO).setPackage(actividad.getPackageName());
        return Tasks.forResult(new AuthorizationResult(null,
            PendingIntent.getActivity(actividad, 0, pantalla, PendingIntent.FLAG_IMMUTABLE)));
    }

    /** Resultado OK de la pantalla de consentimiento: concede el token de este proceso. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent datos) throws ApiException {
        // Any non-null intent grants the token, whatever it holds; the real client reads the
        // consent result from it.
        if (datos == null) {
            throw new ApiException(Status.RESULT_INTERNAL_ERROR);
        }
        synchronized (AuthorizationClient.class) {
            if (token == null) {
                token = UUID.randomUUID().toString();
            }
            return new AuthorizationResult(token, null);
        }
    }
}

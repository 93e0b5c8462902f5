package app.soldalio.documentos;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;

/**
 * Pide a Google el permiso para tocar los archivos que el usuario abra o cree con esta app en Drive,
 * y devuelve el token de acceso.
 */
@CapacitorPlugin(name = "CuentaGoogle")
public class CuentaGooglePlugin extends Plugin {

    private static final String PERMISO_DRIVE = "https://www.googleapis.com/auth/drive.file";
    /**
     * Rejection message for non-interactive calls, so the caller can tell "needs the user" apart
     * from other errors.
     */
    private static final String REQUIERE_LOGIN = "requiere_login";

    private ActivityResultLauncher<IntentSenderRequest> lanzador;
    /**
     * The single call waiting for the consent screen. It is written in autorizar and read and
     * cleared in alVolver.
     */
    private PluginCall pendiente;

    @Override
    public void load() {
        /*
         * Se registra al cargar el plugin y no al autorizar: el registro tiene que existir antes
         * de que la actividad arranque.
         */
        lanzador = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::alVolver
        );
    }

    @PluginMethod
    public void autorizar(PluginCall call) {
        boolean interactivo = Boolean.TRUE.equals(call.getBoolean("interactivo", true));

        AuthorizationRequest solicitud = AuthorizationRequest.builder()
            .setRequestedScopes(Collections.singletonList(new Scope(PERMISO_DRIVE)))
            .build();

        Identity.getAuthorizationClient(getActivity()).authorize(solicitud)
            .addOnSuccessListener(resultado -> {
                // Without a resolution the permission is already granted and the token can be
                // returned straight away.
                if (!resultado.hasResolution()) {
                    responder(call, resultado);
                    return;
                }
                /*
                 * Hay que preguntar al usuario: el permiso aún no se había concedido, o se retiró.
                 * Si la llamada no es interactiva, se avisa en lugar de mostrar nada.
                 */
                if (!interactivo) {
                    call.reject(REQUIERE_LOGIN);
                    return;
                }
                // Stored before launching so that alVolver can find the call when the consent
                // screen returns. A call still waiting is answered first, so none is left waiting.
                if (pendiente != null) {
                    pendiente.reject("cancelado");
                }
                pendiente = call;
                lanzador.launch(
                    new IntentSenderRequest.Builder(resultado.getPendingIntent().getIntentSender()).build()
                );
            })
            .addOnFailureListener(e -> call.reject(explicar(e), e));
    }

    private void alVolver(ActivityResult resultado) {
        // Cleared before anything else so a call is answered only once. A result arriving with no
        // pending call is dropped.
        PluginCall call = pendiente;
        pendiente = null;
        if (call == null) {
            return;
        }
        if (resultado.getResultCode() != Activity.RESULT_OK) {
            call.reject("cancelado");
            return;
        }
        try {
            AuthorizationResult autorizacion = Identity.getAuthorizationClient(getActivity())
                .getAuthorizationResultFromIntent(resultado.getData());
            responder(call, autorizacion);
        } catch (ApiException e) {
            call.reject(explicar(e), e);
        }
    }

    private static void responder(PluginCall call, AuthorizationResult autorizacion) {
        JSObject respuesta = new JSObject();
        respuesta.put("token", autorizacion.getAccessToken());
        call.resolve(respuesta);
    }

    /** Traduce el código 10 a algo comprensible; en los demás casos usa el mensaje de la excepción. */
    private static String explicar(Exception e) {
        // Status code 10 gets its own message. Any other exception uses its own message, or a
        // fixed text when that is null.
        if (e instanceof ApiException && ((ApiException) e).getStatusCode() == CommonStatusCodes.DEVELOPER_ERROR) {
            return "Google aún no reconoce esta app (código 10). El registro puede tardar unas horas: "
                + "inténtalo más tarde.";
        }
        return e.getMessage() == null ? "No se pudo conectar con Google." : e.getMessage();
    }
}

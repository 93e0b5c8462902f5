// Anfitrión: hace, bajo Robolectric, lo que en el móvil hacen Android y la capa web. Arranca MainActivity, manda
// cada llamada por el MessageHandler de Capacitor como Capacitor.Plugins.<Nombre>.<método>(opciones) en JavaScript,
// espera su respuesta y contesta las pantallas del sistema que se abran por el camino: el permiso del micrófono,
// el selector de documentos y la pantalla de consentimiento de Google.
package app.soldalio.documentos.anfitrion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import app.soldalio.documentos.MainActivity;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public final class Anfitrion {

    private static final long ESPERA_MS = 60_000;

    /** Respuesta al diálogo de permisos: conceder o denegar. */
    public boolean conceder = true;
    /** Archivos que se eligen en el selector de documentos; sin ninguno, se cierra el selector. */
    public List<File> elegidos = List.of();
    /** Respuesta a la pantalla de consentimiento de Google: aceptar o cancelar. */
    public boolean consentir = true;

    public final ActivityController<MainActivity> controlador;
    private ShadowActivity.PermissionsRequest permisoContestado;
    private ShadowActivity.IntentSenderRequest pantallaContestada;
    private int siguiente;

    public Anfitrion() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(ProveedorDocumentos.class, ProveedorDocumentos.AUTORIDAD);
        controlador = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public MainActivity actividad() {
        return controlador.get();
    }

    /** Hace la llamada y devuelve lo que recibe window.Capacitor.fromNative: success y data, o error. */
    public JSONObject llamar(String plugin, String metodo, JSONObject opciones) throws JSONException, InterruptedException {
        String id = String.valueOf(++siguiente);
        WebView web = actividad().getBridge().getWebView();
        WebViewAnfitrion shadow = Shadow.extract(web);
        JSONObject mensaje = new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metodo).put("options", opciones);
        ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(mensaje.toString());

        String buscado = "\"callbackId\":\"" + id + "\"";
        long limite = System.currentTimeMillis() + ESPERA_MS;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : shadow.evaluado) {
                if (script.startsWith("window.Capacitor.fromNative(") && script.contains(buscado)) {
                    return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
                }
            }
            contestarPantallas();
            Thread.sleep(10);
        }
        throw new AssertionError("Sin respuesta a " + plugin + "." + metodo);
    }

    private void contestarPantallas() {
        ShadowActivity actividad = shadowOf(actividad());
        ShadowActivity.PermissionsRequest permiso = actividad.getLastRequestedPermission();
        // Each request is answered once, right away, with a single result for all its permissions,
        // whereas the system dialog lets a user grant some and deny others.
        if (permiso != null && permiso != permisoContestado) {
            permisoContestado = permiso;
            String[] permisos = permiso.requestedPermissions;
            if (conceder) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permisos);
            }
            int[] resultados = new int[permisos.length];
            Arrays.fill(resultados, conceder ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            actividad().onRequestPermissionsResult(permiso.requestCode, permisos, resultados);
        }
        ShadowActivity.IntentForResult pedido = actividad.getNextStartedActivityForResult();
        // Only ACTION_OPEN_DOCUMENT requests are answered. Any other activity started for a result
        // is taken off the queue and never receives one.
        if (pedido != null && Intent.ACTION_OPEN_DOCUMENT.equals(pedido.intent.getAction())) {
            if (elegidos.isEmpty()) {
                actividad.callOnActivityResult(pedido.requestCode, Activity.RESULT_CANCELED, null);
            } else {
                ClipData clip = ClipData.newRawUri("documentos", ProveedorDocumentos.uriDe(elegidos.get(0)));
                for (File archivo : elegidos.subList(1, elegidos.size())) {
                    clip.addItem(new ClipData.Item(ProveedorDocumentos.uriDe(archivo)));
                }
                Intent datos = new Intent();
                datos.setClipData(clip);
                actividad.callOnActivityResult(pedido.requestCode, Activity.RESULT_OK, datos);
            }
        }
        ShadowActivity.IntentSenderRequest pantalla = actividad.getLastIntentSenderRequest();
        if (pantalla != null && pantalla != pantallaContestada) {
            pantallaContestada = pantalla;
            actividad.callOnActivityResult(pantalla.requestCode,
                consentir ? Activity.RESULT_OK : Activity.RESULT_CANCELED, consentir ? new Intent() : null);
        }
    }
}

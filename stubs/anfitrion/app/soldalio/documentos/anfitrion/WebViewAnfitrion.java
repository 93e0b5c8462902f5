// Parte del anfitrión: el WebView de Robolectric, que además guarda todo el JavaScript que le manda Capacitor,
// para que el anfitrión encuentre la respuesta de cada llamada aunque después lleguen otros avisos.
package app.soldalio.documentos.anfitrion;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewAnfitrion extends ShadowWebView {

    final List<String> evaluado = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> respuesta) {
        evaluado.add(script);
        super.evaluateJavascript(script, respuesta);
    }
}

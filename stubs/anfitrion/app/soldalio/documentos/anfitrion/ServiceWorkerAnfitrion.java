// Sustituto del proveedor de WebView que Robolectric no tiene: ServiceWorkerController.getInstance() falla allí.
// Este controlador acepta el cliente que registra Capacitor y no hace nada con él.
package app.soldalio.documentos.anfitrion;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerAnfitrion {

    private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
        // Gives null here; Android's controller returns its settings object.
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient cliente) {
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLADOR;
    }
}

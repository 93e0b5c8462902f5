// Sustituto del proveedor de WebView que Robolectric no tiene: ServiceWorkerController.getInstance() falla allí.
// Este controlador solo guarda el cliente que registra Capacitor.
package app.soldalio.documentos.anfitrion;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkerAnfitrion {

    private static final ServiceWorkerController CONTROLADOR = new ServiceWorkerController() {
        private ServiceWorkerClient cliente;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient cliente) {
            this.cliente = cliente;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLADOR;
    }
}

/*
 * Checks that MainActivity, built and resumed by Anfitrion, has registered a live instance of each
 * of the six plugins that the other tests call by name.
 */
package app.soldalio.documentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.lifecycle.Lifecycle;

import app.soldalio.documentos.anfitrion.Anfitrion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaConLosSeisPluginsCargados() {
        MainActivity actividad = new Anfitrion().actividad();
        assertEquals(Lifecycle.State.RESUMED, actividad.getLifecycle().getCurrentState());
        for (String nombre : new String[] { "Grabadora", "CuentaGoogle", "Texto", "ArchivosClaude", "Importar", "LectorQr" }) {
            assertNotNull(nombre, actividad.getBridge().getPlugin(nombre).getInstance());
        }
    }
}

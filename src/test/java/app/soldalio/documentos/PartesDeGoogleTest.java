/*
 * Tests the Texto, LectorQr and CuentaGoogle plugins: reading the text of a page image, returning
 * what the QR scanner sees, and obtaining a Drive token through a consent screen that Anfitrion
 * answers. The pictures are drawn on the JVM with java.awt and ZXing and saved into the activity's
 * folders. The QR picture reaches the scanner through the GmsBarcodeScanner.CAMARA property, which
 * sinCamara clears after each test.
 */
package app.soldalio.documentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.soldalio.documentos.anfitrion.Anfitrion;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PartesDeGoogleTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @After
    public void sinCamara() {
        System.clearProperty(GmsBarcodeScanner.CAMARA);
    }

    private JSONObject llamar(String plugin, String metodo, String opciones) throws Exception {
        return anfitrion.llamar(plugin, metodo, new JSONObject(opciones));
    }

    @Test
    public void reconoceElTextoDeUnaPagina() throws Exception {
        BufferedImage pagina = new BufferedImage(900, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D lapiz = pagina.createGraphics();
        lapiz.setColor(Color.WHITE);
        lapiz.fillRect(0, 0, 900, 240);
        lapiz.setColor(Color.BLACK);
        // Large black sans-serif text on a white background, so the drawn string can be searched
        // for verbatim in the result.
        lapiz.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 80));
        lapiz.drawString("FACTURA 2026", 60, 150);
        // The page is saved in the files folder, so reconocer receives only the relative name
        // pagina.png.
        ImageIO.write(pagina, "png", new File(anfitrion.actividad().getFilesDir(), "pagina.png"));

        JSONObject respuesta = llamar("Texto", "reconocer", "{ruta: 'pagina.png'}");
        // Only containment is required, so extra recognised text does not fail the test.
        assertTrue(respuesta.toString(), respuesta.getJSONObject("data").getString("texto").contains("FACTURA 2026"));

        assertEquals("Falta la ruta de la página.", llamar("Texto", "reconocer", "{}").getJSONObject("error").getString("message"));
        assertEquals("No se pudo leer la página.",
            llamar("Texto", "reconocer", "{ruta: 'no-existe.png'}").getJSONObject("error").getString("message"));
    }

    @Test
    public void leeElCodigoQrQueVeLaCamara() throws Exception {
        // The matrix has exactly 300 × 300 cells, one per pixel of the picture below, where true
        // means black.
        BitMatrix modulos = new QRCodeWriter().encode("https://soldalio.app/d/42", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage foto = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                foto.setRGB(x, y, modulos.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File archivo = new File(anfitrion.actividad().getCacheDir(), "qr.png");
        ImageIO.write(foto, "png", archivo);
        System.setProperty(GmsBarcodeScanner.CAMARA, archivo.getPath());
        assertEquals("https://soldalio.app/d/42", llamar("LectorQr", "leer", "{}").getJSONObject("data").getString("valor"));

        System.clearProperty(GmsBarcodeScanner.CAMARA);
        // With the property cleared, the scan yields the cancelado error.
        assertEquals("cancelado", llamar("LectorQr", "leer", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void autorizaDrivePorLaPantallaDeConsentimiento() throws Exception {
        ShadowActivity actividad = shadowOf(anfitrion.actividad());
        // Without an earlier grant, a non-interactive call must not show the consent screen and
        // fails with requiere_login.
        assertEquals("requiere_login",
            llamar("CuentaGoogle", "autorizar", "{interactivo: false}").getJSONObject("error").getString("message"));

        anfitrion.consentir = false;
        // Anfitrion answers the consent screen with RESULT_CANCELED, and the plugin reports that
        // as cancelado. An absent interactivo flag therefore still lets the screen open.
        assertEquals("cancelado", llamar("CuentaGoogle", "autorizar", "{}").getJSONObject("error").getString("message"));

        anfitrion.consentir = true;
        JSONObject primera = llamar("CuentaGoogle", "autorizar", "{interactivo: true}");
        // Kept so it can be compared by identity below. Anfitrion answers each request only once,
        // and any new request would replace this one.
        ShadowActivity.IntentSenderRequest pantalla = actividad.getLastIntentSenderRequest();
        assertNotNull(pantalla);
        String token = primera.getJSONObject("data").getString("token");
        assertFalse(token.isEmpty());

        // Con el permiso ya concedido no vuelve a salir la pantalla.
        JSONObject segunda = llamar("CuentaGoogle", "autorizar", "{interactivo: false}");
        assertEquals(token, segunda.getJSONObject("data").getString("token"));
        // The same request object means no new consent screen was launched for the second call.
        assertSame(pantalla, actividad.getLastIntentSenderRequest());
    }
}

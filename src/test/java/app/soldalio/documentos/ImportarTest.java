/*
 * Tests the Importar plugin end to end. Files handed to the document picker through
 * Anfitrion.elegidos must come back as JPEG files under importados, one per image and one per PDF
 * page, in the order they were chosen. Images are checked for EXIF rotation and transparency, and
 * PDF pages for size and content. A closed picker, a password-protected PDF and a file that is not
 * an image must each give their own error message. The input files are built in the cache folder
 * with Android's Bitmap and with PDFBox.
 */
package app.soldalio.documentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import app.soldalio.documentos.anfitrion.Anfitrion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportarTest {

    private final Anfitrion anfitrion = new Anfitrion();
    private final File carpeta = anfitrion.actividad().getCacheDir();

    private File imagen(String nombre, Bitmap.CompressFormat formato, int color) throws Exception {
        // The bitmap is 40 wide by 20 high, so a 90° rotation shows up as swapped sides.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File archivo = new File(carpeta, nombre);
        try (OutputStream salida = new FileOutputStream(archivo)) {
            bitmap.compress(formato, 95, salida);
        }
        return archivo;
    }

    private File pdf(String nombre, int paginas, String contrasena) throws Exception {
        File archivo = new File(carpeta, nombre);
        try (PDDocument documento = new PDDocument()) {
            for (int i = 0; i < paginas; i++) {
                // Each page is A4 with a filled rectangle from (100, 100) to (300, 400) in PDF
                // points. It is drawn black because no fill colour is set.
                PDPage pagina = new PDPage(PDRectangle.A4);
                documento.addPage(pagina);
                try (PDPageContentStream lapiz = new PDPageContentStream(documento, pagina)) {
                    lapiz.addRect(100, 100, 200, 300);
                    lapiz.fill();
                }
            }
            if (contrasena != null) {
                // dueno is the owner password, and contrasena is the password needed to open the
                // file.
                documento.protect(new StandardProtectionPolicy("dueno", contrasena, new AccessPermission()));
            }
            documento.save(archivo);
        }
        return archivo;
    }

    private JSONObject elegir(File... archivos) throws Exception {
        // With no arguments the list is empty, and Anfitrion then closes the picker.
        anfitrion.elegidos = List.of(archivos);
        return anfitrion.llamar("Importar", "elegir", new JSONObject());
    }

    private static Bitmap leer(JSONArray imagenes, int i) throws Exception {
        String uri = imagenes.getString(i);
        assertTrue(uri, uri.startsWith("file://") && uri.endsWith(".jpg") && uri.contains("/importados/"));
        return BitmapFactory.decodeFile(Uri.parse(uri).getPath());
    }

    @Test
    public void importaImagenesGiradasYPaginasDePdf() throws Exception {
        File foto = imagen("foto.jpg", Bitmap.CompressFormat.JPEG, Color.BLUE);
        ExifInterface exif = new ExifInterface(foto.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        File transparente = imagen("transparente.png", Bitmap.CompressFormat.PNG, Color.TRANSPARENT);

        JSONObject respuesta = elegir(foto, transparente, pdf("dos.pdf", 2, null));
        JSONArray imagenes = respuesta.getJSONObject("data").getJSONArray("imagenes");
        assertEquals(respuesta.toString(), 4, imagenes.length());
        Bitmap girada = leer(imagenes, 0);
        assertEquals(20, girada.getWidth());
        assertEquals(40, girada.getHeight());
        // (10, 20) lies in the middle of the rotated 20 × 40 image.
        assertTrue(Color.blue(girada.getPixel(10, 20)) > 200);
        // The transparent PNG must come out light rather than black, because the JPEG output has
        // no alpha channel.
        assertTrue(Color.red(leer(imagenes, 1).getPixel(20, 10)) > 245);
        for (int i = 2; i < 4; i++) {
            Bitmap pagina = leer(imagenes, i);
            // A4 is about 595.3 × 841.9 points, so these sizes equal 2.2 pixels per point with the
            // fraction dropped: 595.3 × 2.2 = 1309.6 and 841.9 × 2.2 = 1852.2.
            assertEquals(1309, pagina.getWidth());
            assertEquals(1852, pagina.getHeight());
            // El rectángulo negro de la página, de 100 a 300 pt en x, y el fondo blanco.
            assertTrue(Color.red(pagina.getPixel(440, 1000)) < 50);
            // (100, 100) in pixels is about 45 pt from the left and top edges, outside the
            // rectangle.
            assertTrue(Color.red(pagina.getPixel(100, 100)) > 245);
        }
    }

    @Test
    public void rechazaElSelectorCerradoYLoQueNoSePuedeLeer() throws Exception {
        assertEquals("cancelado", elegir().getJSONObject("error").getString("message"));
        assertEquals("Este PDF tiene contraseña. Quítala e inténtalo otra vez.",
            elegir(pdf("cerrado.pdf", 1, "secreta")).getJSONObject("error").getString("message"));
        File nota = new File(carpeta, "nota.txt");
        Files.writeString(nota.toPath(), "no soy una imagen");
        assertEquals("No se pudo leer el archivo: Formato de imagen no admitido.",
            elegir(nota).getJSONObject("error").getString("message"));
    }
}

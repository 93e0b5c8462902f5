// Sustituto de PdfRenderer, el renderizador de PDF que Robolectric no tiene (allí falla): pasa el trabajo a Apache
// PDFBox. Un PDF con contraseña da SecurityException, como el de la plataforma.
package app.soldalio.documentos.anfitrion;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfAnfitrion {

    @RealObject
    private PdfRenderer real;
    PDDocument documento;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor entrada) throws IOException {
        // El descriptor es de quien llama, que lo cierra: el flujo no se cierra aquí.
        byte[] bytes = new FileInputStream(entrada.getFileDescriptor()).readAllBytes();
        try {
            documento = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            throw new SecurityException("El PDF tiene contraseña.", e);
        }
    }

    @Implementation
    protected int getPageCount() {
        return documento.getNumberOfPages();
    }

    /**
     * The index and an already open page go unchecked; Android throws for both.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int indice) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, indice));
    }

    /**
     * Only the PDFBox document closes here; Android also closes the given descriptor.
     */
    @Implementation
    protected void close() throws IOException {
        documento.close();
    }
}

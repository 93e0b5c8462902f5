// Sustituto de PdfRenderer.Page (ver PdfAnfitrion): mide la página en puntos y la dibuja con PDFBox encima de lo
// que ya tiene el bitmap, con la matriz que se le da.
package app.soldalio.documentos.anfitrion;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class PaginaPdfAnfitrion {

    private PDDocument documento;
    private int indice;
    private PDRectangle caja;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int indice) {
        documento = ((PdfAnfitrion) Shadow.extract(renderer)).documento;
        this.indice = indice;
        caja = documento.getPage(indice).getCropBox();
    }

    @Implementation
    protected int getWidth() {
        return Math.round(caja.getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(caja.getHeight());
    }

    /**
     * The clip rectangle and render mode are ignored here, while Android draws only inside the
     * given clip and honours the display or print mode.
     */
    @Implementation
    protected void render(Bitmap destino, Rect recorte, Matrix matriz, int modo) {
        int ancho = destino.getWidth();
        int alto = destino.getHeight();
        int[] pixeles = new int[ancho * alto];
        destino.getPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
        BufferedImage lienzo = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        lienzo.setRGB(0, 0, ancho, alto, pixeles, 0, ancho);
        // PDFBox borra su zona con el color de fondo antes de dibujar: se dibuja en una capa transparente
        // que luego va encima del bitmap.
        BufferedImage capa = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        float[] v = new float[9];
        matriz.getValues(v);
        Graphics2D lapiz = capa.createGraphics();
        lapiz.setBackground(new Color(0, 0, 0, 0));
        lapiz.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
            v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]));
        try {
            new PDFRenderer(documento).renderPageToGraphics(indice, lapiz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            lapiz.dispose();
        }
        Graphics2D mezcla = lienzo.createGraphics();
        mezcla.drawImage(capa, 0, 0, null);
        mezcla.dispose();
        lienzo.getRGB(0, 0, ancho, alto, pixeles, 0, ancho);
        destino.setPixels(pixeles, 0, ancho, 0, 0, ancho, alto);
    }

    /**
     * Closing does nothing here; Android's page becomes unusable after close and must be closed
     * before another page opens.
     */
    @Implementation
    protected void close() {
    }
}

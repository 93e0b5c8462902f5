package app.soldalio.documentos;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Importa imágenes y PDFs desde el selector de Android y los devuelve como
 * imágenes JPEG ya orientadas.
 *
 * El selector devuelve Uris {@code content://}. Este plugin resuelve cada
 * archivo aquí, con {@link ContentResolver}, y entrega al WebView solo rutas
 * {@code file://} de la caché.
 *
 * Devuelve {@code { imagenes: [ "file://…", … ] }}, en el orden en que van a
 * quedar guardadas.
 */
@CapacitorPlugin(name = "Importar")
public class ImportarPlugin extends Plugin {

  /** Lado mayor al que se reduce cada página. */
  private static final int LADO_MAX = 3200;

  /** Calidad con la que se guarda el JPEG. */
  private static final int CALIDAD = 88;

  /** Factor con el que se pasa el PDF a raster: ~160 ppi. */
  private static final float ESCALA_PDF = 2.2f;

  @PluginMethod
  public void elegir(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    intent.putExtra(Intent.EXTRA_MIME_TYPES,
        new String[] { "application/pdf", "image/*" });
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

    // The name must match the @ActivityCallback method below, or the result never reaches it.
    startActivityForResult(call, intent, "alElegir");
  }

  @ActivityCallback
  private void alElegir(PluginCall call, ActivityResult result) {
    Intent datos = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || datos == null) {
      // Cancelar el selector es normal: no es un error de verdad.
      call.reject("cancelado");
      return;
    }

    List<Uri> uris = new ArrayList<>();
    // Multiple selection arrives in ClipData, while a single pick may only fill getData. With
    // neither, the call resolves with an empty array.
    ClipData clip = datos.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount(); i++) {
        uris.add(clip.getItemAt(i).getUri());
      }
    } else if (datos.getData() != null) {
      uris.add(datos.getData());
    }

    // Procesar fuera del hilo principal.
    new Thread(() -> {
      // A single failing file rejects the whole call. Pages already saved before it stay in the
      // cache.
      try {
        JSArray imagenes = new JSArray();
        for (Uri uri : uris) {
          // getType can return null, so anything not reported as PDF is decoded as an image.
          String mime = getContext().getContentResolver().getType(uri);
          if ("application/pdf".equals(mime)) {
            paginasDePdf(uri, imagenes);
          } else {
            imagenes.put(Uri.fromFile(desdeImagen(uri)).toString());
          }
        }
        JSObject salida = new JSObject();
        salida.put("imagenes", imagenes);
        call.resolve(salida);
      } catch (SecurityException e) {
        // SecurityException is a RuntimeException, so this catch has to stay before the next one
        // or it would not compile. PdfRenderer throws it for password-protected files.
        call.reject("Este PDF tiene contraseña. Quítala e inténtalo otra vez.", e);
      } catch (IOException | RuntimeException e) {
        call.reject("No se pudo leer el archivo: " + e.getMessage(), e);
      }
    }).start();
  }

  /**
   * Reserva en la caché un archivo nuevo donde guardar una página.
   */
  private File archivoNuevo() throws IOException {
    File carpeta = new File(getContext().getCacheDir(), "importados");
    if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
      throw new IOException("No se pudo preparar la carpeta.");
    }
    // A random name keeps pages from earlier calls from being overwritten.
    return new File(carpeta, UUID.randomUUID() + ".jpg");
  }

  /**
   * Guarda un bitmap como JPEG en la caché y devuelve su archivo.
   */
  private File guardar(Bitmap bitmap) throws IOException {
    File archivo = archivoNuevo();
    try (OutputStream out = new FileOutputStream(archivo)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, CALIDAD, out);
    }
    return archivo;
  }

  /**
   * Pasa cada página del PDF a una imagen y añade su ruta al array de salida,
   * en el mismo orden en que aparecen las páginas.
   */
  private void paginasDePdf(Uri uri, JSArray imagenes) throws IOException {
    ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
    if (pfd == null) {
      throw new IOException("Archivo no disponible.");
    }
    // Both are closed at the end, the renderer first and then the descriptor.
    try (pfd; PdfRenderer pdf = new PdfRenderer(pfd)) {
      for (int i = 0; i < pdf.getPageCount(); i++) {
        // PdfRenderer allows only one open page at a time, so each page must be closed before
        // openPage(i + 1).
        try (PdfRenderer.Page pagina = pdf.openPage(i)) {
          // Never scale above ESCALA_PDF, and cap the long side at LADO_MAX. For example, A4 at
          // 595×842 pt gets 2.2 (1309×1852 px), and a 2000 pt side gets 1.6.
          float escala = Math.min(ESCALA_PDF, (float) LADO_MAX / Math.max(pagina.getWidth(), pagina.getHeight()));
          Bitmap bitmap = Bitmap.createBitmap(
              Math.round(pagina.getWidth() * escala),
              Math.round(pagina.getHeight() * escala),
              Bitmap.Config.ARGB_8888);
          // Fondo blanco: las páginas vienen con transparencia y el JPEG no la tiene.
          bitmap.eraseColor(Color.WHITE);

          Matrix matriz = new Matrix();
          matriz.setScale(escala, escala);
          // The matrix maps page points to bitmap pixels, matching the size chosen above.
          pagina.render(bitmap, null, matriz, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

          imagenes.put(Uri.fromFile(guardar(bitmap)).toString());
          // Each page is freed right after saving, so a long PDF holds one page bitmap at a time.
          bitmap.recycle();
        }
      }
    }
  }

  /**
   * Grados que hay que girar la imagen según su orientación EXIF.
   */
  private int giroDe(Uri uri) throws IOException {
    try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
      // A provider may return no stream, which is treated as no rotation.
      if (in == null) return 0;
      switch (new ExifInterface(in).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        case ExifInterface.ORIENTATION_ROTATE_90:  return 90;
        case ExifInterface.ORIENTATION_ROTATE_180: return 180;
        case ExifInterface.ORIENTATION_ROTATE_270: return 270;
        // Mirrored orientations and a missing tag get no rotation.
        default:                                   return 0;
      }
    }
  }

  /**
   * Decodifica la imagen, la corrige según el EXIF y la guarda como JPEG.
   */
  private File desdeImagen(Uri uri) throws IOException {
    ContentResolver resolver = getContext().getContentResolver();

    // Primero solo las medidas, para elegir una muestra que no se coma la memoria.
    BitmapFactory.Options limites = new BitmapFactory.Options();
    limites.inJustDecodeBounds = true;
    try (InputStream in = resolver.openInputStream(uri)) {
      BitmapFactory.decodeStream(in, null, limites);
    }

    BitmapFactory.Options opciones = new BitmapFactory.Options();
    // The default inSampleSize is 0, read here as 1, so the steps go 2, 4, 8 and so on. For
    // example, a 9000 px side gives 4500 and then 2250, stopping at 4. The result can end well
    // below LADO_MAX, and nothing rescales it. If reading the bounds failed, the sizes are -1 and
    // no sampling is used.
    while (Math.max(limites.outWidth, limites.outHeight) / Math.max(1, opciones.inSampleSize) > LADO_MAX) {
      opciones.inSampleSize = Math.max(2, opciones.inSampleSize * 2);
    }

    Bitmap original;
    try (InputStream in = resolver.openInputStream(uri)) {
      original = BitmapFactory.decodeStream(in, null, opciones);
    }
    if (original == null) {
      // Imagen truncada o formato que BitmapFactory no reconoce.
      throw new IOException("Formato de imagen no admitido.");
    }

    // This opens the file once more, since each decode used up its own stream.
    int giro = giroDe(uri);
    if (giro != 0) {
      Matrix matriz = new Matrix();
      matriz.postRotate(giro);
      original = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matriz, true);
    }

    // Una PNG con transparencia quedaría negra al pasarla a JPEG.
    Bitmap lienzo = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
    lienzo.eraseColor(Color.WHITE);
    new Canvas(lienzo).drawBitmap(original, 0, 0, null);

    File archivo = guardar(lienzo);
    lienzo.recycle();
    original.recycle();
    return archivo;
  }
}

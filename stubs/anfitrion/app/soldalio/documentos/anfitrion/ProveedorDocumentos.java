// Sustituto de los proveedores de documentos del selector del sistema: sirve los archivos que el anfitrión
// elige, como content://, y los tipa por su extensión.
package app.soldalio.documentos.anfitrion;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class ProveedorDocumentos extends ContentProvider {

    public static final String AUTORIDAD = "app.soldalio.documentos.anfitrion.documentos";

    /** Uri con la que el selector entrega el archivo. */
    public static Uri uriDe(File archivo) {
        return new Uri.Builder().scheme("content").authority(AUTORIDAD).path(archivo.getAbsolutePath()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        // The mode is ignored and the file always opens read-only.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Queries give null here; the system's document providers answer them with name and size.
     */
    @Override
    public Cursor query(Uri uri, String[] columnas, String seleccion, String[] argumentos, String orden) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues valores, String seleccion, String[] argumentos) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String seleccion, String[] argumentos) {
        return 0;
    }
}

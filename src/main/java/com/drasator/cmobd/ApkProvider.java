/*
 * Serves the single downloaded update APK read-only through a content URI so the package installer
 * can open it. fichero and uri give the file on disk and its address. openFile hands out a
 * read-only descriptor for that one file, query reports its name and size, and every write
 * operation does nothing.
 */
package com.drasator.cmobd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Expone la copia del APK de actualización guardada en el almacenamiento de la
 * app para que el instalador de paquetes pueda leerla. Solo lectura.
 */
public class ApkProvider extends ContentProvider {

    static final String NOMBRE = "cmobd_actualizacion.apk";

    /** Fichero real del APK descargado. */
    public static File fichero(Context ctx) {
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), NOMBRE);
    }

    /** URI content:// que el instalador puede leer. */
    public static Uri uri(Context ctx) {
        // The authority is the package name plus ".apk". openFile only checks the last path
        // segment, so this name must stay equal to NOMBRE.
        return Uri.parse("content://" + ctx.getPackageName() + ".apk/" + NOMBRE);
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other file name, or any mode other than exactly "r" (for example "rw"), is refused
        // with FileNotFoundException.
        if (!NOMBRE.equals(uri.getLastPathSegment()) || !"r".equals(mode))
            throw new FileNotFoundException();
        return ParcelFileDescriptor.open(fichero(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Cursor mínimo (nombre + tamaño) para que el instalador pueda mostrar y leer el APK. */
    @Override public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String orden) {
        File f = fichero(getContext());
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // File.length() gives 0 when the file does not exist, so the cursor always has one row,
        // even before any download.
        c.addRow(new Object[]{NOMBRE, f.length()});
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] sa) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] sa) { return 0; }
}

/*
 * Serves files from the app cache's "share" folder to other apps through content URIs made of the
 * provider's authority plus the file name. uriFor builds such a URI from a file's name, and
 * fileFor maps it back, accepting only a single plain name of an existing file in that folder.
 * query reports the name and size, openFile opens the file read only, and insert, delete and
 * update change nothing.
 */
package org.pelvirix.fieldnotes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

// hands files in the cache's "share" folder to other apps, by name only,
// and read only.

public class ShareProvider extends ContentProvider {

    /**
     * Authority of every URI uriFor builds and this provider answers.
     */
    static final String AUTH = "org.pelvirix.fieldnotes.share";

    static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTH)
            .appendPath(f.getName()).build();
    }

    /**
     * Separators, "." and ".." are refused so a name cannot reach outside the share folder; a name
     * that is not an existing file also gives null.
     */
    File fileFor(Uri u) {
        String name = u.getLastPathSegment();
        if (name == null || name.isEmpty() || name.contains("/")
                || name.contains("\\") || name.equals("..") || name.equals("."))
            return null;
        File dir = new File(getContext().getCacheDir(), "share");
        File f = new File(dir, name);
        return f.isFile() ? f : null;
    }

    @Override public String getType(Uri u) {
        // The type is chosen by MainActivity.mimeFor from the name alone, without checking that
        // the file exists.
        return MainActivity.mimeFor(u.getLastPathSegment());
    }

    @Override public Cursor query(Uri u, String[] proj, String sel,
                                  String[] args, String sort) {
        File f = fileFor(u);
        if (f == null) return null;
        // With no projection asked for, name and size are returned; requested columns other than
        // these two are left out of the single row.
        if (proj == null) proj = new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        List<String> cols = new ArrayList<>(); List<Object> vals = new ArrayList<>();
        for (String c : proj) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) {
                cols.add(c); vals.add(f.getName());
            } else if (OpenableColumns.SIZE.equals(c)) {
                cols.add(c); vals.add(f.length());
            }
        }
        MatrixCursor cur = new MatrixCursor(cols.toArray(new String[0]), 1);
        cur.addRow(vals.toArray());
        return cur;
    }

    @Override public ParcelFileDescriptor openFile(Uri u, String mode)
            throws FileNotFoundException {
        // read only. there is no mode here where something outside the app
        // can put data in.
        if (mode == null || !mode.startsWith("r") || mode.contains("w"))
            throw new FileNotFoundException("read only");
        File f = fileFor(u);
        if (f == null) throw new FileNotFoundException("not shared");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * No table stands behind this provider: insert returns null and delete and update report zero
     * rows.
     */
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        return 0;
    }
}

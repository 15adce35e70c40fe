/*
 * Maps the Uris handed back by the chooser, the trimmer and the player to absolute file paths, or
 * to null when the Uri's kind is not handled. getRealPath decides from the scheme and authority.
 * MediaStore lookups go through getDataColumn, which reads the first row's _data column.
 */
package com.ObviVan.videotoaudioconverter.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns the Uris that the chooser, the trimmer and the player hand back into file paths.
 */
public final class BRFileUtils {
    static final String EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY = "com.android.externalstorage.documents";
    static final String MEDIA_DOCUMENTS_AUTHORITY = "com.android.providers.media.documents";

    /**
     * A file Uri gives its path, a MediaStore Uri its _data column, a media document ("video:ID")
     * the _data of that MediaStore row, and a primary external storage document
     * ("primary:relative/path") that path under external storage. Anything else gives null.
     */
    public static String getRealPath(Context context, Uri uri) {
        // A null Uri gives null, as does any kind not matched below.
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String authority = uri.getAuthority();
        if (MediaStore.AUTHORITY.equals(authority)) {
            // The Uri already names the row, so no selection is needed.
            return getDataColumn(context, uri, null, null);
        }
        if (MEDIA_DOCUMENTS_AUTHORITY.equals(authority) || EXTERNAL_STORAGE_DOCUMENTS_AUTHORITY.equals(authority)) {
            // A document id is "<type or volume>:<id or relative path>".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (split.length < 2) {
                // An id without a colon gives null.
                return null;
            }
            if (MEDIA_DOCUMENTS_AUTHORITY.equals(authority)) {
                // The type before the colon is not used; "video:42" looks up _ID 42 in the
                // external Files table, which holds all media kinds.
                return getDataColumn(context, MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            // Only the primary volume is mapped. Other volumes fall through to null.
            if ("primary".equalsIgnoreCase(split[0])) {
                // "primary:Movies/a.mp4" becomes the external storage directory followed by
                // "/Movies/a.mp4".
                return Environment.getExternalStorageDirectory() + File.separator + split[1];
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // The try-with-resources closes the cursor on every path and also accepts a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            // Only the first row is read; no rows or a null cursor give null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }
}

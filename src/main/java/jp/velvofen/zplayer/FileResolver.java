/*
 * Holds one process-wide root uri in a static field and maps file: uris of existing folders to
 * documents.
 */
package jp.velvofen.zplayer;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Turns stored folder uris back into documents. The root uri is the SD card tree the user once
 * picked.
 */
public class FileResolver {
    private static Uri rootUri = null;

    public static void setRootUri(Uri uri) {
        rootUri = uri;
    }

    public static Uri getRootUri() {
        return rootUri;
    }

    /**
     * A file: uri of an existing folder gives its document; anything else gives null.
     */
    public static android.support.v4.f.a resolveDocument(Context context, Uri uri) {
        // A content: uri or any other non-file scheme gives null without touching the file system.
        if (!"file".equals(uri.getScheme())) {
            return null;
        }
        File folder = new File(uri.getPath());
        return folder.isDirectory() ? android.support.v4.f.a.a(folder) : null;
    }
}

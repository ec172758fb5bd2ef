// Stand-in for the support library's document file under its short name: a document over a
// java.io.File, with the members this app calls.
package android.support.v4.f;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class a {
    private final File file;

    private a(File file) {
        this.file = file;
    }

    /** The document for a file. */
    public static a a(File file) {
        return new a(file);
    }

    /** Its uri. */
    public Uri a() {
        return Uri.fromFile(file);
    }

    /** The child with that name, or null when there is none. */
    public a a(String name) {
        File child = new File(file, name);
        return child.exists() ? new a(child) : null;
    }

    /** Creates a child file; null when it can't be made. */
    public a a(String mimeType, String name) {
        File child = new File(file, name);
        try {
            // The mime type is ignored and an existing name gives null, whereas the support
            // library's file-backed document appends the type's extension and returns the file
            // either way.
            return child.createNewFile() ? new a(child) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Its name. */
    public String b() {
        return file.getName();
    }

    /** Whether it is a directory. */
    public boolean d() {
        return file.isDirectory();
    }

    /** Deletes it. */
    public boolean e() {
        return file.delete();
    }

    /** Whether it exists. */
    public boolean f() {
        return file.exists();
    }

    /** Its children; empty when it is no readable directory. */
    public List<a> listFiles() {
        List<a> result = new ArrayList<>();
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                result.add(new a(child));
            }
        }
        return result;
    }

    /** Its parent, or null at the root. */
    public a getParentFile() {
        File parent = file.getParentFile();
        return parent == null ? null : new a(parent);
    }
}

/*
 * Collects the children of one folder that either pass d() or carry a listed audio extension, then
 * sorts them by b() and indexes them by name. scanDirectory replaces both collections on every
 * call, so getEntries and findByName reflect only the latest scan. Before the first scan both are
 * empty.
 */
package jp.velvofen.zplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velvofen.bean.PathUtils;

/**
 * Lists a folder's subfolders and audio files in name order. Hidden entries, such as
 * .zPlayer.dat, are left out.
 */
public class DirectoryScanner {
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList(
            ".mp3", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".wav", ".flac", ".wma", ".amr",
            ".3gp", ".mid", ".midi", ".mka");

    private List<android.support.v4.f.a> entries = new ArrayList<>();
    private Map<String, android.support.v4.f.a> entriesByName = new HashMap<>();

    public void scanDirectory(android.support.v4.f.a folder) {
        entries = new ArrayList<>();
        entriesByName = new HashMap<>();
        for (android.support.v4.f.a doc : folder.listFiles()) {
            String name = doc.b();
            // Any name starting with a dot is skipped whatever its extension, so ".hidden.mp3"
            // never appears.
            if (name.startsWith(".")) {
                continue;
            }
            // The extension is lowercased before the lookup, so "B.MP3" matches ".mp3". A child
            // like notes.txt that fails both tests is dropped.
            if (doc.d() || AUDIO_EXTENSIONS.contains(PathUtils.getExtension(name).toLowerCase())) {
                entries.add(doc);
                entriesByName.put(name, doc);
            }
        }
        // String.compareTo orders by UTF-16 code units, so uppercase names sort before lowercase
        // ones.
        Collections.sort(entries, new Comparator<android.support.v4.f.a>() {
            @Override
            public int compare(android.support.v4.f.a lhs, android.support.v4.f.a rhs) {
                return lhs.b().compareTo(rhs.b());
            }
        });
    }

    public List<android.support.v4.f.a> getEntries() {
        return entries;
    }

    public android.support.v4.f.a findByName(String name) {
        return entriesByName.get(name);
    }
}

/*
 * Holds one list row's saved fields (file name, position, state, folder flag) plus its tags and
 * artwork, and can hand out a copy. Only the state string records progress: isCompleted and
 * setFinished compare it with and set it to "COMPLETED", and other values such as NOPLAY or
 * PLAYING pass through unchanged. The document reference is transient, so an item read back from a
 * serialized form has it null.
 */
package jp.velvofen.zplayer;

import java.io.Serializable;

/**
 * One entry of a folder's list: a track or a subfolder. Completion lives in the state, so a
 * completed track is saved with Status COMPLETED.
 */
public class TrackItem implements Serializable {
    private static final String COMPLETED = "COMPLETED";

    private String fileName = "";
    private int position = 0;
    /**
     * A new item starts unplayed, at position 0 with state NOPLAY.
     */
    private String state = "NOPLAY";
    private boolean folder = false;
    private String title = "";
    private String artist = "";
    private String album = "";
    /**
     * copy() shares this array instead of cloning it, so changing the bytes of one item's array
     * shows in the other.
     */
    private byte[] albumArt = null;
    private boolean metadataLoaded = false;
    private transient android.support.v4.f.a document = null;

    public TrackItem() {
    }

    /**
     * folder has no setter, so only this constructor makes a folder row.
     */
    public TrackItem(String fileName, int position, String state, boolean folder) {
        this.fileName = fileName;
        this.position = position;
        this.state = state;
        this.folder = folder;
    }

    /**
     * A shallow copy: the strings are immutable, but the albumArt array and the document are the
     * same objects in both items.
     */
    public TrackItem copy() {
        TrackItem item = new TrackItem(fileName, position, state, folder);
        item.title = title;
        item.artist = artist;
        item.album = album;
        item.albumArt = albumArt;
        item.metadataLoaded = metadataLoaded;
        item.document = document;
        return item;
    }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getPosition() { return position; }
    public void setPosition(int position) { this.position = position; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public boolean isFolder() { return folder; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getAlbum() { return album; }
    public void setAlbum(String album) { this.album = album; }
    public byte[] getArtwork() { return albumArt; }
    public void setAlbumArt(byte[] albumArt) { this.albumArt = albumArt; }
    public boolean isMetadataLoaded() { return metadataLoaded; }
    public void setMetadataLoaded(boolean metadataLoaded) { this.metadataLoaded = metadataLoaded; }
    public android.support.v4.f.a getDocument() { return document; }
    public void setDocument(android.support.v4.f.a document) { this.document = document; }

    /**
     * Comparing from the constant side makes a null state give false instead of throwing.
     */
    public boolean isCompleted() {
        return COMPLETED.equals(state);
    }

    /**
     * true makes the track completed; false takes a completed track back to NOPLAY and leaves any
     * other state alone.
     */
    public void setFinished(boolean finished) {
        if (finished) {
            state = COMPLETED;
        } else if (isCompleted()) {
            state = "NOPLAY";
        }
    }
}

/*
 * Serializable list of tracks, named after the last part of a file path.
 */
package jp.velvofen.zplayer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Playlist implements Serializable {
    private ArrayList<TrackItem> tracks = new ArrayList<>();
    private String name = "";

    public Playlist(){}

    public ArrayList<TrackItem> getTracks() { return tracks;}

    public void setPath(String path){
        // For example, "/music/list.xml" gives "list.xml".
        name = new File(path).getName();
    }

    /**
     * Replaces the list with copies of the non-folder items, each keeping file name, position and
     * state and built with false as its fourth argument.
     */
    public void setTracksFiltered(ArrayList<TrackItem> tracks){
        this.tracks = new ArrayList<>();
        for(TrackItem item : tracks) {
            if(item.isFolder() == false) {
                this.tracks.add(new TrackItem(item.getFileName(),
                        item.getPosition(),
                        item.getState(),
                        false));
            }
        }
    }

    public String getName2() {
        return name;
    }
}

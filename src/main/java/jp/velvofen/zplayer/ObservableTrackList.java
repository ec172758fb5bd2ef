/*
 * Holds the current track list and tells its observers when setTracks() replaces it.
 */
package jp.velvofen.zplayer;

import java.util.ArrayList;

public class ObservableTrackList extends java.util.Observable {
    private ArrayList<TrackItem> tracks = new ArrayList<TrackItem>();

    public ArrayList<TrackItem> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<TrackItem> tracks) {
        // Compared by reference, so passing back the same list after editing it notifies no one.
        if(this.tracks != tracks) {
            this.tracks = tracks;
            setChanged();
            notifyObservers();
        }
    }
}

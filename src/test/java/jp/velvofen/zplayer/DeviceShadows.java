/*
 * Shadows, registered for every test, that stand in for device behaviour Robolectric lacks. They
 * give a MediaPlayer whose seeks take effect at once, a metadata retriever that returns a picture
 * the test sets, and an AudioManager that records which receiver holds the media buttons. The
 * @Resetter methods clear their static fields between tests.
 */
package jp.velvofen.zplayer;

import android.content.ComponentName;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part beyond what Robolectric plays, for every run (robolectric.properties).
 */
public class DeviceShadows {
    /**
     * A seek lands at once, as it does on a device within the second the player waits for it; its
     * completion still comes through the main thread.
     */
    @Implements(MediaPlayer.class)
    public static class Decoder extends ShadowMediaPlayer {
        @Implementation
        protected void seekTo(long msec, int mode) {
            super.seekTo(msec, mode);
            // A pending seek of 0 or more means the superclass accepted it. The position is
            // clamped to 0..duration, so a seek to 215000 on a 200000 ms track lands at 200000.
            if (getPendingSeek() >= 0) {
                setCurrentPosition(Math.max(0, Math.min((int) msec, getMediaInfo().duration)));
            }
        }
    }

    /** Tags as Robolectric gives them, with an embedded picture. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Set by a test before the screen opens; null means no embedded picture.
         */
        static byte[] picture;

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return picture;
        }

        @Resetter
        public static void reset() {
            ShadowMediaMetadataRetriever.reset();
            picture = null;
        }
    }

    /** The system's audio service, which keeps the receiver registered for media buttons. */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        static ComponentName mediaButtonReceiver;

        @Implementation
        protected void registerMediaButtonEventReceiver(ComponentName receiver) {
            mediaButtonReceiver = receiver;
        }

        @Implementation
        protected void unregisterMediaButtonEventReceiver(ComponentName receiver) {
            // Only the receiver currently recorded is cleared; unregistering another one leaves it
            // in place.
            if (receiver.equals(mediaButtonReceiver)) {
                mediaButtonReceiver = null;
            }
        }

        @Resetter
        public static void reset() {
            mediaButtonReceiver = null;
        }
    }
}

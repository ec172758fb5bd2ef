/*
 * Checks how PlayerService plays tracks: finishing a track and moving on, failing tracks,
 * start-intent actions, media buttons and notifications. It also covers pauses caused by
 * unplugging a headset, noisy audio, phone calls and loss of audio focus. setUp seeds the
 * temporary folder with three empty tracks and a format-2 play list, then starts the service on
 * it. In that list a.mp3 is current, b.mp3 is completed, and a.mp3 and c.mp3 are unplayed. Tests
 * issue actions through command, which passes an intent to onStartCommand and then idles the main
 * looper so the effect can be seen. AppHost.playFor moves the shadow media player's clock forward,
 * and DeviceShadows.Audio records which media-button receiver is registered.
 */
package jp.velvofen.zplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File folder;
    private PlayerService service;

    @After
    public void tearDown() throws InterruptedException {
        AppHost.shutdown();
    }

    /**
     * Runs before every test, so each test starts from the same three tracks with b.mp3 already
     * completed and a.mp3 selected.
     */
    @Before
    public void setUp() throws IOException {
        folder = temp.getRoot();
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            new File(folder, name).createNewFile();
        }
        // Saved order a, b, c; b completed; a is the current track.
        AppHost.writePlayList(folder, "<PlayListData><FormatVersion>2</FormatVersion><CurrentFilename>a.mp3</CurrentFilename><PlayList>"
                + "<Content><Filename>a.mp3</Filename><LastPosition>-1</LastPosition></Content>"
                + "<Content><Filename>b.mp3</Filename><LastPosition>0</LastPosition><Status>COMPLETED</Status></Content>"
                + "<Content><Filename>c.mp3</Filename><LastPosition>-1</LastPosition></Content>"
                + "</PlayList></PlayListData>");
        // Idling here finishes loading the seeded play list before any test reads it.
        service = AppHost.startOn(folder);
        AppHost.idle();
    }

    /**
     * Idling after the call lets everything the action posted run before the test asserts on it.
     */
    private void command(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        AppHost.idle();
    }

    private String current() {
        return service.getCurrentContent().getCurrentFilename();
    }

    private boolean playing() {
        // Only STATE_PLAYING counts, so any other state, paused or otherwise, reads as not
        // playing.
        return service.getPlayerState() == PlayerService.STATE_PLAYING;
    }

    private String statusOf(String name) {
        return service.getCurrentContent().findContent(name).getState();
    }

    @Test
    public void theEndOfATrackCompletesItAndMovesToTheNextPlayableOne() {
        // Because b.mp3 is completed, the end of a.mp3 skips it and goes straight to c.mp3, and
        // playback carries on.
        command("play");
        AppHost.playFor(AppHost.DURATION + 10);
        assertEquals("COMPLETED", statusOf("a.mp3"));
        assertEquals("c.mp3", current());
        assertTrue(playing());

        // c.mp3 is paused, moved to 1000 ms before its end, resumed and run for 1010 ms so that it
        // ends. With no playable track left, the current name becomes "" and the index -1.
        command("pauseplay");
        service.seekTo(AppHost.DURATION - 1000);
        AppHost.idle();
        command("play");
        AppHost.playFor(1010);
        assertEquals("COMPLETED", statusOf("c.mp3"));
        assertEquals("", current());
        assertEquals(-1, service.getCurrentContent().getCurrentIndex());
        // Like every finished track, the last one replays from its start.
        service.selectContentByName("c.mp3");
        AppHost.idle();
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aTrackEndingInAnErrorMovesOnButStaysPaused() {
        // The error is set at 5000 ms and registered for a.mp3's data source only, so after 6000
        // ms of play a.mp3 has failed while the other tracks would still play.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 0);
        failing.scheduleErrorAtOffset(5000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.fromFile(new File(folder, "a.mp3"))),
                failing);
        service.selectContentByName("a.mp3");
        command("play");
        AppHost.playFor(6000);
        assertEquals("COMPLETED", statusOf("a.mp3"));
        assertEquals("c.mp3", current());
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());
    }

    @Test
    public void startIntentsDriveThePlayer() {
        command("play");
        assertTrue(playing());
        command("pauseplay");
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());
        command("pauseplay");
        assertTrue(playing());

        // ff moves the position forward by 15000 ms, and rewind moves it back by the same amount,
        // returning to start.
        int start = service.getCurrentPosition();
        command("ff");
        assertEquals(start + 15000, service.getCurrentPosition());
        command("rewind");
        assertEquals(start, service.getCurrentPosition());

        // next skips the completed b.mp3 to reach c.mp3, and prev goes back to a.mp3; playback
        // stays on through both.
        command("next");
        assertEquals("c.mp3", current());
        command("prev");
        assertEquals("a.mp3", current());
        assertTrue(playing());
        // stop leaves the service in STATE_PAUSED, not in a separate stopped state.
        command("stop");
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());

        // These two actions register and remove MediaButtonEventReceiver, which
        // DeviceShadows.Audio records or clears.
        command("registerMediaButtonEventReceiver");
        assertEquals(MediaButtonEventReceiver.class.getName(), DeviceShadows.Audio.mediaButtonReceiver.getClassName());
        command("unregisterMediaButtonEventReceiver");
        assertNull(DeviceShadows.Audio.mediaButtonReceiver);
    }

    @Test
    public void mediaButtonsBecomeServiceActionsWhileThePreferenceIsOn() {
        // With the preference on, play also registers the media-button receiver.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putBoolean("enable_media_button", true).commit();
        command("play");
        ComponentName receiver = DeviceShadows.Audio.mediaButtonReceiver;
        assertEquals(MediaButtonEventReceiver.class.getName(), receiver.getClassName());

        // A key-down of the headset hook, sent to the registered receiver, becomes an intent that
        // starts PlayerService. Robolectric only records that intent, so the test passes it to
        // onStartCommand itself, and its pauseplay action pauses the track.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        AppHost.idle();
        Intent started = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 2);
        AppHost.idle();
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());

        // With the preference off, the next play removes the receiver again.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putBoolean("enable_media_button", false).commit();
        command("play");
        assertNull(DeviceShadows.Audio.mediaButtonReceiver);
    }

    @Test
    public void eachMediaKeyMapsToItsActionAndOnlyKeyDownCounts() {
        // The arrays are parallel: keys[i] must start a service with actions[i]. Play/pause and
        // the headset hook both give pauseplay, and pause and stop both give stop.
        int[] keys = {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY,
                KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND};
        String[] actions = {"pauseplay", "pauseplay", "play", "stop", "stop", "next", "prev", "ff", "rewind"};
        MediaButtonEventReceiver receiver = new MediaButtonEventReceiver();
        // Each getNextStartedService call takes the recorded intent off the list, so the loop
        // leaves nothing behind for the check at the end.
        for (int i = 0; i < keys.length; i++) {
            receiver.onReceive(AppHost.app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
            assertEquals(actions[i], shadowOf(AppHost.app()).getNextStartedService().getAction());
        }
        // Neither a key-up nor an unmapped key starts a service, so the list of started services
        // stays empty.
        receiver.onReceive(AppHost.app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY)));
        receiver.onReceive(AppHost.app(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
    }

    @Test
    public void notificationsFollowPlayingAndPausedAndOpenTheFolderScreen() {
        // While playing, the foreground notification shows the track's file name and opens
        // FileListActivity.
        command("play");
        Notification playing = shadowOf(service).getLastForegroundNotification();
        assertEquals("a.mp3", shadowOf(playing).getContentText());
        assertEquals(FileListActivity.class.getName(),
                shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        // On pause the service leaves the foreground and posts notification id 1 instead, with the
        // pause icon and the same target screen.
        command("pauseplay");
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification paused = shadowOf(manager).getNotification(1);
        assertEquals("a.mp3", shadowOf(paused).getContentText());
        assertEquals(android.R.drawable.ic_media_pause, paused.icon);
        assertEquals(FileListActivity.class.getName(),
                shadowOf(paused.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void headsetNoiseAndCallsPauseAPlayingTrack() {
        command("play");
        // A plug event with state 1 keeps the track playing; only state 0, an unplug, pauses it.
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.idle();
        assertTrue(playing());
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.idle();
        assertFalse(playing());

        command("play");
        AppHost.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AppHost.idle();
        assertFalse(playing());

        TelephonyManager phone = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Both ringing and off-hook pause playback, and returning to idle does not resume it.
        for (int state : new int[] {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK}) {
            command("play");
            shadowOf(phone).setCallState(state);
            AppHost.idle();
            assertFalse(playing());
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            AppHost.idle();
            assertFalse(playing());
        }
    }

    @Test
    public void audioFocusLossPausesAndADuckResumesOnTheNextGain() {
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        command("play");
        // The listener is taken from the focus request that play made.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;

        // While ducked, the position stays at ducked through 5000 ms of play, so playback is
        // halted. After the gain it moves forward exactly 5000, so play has resumed.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        int ducked = service.getCurrentPosition();
        AppHost.playFor(5000);
        assertEquals(ducked, service.getCurrentPosition());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        AppHost.playFor(5000);
        assertEquals(ducked + 5000, service.getCurrentPosition());

        // A full loss and a transient loss both pause playback, and neither is resumed here.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppHost.idle();
        assertFalse(playing());
        command("play");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        AppHost.idle();
        assertFalse(playing());

        command("play");
        // After enableAudioFocus is sent with flag false, a later focus loss no longer pauses
        // playback.
        service.onStartCommand(new Intent("enableAudioFocus").putExtra("flag", false), 0, 2);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        AppHost.idle();
        assertTrue(playing());
    }

    @Test
    public void aDestroyedServiceGivesUpTheFocusAndNoLongerHearsCalls() throws InterruptedException {
        AudioManager audio = (AudioManager) AppHost.app().getSystemService(Context.AUDIO_SERVICE);
        command("play");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Shutdown must abandon the very listener that play registered.
        AppHost.shutdown();
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());

        TelephonyManager phone = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Nothing is asserted after this call state: the test only requires that idling runs
        // without failing now that the service is gone.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        AppHost.idle();
    }

    @Test
    public void callsMadeBeforeTheTrackIsPreparedRunInOrderAfterwards() {
        // c.mp3 gets a 500 ms preparation delay, so play and pausePlayback are both issued before
        // it is ready. After 600 ms they have run in order, and the track ends up paused.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.fromFile(new File(folder, "c.mp3"))),
                new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 500));
        service.selectContentByName("c.mp3");
        service.play();
        service.pausePlayback();
        AppHost.playFor(600);
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());
        assertEquals("c.mp3", current());

        // These calls run back to back with no idling in between; the test checks only that the
        // position ends at 60000 and that the player is paused.
        service.play();
        service.seekTo(60000);
        service.seekBy(15000);
        service.pausePlayback();
        AppHost.idle();
        assertEquals(60000, service.getCurrentPosition());
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());
    }
}

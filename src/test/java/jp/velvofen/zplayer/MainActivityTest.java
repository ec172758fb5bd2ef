/*
 * Checks the player screen against a folder of four tracks whose playlist is written before the
 * service starts: a with a stale 5000 but NOPLAY, b at 30000 and PLAYING, c COMPLETED, and d
 * without an entry. Each test reaches the screen as a user would, through the folder screen and a
 * tapped file. It then drives taps, buttons, the seek bar and menus, and checks the service's
 * state, the labels and the saved .zPlayer.dat. Loading and saving run on other threads, so
 * results are awaited with AppHost.waitFor before they are asserted.
 */
package jp.velvofen.zplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File folder;
    /**
     * The service started on folder in setUp, shared by the helpers below.
     */
    private PlayerService service;

    @After
    public void tearDown() throws InterruptedException {
        AppHost.shutdown();
    }

    @Before
    public void setUp() throws IOException {
        folder = temp.getRoot();
        new File(folder, "sub").mkdirs();
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3", "d.mp3"}) {
            new File(folder, name).createNewFile();
        }
        // a: not played, with a stale position; b: played to 30 s; c: completed.
        AppHost.writePlayList(folder, "<PlayListData><FormatVersion>2</FormatVersion><PlayList>"
                + "<Content><Filename>a.mp3</Filename><LastPosition>5000</LastPosition><Status>NOPLAY</Status></Content>"
                + "<Content><Filename>b.mp3</Filename><LastPosition>30000</LastPosition><Status>PLAYING</Status></Content>"
                + "<Content><Filename>c.mp3</Filename><LastPosition>0</LastPosition><Status>COMPLETED</Status></Content>"
                + "</PlayList></PlayListData>");
        service = AppHost.startOn(folder);
    }

    /** As the app opens it: the folder screen, a file tapped. */
    private MainActivity openPlayer() {
        FileListActivity list = AppHost.launch();
        // Row 2 is a.mp3, after ".." and sub. Any file row opens the player, and the intent it
        // started is replayed into a new MainActivity.
        AppHost.listOf(list).performItemClick(null, 2, 2);
        Intent intent = shadowOf(list).getNextStartedActivity();
        MainActivity activity = AppHost.open(MainActivity.class, intent);
        waitForList(activity);
        return activity;
    }

    private static void waitForList(MainActivity activity) {
        // The progress overlay stays visible until the background load of the list has finished.
        AppHost.waitFor(() -> activity.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static List<String> rows(MainActivity activity) {
        return AppHost.rows(list(activity));
    }

    private static void tap(MainActivity activity, String name) {
        AppHost.tap(list(activity), name);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    private static AlertDialog longPress(MainActivity activity, String name) {
        AppHost.idle();
        // getChildAt counts only the rows laid out, so this works while every row fits on screen;
        // the idle before it lets the list lay them out.
        list(activity).getChildAt(rows(activity).indexOf(name)).performLongClick();
        AppHost.idle();
        // The long-press menu is an AlertDialog, and the latest one shown is taken as the result.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String current() {
        return service.getCurrentContent().getCurrentFilename();
    }

    private void seekBarTo(MainActivity activity, int seconds) {
        // The bar counts seconds. Its progress is set and each listener callback is called as a
        // drag would: start, change with fromUser true, then stop.
        SeekBar bar = activity.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(seconds);
        listener.onProgressChanged(bar, seconds, true);
        listener.onStopTrackingTouch(bar);
        AppHost.idle();
    }

    @Test
    public void showsTheFolderTracksBehindTheLoadingOverlay() throws InterruptedException {
        // Timer threads alive before the screen opens, to tell which ones it starts.
        Set<Thread> timers = timers();
        CountDownLatch hold = new CountDownLatch(1);
        // This action holds the single background thread until hold is released, so the load the
        // screen queues behind it can't run yet.
        BackgroundWorker.getInstance().submitAction(new BackgroundWorker.RunnableWrapper(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        // The player is opened by hand here rather than through openPlayer, which would wait until
        // the overlay is gone.
        FileListActivity list = AppHost.launch();
        AppHost.listOf(list).performItemClick(null, 2, 2);
        MainActivity activity = AppHost.open(MainActivity.class, shadowOf(list).getNextStartedActivity());

        // With the worker held, the overlay is still up after the screen's whole start.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressView).getVisibility());
        hold.countDown();
        waitForList(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.progressView).getVisibility());
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3", "d.mp3"), rows(activity));
        assertEquals(folder.getPath(), text(activity, R.id.labelCurrentFolder));

        // No track is selected, so the screen waits for a position until it stops.
        AppHost.shutdown();
        // Once the service and screens are gone, no timer thread beyond those from before may
        // remain.
        AppHost.waitFor(() -> timers.containsAll(timers()));
        assertTrue(timers.containsAll(timers()));
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // java.util.Timer names its threads Timer-N by default, so these are the timers created
        // without a name.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void aTappedTrackPlaysFromItsSavedPositionAndTheTimeFollows() {
        MainActivity activity = openPlayer();

        tap(activity, "a.mp3");
        assertEquals(PlayerService.STATE_PLAYING, service.getPlayerState());
        // a.mp3 is NOPLAY, so it starts near 0 and not at its stale 5000.
        assertTrue(service.getCurrentPosition() < 1000);
        // a.mp3 plays 4000 ms before the switch.
        AppHost.playFor(4000);

        tap(activity, "b.mp3");
        assertEquals(PlayerService.STATE_PLAYING, service.getPlayerState());
        // b.mp3 resumes from its saved 30000. The upper bound allows for time that ran while the
        // tap was handled.
        assertTrue(service.getCurrentPosition() >= 30000 && service.getCurrentPosition() < 31000);
        AppHost.waitFor(() -> text(activity, R.id.labelNowTime).equals("00:00:30"));
        assertEquals("00:00:30", text(activity, R.id.labelNowTime));
        // 200000 ms shows as 00:03:20, and since the bar counts seconds its max is 200.
        assertEquals("00:03:20", text(activity, R.id.labelTotalTime));
        SeekBar bar = activity.findViewById(R.id.seekBar);
        assertEquals(200, bar.getMax());
        assertEquals(30, bar.getProgress());

        // The track left keeps its place.
        tap(activity, "a.mp3");
        // a.mp3 resumes near the 4000 it reached, and the saved playlist records a LastPosition
        // starting with 40.
        assertTrue(service.getCurrentPosition() >= 4000 && service.getCurrentPosition() < 5000);
        AppHost.awaitPlayList(folder, "<Filename>a.mp3</Filename>\n<LastPosition>40");
    }

    @Test
    public void thePlayButtonPausesAndResumesAndItsIconFollows() {
        MainActivity activity = openPlayer();
        tap(activity, "b.mp3");
        ImageButton button = activity.findViewById(R.id.btnPlay2);
        // While playing, the button shows the pause icon; getCreatedFromResId tells which drawable
        // was set.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

        click(activity, R.id.btnPlay2);
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());
        assertEquals(android.R.drawable.ic_media_play, shadowOf(button.getDrawable()).getCreatedFromResId());

        click(activity, R.id.btnPlay2);
        assertEquals(PlayerService.STATE_PLAYING, service.getPlayerState());
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void previousAndNextSkipCompletedTracksAndStopAtTheEnds() {
        MainActivity activity = openPlayer();
        tap(activity, "b.mp3");

        // From b, next skips c, which is COMPLETED, and lands on d still playing.
        click(activity, R.id.btnNext2);
        assertEquals("d.mp3", current());
        assertEquals(PlayerService.STATE_PLAYING, service.getPlayerState());
        // d is the last track, so next stays on d.
        click(activity, R.id.btnNext2);
        assertEquals("d.mp3", current());

        // Going back also skips c. At a, the first track, previous stays put.
        click(activity, R.id.btnPrev2);
        assertEquals("b.mp3", current());
        click(activity, R.id.btnPrev2);
        assertEquals("a.mp3", current());
        click(activity, R.id.btnPrev2);
        assertEquals("a.mp3", current());
    }

    @Test
    public void rewindAndForwardMove15SecondsWithinTheTrack() {
        MainActivity activity = openPlayer();
        tap(activity, "b.mp3");
        // The track is paused, so the position stays where the seeks put it.
        click(activity, R.id.btnPlay2);

        int start = service.getCurrentPosition();
        click(activity, R.id.btnFF2);
        // The Decoder shadow lands each seek at once, so each button moves exactly 15000 ms.
        assertEquals(start + 15000, service.getCurrentPosition());
        click(activity, R.id.btnRew2);
        assertEquals(start, service.getCurrentPosition());

        // At 10 s, rewinding 15 s ends at 0; at 190 s, forwarding 15 s ends at the 200000 ms end.
        seekBarTo(activity, 10);
        click(activity, R.id.btnRew2);
        assertEquals(0, service.getCurrentPosition());
        seekBarTo(activity, 190);
        click(activity, R.id.btnFF2);
        assertEquals(AppHost.DURATION, service.getCurrentPosition());
    }

    @Test
    public void draggingTheSeekBarSeeksToThatSecond() {
        // d.mp3 gets 4000000 ms, over an hour, so the time label needs its hours field.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppHost.app(), Uri.fromFile(new File(folder, "d.mp3"))),
                new ShadowMediaPlayer.MediaInfo(4000000, 0));
        MainActivity activity = openPlayer();
        tap(activity, "d.mp3");

        // 3725 s is 1 h 2 min 5 s, that is 3725000 ms and 01:02:05.
        seekBarTo(activity, 3725);
        assertEquals(3725000, service.getCurrentPosition());
        assertEquals("01:02:05", text(activity, R.id.labelNowTime));
    }

    @Test
    public void theLongPressMenuMarksTracksAndDeletesAfterConfirming() {
        MainActivity activity = openPlayer();

        AlertDialog menu = longPress(activity, "a.mp3");
        // The first item toggles completion and reads Complete or Incomplete from the track's
        // current state; the second deletes.
        assertEquals(Arrays.asList("Complete", "Delete file"), items(menu));
        shadowOf(menu).clickOnItem(0);
        AppHost.idle();
        assertTrue(service.getCurrentContent().findContent("a.mp3").isCompleted());

        menu = longPress(activity, "a.mp3");
        assertEquals(Arrays.asList("Incomplete", "Delete file"), items(menu));
        shadowOf(menu).clickOnItem(0);
        AppHost.idle();
        assertFalse(service.getCurrentContent().findContent("a.mp3").isCompleted());

        // Delete asks first in a dialog fragment, so the transactions run before the latest dialog
        // is taken.
        shadowOf(longPress(activity, "b.mp3")).clickOnItem(1);
        activity.getFragmentManager().executePendingTransactions();
        AppHost.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete file", shadowOf(confirm).getTitle().toString());
        assertEquals("Delete b.mp3?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertEquals(Arrays.asList("a.mp3", "c.mp3", "d.mp3"), rows(activity));
        assertFalse(new File(folder, "b.mp3").exists());
        String[] saved = {""};
        // The save runs in the background. The loop waits until the file lists a.mp3 and no longer
        // lists b.mp3, reading it once per look.
        AppHost.waitFor(() -> (saved[0] = AppHost.readPlayList(folder)).contains("a.mp3") && !saved[0].contains("b.mp3"));
        assertTrue(saved[0], saved[0].contains("a.mp3") && !saved[0].contains("b.mp3"));
    }

    private static List<String> items(AlertDialog menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(menu.getListView().getAdapter().getItem(i).toString());
        }
        return items;
    }

    @Test
    public void updateKeepsWhatIsHeldAndRescansTheFolder() throws IOException, InterruptedException {
        MainActivity activity = openPlayer();
        tap(activity, "b.mp3");
        // The worker's thread is captured so its state can be read while it waits.
        Thread[] worker = new Thread[1];
        BackgroundWorker.getInstance().submitAction(new BackgroundWorker.RunnableWrapper(
                () -> worker[0] = Thread.currentThread()));
        // The saver's next write of .zPlayer.dat stops with the file emptied until released.
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        File data = new File(folder, ".zPlayer.dat");
        // registerOutputStreamSupplier makes the content resolver hand out this stream for the
        // file: uri, so a save that writes through it is held until release.
        shadowOf(AppHost.app().getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(data), () -> {
            try {
                writing.countDown();
                release.await();
                return new FileOutputStream(data);
            } catch (InterruptedException | FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        // Marking d.mp3 complete starts the save that blocks on that stream.
        shadowOf(longPress(activity, "d.mp3")).clickOnItem(0);
        AppHost.idle();
        assertTrue(writing.await(5, TimeUnit.SECONDS));
        // e.mp3 appears after the last scan, so only a rescan can show it.
        new File(folder, "e.mp3").createNewFile();

        shadowOf(activity).clickMenuItem(5);
        AppHost.idle();
        // The rescan either waits for the write or has read the emptied file.
        AppHost.waitFor(() -> worker[0].getState() == Thread.State.BLOCKED
                || activity.findViewById(R.id.progressView).getVisibility() != View.VISIBLE);
        release.countDown();
        waitForList(activity);

        // After the release, the list holds the new e.mp3, b.mp3 stays current at its place, and
        // d.mp3 keeps the completion that was being saved.
        assertEquals(Arrays.asList("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3"), rows(activity));
        assertEquals("b.mp3", current());
        assertTrue(service.getCurrentContent().getCurrentPosition() >= 30000);
        assertTrue(service.getCurrentContent().findContent("d.mp3").isCompleted());
    }

    @Test
    public void upReturnsToTheFolderScreen() {
        MainActivity activity = openPlayer();

        // Up arrives as the home menu item, which starts the folder screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertEquals(FileListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Plays b.mp3, tagged and with a picture, and waits for the screen to follow. */
    private MainActivity playTaggedTrack() {
        DataSource source = DataSource.toDataSource(AppHost.app(), Uri.fromFile(new File(folder, "b.mp3")));
        // The shadow retriever returns these tags only for b.mp3's file: uri.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x200 PNG, so the artwork comes from a source that isn't square.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        DeviceShadows.Retriever.picture = png.toByteArray();
        MainActivity activity = openPlayer();
        tap(activity, "b.mp3");
        assertEquals("Title", text(activity, R.id.playTitle));
        return activity;
    }

    @Test
    public void nowPlayingShowsTheTagsAndArtwork() {
        MainActivity activity = playTaggedTrack();
        // The screen checks its height a second after it starts.
        long start = System.currentTimeMillis();
        AppHost.waitFor(() -> System.currentTimeMillis() - start > 1500);

        assertEquals("Artist", text(activity, R.id.artistText));
        assertEquals("Album", text(activity, R.id.albumText));
        assertEquals("b.mp3", text(activity, R.id.filenameText));
        ImageView artwork = activity.findViewById(R.id.artworkView);
        assertEquals(View.VISIBLE, artwork.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.artistText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.albumText).getVisibility());
        // The artwork is drawn 144 pixels wide from the 300-pixel-wide source.
        assertEquals(144, ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth());

        // A file that the retriever can't read plays under its name.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(AppHost.app(),
                Uri.fromFile(new File(folder, "d.mp3"))), new RuntimeException("setDataSource failed"));
        tap(activity, "d.mp3");
        assertEquals("d.mp3", text(activity, R.id.playTitle));
        assertEquals(PlayerService.STATE_PLAYING, service.getPlayerState());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void aShortScreenHidesArtworkArtistAndAlbum() {
        MainActivity activity = playTaggedTrack();
        // The hiding comes only after the delayed height check, so the test waits for it.
        AppHost.waitFor(() -> activity.findViewById(R.id.artistText).getVisibility() == View.GONE);

        assertEquals(View.GONE, activity.findViewById(R.id.artworkView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.artistText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.albumText).getVisibility());
    }
}

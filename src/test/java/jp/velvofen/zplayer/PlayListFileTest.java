/*
 * Checks that the player saves each folder's play list as an XML file inside that folder, and
 * restores it when the folder is opened again. Each test builds a temporary folder of empty track
 * files and starts a PlayerService on it through AppHost. It then acts on tracks and calls
 * awaitPlayList, which waits until the file on disk contains an expected entry, because saves run
 * on a background queue and not right away. Some tests seed the file first, in format 2, format 1
 * or as a serialized Playlist, and then compare the restored track order, positions and states.
 * tearDown shuts the host down after every test, so no service or saver thread outlives the test.
 */
package jp.velvofen.zplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayListFileTest {
    /**
     * Each test gets fresh folders that are deleted afterwards, so a saved play list never carries
     * over into another test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by start; pauseAt and tracks read it, so start must run before either of them.
     */
    private PlayerService service;

    @After
    public void tearDown() throws InterruptedException {
        AppHost.shutdown();
    }

    /**
     * Empty files are enough because only the file names are listed and compared, never their
     * audio.
     */
    private File folder(String name, String... files) throws IOException {
        File folder = temp.newFolder(name);
        for (String file : files) {
            new File(folder, file).createNewFile();
        }
        return folder;
    }

    private PlayerService start(File folder) {
        service = AppHost.startOn(folder);
        // Idling lets the work queued on the main looper, such as loading the folder's play list,
        // finish before the test inspects any state.
        AppHost.idle();
        return service;
    }

    /**
     * The track is played and idled before seekTo so that it is prepared when the seek arrives;
     * pausing afterwards makes that position, for example 30000, the one that gets saved.
     */
    private void pauseAt(String name, int position) {
        service.selectContentByName(name);
        service.play();
        AppHost.idle();
        service.seekTo(position);
        service.pausePlayback();
        AppHost.idle();
    }

    /**
     * Flattens the current list into strings such as "c.mp3 9000 PLAYING", so that order,
     * positions and states are all checked by one assertEquals.
     */
    private List<String> tracks() {
        List<String> result = new ArrayList<>();
        for (TrackItem item : service.getCurrentContent().getContents().getTracks()) {
            result.add(item.getFileName() + " " + item.getPosition() + " " + item.getState());
        }
        return result;
    }

    @Test
    public void playingPausingMarkingAndSelectingAreSavedToThePlayList() throws Exception {
        File folder = folder("music", "a&b.mp3", "c.mp3");
        start(folder);

        pauseAt("a&b.mp3", 30000);
        // The '&' in the name is written escaped as &amp; in both the entry and CurrentFilename; a
        // paused track keeps the state PLAYING with its position.
        String saved = AppHost.awaitPlayList(folder, AppHost.entry("a&amp;b.mp3", 30000, "PLAYING"));
        assertTrue(saved.contains("<FormatVersion>2</FormatVersion>"));
        assertTrue(saved.contains("<CurrentFilename>a&amp;b.mp3</CurrentFilename>"));

        service.setContentCompletion("c.mp3", true);
        AppHost.awaitPlayList(folder, AppHost.entry("c.mp3", 0, "COMPLETED"));
        service.setContentCompletion("a&b.mp3", true);
        service.selectContentByName("c.mp3");
        // Waiting for the new CurrentFilename first shows that the later changes also reached the
        // file; a.mp3 then keeps its 30000 while its state becomes COMPLETED.
        AppHost.awaitPlayList(folder, "<CurrentFilename>c.mp3</CurrentFilename>");
        AppHost.awaitPlayList(folder, AppHost.entry("a&amp;b.mp3", 30000, "COMPLETED"));
    }

    @Test
    public void theSaverMergesTheFileAndReplaysQueuedUpdatesInOrderEachInItsOwnFolder() throws Exception {
        Context context = AppHost.app();
        File first = folder("first", "a.mp3", "c.mp3");
        File second = folder("second", "b.mp3");
        TaskQueueThread saver = new TaskQueueThread();
        PlayListModel model = new PlayListModel();
        model.loadPlayList(context, android.support.v4.f.a.a(first), false);
        model.setCurrentIndex(context, 0);
        // Another player wrote the folder's file meanwhile.
        AppHost.writePlayList(first, "<PlayListData><FormatVersion>2</FormatVersion><PlayList>"
                + AppHost.entry("a.mp3", 5000, "PLAYING") + AppHost.entry("c.mp3", 77000, "PLAYING") + "</PlayList></PlayListData>");
        // Each pass sets a position, queues a snapshot made by copy() and clears the pending
        // updates, so each task carries only its own change; the tasks must run in order for 20000
        // to win over 10000.
        for (int position : new int[] {10000, 20000}) {
            model.setCurrentPosition(context, position);
            saver.enqueue(new TaskQueueThread.QueuedTask(context, model.copy()));
            model.setPendingUpdates(new LinkedList<MediaSource>());
        }
        // This task for a second folder is queued last, to show that each task writes into its own
        // folder's file.
        PlayListModel other = new PlayListModel();
        other.loadPlayList(context, android.support.v4.f.a.a(second), false);
        other.setCurrentIndex(context, 0);
        other.setCurrentPosition(context, 40000);
        saver.enqueue(new TaskQueueThread.QueuedTask(context, other.copy()));

        // The thread starts only after all three tasks are queued, so they are all waiting when it
        // begins.
        saver.start();
        try {
            // The saver merges into the file already on disk: c.mp3 keeps the other writer's
            // 77000, a.mp3 takes the model's final 20000, and b.mp3 from the second folder never
            // appears here.
            String saved = AppHost.awaitPlayList(first, AppHost.entry("a.mp3", 20000, "PLAYING"));
            assertTrue(saved, saved.contains(AppHost.entry("c.mp3", 77000, "PLAYING")));
            assertTrue(saved, saved.contains("<CurrentFilename>a.mp3</CurrentFilename>"));
            assertFalse(saved, saved.contains("b.mp3"));
            // b.mp3 was selected but never played, so it is saved as NOPLAY even though its
            // position is 40000.
            AppHost.awaitPlayList(second, AppHost.entry("b.mp3", 40000, "NOPLAY"));
        } finally {
            // Runs even when an assertion fails, stopping the thread and waiting at most 5000 ms
            // for it to end.
            saver.setStopped(true);
            saver.join(5000);
        }
    }

    @Test
    public void openingAFolderRestoresItsPlayListWithFilesAddedAndGone() throws Exception {
        File folder = folder("music", "a.mp3", "b.mp3", "c.mp3");
        // The saved order is c, gone, a. After the start, saved entries that still exist keep
        // their order, gone.mp3 is dropped, and the new b.mp3 is appended as NOPLAY at 0.
        AppHost.writePlayList(folder, "<PlayListData><FormatVersion>2</FormatVersion><CurrentFilename>c.mp3</CurrentFilename><PlayList>"
                + AppHost.entry("c.mp3", 9000, "PLAYING") + AppHost.entry("gone.mp3", 1000, "PLAYING") + AppHost.entry("a.mp3", 0, "COMPLETED")
                + "</PlayList></PlayListData>");
        start(folder);

        assertEquals(Arrays.asList("c.mp3 9000 PLAYING", "a.mp3 0 COMPLETED", "b.mp3 0 NOPLAY"), tracks());
        assertEquals("c.mp3", service.getCurrentContent().getCurrentFilename());
        assertTrue(service.getCurrentContent().findContent("a.mp3").isCompleted());

        // What the folder left has still to save goes into its own file, not into the opened one's.
        File other = folder("other", "c.mp3");
        AppHost.writePlayList(other, "<PlayListData><FormatVersion>2</FormatVersion><PlayList>"
                + AppHost.entry("c.mp3", 3000, "PLAYING") + "</PlayList></PlayListData>");
        // Position 12000 is set on the old folder's model before the switch; that pending save
        // must land in the old folder's file, while the other folder's file keeps c.mp3 at 3000.
        service.getCurrentContent().setCurrentPosition(AppHost.app(), 12000);
        service.setDirectory(AppHost.app(), android.support.v4.f.a.a(other), true);
        AppHost.awaitPlayList(folder, AppHost.entry("c.mp3", 12000, "PLAYING"));
        assertTrue(AppHost.readPlayList(other).contains(AppHost.entry("c.mp3", 3000, "PLAYING")));
    }

    @Test
    public void formatVersion1ReadsCompletionAndLastPositionMinus1IsNotPlayed() throws Exception {
        File folder = folder("music", "a.mp3", "b.mp3", "c.mp3");
        // Format 1 maps Completion true to COMPLETED, Completion false with 5000 to PLAYING at
        // 5000, and LastPosition -1 to NOPLAY at 0.
        AppHost.writePlayList(folder, "<PlayListData><FormatVersion>1</FormatVersion><PlayList>"
                + "<Content><Filename>a.mp3</Filename><LastPosition>0</LastPosition><Completion>true</Completion></Content>"
                + "<Content><Filename>b.mp3</Filename><LastPosition>5000</LastPosition><Completion>false</Completion></Content>"
                + "<Content><Filename>c.mp3</Filename><LastPosition>-1</LastPosition></Content>"
                + "</PlayList></PlayListData>");
        start(folder);

        assertEquals(Arrays.asList("a.mp3 0 COMPLETED", "b.mp3 5000 PLAYING", "c.mp3 0 NOPLAY"), tracks());
    }

    @Test
    public void aSerializedPlayListIsReadFirstAndForeignClassesAreRefused() throws Exception {
        File folder = folder("music", "a.mp3", "b.mp3");
        Playlist playlist = new Playlist();
        // The stored path lies outside the folder, yet b.mp3 is still restored as the current
        // track with its 9000.
        playlist.setPath("/old/place/b.mp3");
        playlist.setTracksFiltered(new ArrayList<>(Arrays.asList(new TrackItem("b.mp3", 9000, "PLAYING", false))));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, ".zPlayer.dat")))) {
            out.writeObject(playlist);
        }
        start(folder);
        assertEquals(Arrays.asList("b.mp3 9000 PLAYING", "a.mp3 0 NOPLAY"), tracks());
        assertEquals("b.mp3", service.getCurrentContent().getCurrentFilename());
        // The save that the start queued is written before the file is replaced.
        AppHost.awaitPlayList(folder, AppHost.entry("b.mp3", 9000, "PLAYING"));

        ((List) playlist.getTracks()).add(new Date());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, ".zPlayer.dat")))) {
            out.writeObject(playlist);
        }
        service.setDirectory(AppHost.app(), service.getCurrentDirectory(), false);
        assertEquals(Arrays.asList("a.mp3 0 NOPLAY", "b.mp3 0 NOPLAY"), tracks());
    }

    @Test
    public void aRestartReopensTheLastFolderAtTheCurrentTrackAndPosition() throws Exception {
        File folder = folder("music", "a.mp3", "b.mp3");
        start(folder);
        pauseAt("b.mp3", 30000);
        AppHost.awaitPlayList(folder, AppHost.entry("b.mp3", 30000, "PLAYING"));
        // After a shutdown, startService gets no folder, so it must reopen the last folder on its
        // own.
        AppHost.shutdown();

        service = AppHost.startService();
        AppHost.idle();
        assertEquals("b.mp3", service.getCurrentContent().getCurrentFilename());
        assertEquals(30000, service.getCurrentPosition());
        AppHost.shutdown();

        // An older install kept the folder's path alone.
        AppHost.app().getSharedPreferences("ZPLAYERSERVICE", Context.MODE_PRIVATE).edit()
                .remove("CURRENTDIR_URI").putString("CURRENTDIR", folder.getPath()).commit();
        // With only the path stored under CURRENTDIR, the service still reopens the folder at
        // b.mp3 and 30000.
        service = AppHost.startService();
        AppHost.idle();
        assertEquals(folder.getPath(), service.getCurrentDirectory().a().getPath());
        assertEquals("b.mp3", service.getCurrentContent().getCurrentFilename());
        assertEquals(30000, service.getCurrentPosition());
    }
}

/*
 * Drives the app under Robolectric the way the surrounding system would. The static helpers
 * prepare the host state (permissions, the stored last folder, fake media info per file) and
 * create PlayerService, registering its binder so the activity's bindService reaches it.
 * Activities open through their full lifecycle with their controllers kept, and everything is torn
 * down in reverse. The main looper is paused, so each step that posts work is followed by idle(),
 * while waitFor polls as other threads finish. The playlist helpers read and write each folder's
 * .zPlayer.dat directly.
 */
package jp.velvofen.zplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part around the app: the user's grant, the last folder stored as the service
 * stores it, the device's decoder for the folder's files, and the system's binding of the
 * service. The app itself starts from its launcher activity.
 */
class AppHost {
    /**
     * Every file given media by addMedia reports 200000 ms, which the player screen shows as
     * 00:03:20 with a seek bar max of 200.
     */
    static final int DURATION = 200000;
    /**
     * Controllers of every screen opened, in opening order, so shutdown can close the newest
     * first.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The instance from the latest startService, which shutdown destroys.
     */
    private static PlayerService service;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    static void storeLastFolder(File folder) {
        // commit() writes before returning, so the value is in place before startService creates
        // the service.
        app().getSharedPreferences("ZPLAYERSERVICE", Context.MODE_PRIVATE).edit()
                .putString("CURRENTDIR_URI", Uri.fromFile(folder).toString()).commit();
    }

    /** Media info of DURATION ms for each file of the folder. */
    static void addMedia(File folder) {
        // Subfolders are skipped. Every regular file, even notes.txt, gets an entry keyed by its
        // file: uri.
        for (File file : folder.listFiles()) {
            if (file.isFile()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
    }

    /**
     * The user's grant, the folder stored as the last one, the decoder for its files, and the
     * service started on it.
     */
    static PlayerService startOn(File folder) {
        grantPermissions();
        storeLastFolder(folder);
        addMedia(folder);
        return startService();
    }

    /** Writes a folder's .zPlayer.dat as an earlier run left it. */
    static void writePlayList(File folder, String xml) throws IOException {
        try (FileWriter writer = new FileWriter(new File(folder, ".zPlayer.dat"))) {
            writer.write(xml);
        }
    }

    /** The folder's .zPlayer.dat as it stands, or "" when there is none. */
    static String readPlayList(File folder) {
        try {
            // The file is read as UTF-8. A missing file surfaces as an IOException and becomes "",
            // so callers can call contains() without a null check.
            return new String(Files.readAllBytes(new File(folder, ".zPlayer.dat").toPath()), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Waits for the background saver to write a playlist holding that text. */
    static String awaitPlayList(File folder, String expected) {
        // Each look reads the file once, since the saver may be rewriting it between two reads.
        String[] saved = {""};
        // The lambda keeps each read in saved[0]. If the 500 tries run out without a match, the
        // assertion fails with the last content as its message.
        waitFor(() -> (saved[0] = readPlayList(folder)).contains(expected));
        assertTrue(saved[0], saved[0].contains(expected));
        return saved[0];
    }

    /** One track's entry as .zPlayer.dat holds it. */
    static String entry(String name, int position, String status) {
        // The newlines are part of the match, because awaitPlayList looks for this exact text in
        // the saved file.
        return "<Content>\n<Filename>" + name + "</Filename>\n<LastPosition>" + position
                + "</LastPosition>\n<Status>" + status + "</Status>\n</Content>";
    }

    /** Creates the service as the system does and registers its binder for bindService. */
    static PlayerService startService() {
        // setupService runs onCreate. The binder from onBind is then what every later bindService
        // to PlayerService receives.
        service = Robolectric.setupService(PlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class),
                service.onBind(new Intent(app(), PlayerService.class)));
        return service;
    }

    /** Opens a screen through its whole start, as the system does for an intent. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() runs create, start, post-create, resume and visible; idle() then runs what those
        // steps posted, such as the bind callback.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the app from its launcher activity, with the service bound. */
    static FileListActivity launch() {
        return open(FileListActivity.class, null);
    }

    /**
     * Closes the screens and destroys the service as the system does, then waits for the saver
     * to end, so that no save reaches a folder after the test removed it.
     */
    static void shutdown() throws InterruptedException {
        // Newest screen first, so a screen opened from another is closed before the one that
        // opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
        if (service != null) {
            // The saver thread is looked up before onDestroy, and join waits at most 5 s for it to
            // end.
            TaskQueueThread saver = TaskQueueThread.getInstance();
            service.onDestroy();
            service = null;
            saver.join(5000);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on, as while a track plays. */
    static void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread until what the background work and timers bring is there. */
    static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of a 10 ms sleep plus an idle, about 5 s. It returns quietly on
        // timeout, so callers assert the condition again afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The file names a list shows, row by row. */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TrackItem) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** Taps the row of that name, as the user does. */
    static void tap(ListView list, String name) {
        int position = rows(list).indexOf(name);
        // The row index doubles as the id, and no view is passed, so only the item click listener
        // sees the tap.
        list.performItemClick(null, position, position);
        idle();
    }

    static ListView listOf(FileListActivity activity) {
        // The ListView that FileListActivity passes to setContentView is the only child of the
        // content frame.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}

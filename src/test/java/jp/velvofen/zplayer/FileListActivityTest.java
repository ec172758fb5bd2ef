/*
 * Checks the folder screen end to end under Robolectric. It covers which rows are shown and in
 * what order, where the first start opens, and how taps move the service between folders while
 * saving and restoring positions. It also covers permissions that are missing, granted later or
 * refused. Each test builds folders in a temporary directory or in external storage and starts the
 * service through AppHost, and tearDown closes the screens and the service so no save outlives the
 * folder.
 */
package jp.velvofen.zplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() throws InterruptedException {
        AppHost.shutdown();
    }

    /**
     * Every folder gets a subfolder, two audio files in reverse name order, a non-audio file and a
     * hidden audio file, so one list checks filtering and sorting at once.
     */
    private File makeFolder(File folder) throws IOException {
        new File(folder, "sub").mkdirs();
        for (String name : new String[] {"b.mp3", "a.ogg", "notes.txt", ".hidden.mp3"}) {
            new File(folder, name).createNewFile();
        }
        return folder;
    }

    private static List<String> rows(FileListActivity activity) {
        return AppHost.rows(AppHost.listOf(activity));
    }

    private static void tap(FileListActivity activity, String name) {
        AppHost.tap(AppHost.listOf(activity), name);
    }

    @Test
    public void startOpensTheLastFolderWithParentAndSubfoldersFirst() throws IOException {
        File folder = makeFolder(temp.getRoot());
        AppHost.startOn(folder);

        FileListActivity activity = AppHost.launch();

        // ".." and sub come first, then the sorted files; notes.txt and .hidden.mp3 are absent.
        assertEquals(Arrays.asList("..", "sub", "a.ogg", "b.mp3"), rows(activity));
        assertEquals(folder.getPath(), activity.getTitle().toString());
    }

    @Test
    public void firstStartOpensTheExternalStorageRoot() throws IOException {
        // Nothing is stored as the last folder here, so the service has none and the bind callback
        // gives it the external storage root.
        File root = makeFolder(Environment.getExternalStorageDirectory());
        AppHost.grantPermissions();
        AppHost.startService();

        FileListActivity activity = AppHost.launch();

        assertEquals(root.getPath(), activity.getTitle().toString());
        assertEquals(Arrays.asList("..", "sub", "a.ogg", "b.mp3"), rows(activity));
    }

    @Test
    public void tappingFoldersBrowsesAndTappingAFileOpensThePlayer() throws IOException {
        File folder = makeFolder(temp.getRoot());
        File sub = new File(folder, "sub");
        new File(sub, "c.mp3").createNewFile();
        new File(sub, "d.mp3").createNewFile();
        // sub already has a playlist with d.mp3 current at 80000 ms.
        AppHost.writePlayList(sub, "<PlayListData><FormatVersion>2</FormatVersion><CurrentFilename>d.mp3</CurrentFilename>"
                + "<PlayList>" + AppHost.entry("d.mp3", 80000, "PLAYING") + "</PlayList></PlayListData>");
        AppHost.addMedia(sub);
        PlayerService service = AppHost.startOn(folder);
        FileListActivity activity = AppHost.launch();
        service.selectContentByName("b.mp3");
        service.play();
        // b.mp3 has played 20000 ms before the folder is left.
        AppHost.playFor(20000);

        // Each folder opened gets its own track back, at its place.
        tap(activity, "sub");
        assertEquals(Arrays.asList("..", "c.mp3", "d.mp3"), rows(activity));
        assertEquals("d.mp3", service.getCurrentContent().getCurrentFilename());
        assertEquals(80000, service.getCurrentPosition());
        assertEquals(PlayerService.STATE_PAUSED, service.getPlayerState());
        // Leaving the folder while playing paused b.mp3 and saved it in the parent's playlist at
        // 20000 ms with status PLAYING.
        AppHost.awaitPlayList(folder, AppHost.entry("b.mp3", 20000, "PLAYING"));
        // Back in the parent, its own playlist restores b.mp3 at 20000.
        tap(activity, "..");
        assertEquals(Arrays.asList("..", "sub", "a.ogg", "b.mp3"), rows(activity));
        assertEquals("b.mp3", service.getCurrentContent().getCurrentFilename());
        assertEquals(20000, service.getCurrentPosition());
        // A file row starts MainActivity instead of changing folders.
        tap(activity, "a.ogg");
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedForAndAGrantLoadsTheList() throws IOException {
        File folder = makeFolder(temp.getRoot());
        AppHost.storeLastFolder(folder);
        // No grant is given before launch, so the screen asks for the three permissions and the
        // list stays empty.
        AppHost.startService();
        FileListActivity activity = AppHost.launch();

        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertEquals(0, AppHost.listOf(activity).getCount());

        AppHost.grantPermissions();
        // The grant is delivered by calling the callback directly, as the system would after its
        // dialog.
        activity.onRequestPermissionsResult(1, null, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.idle();
        assertEquals(Arrays.asList("..", "sub", "a.ogg", "b.mp3"), rows(activity));
    }

    @Test
    public void aRefusalShowsTheDialogWhoseOkClosesTheApp() {
        // Without a grant the screen only waits; the denied result in the middle of the array is
        // enough to bring up the dialog.
        FileListActivity activity = AppHost.launch();

        activity.onRequestPermissionsResult(1, null, new int[] {PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // The dialog lives in a fragment tagged zPlayer, so the pending transactions run before it
        // is looked up.
        activity.getFragmentManager().executePendingTransactions();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("zPlayer")).getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(activity.isFinishing());
    }
}

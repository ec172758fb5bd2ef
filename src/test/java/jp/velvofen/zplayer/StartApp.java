/*
 * Launches the app under Robolectric and prints what it shows, asserting nothing: AppHost is
 * pointed at a folder, the file list activity is launched through it, and then its title and each
 * row's text are printed.
 */
package jp.velvofen.zplayer;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher activity on the folder named by -Dfolder and prints
 * what the folder screen shows. Not a test; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Without -Dfolder, the working directory is used.
        File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        AppHost.startOn(folder);
        FileListActivity activity = AppHost.launch();
        ListView list = AppHost.listOf(activity);
        System.out.println("Screen: " + activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with no recycled view, and a row that is not a TextView throws
            // ClassCastException.
            System.out.println("  " + ((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
    }
}

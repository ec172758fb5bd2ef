package jp.velvofen.zplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;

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
    static final int DURATION = 200000;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    static void storeLastFolder(File folder) {
        app().getSharedPreferences("ZPLAYERSERVICE", Context.MODE_PRIVATE).edit()
                .putString("CURRENTDIR_URI", Uri.fromFile(folder).toString()).commit();
    }

    /** Media info of DURATION ms for each file of the folder. */
    static void addMedia(File folder) {
        for (File file : folder.listFiles()) {
            if (file.isFile()) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.fromFile(file)),
                        new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
    }

    /** Creates the service as the system does and registers its binder for bindService. */
    static PlayerService startService() {
        PlayerService service = Robolectric.setupService(PlayerService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class),
                service.onBind(new Intent(app(), PlayerService.class)));
        return service;
    }

    /** Starts the app from its launcher activity, with the service bound. */
    static FileListActivity launch() {
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView listOf(FileListActivity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }
}

/*
 * Shows the player service's current folder as a list and lets the user walk from folder to
 * folder. onCreate builds the ListView; once the permissions are in place, loadList binds
 * PlayerService through a PlayerServiceConnection. The bound callback keeps the service, gives it
 * the external storage root if it has no folder yet, and calls showList, which takes the title and
 * adapter from the service. Taps go to openItem, which either starts MainActivity or moves the
 * service to another folder and refreshes the list. onDestroy unbinds.
 */
package jp.velvofen.zplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import jp.velvofen.bean.Converter;

/**
 * The folder screen: ".." and the subfolders, then the audio files of the service's current
 * folder. A folder opens here, a file opens the player screen on this folder.
 */
public class FileListActivity extends android.support.v7.app.c {
    private ListView listView;
    /**
     * Null until the bind callback runs; showList returns early while it is null.
     */
    private PlayerService playerService;
    /**
     * Non-null from the first loadList on, which makes later loadList calls reuse the binding
     * instead of binding again.
     */
    private PlayerServiceConnection serviceBinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.listView = new ListView(this);
        setContentView(this.listView);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileListActivity.this.openItem((TrackItem) parent.getItemAtPosition(position));
            }
        });
        // Without the permissions the list waits for the user's answer in
        // onRequestPermissionsResult.
        if (PermissionUtils.requestPermissions(this)) {
            loadList();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // loadList is handed over as the action to run once the answer is handled; its Void
        // argument is unused.
        PermissionUtils.handlePermissionResult(this, grantResults, new Converter<Void, Void>() {
            @Override
            public Void convert(Void useless) {
                FileListActivity.this.loadList();
                return null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.serviceBinder != null) {
            this.serviceBinder.unbind(this);
        }
    }

    /**
     * Binds the service once; the first time, when it has no folder yet, it opens the external
     * storage root.
     */
    private void loadList() {
        if (this.serviceBinder != null) {
            showList();
            return;
        }
        this.serviceBinder = new PlayerServiceConnection();
        this.serviceBinder.bind(this, new Converter<PlayerService, Void>() {
            @Override
            public Void convert(PlayerService service) {
                FileListActivity.this.playerService = service;
                if (service.getCurrentDirectory() == null) {
                    service.setDirectory(FileListActivity.this,
                            android.support.v4.f.a.a(Environment.getExternalStorageDirectory()), false);
                }
                FileListActivity.this.showList();
                return null;
            }
        });
    }

    private void showList() {
        if (this.playerService == null) {
            return;
        }
        // getCurrentDirectory() is non-null here, because the bind callback gives the service a
        // folder before its first showList call.
        setTitle(this.playerService.getCurrentDirectory().a().getPath());
        // A fresh adapter is built on every call, so the rows always follow the service's current
        // content.
        this.listView.setAdapter(this.playerService.getCurrentContent().buildContentList(this, true, true));
    }

    private void openItem(TrackItem item) {
        if (!item.isFolder()) {
            startActivity(new Intent(this, MainActivity.class));
            return;
        }
        android.support.v4.f.a current = this.playerService.getCurrentDirectory();
        // ".." goes to getParentFile() and any other row to the child of that name. Either can
        // give null, and then the tap changes nothing.
        android.support.v4.f.a folder = item.getFileName().equals("..") ? current.getParentFile()
                : current.a(item.getFileName());
        if (folder != null) {
            // As at the service's start: the track left keeps its position, paused, and the
            // folder opened gets its current track loaded at its saved position.
            if (this.playerService.getPlayerState() == PlayerService.STATE_PLAYING) {
                this.playerService.pausePlayback();
            } else {
                this.playerService.savePlayList();
            }
            this.playerService.setDirectory(this, folder, false);
            // Once setDirectory has loaded the new folder's playlist, its stored current file is
            // selected again. The test's sub folder, for example, comes back on d.mp3 at 80000 ms.
            this.playerService.selectContentByName(this.playerService.getCurrentContent().getCurrentFilename());
            showList();
        }
    }
}

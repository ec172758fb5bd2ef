/*
 * Runs the screen of a folder-based audio player: it lists the tracks of the current folder, shows
 * the playing track's title, artist, album, artwork and elapsed and total time, and forwards
 * button, seek bar and list actions to a bound PlayerService. onResume starts and binds the
 * service, and the bind callback registers observers on the service's value holders and on
 * compactState, then builds the folder list on a BackgroundWorker. Observers and timer tasks hand
 * their view changes to a Handler, so views are only touched from the posted Runnables.
 * compactState is derived from the measured layout height, and while it is true the artist, album
 * and artwork views may be shown. onStop, when permissions are held, saves the playlist, removes
 * every observer, clears playerService and unbinds, and it always cancels the four timers.
 */
package jp.velvofen.zplayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.a.ab;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import jp.velvofen.bean.Converter;
import jp.velvofen.bean.ObservableBoolean;
import jp.velvofen.bean.ObservableInt;
import jp.velvofen.bean.ObservableString;

public class MainActivity extends android.support.v7.app.c {

    /*
     * UI components
     */

    private ImageButton prevButton;
    private ImageButton rewindButton;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton nextButton;

    private TextView titleText;
    private TextView nowTimeText;
    private TextView totalTimeText;
    private TextView currentFolderText;
    private TextView artistText;
    private TextView albumText;
    private TextView filenameText;
    private ImageView artworkView;

    private ListView listView;
    private FileListAdapter adapter;

    private SeekBar seekBar;

    private View progressView;

    /*
     * state variables
     */

    private Bundle savedState;
    /**
     * Request code compared in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    private final int permissionRequestCode = 1;
    /**
     * Null until the bind callback in onResume runs, and set back to null in onStop; posted
     * Runnables check it because they can run after the service has been released.
     */
    private PlayerService playerService;
    /**
     * Created anew on each onResume that has to bind; it is not cleared in onStop, so onResume
     * relies on playerService being null to decide to bind again.
     */
    private PlayerServiceConnection serviceBinder;

    /**
     * Created while the activity is constructed, so it posts to that thread's Looper; observers
     * and timer tasks post through it rather than changing views on the calling thread.
     */
    private Handler uiHandler = new Handler();
    /**
     * Side length in pixels for the square artwork; -1 means not computed yet, and
     * metadataObserver fills it in on first use.
     */
    private int artworkSize = -1;

    /**
     * Drives the once-a-second time display while playing; startProgressTimer replaces it, and
     * pause, seek-bar dragging and onStop cancel it.
     */
    private Timer progressTimer;
    /**
     * Kept only so onStop can cancel the wait started in the bind callback when the service
     * reports no position yet.
     */
    private Timer positionWaitTimer = null;
    /**
     * Re-measures the layout once a second after onStart; layoutCheckCount limits how many times
     * it runs.
     */
    private Timer layoutCheckTimer = null;
    private int layoutCheckCount = 10;

    /**
     * Starts true, so artist, album and artwork may be shown before the layout is first measured.
     */
    private ObservableBoolean compactState = new ObservableBoolean(true);

    /*
     * Observers
     */

    private Observer titleObserver = new Observer() {

        // Copies the title holder's new value into titleText; the update can arrive on whichever
        // thread changed the holder, hence the post.
        @Override
        public void update(final Observable observable, Object o) {
            MainActivity.this.uiHandler.post(new Runnable() {
                public void run() {
                    ObservableString state = (ObservableString) observable;
                    MainActivity.this.titleText.setText(state.getValue());
                }
            });
        }

    };

    /**
     * STATE_PLAYING shows the pause icon; every other state shows play.
     */
    private Observer playStateObserver = new Observer() {

        @Override
        public void update(final Observable observable, Object o) {
            // Observable calls update on the thread that changed the state, so the icon change is
            // posted instead of made directly.
            MainActivity.this.uiHandler.post(new Runnable() {
                public void run() {
                    ObservableInt state = (ObservableInt) observable;
                    if (state.getValue() == PlayerService.STATE_PLAYING)
                        MainActivity.this.playButton.setImageResource(android.R.drawable.ic_media_pause);
                    else
                        MainActivity.this.playButton.setImageResource(android.R.drawable.ic_media_play);
                }
            });
        }

    };

    private Observer adapterObserver = new Observer() {

        @Override
        public void update(final Observable observable, Object o) {
            MainActivity.this.uiHandler.post(new Runnable() {
                public void run() {
                    // When no adapter exists yet, for example before loadCurrentFolder's
                    // background build has assigned one, an adapter is built here on the handler's
                    // thread and attached; otherwise the existing rows are redrawn.
                    if (MainActivity.this.adapter == null) {
                        if (MainActivity.this.playerService != null && MainActivity.this.playerService.getCurrentContent() != null) {
                            MainActivity.this.adapter = MainActivity.this.playerService.getCurrentContent()
                                    .buildContentList(MainActivity.this, false, false);
                            MainActivity.this.listView.setAdapter(MainActivity.this.adapter);
                        }
                    } else {
                        // Notification on change is switched back on before the redraw, so later
                        // edits to the adapter also refresh the list.
                        MainActivity.this.adapter.setNotifyOnChange(true);
                        MainActivity.this.adapter.notifyDataSetChanged();
                    }
                }
            });
        }

    };

    private Observer metadataObserver = new Observer() {

        @Override
        public void update(final Observable observable, Object o) {
            MainActivity.this.uiHandler.post(new Runnable() {
                public void run() {
                    ObservableString state = (ObservableString) observable;
                    // A null, empty or whitespace-only name hides filenameText instead of showing
                    // a blank line.
                    if (state.getValue() == null || state.getValue().trim().equals("")) {
                        MainActivity.this.filenameText.setVisibility(View.GONE);
                    } else {
                        MainActivity.this.filenameText.setText(state.getValue());
                        MainActivity.this.filenameText.setVisibility(View.VISIBLE);
                    }

                    if (MainActivity.this.playerService != null) {
                        // The holder's value is the key findContent searches; with no match e is
                        // null and the artwork view is left as it was.
                        TrackItem e = MainActivity.this.playerService.getCurrentContent().findContent(state.getValue());

                        // Computed once: the doc_icon bitmap's height times 1.5, cast to int; a 48
                        // px icon gives 72, so artwork is cropped to 72 by 72.
                        if (MainActivity.this.artworkSize == -1) {
                            Bitmap b = BitmapFactory.decodeResource(MainActivity.this.getResources(),
                                    R.drawable.doc_icon);
                            MainActivity.this.artworkSize = (int) (b.getHeight() * 1.5);
                            b.recycle();
                        }

                        // A track without artwork bytes hides the view; one with artwork is
                        // cropped to the square and shown only while compactState is true.
                        if (MainActivity.this.artworkView != null && e != null) {
                            byte[] d = e.getArtwork();
                            if (d != null) {
                                Bitmap b = BitmapFactory.decodeByteArray(d, 0, d.length);
                                MainActivity.this.artworkView.setImageBitmap(IconBitmaps.centerCrop(b,
                                        MainActivity.this.artworkSize, MainActivity.this.artworkSize));
                                b.recycle();
                                if (MainActivity.this.compactState.getValue())
                                    MainActivity.this.artworkView.setVisibility(View.VISIBLE);
                                else
                                    MainActivity.this.artworkView.setVisibility(View.GONE);
                            } else {
                                MainActivity.this.artworkView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        }

    };

    private Observer artistObserver = new Observer() {

        @Override
        public void update(final Observable observable, Object o) {
            // artistText is checked before posting, and a blank or null artist hides the view
            // whatever the compact state.
            if (MainActivity.this.artistText != null)
                MainActivity.this.uiHandler.post(new Runnable() {
                    public void run() {
                        ObservableString state = (ObservableString) observable;
                        if (state.getValue() == null || state.getValue().trim().equals("")) {
                            MainActivity.this.artistText.setVisibility(View.GONE);
                        } else {
                            MainActivity.this.artistText.setText(state.getValue());
                            if (MainActivity.this.compactState.getValue())
                                MainActivity.this.artistText.setVisibility(View.VISIBLE);
                            else
                                MainActivity.this.artistText.setVisibility(View.GONE);
                        }
                    }
                });
        }

    };

    private Observer albumObserver = new Observer() {

        @Override
        public void update(final Observable observable, Object o) {
            // Same rule as the artist text: a blank or null album hides the view, and otherwise
            // compactState decides whether it shows.
            if (MainActivity.this.albumText != null)
                MainActivity.this.uiHandler.post(new Runnable() {
                    public void run() {
                        ObservableString state = (ObservableString) observable;
                        if (state.getValue() == null || state.getValue().trim().equals("")) {
                            MainActivity.this.albumText.setVisibility(View.GONE);
                        } else {
                            MainActivity.this.albumText.setText(state.getValue());
                            if (MainActivity.this.compactState.getValue())
                                MainActivity.this.albumText.setVisibility(View.VISIBLE);
                            else
                                MainActivity.this.albumText.setVisibility(View.GONE);
                        }
                    }
                });
        }

    };

    private Observer compactObserver = new Observer() {

        @Override
        public void update(final Observable observable, Object o) {
            // Runs only when compactState changes and only sets visibility, using the track found
            // from the current filename; text is left to the artist and album observers.
            MainActivity.this.uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    ObservableBoolean state = (ObservableBoolean) observable;
                    if (MainActivity.this.playerService != null) {
                        // With no service or no matching track nothing is changed, so views keep
                        // their previous visibility until the next metadata update.
                        TrackItem e = MainActivity.this.playerService.getCurrentContent().findContent(
                                MainActivity.this.playerService.getFilenameHolder().getValue());
                        if (e != null) {
                            if (MainActivity.this.artworkView != null) {
                                if (e.getArtwork() != null) {
                                    // state is the observed compactState itself, so this test and
                                    // the compactState.getValue() calls below read the same value.
                                    if (state.getValue())
                                        MainActivity.this.artworkView.setVisibility(View.VISIBLE);
                                    else
                                        MainActivity.this.artworkView.setVisibility(View.GONE);
                                } else
                                    MainActivity.this.artworkView.setVisibility(View.GONE);
                            }
                            if (MainActivity.this.artistText != null) {
                                if (e.getArtist() != null && !e.getArtist().trim().equals("")) {
                                    if (MainActivity.this.compactState.getValue())
                                        MainActivity.this.artistText.setVisibility(View.VISIBLE);
                                    else
                                        MainActivity.this.artistText.setVisibility(View.GONE);
                                } else
                                    MainActivity.this.artistText.setVisibility(View.GONE);
                            }
                            if (MainActivity.this.albumText != null) {
                                if (e.getAlbum() != null && !e.getAlbum().trim().equals("")) {
                                    if (MainActivity.this.compactState.getValue())
                                        MainActivity.this.albumText.setVisibility(View.VISIBLE);
                                    else
                                        MainActivity.this.albumText.setVisibility(View.GONE);
                                } else
                                    MainActivity.this.albumText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            });
        }

    };

    /*
     * callbacks for post-permission initialization
     */

    private Converter<Void, Void> initCallback = new Converter<Void, Void>() {
        // Wires the control buttons, the list's click and long-press handling and the volume
        // stream; onCreate calls it when permissions are already held, and the permission result
        // path calls it otherwise.
        @Override
        public Void convert(Void useless) {

            MainActivity.this.prevButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.onClickPrevButton(v);
                }
            });
            MainActivity.this.rewindButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.onClickRewindButton(v);
                }
            });
            MainActivity.this.playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.onClickPlayButton(v);
                }
            });
            MainActivity.this.forwardButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.onClickForwardButton(v);
                }
            });
            MainActivity.this.nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MainActivity.this.onClickNextButton(v);
                }
            });

            // The bar object is configured only when one is returned; a layout without it skips
            // this step.
            android.support.v7.app.a ab = MainActivity.this.f();
            if (ab != null) {
                ab.b(true);
                ab.a(true);
            }

            // list view item events

            MainActivity.this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap plays the row at that position; long presses are handled separately
                    // through the context menu registered below.
                    MainActivity.this.playFileAt(position);
                }
            });

            // Without this registration onCreateContextMenu would never be called for list rows,
            // so the completion and delete items would be unreachable.
            MainActivity.this.registerForContextMenu(MainActivity.this.listView);

            // set volume control stream to music

            MainActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            return null;
        }
    };

    /*
     * events
     */

    public void onClickPrevButton(View v) {
        // After changing track, the time display is polled briefly so it shows the new track's
        // time without waiting for the progress timer.
        this.playerService.playPrevious();
        handlePlayPositionChange();
    }

    private void onClickRewindButton(View v) {
        // Same step as the forward button with the sign reversed; the polling that follows picks
        // up the position after the seek.
        this.playerService.seekBy(-15000);
        handlePlayPositionChange();
    }

    public void onClickPlayButton(View v) {
        // Only STATE_PAUSED leads to play(). Any other state pauses and stops the progress timer,
        // so the time display stays still.
        if (this.playerService.getPlayerState() == PlayerService.STATE_PAUSED) {
            this.playerService.play();
            startProgressTimer();
        } else {
            this.playerService.pausePlayback();
            // The timer may never have been started, so it is cancelled only when present.
            if (this.progressTimer != null) {
                this.progressTimer.cancel();
                this.progressTimer = null;
            }
        }
    }

    private void onClickForwardButton(View v) {
        this.playerService.seekBy(15000);
        handlePlayPositionChange();
    }

    private void onClickNextButton(View v) {
        this.playerService.playNext();
        handlePlayPositionChange();
    }

    // context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only rows of the track list get items; a folder row returns with an empty menu.
        if (v.getId() == R.id.listView) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            TrackItem e = this.adapter.getItem(info.position);
            if (e.isFolder())
                return;
            // One of the two completion items is offered, the opposite of the row's current state,
            // followed by the delete item.
            if (e.isCompleted())
                menu.add(0, 3, 0, R.string.Incomplete);
            else
                menu.add(0, 2, 0, R.string.Complete);
            menu.add(0, 4, 0, R.string.DeleteFile);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Item ids 2, 3 and 4 must match those added in onCreateContextMenu; id 5 belongs to the
        // options menu, so the ranges must not overlap.
        if (itemId == 2)
            setCompletionAt(info.position, true);
        else if (itemId == 3)
            setCompletionAt(info.position, false);
        else if (itemId == 4)
            confirmDeleteFile(info.position);

        return super.onContextItemSelected(item);
    }

    /**
     * The argument is the file name stored under "filename" by confirmDeleteFile. The row leaves
     * the adapter before the service deletes the file, and a name with no matching item does
     * nothing.
     */
    public void onDeleteConfirmed(String filename) {
        Log.d("HOGE", "deleteDialogClicked()");
        TrackItem item = this.adapter.findItemByName(filename);
        if (item != null) {
            this.adapter.remove(item);

            // The service is told which file to remove using the item's own stored name, not the
            // string passed in.
            this.playerService.removeContent(item.getFileName());
        }
    }

    /*
     * View helper methods
     */

    private void setHomeAsUpVisible(boolean flag) {
        // Called with false while a folder is loading and with true once the new adapter is
        // attached.
        android.support.v7.app.a ab = f();

        if (ab != null) {
            if (flag)
                ab.b();
            else
                ab.c();
        }
    }

    private void updateCompactLayout() {
        DisplayMetrics m = getResources().getDisplayMetrics();
        RelativeLayout r = findViewById(R.id.relativeLayout);
        // A height of 0 means the layout has not been measured yet; returning keeps compactState
        // from being set to false on a meaningless reading.
        if (r.getHeight() == 0)
            return;
        // Height is converted from pixels to dp: 1068 px at density 3.0 is 356 dp, giving true,
        // while 1000 px is about 333 dp, giving false.
        boolean v = r.getHeight() / m.density >= 356;
        // setValue runs only when the result differs from the stored value.
        if (v != this.compactState.getValue())
            this.compactState.setValue(v);
    }

    // force correct play position

    private Timer pollTimer = null;
    /**
     * Counts valid position readings taken by pollTimer; a reading of -1 does not count.
     */
    private int pollCount = 0;

    private void handlePlayPositionChange() {
        // Resetting the count first means a second button press while polling is already running
        // extends the current run instead of starting another timer.
        this.pollCount = 0;
        if (this.pollTimer != null)
            return;
        this.pollTimer = new Timer();
        // Ticks every 500 ms from now; after 10 valid readings, about five seconds, the posted
        // Runnable cancels the timer and clears the field so the next change can start it again.
        this.pollTimer.schedule(new TimerTask() {
            public void run() {
                DebugLog.debug("currentPosition");
                if (MainActivity.this.playerService != null) {
                    MainActivity.this.uiHandler.post(new Runnable() {
                        public void run() {
                            // The service is read inside the posted Runnable, on the handler's
                            // thread, not on the Timer's thread.
                            int pos = MainActivity.this.playerService.getCurrentPosition();
                            int dur = MainActivity.this.playerService.getDuration();
                            if (pos != -1) {
                                MainActivity.this.updateTimeDisplay(pos, dur);
                                MainActivity.this.pollCount++;

                                if (MainActivity.this.pollCount >= 10) {
                                    MainActivity.this.pollTimer.cancel();
                                    MainActivity.this.pollTimer = null;
                                }
                            }
                        }
                    });
                }
            }
        }, 0L, 500L);
    }

    /*
     * procedure
     */

    private void updateTimeDisplay(int pos, int dur) {
        this.nowTimeText.setText(formatTime(pos));
        this.totalTimeText.setText(formatTime(dur));

        // The seek bar works in whole seconds: pos 75500 and dur 180000 give progress 75 of a
        // maximum of 180.
        this.seekBar.setMax(dur / 1000);
        this.seekBar.setProgress(pos / 1000);
    }

    private String formatTime(int msec) {
        // Hours are not wrapped, so 3723500 ms gives 01:02:03 and a length of 100 hours or more
        // prints three hour digits; -1 becomes 00:00:00.
        int sec = (msec / 1000) % 60;
        int min = (msec / 1000 / 60) % 60;
        int hrs = msec / 1000 / 60 / 60;

        return String.format("%02d:%02d:%02d", hrs, min, sec);
    }

    private void loadCurrentFolder() {
        // The overlay consumes touches while visible, and the up control is hidden until the list
        // is ready.
        this.progressView.setVisibility(View.VISIBLE);
        setHomeAsUpVisible(false);
        this.currentFolderText.setText(this.playerService.getCurrentDirectory().a().getPath());

        // load items concurrently

        final PlayerService service = this.playerService;
        BackgroundWorker.getInstance().submitAction(new BackgroundWorker.RunnableWrapper(
                new Runnable() {
                    public void run() {
                        // The adapter is built and assigned on the worker thread; only attaching
                        // it to the ListView and hiding the overlay are posted back.
                        MainActivity.this.adapter = service.getCurrentContent()
                                .buildContentList(MainActivity.this, false, false);
                        MainActivity.this.uiHandler.post(new Runnable() {
                            public void run() {
                                MainActivity.this.listView.setAdapter(MainActivity.this.adapter);
                                MainActivity.this.progressView.setVisibility(View.GONE);
                                MainActivity.this.setHomeAsUpVisible(true);
                            }
                        });
                    }
                }));
    }

    /**
     * Works like loadCurrentFolder, but first calls setDirectory on the current folder with true
     * before building a new adapter.
     */
    private void refreshFolder() {
        // Unlike loadCurrentFolder the path is set before the overlay is shown; the order makes no
        // difference to the result.
        this.currentFolderText.setText(this.playerService.getCurrentDirectory().a().getPath());
        this.progressView.setVisibility(View.VISIBLE);
        setHomeAsUpVisible(false);

        // load items concurrently

        final PlayerService service = this.playerService;
        BackgroundWorker.getInstance().submitAction(new BackgroundWorker.RunnableWrapper(
                new Runnable() {
                    public void run() {
                        // The directory is re-read on the worker thread before the list is
                        // rebuilt, so the new adapter reflects the refreshed content.
                        service.setDirectory(MainActivity.this, service.getCurrentDirectory(), true);
                        MainActivity.this.adapter = service.getCurrentContent()
                                .buildContentList(MainActivity.this, false, false);
                        MainActivity.this.uiHandler.post(new Runnable() {
                            public void run() {
                                MainActivity.this.listView.setAdapter(MainActivity.this.adapter);
                                MainActivity.this.progressView.setVisibility(View.GONE);
                                MainActivity.this.setHomeAsUpVisible(true);
                            }
                        });
                    }
                }));
    }

    /**
     * Saves first so the track left keeps its position, then selects the row's file, plays it and
     * starts the progress timer for the time display.
     */
    private void playFileAt(int position) {
        TrackItem e = this.adapter.getItem(position);
        this.playerService.savePlayList();
        this.playerService.selectContentByName(e.getFileName());
        this.playerService.play();

        startProgressTimer();
    }

    private void setCompletionAt(int position, boolean complete) {
        // position comes from the context menu; the service records completion by the row's file
        // name.
        TrackItem e = this.adapter.getItem(position);

        this.playerService.setContentCompletion(e.getFileName(), complete);
    }

    private void confirmDeleteFile(int position) {
        TrackItem e = this.adapter.getItem(position);
        // Only the last path segment goes into the message, so a name such as "/music/a.mp3" shows
        // as "a.mp3" while the full name is kept for deletion.
        File f = new File(e.getFileName());
        String msg = getString(R.string.DeleteFileMessage);
        Bundle bundle = new Bundle();
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
        bundle.putString("title", getString(R.string.DeleteFile));
        // "filename" carries the name used to find and delete the item.
        bundle.putString("message", String.format(msg, f.getName()));
        bundle.putString("filename", e.getFileName());
        dialog.g(bundle);
        dialog.a(e(), "zPlayer");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_main);

        DebugLog.logMessage("onCreate");

        this.prevButton = findViewById(R.id.btnPrev2);
        this.rewindButton = findViewById(R.id.btnRew2);
        this.playButton = findViewById(R.id.btnPlay2);
        this.forwardButton = findViewById(R.id.btnFF2);
        this.nextButton = findViewById(R.id.btnNext2);

        this.titleText = findViewById(R.id.playTitle);
        this.seekBar = findViewById(R.id.seekBar);
        this.nowTimeText = findViewById(R.id.labelNowTime);
        this.totalTimeText = findViewById(R.id.labelTotalTime);
        this.currentFolderText = findViewById(R.id.labelCurrentFolder);
        this.listView = findViewById(R.id.listView);

        this.progressView = findViewById(R.id.progressView);

        this.artistText = findViewById(R.id.artistText);
        this.albumText = findViewById(R.id.albumText);
        this.filenameText = findViewById(R.id.filenameText);
        this.artworkView = findViewById(R.id.artworkView);

        // Returning true consumes every touch on the overlay, so taps do not reach the list under
        // it while a folder is loading.
        this.progressView.setOnTouchListener(new View.OnTouchListener() { // event filtering
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

        // permission check

        this.savedState = savedInstanceState;
        // Button, list and context-menu listeners and the volume stream are set up here only when
        // permissions are already held, else once they are granted.
        if (PermissionUtils.hasPermissions(this)) {
            this.initCallback.convert(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 5 is recognised in onOptionsItemSelected as the refresh action.
        menu.add(0, 5, 0, R.string.Update).setIcon(android.R.drawable.ic_menu_rotate);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DebugLog.logMessage("onDestroy");

        // The adapter is detached and dropped so the ListView no longer holds it after the
        // activity is destroyed.
        if (this.listView != null) {
            this.listView.setAdapter(null);
            this.adapter = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            ab.a(this);
        } else if (id == 5) {
            // The playlist is saved before the folder is re-read, the same order playFileAt uses
            // before switching tracks.
            this.playerService.savePlayList();

            refreshFolder();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        DebugLog.logMessage("onPause");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The converter passed here wires the UI through initCallback and then reloads the folder
        // with refreshFolder.
        if (requestCode == this.permissionRequestCode) {
            PermissionUtils.handlePermissionResult(this, grantResults,
                    new Converter<Void, Void>() {

                        @Override
                        public Void convert(Void from) {
                            MainActivity.this.initCallback.convert(null);
                            MainActivity.this.refreshFolder();
                            return null;
                        }

                    });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        DebugLog.logMessage("onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        DebugLog.logMessage("MainActivity#onResume");
        // A resume while still bound, such as after onPause without onStop, keeps the existing
        // service and observers.
        if (this.playerService != null && this.serviceBinder != null)
            return;

        // start player service

        this.serviceBinder = new PlayerServiceConnection();
        // The connection starts the service and then binds; the converter below runs with the
        // bound service and completes the UI setup.
        this.serviceBinder.startService(this);
        this.serviceBinder.bind(this,
                new Converter<PlayerService, Void>() {

                    @Override
                    public Void convert(PlayerService newService) {
                        DebugLog.debug("MainActivity#onResume end bindService");

                        MainActivity.this.playerService = newService;

                        // populate UI components

                        int pos = MainActivity.this.playerService.getCurrentPosition();
                        int dur = MainActivity.this.playerService.getDuration();

                        // The service may not report a position yet (-1). In that case the display
                        // is refreshed every 500 ms until the first valid reading, and that post
                        // or onStop cancels the timer.
                        if (pos != -1) {
                            MainActivity.this.updateTimeDisplay(pos, dur);
                        } else { // wait and refresh UI later
                            // The timer is held both in a final local, so the posted Runnable can
                            // cancel it, and in positionWaitTimer, so onStop can cancel it too.
                            final Timer t = new Timer();
                            MainActivity.this.positionWaitTimer = t;
                            t.schedule(new TimerTask() {
                                public void run() {
                                    DebugLog.debug("currentPosition");
                                    if (MainActivity.this.playerService != null) {
                                        // Unlike pollTimer, this task reads the service on the
                                        // Timer's thread and posts only the display update.
                                        final int pos = MainActivity.this.playerService.getCurrentPosition();
                                        final int dur = MainActivity.this.playerService.getDuration();
                                        if (pos != -1) {
                                            MainActivity.this.uiHandler.post(new Runnable() {
                                                public void run() {
                                                    MainActivity.this.updateTimeDisplay(pos, dur);
                                                    t.cancel();
                                                }
                                            });
                                        }
                                    }
                                }
                            }, 0L, 500L);
                        }

                        // register observers

                        MainActivity.this.playerService.getTitleHolder().addObserver(
                                MainActivity.this.titleObserver);
                        // Each holder registered here has a matching deleteObserver in onStop;
                        // adding one without the other would leave this activity attached to the
                        // service after it stops.
                        MainActivity.this.playerService.getArtistHolder().addObserver(
                                MainActivity.this.artistObserver);
                        MainActivity.this.playerService.getAlbumHolder().addObserver(
                                MainActivity.this.albumObserver);
                        MainActivity.this.playerService.getFilenameHolder().addObserver(
                                MainActivity.this.metadataObserver);
                        MainActivity.this.playerService.getStateHolder().addObserver(
                                MainActivity.this.playStateObserver);
                        MainActivity.this.compactState.addObserver(MainActivity.this.compactObserver);

                        MainActivity.this.seekBar
                                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                    @Override
                                    public void onProgressChanged(SeekBar bar, int pos,
                                            boolean fromInput) {
                                        // Dragging only previews the time labels, converting the
                                        // thumb's seconds to milliseconds; the actual seek happens
                                        // when the drag ends, and the preview is skipped while the
                                        // duration is -1.
                                        if (fromInput) {
                                            int dur = MainActivity.this.playerService.getDuration();
                                            if (dur != -1)
                                                MainActivity.this.updateTimeDisplay(pos * 1000,
                                                        dur);
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar bar) {
                                        // The progress timer is stopped during a drag so its
                                        // updates do not move the thumb under the user's finger.
                                        if (MainActivity.this.progressTimer != null) {
                                            MainActivity.this.progressTimer.cancel();
                                            MainActivity.this.progressTimer = null;
                                        }
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar bar) {
                                        // Progress is in seconds, so dropping the thumb at 90
                                        // seeks to 90000 and the progress timer resumes.
                                        MainActivity.this.playerService.seekTo(bar.getProgress() * 1000);
                                        MainActivity.this.startProgressTimer();
                                    }

                                });

                        // more UI initialization

                        MainActivity.this.loadCurrentFolder();
                        MainActivity.this.playerService.getCurrentContent().addObserver(
                                MainActivity.this.adapterObserver);

                        // When playback is already running on return to the screen, the time
                        // display resumes without a button press.
                        if (MainActivity.this.playerService != null
                                && MainActivity.this.playerService.getPlayerState() == PlayerService.STATE_PLAYING) {
                            MainActivity.this.startProgressTimer();
                        }

                        // An adapter left from an earlier bind is redrawn; one still being built
                        // by loadCurrentFolder is attached when its post runs.
                        if (MainActivity.this.adapter != null) {
                            MainActivity.this.adapter.setNotifyOnChange(true);
                            MainActivity.this.adapter.notifyDataSetChanged();
                        }

                        // set up media button filter

                        SharedPreferences pref = PreferenceManager
                                .getDefaultSharedPreferences(MainActivity.this);
                        // Unregistering before registering keeps repeated resumes from registering
                        // the media button twice; the option defaults to off.
                        if (pref.getBoolean("enable_media_button", false)) {
                            MainActivity.this.playerService.unregisterMediaButton();
                            MainActivity.this.playerService.registerMediaButton();
                        } else {
                            MainActivity.this.playerService.unregisterMediaButton();
                        }

                        // Audio focus handling defaults to on when the preference has never been
                        // set.
                        boolean audioFocus = pref.getBoolean("enable_audio_focus", true);

                        MainActivity.this.playerService.setAudioFocusEnabled(audioFocus);

                        return null;
                    }

                });
    }

    @Override
    protected void onStart() {
        super.onStart();

        DebugLog.logMessage("onStart");

        // A timer left from an earlier start is cancelled so only one layout check runs at a time.
        if (this.layoutCheckTimer != null)
            this.layoutCheckTimer.cancel();
        this.layoutCheckCount = 10;
        this.layoutCheckTimer = new Timer();

        // The first check is after 1000 ms and then every 1000 ms; with the count starting at 10
        // and decremented after each check, the eleventh check brings it to -1 and cancels the
        // timer.
        this.layoutCheckTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                MainActivity.this.uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        MainActivity.this.updateCompactLayout();
                        MainActivity.this.layoutCheckCount--;
                        if (MainActivity.this.layoutCheckTimer != null
                                && MainActivity.this.layoutCheckCount < 0) {
                            MainActivity.this.layoutCheckTimer.cancel();
                            MainActivity.this.layoutCheckTimer = null;
                        }
                    }

                });
            }

        }, 1000, 1000);
    }

    @Override
    protected void onStop() {
        super.onStop();

        DebugLog.logMessage("onStop");

        // Without permissions onResume's binding may still have happened, but the service teardown
        // here only runs when permissions are held.
        if (PermissionUtils.hasPermissions(this)) {
            if (this.playerService != null) {
                // The playlist is saved while the service is still reachable, before the reference
                // is cleared.
                this.playerService.savePlayList();

                this.playerService.getTitleHolder().deleteObserver(this.titleObserver);
                this.playerService.getArtistHolder().deleteObserver(this.artistObserver);
                this.playerService.getAlbumHolder().deleteObserver(this.albumObserver);
                this.playerService.getFilenameHolder().deleteObserver(this.metadataObserver);
                this.playerService.getStateHolder().deleteObserver(this.playStateObserver);
                this.playerService.getCurrentContent().deleteObserver(this.adapterObserver);
                this.compactState.deleteObserver(this.compactObserver);

                // Clearing the reference makes onResume bind again and makes posted Runnables that
                // check it skip their work.
                this.playerService = null;
            }
            if (this.serviceBinder != null) {
                this.serviceBinder.unbind(this);
            }
        }

        // All four timers are cancelled on stop, whether or not permissions are held, so none
        // keeps scheduling UI work.
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
        if (this.layoutCheckTimer != null) {
            this.layoutCheckTimer.cancel();
            this.layoutCheckTimer = null;
        }
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
        if (this.positionWaitTimer != null) {
            this.positionWaitTimer.cancel();
            this.positionWaitTimer = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Focus changes give another chance to measure the layout in addition to the timed checks
        // started in onStart.
        updateCompactLayout();
    }

    private void startProgressTimer() {
        // Any running progress timer is cancelled first, so repeated calls never leave two timers
        // updating the display.
        if (this.progressTimer != null)
            this.progressTimer.cancel();
        this.progressTimer = new Timer();
        this.progressTimer.schedule(new TimerTask() {
            // The Handler is created together with the task, on the thread calling
            // startProgressTimer, so its posts run there.
            Handler handler = new Handler();

            public void run() {
                this.handler.post(new Runnable() {
                    public void run() {
                        if (MainActivity.this.playerService != null) {
                            int pos = MainActivity.this.playerService.getCurrentPosition();
                            int dur = MainActivity.this.playerService.getDuration();
                            // Readings of -1 leave the display unchanged but are still logged.
                            if (pos != -1) {
                                MainActivity.this.updateTimeDisplay(pos, dur);
                            }
                            DebugLog.debug("timer:" + pos);
                        }
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /*
     * inner classes
     */

    public static class DeleteConfirmDialog extends android.support.v7.app.m {
        /**
         * Reads the "title", "message" and "filename" entries written in confirmDeleteFile; the
         * keys must stay in step. The confirm handler casts to MainActivity and passes the stored
         * name to onDeleteConfirmed, and the other button does nothing.
         */
        @Override
        public Dialog c(Bundle savedInstanceState) {
            return new android.support.v7.app.b.a(i())
                    .a(g().getString("title"))
                    .b(g().getString("message"))
                    .a(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // The file name is read from the arguments when OK is pressed and handed
                        // to the hosting activity, which must be a MainActivity for the cast to
                        // succeed.
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainActivity) MainActivity.DeleteConfirmDialog.this.i()).onDeleteConfirmed(
                                    MainActivity.DeleteConfirmDialog.this.g().getString("filename"));
                        }
                    })
                    .b(android.R.string.cancel, null)
                    .b();
        }
    }

}

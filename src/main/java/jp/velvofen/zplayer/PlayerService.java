/*
 * Runs as an Android Service that owns one MediaPlayer and plays the tracks of a PlayListModel,
 * saving the playback position and the chosen directory so they can be restored. Commands arrive
 * either as direct calls through LocalBinder or as intent actions in onStartCommand. Each public
 * playback command runs at once, waits in pendingTasks until onPrepared, or waits in seekTasks
 * until onSeekComplete, depending on playerState and the seeking flag. playerState goes to idle in
 * loadMusic, to prepared in onPrepared, then to playing or paused, and it is exposed as an
 * ObservableInt. Headset, noisy-audio, call-state and audio-focus listeners set up in onCreate
 * pause playback, and onDestroy saves state and unregisters them.
 */
package jp.velvofen.zplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.a.ag;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.velvofen.bean.Converter;
import jp.velvofen.bean.ObservableInt;
import jp.velvofen.bean.ObservableString;

public class PlayerService extends Service {

    // Player states held in playerState
    private static final int STATE_IDLE = 0;
    /**
     * The values are ordered so that a check of the form >= STATE_PREPARED holds for prepared,
     * playing and paused, which means a data source has finished preparing; only STATE_IDLE fails
     * it.
     */
    private static final int STATE_PREPARED = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_PAUSED = 3;

    private MediaPlayer mediaPlayer = null;
    private PlayListModel currentContent = null;
    private ObservableInt playerState = new ObservableInt(STATE_IDLE);
    /**
     * Set true when a seek is issued and false in onSeekComplete; while it is true, play, pause,
     * next and previous are parked in seekTasks instead of running.
     */
    private volatile boolean seeking = false;
    /**
     * Commands that arrive while the player is idle are kept here and run in arrival order by
     * onPrepared.
     */
    private Queue<Converter<Object, Void>> pendingTasks;
    /**
     * Commands that arrive during a seek are kept here and run in order by onSeekComplete.
     */
    private Queue<Converter<Object, Void>> seekTasks;
    /**
     * Filename last passed to loadMusic; seeking and position saving act on the MediaPlayer only
     * when this equals the model's current filename.
     */
    private String loadedMusic = "";
    /**
     * Gates both the requesting and abandoning of focus and the reactions in the focus listener;
     * the "enableAudioFocus" intent action changes it.
     */
    private boolean audioFocusEnabled = true;

    /**
     * Non-null exactly while registered through registerMediaButton, which uses it as a guard
     * against registering twice.
     */
    private ComponentName mediaButtonReceiver = null;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private HeadsetReceiver headsetReceiver;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private final IBinder binder = new LocalBinder();
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Returned from onBind so clients in the same process get the service instance and call its
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.debug("### PlayerService#onBind()");
        return binder;
    }

    @Override
    public void onCreate() {
        DebugLog.debug("#### PlayerService#onCreate");
        // The player and the empty model must exist before the listeners are attached and before
        // restoreLastDirectory, which selects a track and loads it into the player.
        ensureMediaPlayer();
        setContent(new PlayListModel());
        // Marks the player prepared and drains pendingTasks in order. If a task starts a seek, the
        // rest are moved ahead of anything already in seekTasks and run after the seek completes.
        // For example, selectContent queues seekTo(pos) and a following play() queues
        // startPlayback; here the seek runs, seeking becomes true, and startPlayback moves to
        // seekTasks.
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                DebugLog.debug("Prepared");
                playerState.setValue(STATE_PREPARED);
                showPausedNotification();
                while(pendingTasks.size() > 0) {
                    if(!seeking) {
                        Converter<Object, Void> task = pendingTasks.poll();
                        task.convert(null);
                    } else {
                        // Tasks still waiting are run after the seek completes
                        Queue<Converter<Object, Void>> newTasks = pendingTasks;
                        pendingTasks = new LinkedList<>();
                        newTasks.addAll(seekTasks);
                        seekTasks = newTasks;
                        break;
                    }
                }
            }
        });
        // Clears seeking and runs seekTasks in order, stopping as soon as a task starts another
        // seek so the rest wait for the next completion.
        this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                DebugLog.debug("pos:" + mediaPlayer.getCurrentPosition());
                seeking = false;
                while(seekTasks.size() > 0) {
                    Converter<Object, Void> task = seekTasks.poll();
                    task.convert(null);
                    if(seeking) {
                        break;
                    }
                }
            }
        });
        // Marks the finished track completed and moves to the next playable track. The state is
        // read before any pause, so playback resumes only if the player was not paused when the
        // track ended.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
 
            @Override
            public void onCompletion(MediaPlayer mp) {
                DebugLog.debug("Completion");
                int nextIndex = findNextPlayableIndex();
                int oldState = playerState.getValue();
                // With no playable track left the player pauses first, because the pause saves
                // the end-of-track position, which the completion below sets back to 0.
                if(nextIndex == -1) {
                    pausePlayback();
                }
                getCurrentContent().setCurrentCompletion(PlayerService.this, true);
                // Saves without reading the player's position, so the reset position stored by
                // setCurrentCompletion is not overwritten.
                savePlayListWithoutPosition();
                if(nextIndex == -1) {
                    // With -1, selectContent only records the index and loads nothing.
                    selectContent(-1);
                } else {
                    selectContent(nextIndex);
                    if(oldState != STATE_PAUSED) {
                        play();
                    }
                }
            }
        });
        // Pauses and returns false, which makes MediaPlayer go on to call the completion listener
        // above.
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                DebugLog.debug("mediaplayer:err:" + what + ":" + extra);
                pausePlayback();
                return false;
            }
        });

        restoreLastDirectory();

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // One receiver instance is registered under two filters; the single unregisterReceiver in
        // onDestroy removes both registrations.
        this.headsetReceiver = new HeadsetReceiver();
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);
        registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // The listener is only created on API 8 and later; below that it stays null, and
        // requestAudioFocus and abandonAudioFocus skip it with the same version check.
        if(Build.VERSION.SDK_INT >= 8) {
            this.audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        // Media button registration is refreshed on every gain, even when
                        // audioFocusEnabled is false.
                        updateMediaButtonReceiver();
                    }
                    if(audioFocusEnabled) {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                            DebugLog.debug("focusChange:call pause()");
                            pausePlayback();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            DebugLog.debug("focusChange:Resume Playback");
                            // A transient loss goes through pausePlayback, which sets the state to
                            // paused, so it is not resumed here. Ducking pauses the MediaPlayer
                            // directly and leaves the state at playing, so a later gain restarts
                            // it.
                            if (mediaPlayer != null && playerState.getValue() == STATE_PLAYING) {
                                mediaPlayer.start();
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            DebugLog.debug("focusChange:lost Focus");
                            pausePlayback();
                            abandonAudioFocus();
                        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                            if (mediaPlayer != null && playerState.getValue() == STATE_PLAYING) {
                                mediaPlayer.pause();
                            }
                        }
                    }
                }
            };
        }
        
        this.telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Pauses for a ringing or off-hook call only while playing; nothing here resumes playback
        // when the call ends.
        this.phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                if(state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                    if(playerState.getValue() == STATE_PLAYING) {
                        pausePlayback();
                    }
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                if (action.equals("play")) {
                    if(playerState.getValue() != STATE_PLAYING) play();
                } else if (action.equals("pauseplay")) {
                    if(playerState.getValue() == STATE_PLAYING) {
                        pausePlayback();
                    } else {
                        play();
                    }
                } else if (action.equals("next")) {
                    playNext();
                } else if (action.equals("prev")) {
                    playPrevious();
                } else if (action.equals("ff")) {
                    seekBy(15000);
                } else if (action.equals("rewind")) {
                    seekBy(-15000);
                } else if (action.equals("stop")) {
                    if (playerState.getValue() == STATE_PLAYING) {
                        pausePlayback();
                    }
                } else if (action.equals("registerMediaButtonEventReceiver")) {
                    registerMediaButton();
                } else if (action.equals("unregisterMediaButtonEventReceiver")) {
                    unregisterMediaButton();
                } else if (action.equals("enableAudioFocus")) {
                    // The flag defaults to true when the extra is missing.
                    setAudioFocusEnabled(intent.getBooleanExtra("flag", true));
                }
            }
        }
        // START_NOT_STICKY tells the system not to restart the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DebugLog.debug("### PlayerService#onDestory()");
        // Saving comes before the player is released, because savePlayList reads the MediaPlayer
        // position.
        saveCurrentDirUri();
        savePlayList();
        // Calls and focus changes would otherwise still reach the released player.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        abandonAudioFocus();
        if (mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
        }
        // Shuts down the two singletons obtained in the constructor.
        TaskQueueThread.shutdown();
        BackgroundWorker.shutdown();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        DebugLog.debug("PlayerService#onRebind()");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        DebugLog.debug("PlayerService#onTaskRemoved()");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        DebugLog.debug("PlayerService#onTrimMemory()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.debug("PlayerService#onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Drops any current foreground notification and posts a new one with id 1 through
     * startForeground, so the service runs in the foreground while playing. The notification shows
     * the current title and opens FileListActivity.
     */
    private void showPlayingNotification() {
        stopForeground(true);
        ag.d builder = new ag.d(this);
        builder.a(System.currentTimeMillis());
        Intent i = new Intent(this, FileListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(contentIntent);
        builder.a(android.R.drawable.ic_media_play);
        builder.a("zPlayer");
        builder.b(getCurrentContent().getCurrentTitle());
        builder.c(getCurrentContent().getCurrentTitle());
        builder.a(false);
        Notification notification = builder.a();
        int NOTIFICATION_ID = 1;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * stopForeground(true) ends foreground mode and removes the notification. Reposting with the
     * same id through NotificationManager keeps a paused notification visible while the service is
     * no longer in the foreground.
     */
    private void showPausedNotification() {
        stopForeground(true);
        ag.d builder = new ag.d(this);
        builder.a(System.currentTimeMillis());
        Intent i = new Intent(this, FileListActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.a(contentIntent);
        builder.a(android.R.drawable.ic_media_pause);
        builder.a("zPlayer");
        builder.b(getCurrentContent().getCurrentTitle());
        builder.c(this.getCurrentContent().getCurrentTitle());
        builder.a(false);
        Notification notification = builder.a();
        int NOTIFICATION_ID = 1;
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Requests lasting focus on the music stream, only on API 8 and later and only while
     * audioFocusEnabled is true.
     */
    private void requestAudioFocus() {
        if(Build.VERSION.SDK_INT >= 8 && audioFocusEnabled) {
            int result = audioManager.requestAudioFocus(audioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            }
        }
    }

    private void abandonAudioFocus() {
        if(Build.VERSION.SDK_INT >= 8 && audioFocusEnabled) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    /**
     * When the "enable_media_button" preference is on, unregisters and then registers again. The
     * unregister is needed because registerMediaButton does nothing while the field is set. When
     * the preference is off, the receiver is only removed.
     */
    private void updateMediaButtonReceiver() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        if(preference.getBoolean("enable_media_button", false)) {
            unregisterMediaButton();
            registerMediaButton();
        } else {
            unregisterMediaButton();
        }
    }

    /**
     * The queues are created here, before onCreate attaches the listeners that drain them;
     * onDestroy calls shutdown on both instances obtained here.
     */
    public PlayerService() {
        DebugLog.debug("PlayerServic#コンストラクタ");

        pendingTasks = new LinkedList<>();
        seekTasks = new LinkedList<>();
        TaskQueueThread.getInstance();
        BackgroundWorker.getInstance();
    }

    /**
     * Pauses a playing track when a headset is unplugged (state extra 0) or audio is about to
     * become noisy; plug-in events and a missing extra (-1) are ignored.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if(state == 0) {
                    // Unplugged
                    if(playerState.getValue() == STATE_PLAYING) {
                        pausePlayback();
                    }
                }
            } else if(action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if(playerState.getValue() == STATE_PLAYING) {
                    pausePlayback();
                }
            }
        }
    }

    public PlayListModel getCurrentContent() {
        return currentContent;
    }

    private void setContent(PlayListModel content) {
        this.currentContent = content;
    }

    /**
     * Seeks at once if the player is prepared; otherwise it queues the seek for onPrepared.
     */
    public void seekTo(final int pos) {
        if(playerState.getValue() >= STATE_PREPARED) {
            seekToPosition(pos);
        } else {
            pendingTasks.offer(new Converter<Object, Void>() {
                @Override
                public Void convert(Object obj) {
                    seekToPosition(pos);
                    return null;
                }
            });
        }
    }

    /**
     * Acts only when the loaded file is the current one, and clamps a negative position to 0. The
     * position is stored in the model before the seek is issued. A player that is only prepared is
     * then marked paused, so later checks treat a positioned but unstarted track as paused.
     */
    private void seekToPosition(int pos) {
        if(currentContent != null && currentContent.getCurrentFilename().equals("")) {
            return;
        }
        if(currentContent.getCurrentFilename().equals(loadedMusic)) {
            if(pos < 0) pos = 0;
            getCurrentContent().setCurrentPosition(this, pos);
            seeking = true;
            DebugLog.debug("seekTo:" + pos);

            this.mediaPlayer.seekTo(pos);
            try {
                DebugLog.debug("sleep start");
                Thread.sleep(1000);
                DebugLog.debug("sleep end");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (playerState.getValue() == STATE_PREPARED) {
                playerState.setValue(STATE_PAUSED);
            }
            savePlayList();
            DebugLog.debug("isPlaying:" + this.mediaPlayer.isPlaying());
        }
    }

    /**
     * A linear search by filename that selects the first match; if no filename matches, nothing
     * happens.
     */
    public void selectContentByName(String key) {
        List<TrackItem> list = getCurrentContent().getContents().getTracks();
        for(int i = 0; i < list.size(); i++) {
            if(list.get(i).getFileName().equals(key)) {
                selectContent(i);
                break;
            }
        }
    }

    /**
     * Resets the player and drops the state to idle, so commands after this call queue in
     * pendingTasks until onPrepared. seeking is cleared so those commands are not parked in
     * seekTasks. loadedMusic is recorded before the file lookup. prepareAsync returns at once, and
     * onPrepared finishes the load.
     */
    private void loadMusic(String filename) {
        DebugLog.debug("loadMusic:" + filename);

        this.playerState.setValue(STATE_IDLE);

        this.mediaPlayer.reset();
        this.seeking = false;
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            loadedMusic = filename;
            android.support.v4.f.a contentFile = getCurrentDirectory().a(filename);
            if(contentFile != null && contentFile.f()) {
                Uri uri = contentFile.a();
                DebugLog.debug(loadedMusic);
                mediaPlayer.setDataSource(getApplicationContext(), uri);
                mediaPlayer.prepareAsync();
            } else {
                DebugLog.debug("LoadMusic:エラー:File Not Found.");
                playerState.setValue(STATE_IDLE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.debug("LoadMusic:エラー:" + e.toString());
            playerState.setValue(STATE_IDLE);
        }
    }

    /**
     * Records the index in the model. Folders and -1 load nothing. Otherwise the file is loaded
     * and a seek is queued: to 0 when the status is "NOPLAY", else to the saved position. For
     * example, with index 3 and a saved position of 42000, loadMusic runs and seekTo(42000) waits
     * until prepared. The list is saved only when the index changed.
     */
    private void selectContent(int index) {
        if(currentContent != null) {
            int old_index = getCurrentContent().getCurrentIndex();
            DebugLog.debug("PlayerService#setCurrentContent");
            getCurrentContent().setCurrentIndex(this, index);
            if(index != -1 && !currentContent.isCurrentFolder()) {
                loadMusic(getCurrentContent().getCurrentFilename());
                DebugLog.debug("CurrentStatus:" + getCurrentContent().getCurrentStatus());
                if (getCurrentContent().getCurrentStatus().equals("NOPLAY")) {
                    seekTo(0);
                } else {
                    seekTo(getCurrentContent().getCurrentPosition());
                }
                if(old_index != index) {
                    savePlayList();
                }
            }
        }
    }

    /**
     * An unknown filename is ignored, and the list is saved only when the completion flag actually
     * changes.
     */
    public void setContentCompletion(String filename, boolean completion) {
        TrackItem content = getCurrentContent().findContent(filename);
        if(content != null) {
            boolean old_isCompleted = content.isCompleted();
            getCurrentContent().setCompletion(this, filename, completion);
            if(old_isCompleted != completion) savePlayList();
        }
    }

    public ObservableString getTitleHolder() {
        return getCurrentContent().getCurrentTitleHolder();
    }

    public void setAudioFocusEnabled(boolean enable) {
        this.audioFocusEnabled = enable;
    }

    public ObservableString getArtistHolder() {
        return getCurrentContent().getCurrentArtistHolder();
    }

    public ObservableString getAlbumHolder() {
        return getCurrentContent().getCurrentAlbumHolder();
    }

    /**
     * Loads the play list for the folder and then saves the folder URI; the URI is saved even when
     * the load result is false.
     */
    public boolean setDirectory(Context context, android.support.v4.f.a rootFolder, boolean isCacheEnable) {
        boolean result = getCurrentContent().loadPlayList(context, rootFolder, isCacheEnable);
        saveCurrentDirUri();
        return result;
    }

    private void ensureMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
    }

    /**
     * Returns early when the current filename is empty. Only a change from playing swaps in the
     * paused notification and gives up focus. The state always becomes paused, the player pauses,
     * and the list is saved with the current position.
     */
    private void pauseInternal() {
        if(currentContent != null && currentContent.getCurrentFilename().equals("")) return;
        DebugLog.debug("pause");

        if(playerState.getValue() == STATE_PLAYING) {
            showPausedNotification();
            abandonAudioFocus();
        }

        playerState.setValue(STATE_PAUSED);
        this.mediaPlayer.pause();
        long s = new Date().getTime();
        savePlayList();
        Log.d("HOGE", "##### savePlayList:" + (new Date().getTime() - s) / 1000.0);
        DebugLog.flush();
    }

    /**
     * Uses the same three-way dispatch as play, playNext and playPrevious: idle queues to
     * pendingTasks, a running seek queues to seekTasks, and otherwise the action runs now.
     */
    public void pausePlayback() {
        if (playerState.getValue() >= STATE_PREPARED) {
            if(!seeking) {
                pauseInternal();
            } else {
                seekTasks.offer(new Converter<Object, Void>() {
                    @Override
                    public Void convert(Object obj) {
                        pauseInternal();
                        return null;
                    }
                });
            }
        } else {
            pendingTasks.offer(new Converter<Object, Void>() {
                @Override
                public Void convert(Object obj) {
                    pauseInternal();
                    return null;
                }
            });
        }
    }

    /**
     * Seeks relative to the current position, clamped to [0, duration]. It is dropped, not queued,
     * during another seek or before the player is prepared. For example, at 10000 ms
     * seekBy(-15000) gives -5000, clamped to 0; at 190000 ms of 200000, +15000 gives 205000,
     * clamped to 200000. Unlike seekToPosition, it does not store the new position in the model.
     */
    public void seekBy(int offset) {

        if (currentContent != null && currentContent.getCurrentFilename().equals(""))
            return;
        if(seeking) return;

        if (playerState.getValue() >= STATE_PREPARED) {
            int seekPos = mediaPlayer.getCurrentPosition() + offset;
            int duration = mediaPlayer.getDuration();
            if (seekPos < 0) {
                seekPos = 0;
            } else if (seekPos > duration) {
                seekPos = duration;
            }
            seeking = true;
            DebugLog.debug("seekTo:" + seekPos);
            mediaPlayer.seekTo(seekPos);
            try {
                DebugLog.debug("sleep start");
                Thread.sleep(1000);
                DebugLog.debug("sleep end");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
    }

    /**
     * When the current track is removed, it is paused if playing and the player moves on before
     * the entry leaves the model.
     */
    public void removeContent(String filename) {
        if (filename.equals(currentContent.getCurrentFilename())) {
            if(playerState.getValue() == STATE_PLAYING) {
                pausePlayback();
            }
            playNext();
        }
        getCurrentContent().removeContent(this, filename);
        savePlayList();
    }

    /**
     * The notification and focus request happen only on the change into playing. The "PLAYING"
     * status is set only for tracks not yet completed, and the state is set before the player
     * starts.
     */
    private void startPlayback() {
        if(currentContent == null || !currentContent.getCurrentFilename().equals("")) {
            if(playerState.getValue() != STATE_PLAYING) {
                showPlayingNotification();
                requestAudioFocus();
            }
            if(!currentContent.isCurrentCompleted()) {
                currentContent.setCurrentStatus("PLAYING");
            }
            updateMediaButtonReceiver();
            playerState.setValue(STATE_PLAYING);
            DebugLog.debug("start:" + mediaPlayer.getCurrentPosition());
            this.mediaPlayer.start();
            savePlayList();
            DebugLog.debug("#start:" + mediaPlayer.getCurrentPosition());
            DebugLog.debug("##start:" + mediaPlayer.getCurrentPosition());
        }
    }

    public void play() {
        if (playerState.getValue() >= STATE_PREPARED) {
            if(!seeking) {
                startPlayback();
            } else {
                seekTasks.offer(new Converter<Object, Void>() {
                    @Override
                    public Void convert(Object obj) {
                        startPlayback();
                        return null;
                    }
                });
            }
        } else {
            pendingTasks.offer(new Converter<Object, Void>() {
                @Override
                public Void convert(Object obj) {
                    startPlayback();
                    return null;
                }
            });
        }
    }

    /**
     * Returns -1 while idle, because the player has no prepared source then.
     */
    public int getCurrentPosition() {
        return playerState.getValue() >= STATE_PREPARED ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return playerState.getValue() >= STATE_PREPARED ? mediaPlayer.getDuration() : -1;
    }

    /**
     * Scans forward from the index after the current one, skipping completed tracks and folders,
     * and returns -1 at the end of the list without wrapping. For example, if the current index is
     * 2, track 3 is completed, 4 is a folder and 5 is neither, the result is 5.
     */
    private int findNextPlayableIndex() {
        int ret = -1;
        if(currentContent != null) {
            ret = getCurrentContent().getCurrentIndex() + 1;
            while (true) {
                DebugLog.debug("next:" + ret);
                if (ret >= getCurrentContent().getContents().getTracks().size()) {
                    ret = -1;
                    break;
                }
                TrackItem content = getCurrentContent().getContents().getTracks().get(ret);
                DebugLog.debug("content.isConpletion():" + content.isCompleted());
                DebugLog.debug("content.isFolder():" + content.isFolder());
                if (!(content.isCompleted() || content.isFolder())) {
                    break;
                }
                ret++;
            }
        }
        return ret;
    }

    /**
     * Saves first so the outgoing track keeps its position. A paused player stays paused on the
     * new track, and at the end of the list nothing changes.
     */
    private void playNextTrack() {
        DebugLog.debug("nextPrivate");
        if(currentContent != null && currentContent.getCurrentFilename().equals("")) {
            return;
        }
        savePlayList();
        int nextIndex = findNextPlayableIndex();
        int oldState = playerState.getValue();
        if(nextIndex != -1) {
            selectContent(nextIndex);
            if(oldState != STATE_PAUSED) {
                play();
            }
        }
    }

    public void playNext() {
        if (playerState.getValue() >= STATE_PREPARED) {
            if(!seeking) {
                playNextTrack();
            } else {
                seekTasks.offer(new Converter<Object, Void>() {
                    @Override
                    public Void convert(Object obj) {
                        playNextTrack();
                        return null;
                    }
                });
            }
        } else {
            pendingTasks.offer(new Converter<Object, Void>() {
                @Override
                public Void convert(Object obj) {
                    playNextTrack();
                    return null;
                }
            });
        }
    }

    /**
     * Scans backward from the index before the current one down to 0 and selects the first track
     * that is neither completed nor a folder; if none is found, nothing changes.
     */
    private void playPreviousTrack() {
        if(currentContent != null && currentContent.getCurrentFilename().equals("")) {
            return;
        }
        savePlayList();
        for (int ret = getCurrentContent().getCurrentIndex() - 1; ret >= 0; ret--) {
            int oldState = playerState.getValue();
            TrackItem content = getCurrentContent().getContents().getTracks().get(ret);
            if (!(content.isCompleted() || content.isFolder())) {
                selectContent(ret);
                if(oldState != STATE_PAUSED) {
                    play();
                }
                break;
            }
        }
    }

    public void playPrevious() {
        if (playerState.getValue() >= STATE_PREPARED) {
            if(!seeking) {
                playPreviousTrack();
            } else {
                seekTasks.offer(new Converter<Object, Void>() {
                    @Override
                    public Void convert(Object obj) {
                        playPreviousTrack();
                        return null;
                    }
                });
            }
        } else {
            pendingTasks.offer(new Converter<Object, Void>() {
                @Override
                public Void convert(Object obj) {
                    playPreviousTrack();
                    return null;
                }
            });
        }
    }

    public ObservableString getFilenameHolder() {
        return getCurrentContent().getCurrentFilenameHolder();
    }

    /**
     * Reads the same value that getStateHolder exposes.
     */
    public int getPlayerState() {
        return this.playerState.getValue();
    }

    /**
     * Returns the live holder, so observers see every later setValue.
     */
    public ObservableInt getStateHolder() {
        return this.playerState;
    }

    /**
     * Stores the scheme, ":" and the encoded scheme-specific part, which drops any fragment;
     * restoreLastDirectory reads it back under the same key.
     */
    private void saveCurrentDirUri() {
        SharedPreferences preferences = getSharedPreferences("ZPLAYERSERVICE",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Uri currentDirUri = this.getCurrentDirectory().a();
        String url = currentDirUri.getScheme() + ":" + currentDirUri.getEncodedSchemeSpecificPart();
        editor.putString("CURRENTDIR_URI",url);
        editor.commit();
    }

    /**
     * On API 21 and later, sets the saved SD root and takes its persistable read and write
     * permission again, ignoring any failure. It then reopens the directory from CURRENTDIR_URI,
     * or from the plain CURRENTDIR path when no URI was stored. The saved index is selected again,
     * which queues the seek until the player is prepared.
     */
    private void restoreLastDirectory() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        if(preference != null && Build.VERSION.SDK_INT >= 21) {
            String sdUriStr = preference.getString("SD_URI", "");
            if (!sdUriStr.equals("")) {
                Uri uri = Uri.parse(sdUriStr);
                FileResolver.setRootUri(uri);
                try {
                    getContentResolver().takePersistableUriPermission(FileResolver.getRootUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception ignore) {
                }
            }
        }
        SharedPreferences preferences = getSharedPreferences("ZPLAYERSERVICE",MODE_PRIVATE);
        if(preferences != null) {
            String currentDirUrl = preferences.getString("CURRENTDIR_URI", "");
            if(!currentDirUrl.equals("")) {
                Uri currentDirUri = Uri.parse(currentDirUrl);
                android.support.v4.f.a currentDir = FileResolver.resolveDocument(this, currentDirUri);
                if(currentDir != null) {
                    setDirectory(this, currentDir, false);
                    selectContent(getCurrentContent().getCurrentIndex());
                }
            } else {
                String currentDirPath = preferences.getString("CURRENTDIR", "");
                if(!currentDirPath.equals("")) {
                    File currentDir = new File(currentDirPath);
                    this.setDirectory(this, android.support.v4.f.a.a(currentDir), false);
                    selectContent(getCurrentContent().getCurrentIndex());
                }
            }
        }
    }

    public android.support.v4.f.a getCurrentDirectory() {
        return getCurrentContent().getRootFolder();
    }

    /**
     * Copies the player position into the model only when the loaded file is the current one, then
     * asks the model to schedule a save; the Log.d lines report the elapsed seconds of each step.
     */
    public void savePlayList() {
        DebugLog.debug("savePlayList");
        if(currentContent.getCurrentFilename().equals(loadedMusic)) {
            int pos = mediaPlayer.getCurrentPosition();
            if(pos != -1) {
                long s = new Date().getTime();
                getCurrentContent().setCurrentPosition(this, pos);
                Log.d("HOGE", "##### setCurrentPosition:" + (new Date().getTime() - s) / 1000.0);
            }
        }
        long s = new Date().getTime();

        getCurrentContent().scheduleSave(this);

        Log.d("HOGE", "##### save:" + (new Date().getTime() - s) / 1000.0);
    }

    /**
     * Schedules a save without reading the MediaPlayer position, so positions already set in the
     * model are kept.
     */
    private void savePlayListWithoutPosition() {
        DebugLog.debug("savePlayListNotUpdateCurrentPosition");
        getCurrentContent().scheduleSave(this);
    }

    /**
     * Creates the component only once; on API 8 and later it is also registered with AudioManager,
     * while on older versions only the field is set.
     */
    public void registerMediaButton() {
        if (mediaButtonReceiver == null) {
            this.mediaButtonReceiver = new ComponentName(this, MediaButtonEventReceiver.class);
            if(Build.VERSION.SDK_INT >= 8) {
                audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
            }
        }
    }

    /**
     * Clears the field even when no AudioManager call was made, so a later registerMediaButton
     * creates it again.
     */
    public void unregisterMediaButton() {
        if(mediaButtonReceiver != null) {
            if (Build.VERSION.SDK_INT >= 8) {
                audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
            }
            mediaButtonReceiver = null;
        }
    }

}

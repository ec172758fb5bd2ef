/*
 * Receives ACTION_MEDIA_BUTTON broadcasts, maps the key code to an action string and starts
 * PlayerService with an intent carrying that action. Other intents, key-up events and keys without
 * a mapping start nothing.
 */
package jp.velvofen.zplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns media key presses into PlayerService actions. Only the key going down counts, so one
 * press gives one action.
 */
public class MediaButtonEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // A broadcast without the key extra gives null, which is treated like a key-up.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action = actionFor(event.getKeyCode());
        if (action != null) {
            context.startService(new Intent(context, PlayerService.class).setAction(action));
        }
    }

    /**
     * Play/pause and the headset hook both give "pauseplay", and pause and stop both give "stop".
     * Any other key gives null, and onReceive then starts nothing.
     */
    static String actionFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return "pauseplay";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "play";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "prev";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "ff";
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "rewind";
            default:
                return null;
        }
    }
}

/*
 * Binds to PlayerService and passes the service object to each callback queued by bind() once the
 * connection arrives. Callbacks wait in a first-in, first-out queue, so several bind() calls made
 * before the connection are all served, in order.
 */
package jp.velvofen.zplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.Queue;

import jp.velvofen.bean.Converter;

public class PlayerServiceConnection implements ServiceConnection {
    private Queue<Converter<PlayerService,Void>> pendingCallbacks = new LinkedList<>();

    public void unbind(Context context){
        context.unbindService(this);
    }

    public void bind(Context context, Converter<PlayerService,Void> onConnected){
        pendingCallbacks.offer(onConnected);
        context.bindService(new Intent(context,PlayerService.class),this,Context.BIND_AUTO_CREATE);
    }

    public void startService(Context context){
        context.startService(new Intent(context,PlayerService.class));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // サービスからコントローラを取得
        PlayerService sv = ((PlayerService.LocalBinder) service).getService();
        // The queue is drained, so each callback runs once.
        while(pendingCallbacks.size() > 0){
            pendingCallbacks.poll().convert(sv);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

/*
 * Runs one background thread that saves the playlist models queued through enqueue().
 * getInstance() creates and starts it on first use; shutdown() stops it and clears the instance,
 * so a later getInstance() starts a new thread. On each wake-up the thread takes queued tasks in
 * order while they share the first task's root folder path. It merges their pending updates and
 * saves once through the newest model, under PlayListModel.DATA_FILE_LOCK.
 */
package jp.velvofen.zplayer;

import android.content.Context;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public class TaskQueueThread extends Thread {
    private static TaskQueueThread instance = null;
    /**
     * The queue guard: true while a caller holds it. lock() spins on it, sleeping 100 ms between
     * tries.
     */
    private AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean stopped = false;
    /**
     * Starts with one permit, so the first pass runs at once even with an empty queue. Each
     * enqueue() and setStopped() adds a permit, and a pass that takes several tasks leaves permits
     * behind that cause empty passes.
     */
    private Semaphore signal = new Semaphore(1);
    private LinkedList<QueuedTask> queue = new LinkedList<>();

    public TaskQueueThread(){
        super();
    }

    public static TaskQueueThread getInstance() {
        if(instance == null){
            instance = new TaskQueueThread();
            instance.start();
        }
        return instance;
    }

    public static void shutdown() {
        if (instance != null) {
            instance.setStopped(true);
            instance = null;
        }
    }

    public void lock(){
        // compareAndSet succeeds only for the caller that flips busy from false to true.
        while(busy.compareAndSet(false,true) == false){
            try {
                // sleep is static, so it pauses the calling thread, whichever thread that is.
                this.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public void unlock(){
        busy.set(false);
    }

    public void enqueue(QueuedTask task){
        lock();
        queue.offer(task);
        unlock();
        // Released after unlock() so that the woken thread finds the task already queued.
        signal.release();
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
        // The release wakes a thread blocked in acquire(); that pass still handles whatever is
        // queued before the loop sees stopped and ends.
        signal.release();
    }

    @Override
    public void run() {
        super.run();
        while(this.stopped == false) {
            try {
                System.out.println("wait");
                signal.acquire();
                System.out.println("wake up");
            } catch (InterruptedException e) {
                // 処理を続ける
            }

            lock();
            LinkedList<MediaSource> updates = null;
            PlayListModel latestModel = null;
            Context context = null;
            QueuedTask task = null;
            android.support.v4.f.a folder = null;
            if(queue.size() == 0){
                unlock();
            } else {
                updates = new LinkedList<>();
                // Collect queued tasks that share the same root folder into one save
                while(queue.size() != 0){
                    task = queue.peek();
                    unlock();
                    // The first task fixes the folder and context for the whole batch.
                    if(folder == null){
                        lock();
                        task = queue.poll();
                        unlock();
                        folder = task.getModel().getRootFolder();
                        latestModel = task.getModel();
                        context = task.getContext();
                        updates.addAll(task.getModel().getPendingUpdates());
                        lock();
                    } else {
                        // Stops at the first task with a different root path and leaves it queued;
                        // with tasks A, A, B this pass saves A once with both updates, and B waits
                        // for a later pass.
                        if(folder.a().getPath().equals(task.getModel().getRootFolder().a().getPath()) == false){
                            // Locks again because the exit path after the loop calls unlock().
                            lock();
                            break;
                        }
                        lock();
                        task = queue.poll();
                        unlock();
                        // The newest snapshot of the folder is the one written.
                        latestModel = task.getModel();
                        updates.addAll(task.getModel().getPendingUpdates());
                        lock();
                    }
                }
                unlock();
                // Written even with no pending update, since a removed file changes the list alone.
                synchronized (PlayListModel.DATA_FILE_LOCK) {
                    // Reloads the playlist from the folder into the newest model, then sets the
                    // updates merged from every batched task, then saves; the merged updates are
                    // set only after the reload.
                    latestModel.loadXmlPlayListOnly(context, folder);
                    latestModel.setPendingUpdates(updates);
                    latestModel.saveToFolder(context, folder);
                }
            }
        }
    }

    /**
     * Pairs a model with the context used to load and save it; both fields are set only in the
     * constructor.
     */
    public static class QueuedTask{
        private Context context;
        private PlayListModel model;

        public QueuedTask(Context context,PlayListModel model){
            this.context = context;
            this.model = model;
        }

        public Context getContext() {
            return context;
        }

        public PlayListModel getModel() {
            return model;
        }
    }
}

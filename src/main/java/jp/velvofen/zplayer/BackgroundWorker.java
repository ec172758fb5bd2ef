/*
 * Runs submitted actions one at a time on a single-thread executor reached through a lazily
 * created singleton. getInstance and shutdown both lock the class, so after a shutdown drops the
 * instance, the next getInstance builds a fresh executor. RunnableWrapper only forwards run to the
 * action it holds.
 */
package jp.velvofen.zplayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread that runs the submitted actions in the order they came.
 */
public class BackgroundWorker {
    private static BackgroundWorker instance = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackgroundWorker getInstance() {
        if (instance == null) {
            instance = new BackgroundWorker();
        }
        return instance;
    }

    /**
     * Actions already submitted still run; the next getInstance() starts a new thread.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            instance.executor.shutdown();
            instance = null;
        }
    }

    /**
     * A reference kept from before shutdown() still points at the stopped executor, which rejects
     * new actions.
     */
    public void submitAction(RunnableWrapper action) {
        executor.execute(action);
    }

    public static class RunnableWrapper implements Runnable {
        private final Runnable action;

        public RunnableWrapper(Runnable action) {
            this.action = action;
        }

        @Override
        public void run() {
            action.run();
        }
    }
}

package god.service;

import android.os.Handler;

import god.MusicService;

import java.util.concurrent.TimeUnit;

/**
 * Calls service.sendViewPagerUpdate() every 90 s on the thread whose Looper created the Handler,
 * so it must be constructed on a Looper thread.
 */
public class KeepAliveScheduler {
    private long intervalMillis = TimeUnit.SECONDS.toMillis(90);
    private boolean running;
    private final MusicService service;
    private Handler handler;
    private Runnable keepAliveTask = new Runnable() {
        @Override
        public void run() {
            try {
                service.sendViewPagerUpdate();
            } finally {
                // Rescheduled in finally, so an exception from sendViewPagerUpdate() does not end
                // the chain.
                handler.postDelayed(keepAliveTask, intervalMillis);
            }
        }
    };

    public boolean isRunning() {
        return running;
    }

    public KeepAliveScheduler(MusicService service) {
        this.service = service;
        handler = new Handler();
    }

    /**
     * Each call posts another chain. stop() removes all pending posts of keepAliveTask.
     */
    public void start() {
        handler.postDelayed(keepAliveTask, intervalMillis);
        running = true;
    }

    public void stop() {
        handler.removeCallbacks(keepAliveTask);
        running = false;
    }
}

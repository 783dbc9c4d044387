/*
 * Wraps CountDownTimer so callers can read the time left and attach listeners. Each tick stores
 * the remaining milliseconds and forwards them to the tick listener if one is set. Finishing
 * notifies that listener and then the finish listener.
 */
package god.service;

import android.os.CountDownTimer;

public class SleepTimer extends CountDownTimer {
    /**
     * Holds the value from the latest onTick(); it is 0 until the first tick arrives.
     */
    private long remainingMillis;
    private FinishListener finishListener;
    private TickListener tickListener;

    public long getRemainingMillis() {
        return remainingMillis;
    }

    public SleepTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setTickListener(TickListener tickListener) {
        this.tickListener = tickListener;
    }

    @Override
    public void onFinish() {
        if (this.tickListener != null) {
            this.tickListener.onFinished();
        }
        finishListener.onFinished();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        this.remainingMillis = millisUntilFinished;
        if (this.tickListener != null) {
            this.tickListener.onTick(millisUntilFinished);
        }
    }

    public interface FinishListener {
        void onFinished();
    }

    public interface TickListener {
        void onTick(long millisUntilFinished);
        void onFinished();
    }
}

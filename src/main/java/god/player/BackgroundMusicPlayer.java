/*
 * Loops one raw sound resource for a given Context until stopped. On API 16 and later, two
 * MediaPlayers for the same resource are chained with setNextMediaPlayer. Each completion promotes
 * the waiting player and queues a fresh one behind it. On older APIs the single player is released
 * and recreated on each completion. state mirrors PlaybackState constants for callers, and
 * pausedIndex remembers which of the two players pause() stopped so resume() can restart it.
 * stop() nulls both players, after which both completion listeners do nothing.
 */
package god.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

public class BackgroundMusicPlayer {

    private final Context context;
    private int resourceId;
    private MediaPlayer mainPlayer = null;
    private MediaPlayer nextPlayer = null;
    /**
     * Holds a PlaybackState constant; it is -1 until the first play() or stop().
     */
    private int state = -1;
    /**
     * 0 when pause() stopped mainPlayer, 1 when it stopped nextPlayer, and -1 when nothing is
     * paused or after resume().
     */
    private int pausedIndex = -1;

    public BackgroundMusicPlayer(Context context) {
        this.context = context;
    }

    private final MediaPlayer.OnCompletionListener loopListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mainPlayer != null) {
                try {
                    mainPlayer.release();
                    // A fresh player is created from the current resourceId, so the listener has
                    // to be attached to it again below; if any step throws, the exception is only
                    // logged and the loop ends.
                    mainPlayer = MediaPlayer.create(context, resourceId);
                    mainPlayer.start();
                    mainPlayer.setOnCompletionListener(loopListener);
                } catch (Exception ex) {
                    Log.d("BackgroundMusic", "Somthing went wrong in MediaPlayer.OnCompletionListener");
                }
            }
        }
    };

    /**
     * When this runs, nextPlayer was linked as mainPlayer's next player and is started by the
     * platform, so it becomes mainPlayer and another copy is queued behind it.
     */
    private final MediaPlayer.OnCompletionListener switchListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mainPlayer != null) {
                mainPlayer.release();
                mainPlayer = nextPlayer;
                queueNextPlayer();
            }
        }
    };

    @TargetApi(16)
    private void queueNextPlayer() {
        // Called from play() and after every switch, so while looping there is one playing and one
        // waiting player for the same resource.
        nextPlayer = MediaPlayer.create(context, resourceId);
        mainPlayer.setNextMediaPlayer(nextPlayer);
        mainPlayer.setOnCompletionListener(switchListener);
    }

    public MediaPlayer getMainPlayer() {
        return mainPlayer;
    }

    public void play(int resourceId) {
        // Releases the previous sound's players, so switching without stop() leaks none.
        stop();
        this.resourceId = resourceId;
        mainPlayer = MediaPlayer.create(context, resourceId);
        state = PlaybackState.STATE_BUFFERING;
        mainPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = PlaybackState.STATE_PLAYING;
                mainPlayer.start();
            }
        });
        if (Build.VERSION.SDK_INT >= 16) queueNextPlayer();
        else {
            mainPlayer.setOnCompletionListener(loopListener);
        }
    }

    public MediaPlayer getNextPlayer() {
        return nextPlayer;
    }

    public boolean isPlaying() {
        return (mainPlayer != null && mainPlayer.isPlaying()) ||
                (nextPlayer != null && nextPlayer.isPlaying());
    }

    public void stop() {
        state = PlaybackState.STATE_STOPPED;
        if (mainPlayer != null) {
            mainPlayer.stop();
            mainPlayer.reset();
            mainPlayer.release();
            mainPlayer = null;
        }
        if (nextPlayer != null) {
            nextPlayer.stop();
            nextPlayer.reset();
            nextPlayer.release();
            nextPlayer = null;
        }
    }

    public void pause() {
        if (mainPlayer != null && mainPlayer.isPlaying()) {
            mainPlayer.pause();
            pausedIndex = 0;
            state = PlaybackState.STATE_PAUSED;
        }
        // Checked separately from mainPlayer; if both were playing, pausedIndex ends as 1 and only
        // nextPlayer is resumed.
        if (nextPlayer != null && nextPlayer.isPlaying()) {
            nextPlayer.pause();
            pausedIndex = 1;
            state = PlaybackState.STATE_PAUSED;
        }
    }

    public void resume() {
        if (mainPlayer != null && pausedIndex == 0) {
            state = PlaybackState.STATE_PLAYING;
            mainPlayer.start();
        }
        if (nextPlayer != null && pausedIndex == 1) {
            state = PlaybackState.STATE_PLAYING;
            nextPlayer.start();
        }
        pausedIndex = -1;
    }

    public int getState() {
        return state;
    }
}

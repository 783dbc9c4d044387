/*
 * Plays app audio resources through two MediaPlayers chained without gaps, drives a looping
 * BackgroundMusicPlayer alongside, and reports state to a PlaybackListener. play() prepares the
 * primary player asynchronously and queues the secondary. onPrepared and each audio-focus change
 * go through applyAudioFocus(), which sets volume from the focus level and starts the pending
 * player. On each completion the secondary becomes primary and a new secondary is queued,
 * alternating between the current and next resource ids. seekTo() passes its argument to the
 * background music as a resource id, and stop() ends only that music.
 */
package god.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.PowerManager;

import god.MusicService;
import god.control.PlaybackControl;
import god.utils.LogUtils;

import java.io.IOException;

public class LocalPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, PlaybackControl {


    /**
     * Positions in ms saved by pause() for the primary and the secondary player; startPlayer()
     * seeks back to them, and a new resource resets both to 0.
     */
    private volatile int pausePosition;
    private volatile int nextPausePosition;
    private int playbackState;
    private AudioManager audioManager;
    // 0: no focus, 1: focus lost but may duck, 2: full focus
    private int audioFocus = 0;

    private final MusicService service;
    private PlaybackListener listener;
    /**
     * currentResId and nextResId come from play(); queuedResId is the id loaded into
     * secondaryPlayer, which the completion listener compares to choose what to queue next.
     */
    private int currentResId = 0, nextResId = -1, queuedResId = -1;
    /**
     * resumeOnFocus makes applyAudioFocus() start playback once focus allows it; playPending lets
     * startPlayer() start one player and is then cleared.
     */
    private boolean resumeOnFocus, playPending;
    /**
     * The id last passed to backgroundMusic.play() through seekTo(), or -1 when there is none;
     * stop() resets it.
     */
    private int seekPosition = -1;
    /**
     * Id from the last play() call, 0 at first; the same id while paused resumes instead of
     * restarting.
     */
    private int lastResId;
    private MediaPlayer primaryPlayer = null, secondaryPlayer = null;
    private int playCount = 0;
    private BackgroundMusicPlayer backgroundMusic;
    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (primaryPlayer != null)
                        primaryPlayer.release();
                    // The finished primary is released and the secondary, linked as its next
                    // player once prepared, takes its place.
                    primaryPlayer = secondaryPlayer;
                    // Example with currentResId 5 and nextResId 7: play() queues 7, so the first
                    // completion sees queuedResId 7 and queues 5, and the next one queues 7 again,
                    // giving 5, 7, 5, 7. If both ids are equal, the same resource repeats.
                    if (queuedResId == currentResId)
                        queueNextTrack(nextResId);
                    else
                        queueNextTrack(currentResId);
                    onTrackCompleted();
                }
            };

    private void setPlayerVolume(MediaPlayer mediaPlayer, float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private boolean startPlayer(MediaPlayer player, int position) {
        // Acts only while a play is pending, so once the primary starts, applyAudioFocus() does
        // not also start the secondary; a saved position equal to the current one skips the seek.
        if (playPending && player != null && !player.isPlaying()) {
            LogUtils.debug("LocalPlayer", "configMediaPlayerState startMediaPlayer. seeking to ", position);
            if (position == player.getCurrentPosition()) {
                player.start();
                playbackState = PlaybackState.STATE_PLAYING;
                notifyListener();
            } else {
                player.seekTo(position);
                player.start();
                playbackState = PlaybackState.STATE_PLAYING;
                notifyListener();
            }
            playPending = false;
            return true;
        }
        return false;
    }

    public LocalPlayer(MusicService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        backgroundMusic = new BackgroundMusicPlayer(this.service);
    }

    @Override
    public void release() {

    }

    @Override
    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    private void setSavedPosition(int position) {
        pausePosition = nextPausePosition = position;
    }

    private void queueNextTrack(int resId) {
        Uri myUri = Uri.parse("android.resource://" + service.getApplicationContext().getPackageName() + "/" + resId);
        secondaryPlayer = new MediaPlayer();
        secondaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            secondaryPlayer.setDataSource(service, myUri);
            secondaryPlayer.prepareAsync();
            secondaryPlayer.setWakeMode(service.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);
            secondaryPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer next) {
                    // Links the prepared player to follow the primary, unless it has already
                    // become the primary itself.
                    if (null != primaryPlayer && next != primaryPlayer) {
                        primaryPlayer.setNextMediaPlayer(next);
                    }
                }
            });
            if (primaryPlayer != null) {
                primaryPlayer.setOnCompletionListener(completionListener);
            }

            // Set only after setup succeeds; on IOException the error is printed and queuedResId
            // keeps its old id.
            queuedResId = resId;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void play(int resId, int nextResId) {
        // beginPlayback() runs first, so playPending and resumeOnFocus are set before either
        // branch reaches applyAudioFocus().
        beginPlayback();
        boolean isNewResId = (resId != lastResId);
        if (isNewResId) {
            setSavedPosition(0);
            lastResId = resId;
        }
        // A paused, unchanged resource only resumes: applyAudioFocus() restarts the paused player
        // at its saved position.
        if (playbackState == PlaybackState.STATE_PAUSED &&
                !isNewResId) {
            applyAudioFocus();
        } else {
            setSavedPosition(0);
            this.currentResId = resId;
            this.nextResId = nextResId;
            Uri myUri = Uri.parse("android.resource://" + service.getApplicationContext().getPackageName() + "/" + this.currentResId);
            // A play before the last one is prepared replaces its players, so they are released
            // first and only the new primary starts.
            releasePlayers();
            primaryPlayer = new MediaPlayer();
            primaryPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                primaryPlayer.setDataSource(service, myUri);
                primaryPlayer.prepareAsync();
                primaryPlayer.setWakeMode(service.getApplicationContext(),
                        PowerManager.PARTIAL_WAKE_LOCK);
                // Playback starts later in onPrepared() through applyAudioFocus(), because
                // prepareAsync() returns before the player is ready.
                primaryPlayer.setOnPreparedListener(this);
                queueNextTrack(this.nextResId);
                playbackState = PlaybackState.STATE_BUFFERING;
                notifyListener();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void beginPlayback() {
        playPending = true;
        resumeOnFocus = true;
        requestAudioFocus();
        registerNoisyReceiver();
    }

    private void notifyListener() {
        if (this.listener != null) {
            this.listener.onStateChanged(playbackState);
        }
    }

    @Override
    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.listener = playbackListener;
    }

    @Override
    public void stopPlayback(boolean notify) {
        // The play count is reset in both modes; with notify false, focus and the noisy receiver
        // are kept and BUFFERING is reported instead of STOPPED.
        playCount = 0;
        if (notify) {
            abandonAudioFocus();
            unregisterNoisyReceiver();
            playbackState = PlaybackState.STATE_STOPPED;
            notifyListener();
        } else {
            playbackState = PlaybackState.STATE_BUFFERING;
            notifyListener();
        }
        releasePlayers();
    }

    private void releasePlayers() {
        if (primaryPlayer != null) {
            // The prepared listener is cleared before release, so a pending asynchronous prepare
            // no longer calls back into this class.
            primaryPlayer.setOnPreparedListener(null);
            primaryPlayer.stop();
            primaryPlayer.reset();
            primaryPlayer.release();
            primaryPlayer = null;
        }
        if (secondaryPlayer != null) {
            secondaryPlayer.setOnPreparedListener(null);
            secondaryPlayer.stop();
            secondaryPlayer.reset();
            secondaryPlayer.release();
            secondaryPlayer = null;
        }
    }

    private void applyAudioFocus() {
        LogUtils.debug("LocalPlayer", "configMediaPlayerState. mAudioFocus=", audioFocus);
        // With no focus, a playing track is paused and marked pending so the next focus gain
        // restarts it; pause() gives up nothing here because abandonAudioFocus() acts only at full
        // focus.
        if (audioFocus == 0) {
            if (getPlaybackState() == PlaybackState.STATE_PLAYING) {
                pause();
                playPending = true;
            }
            if (backgroundMusic.isPlaying()) {
                backgroundMusic.pause();
            }
        } else {
            // we have the audio focus
            if (audioFocus == 1) {
                setPlayerVolume(primaryPlayer, 0.2f); // we'll be relatively quiet
                setPlayerVolume(secondaryPlayer, 0.2f); // we'll be relatively quiet
                setPlayerVolume(backgroundMusic.getMainPlayer(), 0.2f); // we'll be relatively quiet
                setPlayerVolume(backgroundMusic.getNextPlayer(), 0.2f); // we'll be relatively quiet
            } else {
                // we have full audio focus
                setPlayerVolume(primaryPlayer, 1.0f);
                setPlayerVolume(secondaryPlayer, 1.0f);
                setPlayerVolume(backgroundMusic.getMainPlayer(), 1.0f);
                setPlayerVolume(backgroundMusic.getNextPlayer(), 1.0f);
            }

            if (resumeOnFocus) {
                // The primary is tried first; if it does not start, the secondary is tried with
                // its own saved position.
                if (!startPlayer(primaryPlayer, pausePosition)) {
                    startPlayer(secondaryPlayer, nextPausePosition);
                }
                // Background music is restarted only when BackgroundMusicPlayer.pause() paused it.
                if (seekPosition != -1 && backgroundMusic.getState() == PlaybackState.STATE_PAUSED) {
                    seekTo(seekPosition);
                }
                resumeOnFocus = false;
            }
        }
    }

    private void onTrackCompleted() {
        // Counts a completed track only while the service's key_timer preference is -1, and passes
        // the new count to the listener.
        if (service.getIntPreference("key_timer") == -1) {
            playCount += 1;
            this.listener.onCountChanged(playCount);
        }
    }

    @Override
    public int getPlayCount() {
        return playCount;
    }

    @Override
    public void setVolume(int volume) {

    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(int position) {
        // The argument is used as a resource id: repeating the stored id resumes the background
        // music, while a new id starts that sound after the previous one is stopped.
        boolean isNewPosition = (position != seekPosition);
        if (!isNewPosition) {
            backgroundMusic.resume();
        } else {
            seekPosition = position;
            // Focus and the noisy receiver are taken here only when the main track is neither
            // playing nor paused.
            if (!isPlaying() && getPlaybackState() != PlaybackState.STATE_PAUSED) {
                registerNoisyReceiver();
                requestAudioFocus();
            }
            backgroundMusic.play(position);
        }
    }

    @Override
    public boolean supportsSeek() {
        return true;
    }


    @Override
    public boolean isPlaying() {
        return (primaryPlayer != null && primaryPlayer.isPlaying()) ||
                (secondaryPlayer != null && secondaryPlayer.isPlaying());
    }

    @Override
    public boolean isPaused() {
        return playbackState == PlaybackState.STATE_PAUSED;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public void pause() {
        // Focus is given up before pausing, so a later play() requests it again through
        // beginPlayback().
        abandonAudioFocus();
        if (primaryPlayer != null && primaryPlayer.isPlaying()) {
            primaryPlayer.pause();
            // Each player's position is saved separately, so applyAudioFocus() can resume
            // whichever one was playing.
            pausePosition = primaryPlayer.getCurrentPosition();
            playbackState = PlaybackState.STATE_PAUSED;
            notifyListener();
        }
        if (secondaryPlayer != null && secondaryPlayer.isPlaying()) {
            secondaryPlayer.pause();
            nextPausePosition = secondaryPlayer.getCurrentPosition();
            playbackState = PlaybackState.STATE_PAUSED;
            notifyListener();
        }
    }

    @Override
    public void stop() {
        seekPosition = -1;
        // Focus and the receiver are released only when the main track is also stopped; otherwise
        // they stay for it.
        if (!isPlaying() && getPlaybackState() == PlaybackState.STATE_STOPPED) {
            abandonAudioFocus();
            unregisterNoisyReceiver();
        }
        backgroundMusic.stop();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogUtils.debug("LocalPlayer", "onAudioFocusChange. focusChange=", focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = 2;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            boolean canDuck = focusChange ==
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            // Ducking sets 1, so applyAudioFocus() lowers every player to 0.2 volume; a full or
            // transient loss sets 0, which pauses playback.
            audioFocus = canDuck ? 1 : 0;

            boolean wasPlaying = isPlaying() || backgroundMusic.isPlaying();
            // resumeOnFocus is set only for a non-ducking loss while something was playing, so
            // regaining focus restarts playback.
            if (wasPlaying && !canDuck) {
                resumeOnFocus = true;
            }
        } else {
            LogUtils.warn("LocalPlayer", "onAudioFocusChange: Ignoring unsupported focusChange: ",
                    focusChange);
        }
        applyAudioFocus();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        applyAudioFocus();
    }

    private void requestAudioFocus() {
        LogUtils.debug("LocalPlayer", "tryToGetAudioFocus");
        // Asks only when focus is not already full; a duck state of 1 still asks again.
        if (audioFocus != 2) {
            int result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 2;
            }
        }
    }

    private void abandonAudioFocus() {
        LogUtils.debug("LocalPlayer", "giveUpAudioFocus");
        // Only full focus is abandoned, and the flag drops to 0 only if the request is granted.
        if (audioFocus == 2) {
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = 0;
            }
        }
    }

    private volatile boolean receiverRegistered;
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                LogUtils.debug("LocalPlayer", "Headphones disconnected.");
                // Unplugging headphones pauses both the main track and the background music, but
                // only when the main track is playing.
                if (isPlaying()) {
                    pause();
                    if (backgroundMusic != null) {
                        backgroundMusic.pause();
                    }
                }
            }
        }
    };

    private void registerNoisyReceiver() {
        // The flag keeps registration and removal to one each, since unregistering a receiver that
        // is not registered throws.
        if (!receiverRegistered) {
            service.registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            service.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }


}

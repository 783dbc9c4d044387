/*
 * Runs a service that owns a MediaSessionCompat, a LocalPlayer, a media notification, a
 * KeepAliveScheduler and an optional SleepTimer. Media-session callbacks and commands from
 * onStartCommand both lead into playCurrent, stopMedia and handlePlayRequest. These use trackIndex
 * to pick a matching pair of resource ids from ImageResources. The player reports back through
 * PlaybackListener: state changes republish session metadata and playback state, and count changes
 * are broadcast until repeatCount is reached, which stops playback. Every start command and every
 * full stop re-arms DelayedStopHandler, which stops the service 90 seconds later unless the player
 * is playing or paused.
 */
package god;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.pricefull.lordganeshamantra.R;

import god.control.PlaybackControl;
import god.d.MediaNotification;
import god.player.LocalPlayer;
import god.service.AlarmReceiver;
import god.service.KeepAliveScheduler;
import god.service.SleepTimer;
import god.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Service that plays the tracks through a media session and handles the stop, alarm and
 * alarm-cancel commands sent to it.
 */
public class MusicService extends Service implements PlaybackControl.PlaybackListener {

    /**
     * 90 seconds is 90,000 ms: the wait before DelayedStopHandler checks whether the service is
     * idle.
     */
    private static final long STOP_DELAY_MS = TimeUnit.SECONDS.toMillis(90);
    /**
     * Set in the finally block of limitStreamVolume even when the attempt throws, so the volume
     * cap is tried at most once per service instance.
     */
    private boolean volumeAdjusted = false;
    /**
     * Index into trackSounds, altTrackSounds and trackNames; onCreate restores it from
     * key_last_played and saveLastPlayed writes it back.
     */
    public int trackIndex = 0;
    public int bgPosition = 0;
    private MediaSessionCompat.Token sessionToken;
    /**
     * Stays -1 until resumeLastPlayback or cancelSleepTimer sets a limit; stopMedia resets it to
     * -1, and onCountChanged compares the player's count against it.
     */
    private int repeatCount = -1;
    private PlaybackControl playback;
    /**
     * Only a WeakReference is kept, so a pending delayed message does not keep a destroyed service
     * reachable.
     */
    private final DelayedStopHandler delayedStopHandler = new DelayedStopHandler(this);
    private MediaSessionCompat mediaSession;
    private Bitmap albumArt = null;
    private MediaNotification mediaNotification;
    private SleepTimer sleepTimer;
    private KeepAliveScheduler notifier;
    private String[] trackNames;
    private final IBinder binder = new LocalBinder();

    public MusicService() {
        super();
    }

    /**
     * Maps a stored choice to a repeat count: positions 0 to 5 are fixed (for example position 3
     * gives 28), and position 6 reads key_count_manual, which is -1 when unset. A position outside
     * 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public static int getRepeatOption(int position, Context context) {
        int[] repeatOptionsArray = new int[]{2999, 11, 21, 28, 51, 108, PreferenceManager.getDefaultSharedPreferences(context).getInt("key_count_manual", -1)};
        return repeatOptionsArray[position];
    }

    private void handlePlayRequest(final int resId, final int altResId) {
        LogUtils.log("MusicService", "handlePlayRequest: mState=" + playback.getPlaybackState());
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }

        // Clears any pending idle check so playback that is just starting is not stopped.
        delayedStopHandler.removeCallbacksAndMessages(null);
        // Starting itself makes the service a started service as well as a bound one, so it keeps
        // running when clients unbind; the resulting onStartCommand re-arms the idle check, which
        // does nothing while playing.
        startService(new Intent(getApplicationContext(), MusicService.class));
        playback.play(resId, altResId);
    }

    private void seekToPosition(long position) {
        // The position is cast straight to an index with no range check, so it must be a valid
        // track index.
        trackIndex = (int) position;
        stopMedia(false);
        playCurrent();
        saveLastPlayed();
    }

    /**
     * Fully stops the tracks, then plays the bell once. On completion it releases that player,
     * stops the service and passes the intent to AlarmReceiver.completeWakefulIntent.
     */
    private void playAlarmSound(final Intent intent) {
        stopMedia(true);
        final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.bell);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                stopSelf();
                AlarmReceiver.completeWakefulIntent(intent);
            }
        });
        mediaPlayer.start();
    }

    public static int getTimerMillis(int position, Context context) {
        // Timer lengths in milliseconds: for example position 3 gives 30 * 60 * 1000 = 1,800,000.
        // Position 7 reads key_time_manual in minutes, so an unset value of -1 gives -60,000.
        int[] timersArray = new int[]{0, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 2 * 60 * 60 * 1000, 3 * 60 * 60 * 1000, PreferenceManager.getDefaultSharedPreferences(context).getInt("key_time_manual", -1) * 60 * 1000};
        return timersArray[position];
    }


    private void updatePlaybackState(String error) {

        LogUtils.log("MusicService", "updatePlaybackState, playback state=" + playback.getPlaybackState());
        mediaSession.setMetadata(buildMetadata());

        // The reported position is -1, or the player's duration when it supports seeking.
        long position = -1;
        if (playback != null && playback.supportsSeek()) {
            position = playback.getDuration();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(getAvailableActions());

        int state = playback.getPlaybackState();

        // If there is an error message, send it to the playback state:
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }

        // Playback speed 1, stamped with elapsedRealtime so controllers can extrapolate from this
        // moment.
        stateBuilder.setState(state, position, 1, SystemClock.elapsedRealtime());
        mediaSession.setPlaybackState(stateBuilder.build());

        // The notification is started only while playing or paused.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            mediaNotification.start();
        }
    }

    /**
     * A simple handler that stops the service if playback is neither playing nor paused.
     */
    private static class DelayedStopHandler extends Handler {

        /**
         * May be cleared by garbage collection; handleMessage then does nothing.
         */
        private final WeakReference<MusicService> serviceRef;

        private DelayedStopHandler(MusicService trackService) {
            serviceRef = new WeakReference<>(trackService);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicService service = serviceRef.get();
            if (service != null && service.getPlayback() != null) {
                if (service.getPlayback().isPlaying() || (service.getPlayback().isPaused())) {
                    LogUtils.log("MusicService", "Ignoring delayed stop since the media player is in use.");
                    return;
                }
                LogUtils.log("MusicService", "Stopping service with delay handler.");
                service.stopSelf();
            }
        }
    }

    private void startAlarmTrack(final int trackPosition) {
        stopMedia(false);
        // trackPosition must be a valid index into both arrays, which share one index.
        handlePlayRequest(ImageResources.trackSounds[trackPosition], ImageResources.altTrackSounds[trackPosition]);
    }

    private void loadTrackNames() {
        // Indexed by trackIndex in buildMetadata, so the resource array needs at least as many
        // entries as trackSounds.
        trackNames = getResources().getStringArray(R.array.tracks_arrays);
    }

    private MediaMetadataCompat buildMetadata() {

        // TRACK_NUMBER is the zero-based trackIndex, and the title is taken from trackNames at
        // that index.
        MediaMetadataCompat.Builder mediaBuilder = new MediaMetadataCompat.Builder()
                .putString("android.media.metadata.ALBUM", getString(R.string.shortappname))
                .putString("android.media.metadata.GENRE", "Devotional")
                .putLong("android.media.metadata.TRACK_NUMBER", trackIndex)
                .putString("android.media.metadata.TITLE", trackNames[trackIndex]);

        if (albumArt != null) {
            mediaBuilder.putBitmap("android.media.metadata.DISPLAY_ICON", albumArt);
        }

        return mediaBuilder.build();
    }

    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        // Pause is offered only while the player is playing.
        if (playback.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        } else {
            actions |= PlaybackStateCompat.ACTION_PLAY;
        }
        return actions;
    }

    /**
     * Wraps from the first track to the last: at index 0 it sets trackIndex to the array length
     * and recurses once, which decrements it. With six tracks, 0 becomes 6 and then 5.
     * saveLastPlayed runs in both the recursive and the outer call.
     */
    private void skipToPrevious() {
        if (trackIndex != 0) {
            trackIndex--;
            stopMedia(false);
            playCurrent();
        } else {
            trackIndex = ImageResources.trackSounds.length;
            skipToPrevious();
        }
        saveLastPlayed();
    }

    /**
     * Wraps from the last track to the first: at index length - 1 it sets -1 and recurses once,
     * which increments it to 0. With six tracks, 5 becomes -1 and then 0.
     */
    private void skipToNext() {
        if ((ImageResources.trackSounds.length - 1) != trackIndex) {
            trackIndex++;
            stopMedia(false);
            playCurrent();
        } else {
            trackIndex = -1;
            skipToNext();
        }
        saveLastPlayed();
    }

    private void saveLastPlayed() {
        // apply() writes the preference asynchronously, without blocking the caller.
        getPreferences().edit().putInt("key_last_played", trackIndex).apply();
    }

    /**
     * Acts as a toggle: while playing it pauses. Otherwise a fresh start, one that is not paused,
     * first reapplies the repeat or timer settings; then the volume is capped and the current pair
     * is played. Framework PlaybackState constants share their values with PlaybackStateCompat.
     */
    private void playCurrent() {
        LogUtils.log("MusicService", playback.getPlaybackState());
        if (PlaybackState.STATE_PLAYING == playback.getPlaybackState()) {
            handlePauseRequest();
        } else {
            if (PlaybackState.STATE_PAUSED != playback.getPlaybackState()) {
                resumeLastPlayback();
            }
            limitStreamVolume();
            handlePlayRequest(ImageResources.trackSounds[trackIndex], ImageResources.altTrackSounds[trackIndex]);
        }
    }

    /**
     * Caps the music stream at 75% of its maximum. For example, max 15 and current 14 is 93.3%, so
     * the volume is set to round(15 / 100 * 75) = round(11.25) = 11. Flag 0 shows no volume UI.
     */
    private void limitStreamVolume() {
        if (!volumeAdjusted) {
            try {
                final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int maxLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                float percentage = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / maxLevel * 100;
                if (percentage > 75) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((float) maxLevel / 100 * 75), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                volumeAdjusted = true;
            }
        }
    }

    /**
     * Priority order: a saved key_count choice wins; otherwise a saved key_timer starts a sleep
     * timer if none is running; otherwise 2999 repeats, the same value as repeat option 0.
     */
    private void resumeLastPlayback() {
        if (getIntPreference("key_count") != -1) {
            setRepeatCount(getRepeatOption(getIntPreference("key_count"), this));
        } else if (getIntPreference("key_timer") != -1 && sleepTimer == null) {
            startSleepTimer(getTimerMillis(getIntPreference("key_timer"), this));
        } else {
            setRepeatCount(2999);
        }
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Returns -1 when the key is missing or when reading it throws, for example when the stored
     * value is not an int.
     */
    public int getIntPreference(String key) {
        int result = -1;
        try {
            result = PreferenceManager.getDefaultSharedPreferences(this).getInt(key, -1);
        } catch (Exception e) {
        }
        return result;
    }

    public void setRepeatCount(int count) {
        repeatCount = count;
    }

    public void setSessionToken(MediaSessionCompat.Token sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * With over false it only stops the current playback and clears the repeat limit, as between
     * tracks. With over true it also re-arms the idle check, stops the player and leaves the
     * foreground, removing the foreground notification.
     */
    public void stopMedia(boolean over) {
        LogUtils.log("mediaStop ", over);
        playback.stopPlayback(over);
        setRepeatCount(-1);
        if (over) {
            // Removing first leaves exactly one pending idle check from this call.
            delayedStopHandler.removeCallbacksAndMessages(null);
            delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
            playback.stop();
            stopForeground(true);
        }
    }

    public PlaybackControl getPlayback() {
        return playback;
    }

    /**
     * The argument is a resource id from backgroundSounds, passed as-is to seekTo.
     */
    public void selectTrack(int track) {
        playback.stop();
        // 0 means no seek, matching backgroundSounds[0].
        if (track != 0)
            playback.seekTo(track);
    }

    public KeepAliveScheduler getNotifier() {
        return notifier;
    }

    @Override
    public void onStateChanged(int state) {
        // Called by the player on every state change; a null error means the real player state is
        // published.
        updatePlaybackState(null);
    }

    public MediaSessionCompat.Token getSessionToken() {
        return sessionToken;
    }

    public void applyPlaybackSetting(int setting) {
        // Forwards the setting unchanged to the player's play count.
        playback.setPlayCount(setting);
    }

    /**
     * Media session callback where requests from media controllers arrive.
     */
    private final class MediaCallback extends MediaSessionCompat.Callback {

        @Override
        public void onSkipToQueueItem(long pos) {
            super.onSkipToQueueItem(pos);
            seekToPosition(pos);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            playCurrent();
        }

        @Override
        public void onPause() {
            super.onPause();
            // Pause also goes through playCurrent's toggle, so it pauses only while playing.
            playCurrent();
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            skipToPrevious();
        }

        @Override
        public void onStop() {
            super.onStop();
            stopMedia(true);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);
            if (action.equals("BG_MEDIA_PLAY")) {
                // position must be a valid index into backgroundSounds.
                int position = extras.getInt("KEY_BG_POSITION");
                bgPosition = position;
                selectTrack(ImageResources.backgroundSounds[position]);
            }
        }
    }

    /**
     * Every call re-arms the idle check afterwards, including calls with a null intent, which
     * START_STICKY restarts can deliver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.log("MusicService", "onStartCommand ");
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            String command = intent.getStringExtra("CMD_NAME");
            if ("com.pricefull.lordganeshamantra.ACTION_CMD".equals(action)) {
                if ("CMD_STOP".equals(command)) {
                    if (playback != null) {
                        stopMedia(true);
                    }
                } else if ("CMD_ALARM".equals(command)) {
                    int alarmStartTrack = getIntPreference("ALARM_TRACK");
                    // An unset ALARM_TRACK (-1) falls back to the first track.
                    startAlarmTrack(alarmStartTrack == -1 ? 0 : alarmStartTrack);
                } else if ("ALARM_CANCEL".equals(command)) {
                    playAlarmSound(intent);
                }
            } else {
                // Intents without the command action, such as media button presses, go to
                // MediaButtonReceiver.handleIntent, which passes them on to the media session.
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            }
        }
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
        return START_STICKY;
    }

    /**
     * Acts only while playing: it pauses, re-arms the 90-second idle check and leaves the
     * foreground, removing the foreground notification.
     */
    public void handlePauseRequest() {
        LogUtils.log("MusicService", "handlePauseRequest: mState=" + playback.getPlaybackState());
        if (playback.isPlaying()) {
            playback.pause();
            delayedStopHandler.removeCallbacksAndMessages(null);
            delayedStopHandler.sendEmptyMessageDelayed(0, STOP_DELAY_MS);
            stopForeground(true);
        }
    }

    @Override
    public void onCountChanged(int currentCount) {
        Intent countUpdate = new Intent("NOTIFY_UPDATE_COUNT");
        // Example: with repeatCount 11, a count of 10 is broadcast as-is, while a count of 11
        // broadcasts -1 and fully stops playback.
        if (repeatCount > currentCount) {
            countUpdate.putExtra("REPEAT_COUNT", currentCount);
        } else {
            repeatCount = -1;
            countUpdate.putExtra("REPEAT_COUNT", -1);
            stopMedia(true);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(countUpdate);
    }

    public int getPlayCount() {
        return playback.getPlayCount();
    }

    public void startSleepTimer(int millisInFuture) {
        // Cancelling any existing timer first also resets repeatCount to 2999 when one was
        // running. The new timer ticks every 1000 ms and, on finishing, cancels itself and then
        // fully stops playback, which leaves repeatCount at -1.
        cancelSleepTimer();
        sleepTimer = new SleepTimer(millisInFuture, 1000);
        sleepTimer.setFinishListener(new SleepTimer.FinishListener() {
            @Override
            public void onFinished() {
                cancelSleepTimer();
                stopMedia(true);
                LogUtils.log("MusicService", " onFinished ");
            }
        });
        LogUtils.logDetails("MusicService", "timer started ", sleepTimer);
        sleepTimer.start();
    }

    public void sendViewPagerUpdate() {
        Intent pageUpdate = new Intent("UPDATE_VP");
        // Broadcasts UPDATE_VP with the value 0 to local receivers.
        pageUpdate.putExtra("UPDATE_VP_VALUE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pageUpdate);
    }

    /**
     * Does nothing when no timer is set; otherwise cancels it and restores the 2999 repeat limit.
     */
    public void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer = null;
            setRepeatCount(2999);
        }
    }

    public SleepTimer getSleepTimer() {
        return sleepTimer;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returns the LocalBinder, through which same-process clients get this instance directly.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.log("MusicService", "onCreate");
        trackIndex = getPreferences().getInt("key_last_played", 0);
        mediaSession = new MediaSessionCompat(this, "MusicService");
        // The session token is stored here, before the notification object is built further down.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        playback = new LocalPlayer(this);
        playback.setVolume(0);
        playback.setPlaybackListener(this);
        playback.release();
        notifier = new KeepAliveScheduler(this);
        notifier.start();
        try {
            mediaNotification = new MediaNotification(this);
        } catch (RemoteException e) {
            // A RemoteException while building the notification is rethrown unchecked, so the
            // service fails to create.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
        loadTrackNames();
        // The decoded launcher icon is used as DISPLAY_ICON in every metadata update.
        albumArt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    @Override
    public void onDestroy() {
        LogUtils.log("MusicService", "onDestroy");
        // Stops playback, the timer, the keep-alive scheduler and the notification, and clears the
        // idle check so no delayed stopSelf runs after destruction.
        playback.stopPlayback(true);
        cancelSleepTimer();
        notifier.stop();
        mediaNotification.stop();
        delayedStopHandler.removeCallbacksAndMessages(null);
        if (mediaSession != null) {
            mediaSession.release();
        }
        stopSelf();
    }

    /**
     * Hands bound clients the running service instance so they can call its public methods.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }
}

/*
 * Runs the main screen: a wallpaper pager, play/next/previous buttons and one text view that shows
 * either the repeat count or the sleep timer's time left. Button presses go through a
 * MediaControllerCompat that onMediaStateChanged builds from the session token. That controller's
 * callback swaps the play icon on each playback state change. onServiceReady copies the bound
 * MusicService's current state into the views. Settings callbacks write int preferences and tell
 * the service what to change; a repeat count and a timer clear each other's preference to -1.
 */
package god;

import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pricefull.lordganeshamantra.R;

import god.base.BaseActivity;
import god.e.AlarmDialog;
import god.service.SleepTimer;
import god.settings.SettingsFragment;
import god.ui.WallpaperPagerAdapter;
import god.utils.LogUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Main screen: the wallpaper pager, the player controls and the repeat count or time left. Its
 * controls act on MusicService through a media controller made from the service's session token.
 */
public class GodActivity extends BaseActivity implements SettingsFragment.SettingsCallbacks,
        SleepTimer.TickListener {

    private ViewPager viewPager;
    private ImageButton playButton;
    /**
     * Shared by the repeat count and the timer countdown, so whichever writes last is shown; empty
     * text means neither is shown.
     */
    private TextView countView;
    /**
     * Null until onMediaStateChanged runs and again after onServiceUnbound; onClick,
     * onBgMusicChanged and onTrackChanged call it without a check, so they need a connected
     * session first.
     */
    private MediaControllerCompat controller;

    /**
     * Any state other than STATE_PLAYING, such as paused, buffering or stopped, shows the play
     * icon.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showPlaying(state.getState() == PlaybackStateCompat.STATE_PLAYING);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_god);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new WallpaperPagerAdapter(this, getResources().obtainTypedArray(R.array.wallpapers)));
        playButton = (ImageButton) findViewById(R.id.play);
        countView = (TextView) findViewById(R.id.count);
        // The activity is the listener for all four buttons; onClick tells them apart by view id.
        playButton.setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.options).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play:
                // The button only sends play; its icon changes later, when the session reports the
                // new state through controllerCallback.
                controller.getTransportControls().play();
                break;
            case R.id.next:
                controller.getTransportControls().skipToNext();
                break;
            case R.id.previous:
                controller.getTransportControls().skipToPrevious();
                break;
            case R.id.options:
                // The settings go into R.id.container, where refreshSettings looks for them;
                // addToBackStack lets Back remove them again.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, SettingsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    private void showPlaying(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
    }

    @Override
    public void onMediaStateChanged(MediaSessionCompat.Token token) {
        try {
            // The callback is registered on each new controller so state changes reach
            // showPlaying.
            controller = new MediaControllerCompat(this, token);
            controller.registerCallback(controllerCallback);
        } catch (RemoteException e) {
            LogUtils.error("GodActivity", e, "could not connect media controller");
        }
    }

    @Override
    protected void onServiceReady() {
        MusicService service = getMusicService();
        showPlaying(service.getPlayback().isPlaying());
        int count = service.getPlayCount();
        // A count of 0 or less shows nothing: 3 shows "3", 0 and -1 show an empty view.
        countView.setText(count > 0 ? String.valueOf(count) : "");
        // Without a running sleep timer there is nothing to listen to, and the text stays as set
        // above.
        if (service.getSleepTimer() != null) {
            service.getSleepTimer().setTickListener(this);
        }
        refreshSettings();
    }

    @Override
    protected void onServiceUnbound() {
        // Unregisters before dropping the controller so session changes no longer reach this
        // activity's views.
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
            controller = null;
        }
    }

    @Override
    protected void onViewPagerUpdated(int pos) {
        viewPager.setCurrentItem(pos);
    }

    /**
     * Unlike onServiceReady, a count of 0 here shows "0"; only -1 blanks the view.
     */
    @Override
    protected void onRepeatCountChanged(int count) {
        // -1: playback stopped at its limit.
        countView.setText(count == -1 ? "" : String.valueOf(count));
    }

    @Override
    public void onTick(long millisLeft) {
        // Minutes are not capped at 59: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds,
        // "2:05"; 3725000 ms gives "62:05". Locale.ENGLISH keeps the digits ASCII whatever the
        // device language.
        countView.setText(String.format(Locale.ENGLISH, "%d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisLeft), TimeUnit.MILLISECONDS.toSeconds(millisLeft) % 60));
    }

    @Override
    public void onFinished() {
        countView.setText("");
    }

    @Override
    public void onBgMusicChanged(int pos) {
        Bundle extras = new Bundle();
        extras.putInt("KEY_BG_POSITION", pos);
        // The position travels in the extras of the custom action, under KEY_BG_POSITION.
        controller.getTransportControls().sendCustomAction("BG_MEDIA_PLAY", extras);
    }

    @Override
    public void onTrackChanged(int pos) {
        controller.getTransportControls().skipToQueueItem(pos);
    }

    @Override
    public void onReplayChanged(final int pos) {
        // For the last entry the number is asked for and saved under key_count_manual before
        // applyReplay runs; any other entry applies at once.
        askIfManual(pos, R.array.Replay_arrays, "Repeat count", "key_count_manual", new Runnable() {
            @Override
            public void run() {
                applyReplay(pos);
            }
        });
    }

    private void applyReplay(int pos) {
        // Saving a repeat count stores -1 for the timer and cancels any running one, so the count
        // replaces a timer.
        putIntPref("key_count", pos);
        putIntPref("key_timer", -1);
        getMusicService().cancelSleepTimer();
        getMusicService().setRepeatCount(MusicService.getRepeatOption(pos, this));
    }

    @Override
    public void onTimerChanged(final int pos) {
        if (pos == 0) {
            // No timer: a saved 0 would start a zero-length timer at the next play.
            putIntPref("key_timer", -1);
            putIntPref("key_count", -1);
            getMusicService().cancelSleepTimer();
            // Blanks the countdown here rather than leaving the last tick's time on screen.
            countView.setText("");
        } else {
            askIfManual(pos, R.array.Timer_arrays, "Minutes", "key_time_manual", new Runnable() {
                @Override
                public void run() {
                    applyTimer(pos);
                }
            });
        }
    }

    private void applyTimer(int pos) {
        putIntPref("key_timer", pos);
        // A timer replaces any repeat count by storing -1 for key_count.
        putIntPref("key_count", -1);
        MusicService service = getMusicService();
        // The tick listener is set after the start, on whatever timer getSleepTimer returns then,
        // so ticks update countView.
        service.startSleepTimer(MusicService.getTimerMillis(pos, this));
        service.getSleepTimer().setTickListener(this);
    }

    /**
     * The last entry of the spinner's array is the manual one: it first asks for a number and
     * saves it under key. Then apply runs.
     */
    private void askIfManual(int pos, int arrayId, String title, String key, Runnable apply) {
        // Example: with five entries, pos 4 asks for a number and pos 0 to 3 apply at once; an
        // array of one entry makes pos 0 manual.
        if (pos == getResources().getStringArray(arrayId).length - 1) {
            askNumber(title, key, apply);
        } else {
            apply.run();
        }
    }

    /**
     * Asks for a number, saves it under key and then runs onSaved.
     */
    private void askNumber(String title, final String key, final Runnable onSaved) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty text or a number beyond int range throws NumberFormatException;
                        // the dialog closes with nothing saved and apply not run, as with Cancel.
                        try {
                            // Saved before onSaved runs, so anything it reads under key sees the
                            // new number.
                            putIntPref(key, Integer.parseInt(input.getText().toString()));
                        } catch (NumberFormatException e) {
                            return;
                        }
                        onSaved.run();
                        // Runs after onSaved so an open settings screen shows what it just wrote.
                        refreshSettings();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void refreshSettings() {
        SettingsFragment settings = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // The container may hold no fragment, and getView() is null before the view is created or
        // after it is destroyed; refresh is skipped then.
        if (settings != null && settings.getView() != null) {
            settings.refresh();
        }
    }

    @Override
    public void onAlarmClick() {
        // Shown through the platform fragment manager, not the support one, under the tag "alarm".
        new AlarmDialog().show(getFragmentManager(), "alarm");
    }

    @Override
    public void onRingToneClick() {
        // trackIndex picks the same position from trackSounds and tracks_arrays, so both arrays
        // have to keep one order.
        int track = getMusicService().trackIndex;
        Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + ImageResources.trackSounds[track]);
        try {
            // Setting the system default ringtone can throw SecurityException when the app may not
            // change system settings; the user gets a toast instead of a crash.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, sound);
            showToast(getResources().getStringArray(R.array.tracks_arrays)[track] + " is now your ring tone");
        } catch (SecurityException e) {
            showToast("Could not set the ring tone");
        }
    }
}

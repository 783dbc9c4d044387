/*
 * Drives the main screen and its Options screen through Robolectric as a user would, tapping views
 * and then checking what the screen shows, the state of the bound music service and the default
 * shared preferences. Each test starts from Host.open() and calls host.advance before its checks,
 * because clicks, spinner choices and dialog answers act through the service rather than at once.
 * The helpers are used in order: choose opens Options only when the wanted spinner is not yet on
 * screen, sets a position and returns the fragment in R.id.container, and answer then fills in and
 * confirms the newest dialog.
 */
package god;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.widget.ImageButton;

import com.pricefull.lordganeshamantra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import god.player.LocalPlayer;
import god.settings.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Returns the drawable resource id that the ImageButton's current image was made from, so a
     * test can tell the play icon from the pause icon.
     */
    private static int icon(GodActivity activity, int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playButtonPlaysAndPauses() {
        Host host = Host.open();
        GodActivity activity = host.activity();
        // The first tap on play starts playback and switches the button to the pause icon; the
        // second tap on the same button pauses and brings back the play icon.
        activity.findViewById(R.id.play).performClick();
        host.advance(100);
        assertTrue(host.service.getPlayback().isPlaying());
        assertEquals(R.drawable.ic_action_pause, icon(activity, R.id.play));

        activity.findViewById(R.id.play).performClick();
        host.advance(100);
        assertTrue(host.service.getPlayback().isPaused());
        assertEquals(R.drawable.ic_action_play, icon(activity, R.id.play));
    }

    @Test
    public void playTappedAgainBeforeTheTrackIsReadyStillPlays() {
        Host host = Host.open();
        // Every media source reports a duration of Host.SOUND_MS and a 500 ms preparation delay,
        // so the second tap at 10 ms lands while the track is still preparing. After 600 ms more,
        // playback must be running rather than toggled off.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.SOUND_MS, 500));
        host.activity().findViewById(R.id.play).performClick();
        host.advance(10);
        host.activity().findViewById(R.id.play).performClick();
        host.advance(600);
        assertTrue(host.service.getPlayback().isPlaying());
    }

    @Test
    public void nextTwiceSavesAndShowsTheTrack() throws Exception {
        Host host = Host.open();
        GodActivity activity = host.activity();
        // Starting from track index 0, two taps land on index 2. That index is saved under
        // key_last_played, and the session metadata read through a MediaControllerCompat carries
        // the third title.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        host.advance(100);
        assertEquals(2, prefs(host).getInt("key_last_played", -1));
        MediaControllerCompat controller = new MediaControllerCompat(host.app, host.service.getSessionToken());
        assertEquals("Mantra 3", controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertTrue(host.service.getPlayback().isPlaying());
    }

    private static SharedPreferences prefs(Host host) {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private static String shown(Host host) {
        return ((TextView) host.activity().findViewById(R.id.count)).getText().toString();
    }

    /** Opens Options and picks a spinner position there, as a person does. */
    private static SettingsFragment choose(Host host, int spinnerId, int position) {
        // Options is opened only when the spinner is missing, so several choose calls in one test
        // reuse the open Options screen instead of tapping the options button again.
        if (host.activity().findViewById(spinnerId) == null) {
            host.activity().findViewById(R.id.options).performClick();
            host.advance(100);
        }
        ((Spinner) host.activity().findViewById(spinnerId)).setSelection(position);
        host.advance(100);
        // The fragment in R.id.container after the choice is returned so that callers can read its
        // labels and other spinners.
        return (SettingsFragment) host.activity().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Searches the view tree depth first and returns the first EditText found, or null if there is
     * none. A view that is itself an EditText is returned at once, and the loop condition stops
     * immediately on views that are not groups.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Types a number into the manual-value dialog and confirms it. */
    private static void answer(Host host, String number) {
        // The manual-value dialog is taken to be the latest dialog shown, so answer must directly
        // follow the choose call that opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(number);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.advance(100);
    }

    @Test
    public void tracksWrapAroundAndTheLastOneIsRestored() {
        Host host = Host.open();
        // There are six tracks, 0 to 5: previous from 0 wraps to 5, and next from 5 wraps back to
        // 0.
        host.activity().findViewById(R.id.previous).performClick();
        host.advance(100);
        assertEquals(5, host.service.trackIndex);
        host.activity().findViewById(R.id.next).performClick();
        host.advance(100);
        assertEquals(0, host.service.trackIndex);
        host.activity().findViewById(R.id.previous).performClick();
        host.advance(100);
        // Host.service() gives a fresh host here, and its trackIndex of 5 shows that the last
        // track played was restored.
        assertEquals(5, Host.service().service.trackIndex);
    }

    @Test
    public void trackSpinnerSeeksToThatTrack() {
        Host host = Host.open();
        // Position 4 in the tracks spinner maps straight to track index 4, which is saved and
        // starts playing.
        choose(host, R.id.tracksspin, 4);
        assertEquals(4, host.service.trackIndex);
        assertEquals(4, prefs(host).getInt("key_last_played", -1));
        assertTrue(host.service.getPlayback().isPlaying());
    }

    @Test
    public void optionsKeepATrackChangedWhileAwayWhenAnotherSettingChanges() throws Exception {
        Host host = Host.open();
        host.activity().findViewById(R.id.options).performClick();
        host.advance(100);
        // While Options is open, the screen is paused and stopped, and the session skips to the
        // next track. After the screen resumes, changing the repeat spinner must leave the tracks
        // spinner on the new track, position 1, and not on the one shown before.
        host.screen.pause().stop();
        new MediaControllerCompat(host.app, host.service.getSessionToken()).getTransportControls().skipToNext();
        host.screen.start().resume();
        host.pump();
        SettingsFragment options = choose(host, R.id.replayspin, 1);
        assertEquals(1, ((Spinner) options.getView().findViewById(R.id.tracksspin)).getSelectedItemPosition());
    }

    @Test
    public void backgroundSoundLoopsUntilPaused() {
        Host host = Host.open();
        // Position 2 of the background spinner sets bgPosition to 2 and shows bg_pause. After five
        // sound lengths the background sound is still playing, which shows that it loops.
        choose(host, R.id.bgmusicspin, 2);
        assertEquals(2, host.service.bgPosition);
        LocalPlayer player = (LocalPlayer) host.service.getPlayback();
        assertTrue(host.activity().findViewById(R.id.bg_pause).isShown());
        host.advance(5 * Host.SOUND_MS);
        assertTrue(backgroundPlaying(player));
        // Seeking to another background sound must release the previous MediaPlayer, so its shadow
        // state becomes END.
        android.media.MediaPlayer before = music(player).getMainPlayer();
        player.seekTo(ImageResources.backgroundSounds[3]);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());

        // Tapping bg_pause resets bgPosition to 0 and stops the background sound.
        host.activity().findViewById(R.id.bg_pause).performClick();
        host.advance(100);
        assertEquals(0, host.service.bgPosition);
        assertFalse(backgroundPlaying(player));
    }

    /**
     * Reads LocalPlayer's private backgroundMusic field by reflection, so this helper breaks if
     * that field is renamed.
     */
    private static god.player.BackgroundMusicPlayer music(LocalPlayer player) {
        return org.robolectric.util.ReflectionHelpers.getField(player, "backgroundMusic");
    }

    private static boolean backgroundPlaying(LocalPlayer player) {
        return music(player).isPlaying();
    }

    @Test
    public void repeatCountStopsPlaybackAtItsLimit() {
        Host host = Host.open();
        // Choosing repeat position 1 stores key_count 1 and sets key_timer to -1, so the repeat
        // count and the sleep timer are not both saved.
        choose(host, R.id.replayspin, 1);
        assertEquals(1, prefs(host).getInt("key_count", -1));
        assertEquals(-1, prefs(host).getInt("key_timer", 0));
        // Going back leaves Options, so the play button and the count view are on screen again.
        host.activity().onBackPressed();
        host.activity().findViewById(R.id.play).performClick();
        host.advance(100);
        // After ten sound lengths the counter reads 10 and playback continues. One more length
        // reaches the limit, which stops playback, blanks the counter and restores the play icon.
        host.advance(10 * Host.SOUND_MS);
        assertEquals("10", shown(host));
        assertTrue(host.service.getPlayback().isPlaying());
        host.advance(Host.SOUND_MS);
        assertFalse(host.service.getPlayback().isPlaying());
        assertEquals("", shown(host));
        assertEquals(R.drawable.ic_action_play, icon(host.activity(), R.id.play));
    }

    @Test
    public void sleepTimerShowsTimeLeftAndStopsPlayback() {
        Host host = Host.open();
        host.activity().findViewById(R.id.play).performClick();
        host.advance(100);
        // Timer position 1 stores key_timer 1 and sets key_count to -1. One minute later the
        // counter shows 4:00 or 3:59 depending on rounding at that instant, and about four minutes
        // more stop playback.
        choose(host, R.id.timerspin, 1);
        assertEquals(1, prefs(host).getInt("key_timer", -1));
        assertEquals(-1, prefs(host).getInt("key_count", 0));
        host.advance(60 * 1000);
        assertTrue(shown(host), shown(host).matches("4:00|3:59"));
        assertTrue(host.service.getPlayback().isPlaying());
        host.advance(4 * 60 * 1000 + 500);
        assertFalse(host.service.getPlayback().isPlaying());
    }

    @Test
    public void manualCountAndTimerExcludeEachOther() {
        Host host = Host.open();
        // Repeat position 6 opens the manual-count dialog. The answer 3 is saved as
        // key_count_manual, becomes the service's repeat count and is shown as "3 times".
        SettingsFragment options = choose(host, R.id.replayspin, 6);
        answer(host, "3");
        assertEquals(3, prefs(host).getInt("key_count_manual", -1));
        assertEquals(3, host.service.getRepeatCount());
        assertEquals("3 times", ((TextView) options.getView().findViewById(R.id.manual_count)).getText().toString());

        // Timer position 7 opens the manual-time dialog. The answer 45 is saved as
        // key_time_manual, key_timer keeps 7, key_count is set to -1, and the service holds a
        // sleep timer.
        choose(host, R.id.timerspin, 7);
        answer(host, "45");
        assertEquals(45, prefs(host).getInt("key_time_manual", -1));
        assertEquals(7, prefs(host).getInt("key_timer", -1));
        assertEquals(-1, prefs(host).getInt("key_count", 0));
        assertTrue(host.service.getSleepTimer() != null);
        assertEquals("45 minutes", ((TextView) options.getView().findViewById(R.id.manual_timer)).getText().toString());

        // No timer: nothing is saved that would start a zero-length timer at the next play.
        choose(host, R.id.timerspin, 0);
        assertEquals(-1, prefs(host).getInt("key_timer", 0));
        assertEquals(null, host.service.getSleepTimer());
    }

    @Test
    public void volumeIsCappedAtThreeQuartersOnce() {
        Host host = Host.open();
        // The volume is first set to the stream maximum. Playing must lower it to round(max *
        // 0.75); for a maximum of 15 that gives 11.
        AudioManager audio = (AudioManager) host.app.getSystemService(android.content.Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        host.activity().findViewById(R.id.play).performClick();
        host.advance(100);
        assertEquals(Math.round(max * 0.75f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void focusLossPausesUntilRegainedAndUnpluggedHeadphonesPause() {
        Host host = Host.open();
        host.activity().findViewById(R.id.play).performClick();
        host.advance(100);
        // The listener from the latest audio focus request is called directly: a transient loss
        // pauses playback and a gain resumes it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app.getSystemService(android.content.Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(host.service.getPlayback().isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.service.getPlayback().isPlaying());

        // The noisy-audio broadcast, sent when headphones are unplugged, then pauses playback.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.advance(100);
        assertTrue(host.service.getPlayback().isPaused());
    }

    @Test
    public void idleServiceStopsAfter90SecondsButNotWhilePlayingOrPaused() {
        Host host = Host.open();
        // An idle service is not stopped at 89 seconds but has stopped itself by 91 seconds. A
        // second host that plays for 100 seconds and then stays paused for 100 seconds is not
        // stopped.
        host.advance(89 * 1000);
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        host.advance(2 * 1000);
        assertTrue(shadowOf(host.service).isStoppedBySelf());

        Host playing = Host.open();
        playing.activity().findViewById(R.id.play).performClick();
        playing.advance(100 * 1000);
        playing.activity().findViewById(R.id.play).performClick();
        playing.advance(100 * 1000);
        assertTrue(playing.service.getPlayback().isPaused());
        assertFalse(shadowOf(playing.service).isStoppedBySelf());
    }

    @Test
    public void optionsScreenTakesATapOverTheOptionsButton() {
        Host host = Host.open();
        View options = host.activity().findViewById(R.id.options);
        options.performClick();
        host.advance(100);
        // The centre of the options button is worked out from its position and size, and a down
        // and an up event are sent there while Options is shown. The back stack must still hold
        // one entry, so the Options screen takes the tap instead of the button underneath it.
        float x = options.getX() + options.getWidth() / 2f, y = options.getY() + options.getHeight() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            host.activity().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        host.advance(100);
        assertEquals(1, host.activity().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void keepAliveMovesThePagerEvery90Seconds() {
        Host host = Host.open();
        ViewPager pager = (ViewPager) host.activity().findViewById(R.id.viewpager);
        // The pager is moved to page 2, and 90 seconds later it must be back on page 0.
        pager.setCurrentItem(2);
        host.advance(90 * 1000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void ringToneIsTheCurrentTrack() {
        Host host = Host.open();
        // Spinner position 3 picks the fourth track. Setting the ring tone must make the default
        // ring tone URI point at R.drawable.gan_5 in the app package and must confirm with a toast
        // naming the track.
        choose(host, R.id.tracksspin, 3);
        host.activity().findViewById(R.id.set_ring_tone).performClick();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("android.resource://com.pricefull.lordganeshamantra/" + R.drawable.gan_5, ringtone.toString());
        assertEquals("Mantra 4 is now your ring tone", ShadowToast.getTextOfLatestToast());
    }
}

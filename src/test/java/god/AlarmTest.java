/*
 * Robolectric tests of the alarm through Host: the dialog reached from the settings screen,
 * scheduling in AlarmManager from the stored hour, minute and weekday preferences, ringing by
 * firing the scheduled PendingIntent, dismissal on AlarmActivity, re-arming at boot and the
 * wording of the scheduling message. Before each test all seven weekdays are marked selected, so a
 * test only narrows the days when it needs to. The helpers write preferences directly and call
 * AlarmReceiver.resetAlarm, which skips the dialog and lets a test set an alarm in one step.
 */
package god;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pricefull.lordganeshamantra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import god.service.AlarmReceiver;
import god.service.SampleBootReceiver;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * The shadow exposes the alarms scheduled so far, which the real AlarmManager does not.
     */
    private static ShadowAlarmManager alarms(Host host) {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    private static SharedPreferences prefs(Host host) {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** Options -> set alarm: the alarm dialog's view. */
    private static View alarmDialog(Host host) {
        // Options opens the settings screen; each advance lets the fragment transaction and the
        // dialog's views be created before the next click.
        host.activity().findViewById(R.id.options).performClick();
        host.advance(100);
        host.activity().findViewById(R.id.set_alarm).performClick();
        host.advance(100);
        // AlarmDialog lives in the platform fragment manager under the tag "alarm", where
        // GodActivity.onAlarmClick puts it.
        return ((DialogFragment) host.activity().getFragmentManager().findFragmentByTag("alarm")).getView();
    }

    private static Calendar scheduled(Host host) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms(host).getScheduledAlarms();
        // Exactly one alarm must be scheduled, so a reset that leaves a second alarm behind fails
        // here as well.
        assertEquals(1, scheduled.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.get(0).triggerAtTime);
        return at;
    }

    @Before
    public void everyDaySelected() {
        // The keys DAYS_SELECTED_1 to 7 line up with Calendar.DAY_OF_WEEK, 1 being Sunday and 7
        // Saturday. apply updates the in-memory preferences at once, so the following code reads
        // the new values.
        SharedPreferences.Editor days = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int day = 1; day <= 7; day++) {
            days.putBoolean("DAYS_SELECTED_" + day, true);
        }
        days.apply();
    }

    private static void setAlarm(Host host, int hour, int minute) {
        // Writes the same preferences the dialog would, then schedules without a toast.
        prefs(host).edit().putBoolean("ALARM_ENABLE", true).putInt("START_HOUR_KEY", hour).putInt("START_MINUTE_KEY", minute).apply();
        new AlarmReceiver().resetAlarm(host.app, false);
    }

    /** Sets the alarm for 5:00 and lets it go off. */
    private static void ring(Host host) throws Exception {
        setAlarm(host, 5, 0);
        // Firing the PendingIntent does what AlarmManager does at the trigger time; pump then
        // delivers the service starts it causes.
        alarms(host).getNextScheduledAlarm().operation.send();
        host.pump();
    }

    @Test
    public void doneSchedulesThePickedTime() {
        Host host = Host.open();
        View dialog = alarmDialog(host);
        // Tapping the hours opens a TimePickerDialog; confirming 6:30 is expected to switch the
        // alarm on.
        dialog.findViewById(R.id.alarm_hours).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(6, 30);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.alarm_switch)).isChecked());

        CheckBox repeat = (CheckBox) dialog.findViewById(R.id.alarm_repeat);
        // Ticking repeat shows the weekday list; the advance lets it lay out its rows before the
        // first one, Sunday, is tapped to unselect it.
        repeat.performClick();
        RecyclerView days = (RecyclerView) dialog.findViewById(R.id.weekRecyclerView);
        assertEquals(View.VISIBLE, days.getVisibility());
        host.advance(100);
        days.getChildAt(0).performClick();

        dialog.findViewById(R.id.alarm_done).performClick();
        host.advance(100);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
        assertFalse(prefs(host).getBoolean("DAYS_SELECTED_1", true));
        assertTrue(prefs(host).getBoolean("key_repeat", false));
        Calendar at = scheduled(host);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // With Sunday unselected, 6:30 must fall on another day.
        assertTrue(at.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void dialogShowsEveryControlAtAPhonesWidth() {
        Host host = Host.open();
        prefs(host).edit().putInt("START_HOUR_KEY", 21).putInt("START_MINUTE_KEY", 15).apply();
        View dialog = alarmDialog(host);
        dialog.findViewById(R.id.alarm_repeat).performClick();
        host.advance(100);
        // A stored time of 21:15 still has to fit the hours view on one line.
        assertEquals(1, ((TextView) dialog.findViewById(R.id.alarm_hours)).getLineCount());
        RecyclerView days = (RecyclerView) dialog.findViewById(R.id.weekRecyclerView);
        assertEquals(7, days.getChildCount());
        // All seven day views are laid out and the last one ends inside the list's width.
        assertTrue(days.getChildAt(6).getRight() <= days.getWidth());
        View done = dialog.findViewById(R.id.alarm_done);
        assertTrue(done.getHeight() > 0 && done.getBottom() <= dialog.getHeight());
    }

    @Test
    public void doneWithoutATimeAsksForOneAndSwitchOffCancels() {
        Host host = Host.open();
        View dialog = alarmDialog(host);
        ((SwitchCompat) dialog.findViewById(R.id.alarm_switch)).setChecked(true);
        dialog.findViewById(R.id.alarm_done).performClick();
        // Done with the switch on but no time set only warns; the dialog stays open.
        assertEquals("Please select the time", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShown());

        // An alarm is scheduled so that switching off and Done has something to cancel.
        setAlarm(host, 7, 0);
        ((SwitchCompat) dialog.findViewById(R.id.alarm_switch)).setChecked(false);
        dialog.findViewById(R.id.alarm_done).performClick();
        host.advance(100);
        assertEquals("Alarm canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
    }

    @Test
    public void previewPlaysTheAlarmTrackAndStops() {
        Host host = Host.open();
        View dialog = alarmDialog(host);
        ((android.widget.Spinner) dialog.findViewById(R.id.alarm_tracks)).setSelection(3);
        host.advance(100);
        assertEquals(3, prefs(host).getInt("ALARM_TRACK", -1));
        dialog.findViewById(R.id.alarm_play).performClick();
        assertEquals(R.drawable.ic_action_pause, shadowOf(((android.widget.ImageButton) dialog.findViewById(R.id.alarm_play)).getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.alarm_play).performClick();
        assertEquals(R.drawable.ic_action_play, shadowOf(((android.widget.ImageButton) dialog.findViewById(R.id.alarm_play)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void alarmRingsAndIsDismissedByALongPress() throws Exception {
        Host host = Host.service();
        // With key_repeat set, the next alarm is expected to be scheduled as soon as this one
        // rings, hence one scheduled alarm right after ringing.
        prefs(host).edit().putInt("ALARM_TRACK", 2).putBoolean("key_repeat", true).apply();
        ring(host);
        assertTrue(host.service.getPlayback().isPlaying());
        assertEquals(1, alarms(host).getScheduledAlarms().size());

        // The alarm starts AlarmActivity itself; openStarted builds it from that intent.
        AlarmActivity alarm = (AlarmActivity) host.openStarted();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("Alarm Activity Launch Time"));
        alarm.findViewById(R.id.cancel).performLongClick();
        host.pump();
        // A long press on cancel vibrates for 500 ms, closes the screen and stops playback; the
        // service stops itself only once a further SOUND_MS has passed.
        assertEquals(500, shadowOf((Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(alarm.isFinishing());
        assertFalse(host.service.getPlayback().isPlaying());
        assertFalse(shadowOf(host.service).isStoppedBySelf());
        host.advance(Host.SOUND_MS);
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void alarmScreenDismissesItselfAfter15Minutes() throws Exception {
        Host host = Host.service();
        ring(host);
        AlarmActivity alarm = (AlarmActivity) host.openStarted();
        // 15 min is 900000 ms: at 899000 ms the screen is still open, at 900000 ms it finishes.
        host.advance(15 * 60 * 1000 - 1000);
        assertFalse(alarm.isFinishing());
        host.advance(1000);
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void rotatingTheAlarmScreenKeepsTheAlarmAndADismissedOneStaysQuiet() throws Exception {
        Host host = Host.service();
        ring(host);
        final int[] cancels = {0};
        // Counts every cancel broadcast so rotation and the timeout can be checked for stray ones.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancels[0]++;
            }
        }, new IntentFilter(AlarmActivity.CANCEL_ALARM_ACTION));
        ActivityController<AlarmActivity> screen = Robolectric.buildActivity(AlarmActivity.class).setup();
        // Recreating the screen, as on rotation, must neither send a cancel nor stop the sound.
        screen.recreate();
        host.pump();
        assertEquals(0, cancels[0]);
        assertTrue(host.service.getPlayback().isPlaying());

        screen.get().findViewById(R.id.cancel).performLongClick();
        screen.pause().stop().destroy();
        host.pump();
        // Counts up to and including the dismissal; the 15-minute timeout of the destroyed screen
        // must not add another.
        int sent = cancels[0];
        host.advance(15 * 60 * 1000);
        assertEquals(sent, cancels[0]);
    }

    @Test
    public void bootReArmsTheAlarmWhileOneIsSet() {
        Host host = Host.service();
        ComponentName boot = new ComponentName(host.app, SampleBootReceiver.class);
        PackageManager packages = host.app.getPackageManager();
        setAlarm(host, 5, 0);
        // Setting an alarm enables the boot receiver; cancelling it disables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(boot));
        // A reboot loses the alarm.
        ((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(
                host.app, 99, new Intent(host.app, god.service.AlarmReceiver.class), PendingIntent.FLAG_NO_CREATE));
        // The boot broadcast goes to SampleBootReceiver, which schedules 5:00 once more.
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.pump();
        assertEquals(5, scheduled(host).get(Calendar.HOUR_OF_DAY));

        new AlarmReceiver().cancelAlarm(host.app);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(boot));
    }

    @Test
    public void nextAlarmIsTomorrowOnceTheTimeIsPastAndOnlyOnSelectedDays() {
        Host host = Host.service();
        Calendar now = Calendar.getInstance();
        // The alarm is set to the current hour and minute, which the test expects to land
        // tomorrow.
        setAlarm(host, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), scheduled(host).get(Calendar.DAY_OF_YEAR));

        Calendar later = (Calendar) now.clone();
        later.add(Calendar.DAY_OF_YEAR, 3);
        SharedPreferences.Editor days = prefs(host).edit();
        for (int day = 1; day <= 7; day++) {
            // Only the weekday three days ahead is selected, so the alarm must move to that day.
            days.putBoolean("DAYS_SELECTED_" + day, day == later.get(Calendar.DAY_OF_WEEK));
        }
        days.apply();
        setAlarm(host, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        assertEquals(later.get(Calendar.DAY_OF_YEAR), scheduled(host).get(Calendar.DAY_OF_YEAR));

        prefs(host).edit().putBoolean("DAYS_SELECTED_" + later.get(Calendar.DAY_OF_WEEK), false).apply();
        // With no weekday left, resetAlarm with a toast warns and schedules nothing.
        new AlarmReceiver().resetAlarm(host.app, true);
        assertEquals("No week day selected! Alarm Canceled.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms(host).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmMessageNamesTheLargestUnits() {
        AlarmReceiver receiver = new AlarmReceiver();
        // The 500 ms margin keeps each gap above its whole second while the call runs.
        long now = System.currentTimeMillis() + 500;
        // 90061000 ms is 86400000 (1 day) + 3600000 (1 h) + 60000 (1 min) + 1000 (1 s); once days
        // or hours appear, the seconds are left out. Likewise 3661000 ms is 1 h 1 min 1 s, 125000
        // ms is 2 min 5 s and 30000 ms is 30 s.
        assertEquals("Alarm set for 1 days, 1 hours and 1 minutes from now.", receiver.getAlarmMessage(now + 90061000));
        assertEquals("Alarm set for 1 hours and 1 minutes from now.", receiver.getAlarmMessage(now + 3661000));
        assertEquals("Alarm set for 2 minutes and 5 seconds from now.", receiver.getAlarmMessage(now + 125000));
        assertEquals("Alarm set for 30 seconds from now.", receiver.getAlarmMessage(now + 30000));
    }
}

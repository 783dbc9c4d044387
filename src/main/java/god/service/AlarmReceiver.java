/*
 * Schedules an alarm with AlarmManager on selected weekdays and handles it when it fires.
 * resetAlarm() cancels any pending alarm. When ALARM_ENABLE is set, it computes the next time from
 * the saved hour, minute and weekdays and schedules a broadcast back to this receiver. On
 * delivery, onReceive() reschedules if key_repeat is set, starts MusicService with an alarm
 * command under a wake lock, and shows AlarmActivity. It then listens for that activity's local
 * cancel broadcast, which forwards a cancel command to the service. Scheduling also enables the
 * SampleBootReceiver component, and cancelling disables it.
 */
package god.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import god.AlarmActivity;
import god.MusicService;
import god.utils.LogUtils;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Reassigned by every scheduleAlarm() and cancelAlarm() call; the PendingIntent is matched by
     * request code 99 and the receiver intent, not by these fields.
     */
    private AlarmManager alarmManager;
    private Intent alarmIntent;
    private PendingIntent alarmPendingIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.debug("AlarmReceiver", "Alarm reshudule ="+getPreferences(context).getBoolean("key_repeat", false));
        if (getPreferences(context).getBoolean("key_repeat", false)) {
            resetAlarm(context, false /* showToast */);
        }
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction("com.pricefull.lordganeshamantra.ACTION_CMD");
        serviceIntent.putExtra("CMD_NAME", "CMD_ALARM");
        // Starts the service while holding a wake lock, so the device does not sleep before the
        // alarm command is handled.
        startWakefulService(context, serviceIntent);
        Intent alarmScreen = new Intent(context, AlarmActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context has no activity task to
        // start into.
        alarmScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_FROM_BACKGROUND);
        context.startActivity(alarmScreen);
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
        // it; it unregisters itself after one cancel.
        registerCancelReceiver(context);

    }

    /**
     * Picks the most exact call the API level offers: from API 19 set() may be delayed and
     * batched, and from API 23 only the AllowWhileIdle variant also fires during Doze.
     */
    private void setAlarm(AlarmManager aManager, int alarmId, long alarmTimeMillis, PendingIntent intent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            //Use setExactAndAllowWhileIdle() on API 23+ (Android M+)
            aManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTimeMillis, intent);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                //setExact is used for API 19+ (Android 4.4 KitKat, L, M, ...)
                aManager.setExact(AlarmManager.RTC_WAKEUP, alarmTimeMillis, intent);
            }
            else {
                //set is to be used for Android 4.3 or lower
                aManager.set(AlarmManager.RTC_WAKEUP, alarmTimeMillis, intent);
            }
        }
    }
    private void scheduleAlarm(Context context, Calendar cal) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 99 with FLAG_UPDATE_CURRENT yields the same PendingIntent that
        // cancelAlarm() builds, so a new alarm replaces the old one and cancel finds it.
        alarmPendingIntent =  PendingIntent.getBroadcast(context,
                99,
                alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setAlarm(alarmManager, 0, cal.getTimeInMillis(), alarmPendingIntent);
    }
    public static boolean isDaySelected(SharedPreferences prefs, int dayOfWeek) {
        // The key is DAYS_SELECTED_ plus the Calendar day number; for example, Monday
        // (Calendar.MONDAY is 2) reads DAYS_SELECTED_2.
        return prefs.getBoolean(String.format(Locale.ENGLISH, "%s%d", "DAYS_SELECTED_", dayOfWeek), false);
    }
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AlarmActivity.CANCEL_ALARM_ACTION)) {
                Intent service = new Intent(context, MusicService.class);
                service.setAction("com.pricefull.lordganeshamantra.ACTION_CMD");
                service.putExtra("CMD_NAME", "ALARM_CANCEL");
                context.startService(service);
                unregisterCancelReceiver(context);
            }
        }
    };
    private void registerCancelReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AlarmActivity.CANCEL_ALARM_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelReceiver, filter);
    }
    private boolean isDayEnabled(Context context, int day) {
        return isDaySelected(getPreferences(context), day);
    }
    private void unregisterCancelReceiver(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelReceiver);
    }
    private Calendar computeNextAlarm(Context context) {
        Calendar nextAlarmTime;
        SharedPreferences prefs = getPreferences(context);

        nextAlarmTime = Calendar.getInstance();
        nextAlarmTime.set(Calendar.HOUR_OF_DAY, prefs.getInt("START_HOUR_KEY", 8));
        nextAlarmTime.set(Calendar.MINUTE, prefs.getInt("START_MINUTE_KEY", 0));
        nextAlarmTime.set(Calendar.SECOND, 0);
        // A time less than 10 s ahead counts as passed and moves to the next day; for example, at
        // 09:00 with a start of 08:00 the search begins tomorrow at 08:00.
        if (nextAlarmTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis() + 10*1000) {
            nextAlarmTime.add(Calendar.DAY_OF_YEAR, 1);
        }
        int count = 0;
        // Checks the start day and the six days after it, covering each weekday once, and returns
        // null after the seventh step if none is selected.
        while (true) {
            if (isDayEnabled(context, nextAlarmTime.get(Calendar.DAY_OF_WEEK))) {
                break;
            }
            nextAlarmTime.add(Calendar.DAY_OF_YEAR, 1);
            if (++count >= 7) {
                return null;
            }

        }
        return nextAlarmTime;
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    public String getAlarmMessage(long alarmTimeFromNowMillis) {
        Calendar now = Calendar.getInstance();
        // The argument is an absolute time; the gap from now is split into units. For example,
        // 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second, shown as "1 days, 1 hours and
        // 1 minutes".
        long timeMillis = alarmTimeFromNowMillis - now.getTimeInMillis();
        long days = timeMillis / (1000*60*60*24);
        long hours = (timeMillis / (1000*60*60)) - (days*24);
        long minutes = (timeMillis / (1000*60)) - (days*24*60) - (hours*60);
        long seconds = (timeMillis / 1000) - (days*24*60*60) - (hours*60*60) - (minutes*60);

        String alarmSetFor = "Alarm set for ";
        if (days > 0) {
            return alarmSetFor + String.format(Locale.ENGLISH, "%d days, %d hours and %d minutes", days, hours, minutes) + " from now.";
        } else if (hours > 0) {
            return alarmSetFor + String.format(Locale.ENGLISH, "%d hours and %d minutes", hours, minutes) + " from now.";
        } else if (minutes > 0) {
            return alarmSetFor + String.format(Locale.ENGLISH, "%d minutes and %d seconds", minutes, seconds) + " from now.";
        } else {
            return alarmSetFor + String.format(Locale.ENGLISH, "%d seconds", seconds) + " from now.";
        }
    }

    public void cancelAlarm(Context context) {
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmIntent = new Intent(context, AlarmReceiver.class);
        // Uses request code 99 and the same intent as scheduleAlarm(); flags do not take part in
        // matching, so cancel() removes the scheduled alarm.
        alarmPendingIntent =  PendingIntent.getBroadcast(context,
                99,
                alarmIntent, 0);

        if (alarmManager != null) {
            alarmManager.cancel(alarmPendingIntent);
        }
        setReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
    public void setReceiverState(Context context, int state) {
        ComponentName receiverName = new ComponentName(context, SampleBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP applies the component change without killing the app process.
        pm.setComponentEnabledSetting(receiverName, state, PackageManager.DONT_KILL_APP);
    }

    public void resetAlarm(Context context, boolean showToast) {
        // Always cancels first, so a settings change or a disabled alarm leaves no earlier alarm
        // pending.
        cancelAlarm(context);
        String alarmSet;
        if (getPreferences(context).getBoolean("ALARM_ENABLE", false)) {
            Calendar cal = computeNextAlarm(context);
            if (cal == null) {
                alarmSet = "No week day selected! Alarm Canceled.";
            } else {
                scheduleAlarm(context, cal);
                alarmSet = getAlarmMessage(cal.getTimeInMillis());
                setReceiverState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
            }
        } else {
            alarmSet = "Alarm Canceled.";
        }

        Log.d("AlarmReceiver", alarmSet);
        if (showToast) {
            Toast.makeText(context, alarmSet, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * A dialog where the user sets an alarm time, picks and previews the alarm track, chooses repeat
 * and weekdays, and turns the alarm on or off. Every setting lives in the default
 * SharedPreferences under fixed string keys. onViewCreated and onActivityCreated fill the views
 * from those keys, and saveAndClose writes them back before asking an AlarmReceiver to reset or
 * cancel the alarm. A newly picked time is held in startHour and startMinute and saved only when
 * the dialog is saved and closed. One MediaPlayer preview is kept at a time and is released on
 * completion, on pause, and before another track starts.
 */
package god.e;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pricefull.lordganeshamantra.R;

import god.ImageResources;
import god.service.AlarmReceiver;
import god.ui.WeekAdapter;
import god.utils.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlarmDialog extends DialogFragment implements View.OnClickListener {


    private CheckBox repeatCheckBox;

    private AlarmReceiver alarmReceiver;

    private Button doneButton;

    private Spinner trackSpinner;

    private ImageButton playButton;

    private MediaPlayer mediaPlayer;

    private TextView hoursText;

    /**
     * There are seven labels, starting with Sunday. Their count sets how many DAYS_SELECTED_ keys
     * are loaded.
     */
    private String[] dayLabels = new String[]{"S", "M", "T", "W", "T", "F", "S"};

    private WeekAdapter adapter;

    private SwitchCompat alarmSwitch;

    private RecyclerView daysRecycler;

    /**
     * Stays -1 until a time is picked in this dialog. saveAndClose uses -1 to tell a new time from
     * an already saved one.
     */
    private int startHour = -1;

    private int startMinute = -1;

    /**
     * Turns a 24-hour hour and minute into display text. It returns "00:00" if parsing fails.
     */
    private String formatTime(int hour, int minute) {
        String time = "00:00";
        Date datetime = null;
        try {
            // The parse is lenient by default, so an hour above 11 rolls over instead of failing.
            // For example, "14:5" becomes 14:05 and displays as "14:05" or "02:05 PM".
            datetime = new SimpleDateFormat("K:mm", Locale.ENGLISH).parse(hour + ":" + minute);
            if (DateFormat.is24HourFormat(getActivity())) {
                SimpleDateFormat date = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                time = date.format(datetime);
            } else {
                SimpleDateFormat date = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                time = date.format(datetime);
            }
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Any running preview is released first, so only one plays at a time. trackId must be a valid
     * index into ImageResources.trackSounds.
     */
    private void playTrack(int trackId) {
        try {
            stopTrack();
            playButton.setImageResource(R.drawable.ic_action_pause);
            mediaPlayer = MediaPlayer.create(getActivity(), ImageResources.trackSounds[trackId]);
            // On completion the player is released and set to null, so the next play click in
            // onClick starts a fresh preview.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopTrack();
                }
            });
            mediaPlayer.start();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keys are numbered from 1. Index 0 (Sunday) is stored as DAYS_SELECTED_1, and each value is
     * applied on its own.
     */
    private void saveDaySelection(List<Boolean> daySelection) {
        for (int i = 0; i < daySelection.size(); i++) {
            getPrefs().edit().putBoolean(String.format(Locale.ENGLISH, "%s%d", "DAYS_SELECTED_", i + 1), daySelection.get(i)).apply();
        }
    }

    /**
     * GONE removes the week row from the layout, not just from view, when repeat is off.
     */
    private void setDaysVisible(boolean show) {
        if (show) {
            daysRecycler.setVisibility(View.VISIBLE);
        } else {
            daysRecycler.setVisibility(View.GONE);
        }
    }

    private boolean isAlarmEnabled() {
        return getPrefs().getBoolean("ALARM_ENABLE", false);
    }

    /**
     * Falls back to "00:00 AM" when no time is saved, since both keys default to -1.
     */
    private String getStartTimeText() {
        int hour = getPrefs().getInt("START_HOUR_KEY", -1);
        int minute = getPrefs().getInt("START_MINUTE_KEY", -1);
        String time = "00:00 AM";
        if (hour != -1 && minute != -1) {
            time = formatTime(hour, minute);
        }
        return time;
    }

    /**
     * Days with no saved value default to selected, so a first-time user starts with all seven
     * days on.
     */
    private List<Boolean> loadDaySelection() {
        List<Boolean> daySelection = new ArrayList<>();
        for (int i = 0; i < dayLabels.length; i++) {
            boolean selected = getPrefs().getBoolean(String.format(Locale.ENGLISH, "%s%d", "DAYS_SELECTED_", i + 1), true);
            daySelection.add(selected);
        }
        return daySelection;
    }

    /**
     * Saves and closes the dialog, or shows a toast and stays open when the alarm is enabled but
     * no time exists anywhere.
     */
    private void saveAndClose() {
        // The repeat flag and the enable flag are written before the branches, so they are saved
        // whichever branch runs.
        getPrefs().edit().putBoolean("key_repeat", repeatCheckBox.isChecked()).apply();

        SharedPreferences.Editor editor = getPrefs().edit();
        boolean enable = alarmSwitch.isChecked();
        editor.putBoolean("ALARM_ENABLE", enable);
        editor.apply();


        // A time picked in this session takes priority. The time and days are saved and the alarm
        // is rescheduled.
        if (startHour != -1 && startMinute != -1 && getView() != null) {
            editor = getPrefs().edit();
            editor.putBoolean("ALARM_ENABLE", alarmSwitch.isChecked());
            editor.putInt("START_HOUR_KEY", startHour);
            editor.putInt("START_MINUTE_KEY", startMinute);
            saveDaySelection(adapter.getSelectedDays());
            editor.apply();
            // apply() updates the in-memory preferences immediately. The values written above can
            // therefore be read through the same preferences as soon as resetAlarm runs.
            alarmReceiver.resetAlarm(getActivity(), true);
            dismiss();
        } else if (alarmSwitch.isChecked()) {

            // With the switch on but no new pick, the saved hour decides. If one exists, the days
            // are saved and the alarm is reset. Otherwise the user is asked for a time.
            if (getPrefs().getInt("START_HOUR_KEY", -1) != -1) {

                saveDaySelection(adapter.getSelectedDays());

                alarmReceiver.resetAlarm(getActivity(), true);

                dismiss();

            } else {
                ToastUtils.show(getActivity(), "Please select the time", Toast.LENGTH_SHORT);
            }
        } else if (!alarmSwitch.isChecked()) {
            // Turning the switch off with no new time cancels the scheduled alarm.
            alarmReceiver.cancelAlarm(getActivity());
            ToastUtils.show(getActivity(), "Alarm canceled", Toast.LENGTH_SHORT);

            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Resets the button icon even when no player exists, so playTrack and onPause can call it
     * without checking first.
     */
    private void stopTrack() {
        playButton.setImageResource(R.drawable.ic_action_play);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Opens the picker on the saved time if there is one, otherwise on the current time. Only the
     * hour is checked, because both values are saved together.
     */
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();

        int hour = getPrefs().getInt("START_HOUR_KEY", -1);
        int minute = getPrefs().getInt("START_MINUTE_KEY", -1);
        if (hour == -1) {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                // The picked time is kept in fields, not preferences, until saveAndClose.
                // Cancelling the dialog discards it.
                startHour = hourOfDay;
                startMinute = minuteOfHour;
                hoursText.setText(formatTime(hourOfDay, minuteOfHour));

                // Picking a time switches the alarm on, which saveAndClose then stores.
                alarmSwitch.setChecked(true);
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.show();
    }

    /**
     * Requires an attached activity, so it must not be called after the fragment is detached.
     */
    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, which has already found daysRecycler, so the adapter can be
        // attached here.
        adapter = new WeekAdapter(getActivity(), dayLabels, loadDaySelection());
        daysRecycler.setAdapter(adapter);
        trackSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The chosen track is saved as soon as it is selected. If a preview is playing, it
                // switches to the new track. Otherwise nothing plays.
                getPrefs().edit().putInt("ALARM_TRACK", position).apply();
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        playTrack(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Restores the saved track index, with the first track as the default.
        trackSpinner.setSelection(getPrefs().getInt("ALARM_TRACK", 0));

        playButton.setOnClickListener(this);
    }

    /**
     * Handles the time text, play button and Done button. A non-null mediaPlayer means a preview
     * is active, so the play button toggles it off.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.alarm_hours:
                showTimePicker();
                break;

            case R.id.alarm_play:
                if (mediaPlayer != null) {
                    stopTrack();
                } else {
                    playTrack(getPrefs().getInt("ALARM_TRACK", 0));
                }
                break;

            case R.id.alarm_done:
                saveAndClose();
                break;

        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // This AlarmReceiver is never registered here. It is used only for its resetAlarm and
        // cancelAlarm calls.
        alarmReceiver = new AlarmReceiver();
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alarm_week_layout, container);
    }

    /**
     * Stops and releases any preview when the dialog leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopTrack();
    }

    /**
     * Finds the views, sets the click listeners and fills the controls from saved preferences.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        daysRecycler = (RecyclerView) view.findViewById(R.id.weekRecyclerView);
        alarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_switch);
        hoursText = (TextView) view.findViewById(R.id.alarm_hours);
        playButton = (ImageButton) view.findViewById(R.id.alarm_play);
        trackSpinner = (Spinner) view.findViewById(R.id.alarm_tracks);
        doneButton = (Button) view.findViewById(R.id.alarm_done);
        repeatCheckBox = (CheckBox) view.findViewById(R.id.alarm_repeat);

        doneButton.setOnClickListener(this);
        hoursText.setOnClickListener(this);

        // A horizontal layout shows the seven day cells in one row.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        daysRecycler.setLayoutManager(llm);


        hoursText.setText(getStartTimeText());
        alarmSwitch.setChecked(isAlarmEnabled());

        // The listener is cleared while the saved value is restored, and the visibility is set
        // directly. Only later changes by the user go through the handler.
        repeatCheckBox.setOnCheckedChangeListener(null);
        boolean repeat = getPrefs().getBoolean("key_repeat", false);
        repeatCheckBox.setChecked(repeat);
        setDaysVisible(repeat);
        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setDaysVisible(isChecked);
            }
        });


    }
}

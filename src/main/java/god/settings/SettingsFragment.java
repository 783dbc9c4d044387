/*
 * Options screen with four spinners: background music, track, replay count and timer. Their
 * positions are kept in the selections array at indexes 0 to 3. The host activity must implement
 * SettingsCallbacks, is cast in onAttach, and receives each choice the user makes. Selections come
 * from the GodActivity's MusicService and the "key_count"/"key_timer" preferences in onCreate and
 * refresh, and onViewCreated then builds the spinners from them. Replay and timer exclude each
 * other: choosing one resets the other to 0. When a spinner's last entry is chosen, the spinner is
 * hidden and a text view shows its value instead.
 */
package god.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.pricefull.lordganeshamantra.R;

import god.GodActivity;
import god.MusicService;

import java.util.concurrent.TimeUnit;

public class SettingsFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener {
    private SettingsCallbacks listener;

    /**
     * Index 0 is background music, 1 is track, 2 is replay count and 3 is timer.
     */
    private int[] selections = {0, 0, 0, 0};
    private Spinner bgMusicSpinner, tracksSpinner, replaySpinner, timerSpinner;
    private TextView manualTimerView, manualCountView;
    /**
     * The attached host, used both for resources and preferences and as the callbacks target.
     */
    private Context context;

    private void resetBgMusic() {
        // Position 0 is the value at which updateBgPauseVisibility hides the pause button again.
        bgMusicSpinner.setSelection(0);
    }

    /**
     * Example: with key_count=3 and key_timer=2, the result is {bg, track, 3, 0}, because count
     * wins. Outside a GodActivity, or after any exception, the unfilled entries stay 0.
     */
    private int[] loadSelections() {
        int selections[] = {0, 0, 0, 0};
        try {
            if (context instanceof GodActivity) {
                GodActivity god = (GodActivity) context;
                selections[0] = god.getMusicService().bgPosition;
                selections[1] = god.getMusicService().trackIndex;
                // A stored count is preferred; the timer is read only when no count is saved (-1).
                if (getIntPref("key_count") != -1)
                    selections[2] = getIntPref("key_count");
                else if (getIntPref("key_timer") != -1)
                    selections[3] = getIntPref("key_timer");
                else {
                    selections[2] = 0;
                    selections[3] = 0;
                }
            }
        } catch (Exception ex) {
        }
        return selections;

    }

    private void updateManualVisibility() {
        // update manual timer visibility
        int timerPosition = timerSpinner.getAdapter().getCount() - 1;
        // Example: a 5-entry timer array with position 4 selected hides the spinner and shows the
        // value text in its place.
        if (timerSpinner.getSelectedItemPosition() == timerPosition) {
            timerSpinner.setVisibility(View.GONE);

            int timerValue = MusicService.getTimerMillis
                    (timerSpinner.getSelectedItemPosition(), getActivity());
            String timerText;
            if (timerValue != -1) {
                // For example, 900000 ms becomes "15 minutes"; toMinutes drops any leftover
                // seconds.
                timerText = TimeUnit.MILLISECONDS.toMinutes(timerValue) + " minutes";
            } else
                timerText = "Manual";

            manualTimerView.setText(timerText.trim());
            manualTimerView.setVisibility(View.VISIBLE);

        } else {
            manualTimerView.setVisibility(View.GONE);
            manualTimerView.setText("");

            timerSpinner.setVisibility(View.VISIBLE);
        }

        // update manual count visibility
        int countPosition = replaySpinner.getAdapter().getCount() - 1;
        // Same swap for replay: the last entry hides the spinner and shows the count text.
        if (replaySpinner.getSelectedItemPosition() == countPosition) {
            replaySpinner.setVisibility(View.GONE);

            int repeatCount = MusicService.getRepeatOption
                    (replaySpinner.getSelectedItemPosition(), getActivity());

            String loop;
            if (repeatCount != -1) {
                // For example, a repeat count of 108 shows "108 times"; -1 shows "Manual".
                loop = repeatCount + " times";
            } else
                loop = "Manual";
            manualCountView.setText(loop.trim());
            manualCountView.setVisibility(View.VISIBLE);
        } else {
            manualCountView.setVisibility(View.GONE);
            manualCountView.setText("");
            replaySpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * pos[i] is applied to spinners[i], so pos needs at least as many entries as there are
     * spinners.
     */
    private void restoreSpinners(int[] pos, Spinner... spinners) {
        for (int i = 0; i < spinners.length; i++) {
            Spinner spinner = spinners[i];
            // The listener is cleared around setSelection so that this fragment is not set as the
            // listener at the moment of the call.
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(pos[i], false);
            spinner.setOnItemSelectedListener(this);
        }
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns -1 for a missing key or a failed read, which loadSelections reads as "not set".
     */
    private int getIntPref(String key) {
        int value = -1;
        try {
            value = getPrefs().getInt(key, -1);
        } catch (Exception ex) {
        }
        return value;
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private void bindViews(View v) {
        manualTimerView = (TextView) v.findViewById(R.id.manual_timer);
        manualCountView = (TextView) v.findViewById(R.id.manual_count);
    }

    /**
     * Uses context, so it is valid only after onAttach has run.
     */
    private ArrayAdapter<CharSequence> createAdapter(int arrayId) {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource
                (context, arrayId, R.layout.settings_spinner_tv);
        adapter.setDropDownViewResource(android.R.layout.
                simple_spinner_dropdown_item);
        return adapter;
    }

    private void updateBgPauseVisibility(View v) {
        // getView() is null before the view is created or after it is destroyed, and in that case
        // nothing is changed.
        if (v == null)
            return;
        View pause = v.findViewById(R.id.bg_pause);
        // The pause control is shown only when a non-zero background track is selected.
        int visibility = selections[0] == 0 ?
                View.INVISIBLE : View.VISIBLE;
        pause.setVisibility(visibility);
    }

    private void setClickListeners(View v) {
        v.findViewById(R.id.settings_bg_music).setOnClickListener(this);
        v.findViewById(R.id.settings_tracks).setOnClickListener(this);
        v.findViewById(R.id.settings_counter).setOnClickListener(this);
        v.findViewById(R.id.settings_timer).setOnClickListener(this);
        v.findViewById(R.id.bg_pause).setOnClickListener(this);
        v.findViewById(R.id.set_alarm).setOnClickListener(this);
        v.findViewById(R.id.set_ring_tone).setOnClickListener(this);
    }

    private void setupToolbar(View v) {
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle("Options");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation is handed to the host activity.
                getActivity().onBackPressed();
            }
        });
    }

    private void setupSpinners(final View v) {
        bgMusicSpinner = (Spinner) v.findViewById(R.id.bgmusicspin);
        tracksSpinner = (Spinner) v.findViewById(R.id.tracksspin);
        replaySpinner = (Spinner) v.findViewById(R.id.replayspin);
        timerSpinner = (Spinner) v.findViewById(R.id.timerspin);

        bgMusicSpinner.setAdapter(createAdapter(R.array.bgmusic_arrays));
        tracksSpinner.setAdapter(createAdapter(R.array.tracks_arrays));
        replaySpinner.setAdapter(createAdapter(R.array.Replay_arrays));
        timerSpinner.setAdapter(createAdapter(R.array.Timer_arrays));

        // Initial positions are set without animation, before any selection listener is attached.
        bgMusicSpinner.setSelection(selections[0], false);
        tracksSpinner.setSelection(selections[1], false);
        replaySpinner.setSelection(selections[2], false);
        timerSpinner.setSelection(selections[3], false);

        // Listeners are attached in a Runnable posted to the view's queue, so they are set after
        // the current setup call returns, not during the setSelection calls above.
        timerSpinner.post(new Runnable() {
            @Override
            public void run() {
                bgMusicSpinner.setOnItemSelectedListener(SettingsFragment.this);
                tracksSpinner.setOnItemSelectedListener(SettingsFragment.this);
                replaySpinner.setOnItemSelectedListener(SettingsFragment.this);
                timerSpinner.setOnItemSelectedListener(SettingsFragment.this);
            }
        });
        // This reads manualTimerView and manualCountView, so bindViews must run before
        // setupSpinners.
        updateManualVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Needs the spinners, so call it only once the view has been created.
     */
    public void refresh() {
        // update UI with loaded values
        selections = loadSelections();
        applySelections(selections);
        updateManualVisibility();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException if the host does not implement SettingsCallbacks.
        listener = (SettingsCallbacks) this.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view exists, so setupSpinners starts from these values.
        selections = loadSelections();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the views must be bound before spinner setup, and selections must be set
        // before the pause visibility is read.
        bindViews(view);
        setupSpinners(view);
        setupToolbar(view);
        setClickListeners(view);
        updateBgPauseVisibility(view);
    }

    public void applySelections(int[] selections) {
        restoreSpinners(selections, bgMusicSpinner,
                tracksSpinner, replaySpinner, timerSpinner);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_bg_music:
                // Tapping a whole row opens the matching spinner's dropdown.
                bgMusicSpinner.performClick();
                break;
            case R.id.settings_tracks:
                tracksSpinner.performClick();
                break;
            case R.id.settings_counter:
                replaySpinner.performClick();
                break;
            case R.id.settings_timer:
                timerSpinner.performClick();
                break;
            case R.id.bg_pause:
                // Resetting to position 0 hides the pause control once that selection is reported.
                resetBgMusic();
                break;
            case R.id.set_alarm:
                listener.onAlarmClick();
                break;
            case R.id.set_ring_tone:
                listener.onRingToneClick();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.bgmusicspin:
                selections[0] = position;
                listener.onBgMusicChanged(position);
                updateBgPauseVisibility(getView());
                break;
            case R.id.tracksspin:
                selections[1] = position;
                listener.onTrackChanged(position);
                break;
            case R.id.replayspin:
                // Example: with the timer at 2, choosing replay 3 gives {.., 3, 0}.
                selections[3] = 0;
                selections[2] = position;
                listener.onReplayChanged(position);
                break;
            case R.id.timerspin:
                selections[2] = 0;
                selections[3] = position;
                listener.onTimerChanged(position);
                break;
        }
        // Reapplying the whole array moves the zeroed partner spinner back to position 0 on
        // screen.
        applySelections(selections);
        updateManualVisibility();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Implemented by the host activity, which receives each spinner position and the alarm and
     * ringtone taps.
     */
    public interface SettingsCallbacks {
        void onBgMusicChanged(int pos);

        void onTrackChanged(int pos);

        void onReplayChanged(int pos);

        void onTimerChanged(int pos);

        void onRingToneClick();

        void onAlarmClick();
    }
}

/*
 * Shows a full-screen alarm screen that displays a background image, logs its launch time to
 * Firebase Analytics, and wakes the device and shows itself over the lock screen. A long press on
 * the shaking cancel button, a 15-minute timeout, or the activity being destroyed each end in
 * cancelAlarm. cancelAlarm vibrates, sends a local CANCEL_ALARM_ACTION broadcast and finishes. The
 * cancelled flag keeps onDestroy from cancelling again after cancelAlarm has already run.
 */
package god;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pricefull.lordganeshamantra.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AlarmActivity extends AppCompatActivity {

    /**
     * Action of the local broadcast sent by cancelAlarm; only receivers registered with
     * LocalBroadcastManager for this action hear the cancel.
     */
    public static String CANCEL_ALARM_ACTION = "CANCEL_ALARM_EVENT";
    private FirebaseAnalytics analytics;
    private final Handler handler = new Handler();
    /**
     * Set by cancelAlarm so that onDestroy, reached through finish(), does not cancel a second
     * time.
     */
    private boolean cancelled;

    private void cancelAlarm() {
        cancelled = true;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        vibrator.vibrate(500);

        Intent cancelIntent = new Intent(CANCEL_ALARM_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(cancelIntent);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Picasso.with(imageView.getContext()).load(R.drawable.bgimg_01).into(imageView);
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        // The time stamp is formatted in English whatever the device locale, with a 12-hour hour
        // and an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a, EEE, d MMM yyyy", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        String time_stamp = dateFormat.format(calendar.getTime());
        params.putString("Time", time_stamp);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent("Alarm Activity Launch Time", params);

        Window window = getWindow();
        // Together these flags keep the screen on, turn it on when the window appears, and let the
        // window show above the keyguard and dismiss it.
        window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON |
                LayoutParams.FLAG_DISMISS_KEYGUARD |
                LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                LayoutParams.FLAG_TURN_SCREEN_ON);
        window.clearFlags(LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        ImageButton cancel = (ImageButton) findViewById(R.id.cancel);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_animation);
        assert cancel != null;
        cancel.startAnimation(animation);
        cancel.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                cancelAlarm();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        // Auto-cancels after 15 * 60 * 1000 = 900,000 ms if the user does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelAlarm();
            }
        }, 15 * 60 * 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending timeout so it cannot run cancelAlarm after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        // A closed screen cancels the alarm unless cancelAlarm() already has, or a configuration
        // change is only recreating it.
        if (!cancelled && !isChangingConfigurations()) {
            cancelAlarm();
        }
    }
}

/*
 * Ties each subclass's visible lifetime to MusicService and to local broadcasts. onStart starts
 * and binds the service and onStop unbinds it. Once connected, the service's session token goes to
 * onMediaStateChanged, and then onServiceReady is called. Between onResume and onPause, a local
 * receiver routes "NOTIFY_UPDATE_COUNT" and "UPDATE_VP" intents to onRepeatCountChanged and
 * onViewPagerUpdated. It also provides toast helpers that keep at most one toast from this
 * activity on screen, and helpers that read and write the default shared preferences.
 */
package god.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import god.MusicService;
import god.utils.LogUtils;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * True from a successful bindService call until unbind or disconnect; it guards unbindService
     * so that call runs at most once per bind.
     */
    private boolean serviceBound = false;
    /**
     * Set on connect and never cleared, so getMusicService returns null before the first
     * connection and keeps returning the last instance after unbinding.
     */
    private MusicService musicService;
    private Toast toast;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the binder coming from MusicService, which the binding intent
            // names explicitly.
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            musicService = binder.getService();
            serviceBound = true;
            LogUtils.log("BaseActivity", "Service connected");
            // The token is delivered before onServiceReady, so subclasses have the media session
            // when their ready hook runs.
            onMediaStateChanged(musicService.getSessionToken());
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here: onServiceUnbound is not called, and a later onStop
            // skips unbindService.
            serviceBound = false;
        }
    };

    protected abstract void onViewPagerUpdated(int pos);

    protected abstract void onRepeatCountChanged(int count);

    public abstract void onMediaStateChanged(MediaSessionCompat.Token token);

    protected abstract void onServiceReady();

    protected abstract void onServiceUnbound();

    private void bindMusicService() {
        Intent intent = new Intent(this, MusicService.class);
        // Starting the service as well as binding it lets it keep running after onStop unbinds,
        // until something stops it.
        startService(intent);
        // Bound from here on, so an onStop before the connection arrives still unbinds.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void showLongToast(String message) {
        // The previous toast is cancelled so quick successive messages replace each other instead
        // of queuing.
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public void showToast(String message) {
        if (toast != null)
            toast.cancel();
        toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void unbindMusicService() {
        // onServiceUnbound fires only when a bind was actually in place, so repeated onStop calls
        // notify the subclass at most once.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            onServiceUnbound();
        }
    }

    public MusicService getMusicService() {
        return musicService;
    }

    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("NOTIFY_UPDATE_COUNT")) {
                // A missing extra reads as 0, both for the repeat count here and for the page
                // index below.
                int repeatCount = intent.getIntExtra("REPEAT_COUNT",
                        0);
                onRepeatCountChanged(repeatCount);
            } else if (action.equals("UPDATE_VP")) {
                int currentPage = intent.getIntExtra
                        ("UPDATE_VP_VALUE", 0);
                onViewPagerUpdated(currentPage);
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so subclasses get these updates only
     * while in the foreground.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFY_UPDATE_COUNT");
        filter.addAction("UPDATE_VP");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(updateReceiver, filter);
    }

    private void unregisterUpdateReceiver() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(updateReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterUpdateReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerUpdateReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop keep one bind per visible period.
        bindMusicService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindMusicService();
    }

    public void putIntPref(String key, int value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putInt(key, value);
            // apply writes in the background; any exception is printed and the value is dropped.
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getIntPref(String key) {
        // -1 means both "key missing" and "read failed", so callers must not store -1 as a real
        // value.
        int value = -1;
        try {
            value = PreferenceManager.getDefaultSharedPreferences(this).getInt(key, -1);
        } catch (Exception ex) {
        }
        return value;
    }

    public void putBooleanPref(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

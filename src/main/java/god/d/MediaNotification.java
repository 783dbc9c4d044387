/*
 * Keeps a foreground media notification in step with the media session of a MusicService and turns
 * taps on its buttons into transport commands. The constructor obtains a controller from the
 * service's session token and builds one broadcast PendingIntent for each of pause, play, previous
 * and next. start() reads the current metadata and playback state, posts the notification through
 * startForeground, and then registers both the controller callback and this object as a receiver
 * for those four actions. Callback events rebuild and re-post the notification, or call stop()
 * when playback ends. The started flag links the two phases: it decides whether a newly created
 * controller gets the callback and whether the notification is shown at all.
 */
package god.d;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;

import com.pricefull.lordganeshamantra.R;

import god.GodActivity;
import god.MusicService;
import god.utils.LogUtils;
import god.utils.ThemeUtils;

/**
 * Acts as the notification builder and also as the BroadcastReceiver for its own action buttons.
 * start() registers it and stop() unregisters it.
 */
public class MediaNotification extends BroadcastReceiver {

    private static final String TAG = LogUtils.makeLogTag(MediaNotification.class);

    /**
     * One id is shared by startForeground, notify and cancel, so each re-post replaces the
     * foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 412;

    private final MusicService service;

    /**
     * The token the current controller was built from. updateSessionToken compares it with the
     * service's token to decide whether to rebuild.
     */
    private MediaSessionCompat.Token sessionToken;

    private MediaControllerCompat controller;

    /**
     * The latest snapshot from the controller. createNotification returns null until this field
     * and metadata are both non-null.
     */
    private PlaybackStateCompat playbackState;

    private MediaMetadataCompat metadata;

    private MediaControllerCompat.TransportControls transportControls;

    /**
     * True only between a successful start() and the next stop(). It guards the double
     * registration of the receiver and the callback.
     */
    private boolean started = false;

    private int color;

    private final NotificationManagerCompat notificationManager;

    private final PendingIntent pauseIntent;

    private final PendingIntent playIntent;

    private final PendingIntent prevIntent;

    private final PendingIntent nextIntent;

    /**
     * Registered on the controller only while started. Each handler stores the new value before
     * rebuilding, because createNotification reads the fields and not the arguments.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onSessionDestroyed() {
                    super.onSessionDestroyed();
                    LogUtils.debug(TAG, "Session was destroyed, resetting to the new session token");
                    try {
                        // A destroyed session may have been replaced, so the token is fetched
                        // again. updateSessionToken moves the callback to the new controller when
                        // the token differs.
                        updateSessionToken();
                    } catch (RemoteException e) {
                        LogUtils.error(TAG, e, "could not connect media controller");
                    }
                }

                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    MediaNotification.this.metadata = metadata;
                    LogUtils.debug(TAG, "Received new metadata ", metadata);
                    Notification notification = createNotification();
                    if (notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    playbackState = state;
                    LogUtils.debug(TAG, "Received new playback state", state);
                    // A stopped or empty state tears down the notification, foreground status and
                    // receiver. Any other state, paused included, re-posts the notification.
                    if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                            state.getState() == PlaybackStateCompat.STATE_NONE) {
                        stop();
                    } else {
                        Notification notification = createNotification();
                        if (notification != null) {
                            notificationManager.notify(NOTIFICATION_ID, notification);
                        }
                    }
                }
            };

    /**
     * Throws if the controller cannot be created from the service's session token. start() later
     * relies on that controller existing, which needs a non-null token here.
     */
    public MediaNotification(MusicService service) throws RemoteException {
        this.service = service;
        // Because started is still false, the new controller is created without the callback.
        // start() registers it.
        updateSessionToken();

        int color = 0;
        try {
            // On API 21 and above the theme's colorPrimary is used, with dark gray as the default.
            // Older versions and any exception from the lookup both fall back to dark gray.
            color = Build.VERSION.SDK_INT >= 21 ? ThemeUtils.getThemeColor(service, android.R.attr.colorPrimary, Color.DKGRAY) : Color.DKGRAY;
        } catch (Exception ex) {
            color = Color.DKGRAY;
        }
        this.color = color;
        notificationManager = NotificationManagerCompat.from(service);

        String pkg = service.getPackageName();
        // All four intents share REQUEST_CODE but carry different actions, so they stay separate
        // PendingIntents. setPackage limits each broadcast to this app's package.
        pauseIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        playIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        prevIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        nextIntent = PendingIntent.getBroadcast(service, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Cancel all notifications.
        notificationManager.cancelAll();
    }

    /**
     * Unlike the button intents, this one goes straight to MusicService as a service command
     * carrying CMD_NAME=CMD_STOP. It backs the MediaStyle cancel button.
     */
    private PendingIntent createStopIntent(MusicService service) {
        Intent intent = new Intent(service, MusicService.class);
        intent.setAction("com.pricefull.lordganeshamantra.ACTION_CMD");
        intent.putExtra("CMD_NAME", "CMD_STOP");
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Adds the middle action, so it must be called between the previous and next actions to keep
     * index 1. It needs a non-null playbackState, which createNotification checks first.
     */
    private void updatePlayPauseAction(NotificationCompat.Builder builder) {
        LogUtils.debug(TAG, "updatePlayPauseAction");
        String label;
        int icon;
        PendingIntent intent;
        // Buffering counts as playing, so the user can pause while the stream loads. Every other
        // state offers play.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
            label = service.getString(R.string.label_pause);
            icon = R.drawable.ic_action_pause;
            intent = pauseIntent;
        } else {
            label = service.getString(R.string.label_play);
            icon = R.drawable.ic_action_play;
            intent = playIntent;
        }
        builder.addAction(new android.support.v4.app.NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Sets the timestamp and chronometer fields. It runs after the builder's other settings so its
     * setUsesChronometer wins over the earlier true.
     */
    private void updatePlaybackState(NotificationCompat.Builder builder) {
        LogUtils.debug(TAG, "updateNotificationPlaybackState. mPlaybackState=" + playbackState);
        // During start() the started flag is still false when the first notification is built.
        // This branch therefore calls stopForeground(true) just before start() calls
        // startForeground.
        if (playbackState == null || !started) {
            LogUtils.debug(TAG, "updateNotificationPlaybackState. cancelling notification!");
            service.stopForeground(true);
        } else {
            // Setting when to now minus the position makes the chronometer count from the track
            // position. For example, at position 30000 ms, when is 30 s in the past and the
            // chronometer shows 0:30.
            if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                    && playbackState.getPosition() >= 0) {
                LogUtils.debug(TAG, "updateNotificationPlaybackState. updating playback position to ",
                        (System.currentTimeMillis() - playbackState.getPosition()) / 1000, " seconds");
                builder
                        .setWhen(System.currentTimeMillis() - playbackState.getPosition())
                        .setShowWhen(true)
                        .setUsesChronometer(true);
            } else {
                LogUtils.debug(TAG, "updateNotificationPlaybackState. hiding playback position");
                builder
                        .setWhen(0L)
                        .setShowWhen(false)
                        .setUsesChronometer(false);
            }
            // The notification is marked ongoing only while playing. Paused or buffering states
            // leave it non-ongoing.
            builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        }
    }

    /**
     * Rebuilds the controller only when the token changed, either from null to a value or to a
     * different value. An equal token leaves everything as it is.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        if ((sessionToken == null && freshToken != null) ||
                (sessionToken != null && !sessionToken.equals(freshToken))) {
            // The old controller is unregistered first so it stops delivering events for the
            // replaced session.
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            // If the new token is null, the old controller and transport controls remain, but
            // without the callback.
            if (sessionToken != null) {
                controller = new MediaControllerCompat(service, sessionToken);
                transportControls = controller.getTransportControls();
                // Registration waits until started. start() registers the callback itself on the
                // first run.
                if (started) {
                    controller.registerCallback(controllerCallback);
                }
            }
        }
    }

    /**
     * Opens GodActivity as a launcher entry. FLAG_ACTIVITY_SINGLE_TOP reuses an instance already
     * on top instead of stacking another.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = new Intent(service, GodActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setAction("android.intent.action.MAIN");
        openUI.addCategory("android.intent.category.LAUNCHER");
        return PendingIntent.getActivity(service, REQUEST_CODE, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Returns null until both metadata and playback state are known. Every caller checks for null
     * before posting.
     */
    private Notification createNotification() {
        LogUtils.debug(TAG, "updateNotificationMetadata. mMetadata=" + metadata);
        Notification notification = null;
        if (metadata != null && playbackState != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
            // Actions are added in the order previous, play/pause, next.
            // setShowActionsInCompactView(0, 1, 2) relies on that order to show all three in the
            // collapsed view.
            builder.addAction(R.drawable.ic_action_previous, service.getString(R.string.label_previous), prevIntent);
            updatePlayPauseAction(builder);
            builder.addAction(R.drawable.ic_action_next, service.getString(R.string.label_next), nextIntent);
            MediaDescriptionCompat description = metadata.getDescription();
            Bitmap art = description.getIconBitmap();
            // Uses the launcher icon as the large image when the track has no artwork.
            if (art == null) {
                art = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher);
            }
            builder
                    .setStyle(new NotificationCompat.MediaStyle()
                            .setShowActionsInCompactView(0, 1, 2)
                            .setMediaSession(sessionToken)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(createStopIntent(service)))
                    .setColor(color)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setUsesChronometer(true)
                    .setContentIntent(createContentIntent())
                    .setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(art);
            updatePlaybackState(builder);
            notification = builder.build();
        }
        return notification;
    }

    /**
     * Does nothing when already started. If metadata or state is still missing, nothing is
     * registered and started stays false, so a later call can try again.
     */
    public void start() {
        if (!started) {
            metadata = controller.getMetadata();
            playbackState = controller.getPlaybackState();
            Notification notification = createNotification();
            if (notification != null) {
                // The callback and receiver are registered only once a notification exists, so
                // stop() has something to undo.
                controller.registerCallback(controllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                filter.addAction(ACTION_PAUSE);
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                service.registerReceiver(this, filter);
                service.startForeground(NOTIFICATION_ID, notification);
                started = true;
            }
        }
    }

    /**
     * Clears started first, so updateSessionToken will not re-register the callback during
     * teardown.
     */
    public void stop() {
        if (started) {
            started = false;
            controller.unregisterCallback(controllerCallback);
            // An IllegalArgumentException from cancel or unregisterReceiver is swallowed.
            // stopForeground still runs afterwards.
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {}
            service.stopForeground(true);
        }
    }


    /**
     * Receives the broadcasts from the four button PendingIntents and forwards each one to the
     * current transport controls. The receiver is registered only with those actions, so the
     * default branch just logs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        LogUtils.debug(TAG, "Received intent with action " + action);
        switch (action) {
            case ACTION_PAUSE:
                transportControls.pause();
                break;
            case ACTION_PLAY:
                transportControls.play();
                break;
            case ACTION_NEXT:
                transportControls.skipToNext();
                break;
            case ACTION_PREV:
                transportControls.skipToPrevious();
                break;
            default:
                LogUtils.warn(TAG, "Unknown intent ignored. Action=", action);
        }
    }
    /**
     * Custom broadcast actions. The same strings are used in the PendingIntents and in the filter
     * registered in start().
     */
    private static final String ACTION_PAUSE = "com.example.musicapp.pause";
    private static final String ACTION_PLAY = "com.example.musicapp.play";
    private static final String ACTION_PREV = "com.example.musicapp.prev";
    private static final String ACTION_NEXT = "com.example.musicapp.next";
    private static final int REQUEST_CODE = 100;
}

/*
 * Checks the notifications the app posts: the media notification of the playing service with its
 * action and content intents, the cancel command, headset media buttons, and notifications from
 * push messages. Most tests start from playing(), which opens the main screen and taps play. After
 * each step they read the media notification again under id 412, because the notification is
 * rebuilt as playback changes.
 */
package god;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.KeyEvent;

import com.pricefull.lordganeshamantra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import god.d.MediaNotification;
import god.service.FMessagingService;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private static NotificationManager notifications(Host host) {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the notification currently posted under id 412, or null once it has been removed.
     */
    private static Notification mediaNotification(Host host) {
        return shadowOf(notifications(host)).getNotification(412);
    }

    private static Host playing() {
        Host host = Host.open();
        host.activity().findViewById(R.id.play).performClick();
        host.advance(100);
        return host;
    }

    @Test
    public void playingPostsTheMediaNotificationWhoseActionsDriveTheService() throws Exception {
        // The notification has three actions: the middle one's label switches between Pause and
        // Play, and its title follows the current track. The same notification is also the
        // service's foreground notification.
        Host host = playing();
        Notification notification = mediaNotification(host);
        assertEquals("Mantra 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, notification.actions.length);
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals(notification, shadowOf(host.service).getLastForegroundNotification());

        // Sending each action's PendingIntent works like a tap: index 2 skips to track 1, index 1
        // pauses and then resumes, and index 0 goes back to track 0.
        notification.actions[2].actionIntent.send();
        host.advance(100);
        assertEquals(1, host.service.trackIndex);
        assertEquals("Mantra 2", mediaNotification(host).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        mediaNotification(host).actions[1].actionIntent.send();
        host.advance(100);
        assertTrue(host.service.getPlayback().isPaused());
        assertEquals("Play", mediaNotification(host).actions[1].title.toString());

        mediaNotification(host).actions[1].actionIntent.send();
        host.advance(100);
        assertTrue(host.service.getPlayback().isPlaying());

        mediaNotification(host).actions[0].actionIntent.send();
        host.advance(100);
        assertEquals(0, host.service.trackIndex);

        // The content intent opens GodActivity.
        mediaNotification(host).contentIntent.send();
        assertEquals(new ComponentName(host.app, GodActivity.class), shadowOf(host.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void cancelButtonStopsPlaybackAndRemovesTheNotification() throws Exception {
        Host host = playing();
        // With FLAG_NO_CREATE, getService returns only a PendingIntent that already exists, so
        // this finds the ACTION_CMD intent with request code 0 that the app made. Sending it must
        // stop playback and remove the media notification.
        PendingIntent cancel = PendingIntent.getService(host.app, 0,
                new Intent(host.app, MusicService.class).setAction("com.pricefull.lordganeshamantra.ACTION_CMD"),
                PendingIntent.FLAG_NO_CREATE);
        cancel.send();
        host.advance(100);
        assertFalse(host.service.getPlayback().isPlaying());
        assertNull(mediaNotification(host));
    }

    @Test
    public void headsetButtonReachesTheSession() {
        Host host = playing();
        // Each broadcast copies the base media-button intent and adds a key-down event. Next,
        // previous and pause must each reach the service through MediaButtonReceiver.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(host.app, MediaButtonReceiver.class));
        host.app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        host.advance(100);
        assertEquals(1, host.service.trackIndex);
        host.app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS)));
        host.advance(100);
        assertEquals(0, host.service.trackIndex);
        host.app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        host.advance(100);
        assertTrue(host.service.getPlayback().isPaused());
    }

    @Test
    public void pushMessageIsShownAndOpensTheApp() throws Exception {
        Host host = Host.service();
        // A message with only a sender posts nothing. Adding a body posts notification 0, which
        // carries the fixed title and the body text, and its content intent opens GodActivity.
        host.app.startService(new Intent(host.app, FMessagingService.class).putExtra("from", "sender"));
        host.pump();
        assertTrue(shadowOf(notifications(host)).getAllNotifications().isEmpty());
        host.app.startService(new Intent(host.app, FMessagingService.class).putExtra("from", "sender").putExtra("body", "Ganesh Chaturthi today"));
        host.pump();
        Notification notification = shadowOf(notifications(host)).getNotification(0);
        assertEquals("Ganesha Mantra", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ganesh Chaturthi today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        notification.contentIntent.send();
        assertEquals(new ComponentName(host.app, GodActivity.class), shadowOf(host.app).getNextStartedActivity().getComponent());
    }

    @Test
    public void notificationWaitsForMetadataAndStateAndGoesWhenStopped() throws Exception {
        Host host = Host.service();
        // A MediaNotification started on an idle service posts nothing at first. It appears after
        // the CMD_ALARM command is handled and is removed again by stopMedia(true).
        MediaNotification notification = new MediaNotification(host.service);
        notification.start();
        assertNull(mediaNotification(host));

        host.service.onStartCommand(new Intent(host.app, MusicService.class).setAction("com.pricefull.lordganeshamantra.ACTION_CMD").putExtra("CMD_NAME", "CMD_ALARM"), 0, 1);
        host.advance(100);
        assertTrue(mediaNotification(host) != null);
        host.service.stopMedia(true);
        host.advance(100);
        assertNull(mediaNotification(host));
    }
}

/*
 * Shows a notification for each incoming Firebase Cloud Messaging message that carries a
 * notification payload. The body becomes both the content and the expanded text, and the app name
 * becomes the title. The notification uses the launcher icon as its large icon and plays the
 * default notification sound. Tapping it opens GodActivity.
 */
package god.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pricefull.lordganeshamantra.R;

import god.GodActivity;

public class FMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // A data-only message has no notification part, so there is nothing to show.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());

            //Calling method to generate notification
            showNotification(remoteMessage.getNotification().getBody());
        }
    }


    private void showNotification(String messageBody) {
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);
        Intent intent = new Intent(this, GodActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing GodActivity to the top by finishing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the tap intent be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody).setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id of 0 makes each new message replace the previous notification instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}

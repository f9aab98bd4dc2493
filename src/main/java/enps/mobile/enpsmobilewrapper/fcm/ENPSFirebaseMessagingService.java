/*
 * Receives Firebase Cloud Messaging events. Refreshed registration tokens are handed to
 * MainApplication, and data messages become system notifications only while WebViewActivity
 * reports itself inactive. The message's data map supplies the body text, type and guid. Type and
 * guid ride as extras on the tap intent so the opened activity can act on them. The tap target
 * depends on WebViewActivity's static state, and on Android 8.0 and later the notification channel
 * is created on first use before anything is posted.
 */
package enps.mobile.enpsmobilewrapper.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import enps.mobile.enpsmobilewrapper.MainActivity;
import enps.mobile.enpsmobilewrapper.MainApplication;
import enps.mobile.enpsmobilewrapper.R;
import enps.mobile.enpsmobilewrapper.WebViewActivity;

import java.util.Map;

public class ENPSFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String s) {
        // Stores the refreshed token in MainApplication's static state.
        MainApplication.setDeviceTokenID(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // While WebViewActivity is active no notification is posted, so messages that arrive
            // then produce nothing here.
            boolean isAppOpenInBackground = !WebViewActivity.isActive();
            if (isAppOpenInBackground) {
                Map<String, String> data = message.getData();
                if (data != null) {
                    // Keys missing from the data map come through as null values rather than
                    // failing.
                    sendNotification(
                            data.get("message"),
                            data.get("type"),
                            data.get("guid")
                    );
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so the exception does not propagate out of the service.
            Log.e(MainApplication.TAG, e.getMessage());
        }
    }

    private void sendNotification(String notificationMessage, String type, String guid) {
        try {
            Intent intent;
            // The same ID serves as the PendingIntent request code and the notify ID. When IDs
            // differ, each notification keeps its own intent extras instead of overwriting an
            // earlier one's.
            int notificationID = MainApplication.getNotificationID();
            // If the web view was destroyed, tapping starts the app from MainActivity. Otherwise
            // it goes straight to WebViewActivity in a new task.
            if (WebViewActivity.isWebDestroyed()) {
                intent = new Intent(this, MainActivity.class);
            } else {
                intent = new Intent(this, WebViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("type", type);
            intent.putExtra("guid", guid);
            // CLEAR_TOP finishes any activities above an existing instance of the target in its
            // task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationID, intent, PendingIntent.FLAG_MUTABLE);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String channelID = getString(R.string.notification_default_channel);
            String channelName = getString(R.string.notification_channel_title);
            // Channels exist only from Android 8.0 (API 26). The channel is created once with high
            // importance, and later calls find it by ID. Older versions ignore the channel ID
            // given to the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = manager.getNotificationChannel(channelID);
                if (notificationChannel == null) {
                    NotificationApiHelper.init();
                    notificationChannel = NotificationApiHelper.createChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
                    manager.createNotificationChannel(notificationChannel);
                }
            }

            // Auto-cancel removes the notification when it is tapped. The sound set here applies
            // on versions that take sound from the builder rather than the channel.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID)
                    .setContentTitle("ENPS")
                    .setContentText(notificationMessage)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
            Notification notification = notificationBuilder.build();

            manager.notify(notificationID, notification);
        } catch (Exception e) {
            Log.d(MainApplication.TAG, "JSONException: "+e.getMessage());
        }
    }
}

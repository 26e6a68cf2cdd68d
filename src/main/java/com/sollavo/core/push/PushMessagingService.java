/*
 * Turns each incoming push message into a notification whose tap opens TabsBaseActivity, with
 * every key-value pair of the message's data copied into the intent as string extras. The title
 * and text come from the message's notification part when it has one, and otherwise from the
 * data's "title" and "message" keys. A new push token goes to the server through PushTokenRequest,
 * but only while GcmRegisterUtils reports push as enabled.
 */
package com.sollavo.core.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollavo.core.requests.PushTokenRequest;
import com.sollavo.v2.activities.TabsBaseActivity;
import com.bralevio.v2.rc.R;

import java.util.Map;

/**
 * Receives the push messages: each becomes a notification that opens the main screen with the
 * message's payload (the tab or page to open, clickurl, showid) as its extras. A new token goes
 * to the server.
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "sollavo_push";

    @Override
    public void onNewToken(String token) {
        if (new GcmRegisterUtils(null).isPushEnabled()) {
            new PushTokenRequest(token).send();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // NEW_TASK lets the activity start from outside any activity. CLEAR_TOP removes whatever
        // sits above an existing TabsBaseActivity in its task.
        Intent intent = new Intent(this, TabsBaseActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        // A null title is replaced by the app name when the notification is built. A null text
        // leaves the notification without a body line.
        String title = message.getNotification() != null ? message.getNotification().getTitle() : data.get("title");
        String text = message.getNotification() != null ? message.getNotification().getBody() : data.get("message");
        // The value comes from the clock modulo Integer.MAX_VALUE, so it fits in a non-negative
        // int. It also serves as the PendingIntent request code, which keeps each notification's
        // extras apart. With FLAG_UPDATE_CURRENT, a shared request code would overwrite the extras
        // of the earlier notifications.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this on every message is harmless: when a channel with this id already
            // exists, it is kept as it is except for its name.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }
}

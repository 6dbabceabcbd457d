/*
 * Handles incoming push messages: it stores the subtitle under the key "push", posts a
 * notification that opens MainActivity, and, while the app is marked foreground, also shows an
 * in-app alert. The static foreground flag and context are shared with whatever calls
 * setAppForeground, and the alert path assumes that context is a MainActivity.
 */
package com.elsario.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.elsario.DataStorage;
import com.elsario.MainActivity;
import com.elsario.kaliviapackage.R;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmIntentService extends GcmListenerService {

    public static boolean appForeground = false;
    /**
     * Must hold a MainActivity whenever appForeground is true, or the cast in showNotification
     * fails.
     */
    public static Context mainContext;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        showNotification(from, data);
    }

    private void showNotification(String from, Bundle data){
        final String pushTitle = data.getString("title");
        final String pushMessage = data.getString("subtitle");
        // Saved before the notification is built, so the last message stays stored even if the
        // alert is not shown.
        new DataStorage(this).saveData("push", pushMessage);
        NotificationCompat.Builder mBuilder =  new NotificationCompat.Builder(this)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notification)
                .setAutoCancel(true)
                .setTicker(pushTitle)
                .setContentTitle(pushTitle)
                .setContentText(pushMessage);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // With these flags, tapping the notification returns to an existing MainActivity instead
        // of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new push replaces the previous notification rather than adding
        // another.
        mNotificationManager.cancel(1);
        mNotificationManager.notify(1, mBuilder.build());
        if(appForeground) {
            final MainActivity mainActivity = (MainActivity) mainContext;
            // The alert touches the UI, so it is posted to the activity's main thread.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mainActivity.showPushAlert(pushMessage);
                }
            });
        }
    }

    public static void setAppForeground(boolean status, Context context){
        appForeground = status;
        mainContext = context;
    }
}

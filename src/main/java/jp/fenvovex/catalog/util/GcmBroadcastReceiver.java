/*
 * On each broadcast, registers the "push" notification channel and posts notification 1. Its text
 * is the intent's "message" extra and tapping it opens MainActivity. Finally, it sets the
 * "push_flg" preference to true. Because the id is fixed, a newer push replaces the earlier
 * notification instead of adding another.
 */
package jp.fenvovex.catalog.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import jp.fenvovex.catalog.R;
import jp.fenvovex.catalog.activity.MainActivity;

/**
 * プッシュ通知を受け取り、通知1を表示する
 * MainActivityはpush_flgを見てお知らせ一覧を開き、通知1を消す
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "push";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an existing channel id only updates its name, so repeating this on every
        // broadcast creates no duplicates.
        notificationManager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, context.getString(R.string.title3), NotificationManager.IMPORTANCE_DEFAULT));

        Intent open = new Intent(context, MainActivity.class);
        // The same request code and intent make every push reuse one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra("message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(1, notification);

        // commit writes synchronously, so the flag is stored before onReceive returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_flg", true).commit();
    }
}

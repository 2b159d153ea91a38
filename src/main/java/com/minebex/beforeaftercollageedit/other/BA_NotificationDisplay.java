/*
 * Handles the reminder broadcast. It formats today's date, compares it with the date saved in the
 * noticheck preferences, and stops when they match. Otherwise it makes sure the notification
 * channel exists, wraps an intent for the splash activity in a PendingIntent, and posts a
 * notification that opens the app and clears itself when tapped.
 */
package com.minebex.beforeaftercollageedit.other;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.activities.BA_Splash_Display;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Receives the splash's daily 09:00 alarm and posts a reminder that opens the app.
 */
public class BA_NotificationDisplay extends BroadcastReceiver {
    /**
     * The same id names the channel and is passed to the builder; on API 26 and later, a
     * notification must name an existing channel.
     */
    private static final String CHANNEL_ID = "daily_reminder";
    /**
     * The id is fixed, so a new reminder replaces one still showing instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The splash stores today's date on every launch, so no reminder comes on a day the app
        // was opened. That also covers the alarm firing at once when set after 09:00.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime());
        // The empty default, used when no date was ever stored, never equals a formatted date, so
        // the reminder is posted.
        String lastOpened = context.getSharedPreferences("noticheck", Context.MODE_PRIVATE).getString("noti", "");
        if (today.equals(lastOpened)) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel again with the same id does not add
        // a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Daily reminder",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent openIntent = new Intent(context, BA_Splash_Display.class);
        // NEW_TASK is needed to start an activity from the receiver's context, which is not an
        // activity; CLEAR_TOP brings an existing splash to the front.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is available only from API 23, so 0 is passed on older versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Make a before and after collage today.")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Posting with NOTIFICATION_ID replaces any earlier reminder still shown.
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}

/*
 * Launch screen. It records today's date under "noti" in the "noticheck" preferences and schedules
 * a daily broadcast to BA_NotificationDisplay for 09:00. After 3 s, it opens BA_Main_Display. If
 * BA_Main_Display.exitRequested is set, it opens BA_Main_Display at once without the delay.
 */
package com.minebex.beforeaftercollageedit.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.minebex.beforeaftercollageedit.R;
import com.minebex.beforeaftercollageedit.other.BA_NotificationDisplay;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BA_Splash_Display extends Activity {
    /** Runs the delayed open; onDestroy removes it, so leaving during the delay opens nothing. */
    private final Handler handler = new Handler();

    private void openMainActivity() {
        startActivity(new Intent(this, BA_Main_Display.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ba_splash_display);
        Calendar calendar = Calendar.getInstance();
        // The date is stored as day-month-year text with two-digit day and month.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
        SharedPreferences.Editor editor = getSharedPreferences("noticheck", Context.MODE_PRIVATE).edit();
        editor.putString("noti", today);
        // commit writes synchronously, so the value is stored before the method moves on.
        editor.commit();
        // Daily reminder at 09:00
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        // The milliseconds are left as they were, so the start time can be up to a second past
        // 09:00:00.
        calendar.set(Calendar.SECOND, 0);
        Intent intent = new Intent(this, BA_NotificationDisplay.class);
        // Request code 0 and the same intent give the same PendingIntent on every launch, so the
        // repeating alarm replaces the earlier one instead of adding another. Android S and above
        // require a mutability flag, so FLAG_IMMUTABLE is added there.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        // The date and the alarm are set before this check, so they are renewed even when the
        // delay is skipped.
        if (BA_Main_Display.exitRequested) {
            startActivity(new Intent(this, BA_Main_Display.class));
            finish();
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                // The delay is 3000 ms, after which BA_Main_Display is started and this screen
                // finishes.
                openMainActivity();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}

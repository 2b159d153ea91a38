package com.minebex.beforeaftercollageedit;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minebex.beforeaftercollageedit.activities.BA_Main_Display;
import com.minebex.beforeaftercollageedit.activities.BA_Splash_Display;
import com.minebex.beforeaftercollageedit.other.BA_NotificationDisplay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the splash screen and the daily reminder. The splash shows the app name, stores today's
 * date under noti in the noticheck preferences, and sets a daily repeating alarm at 9:00 aimed at
 * BA_NotificationDisplay. It opens the main screen after three seconds, or at once when the exit
 * flag is set. Firing the alarm posts a notification only when the stored date is not today, and
 * tapping that notification opens the splash.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashAndReminderTest {

    @After
    public void resetExit() {
        BA_Main_Display.exitRequested = false;
    }

    private static String today() {
        // Uses the same dd-MM-yyyy form the splash stores, so the two strings can be compared.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) TestDevice.context().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Notification> fireReminder() {
        // Takes the alarm the splash set and fires it by hand. Idling the main looper lets the
        // receiver's work run before the notifications are read.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) TestDevice.context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void splashStoresTheDaySetsTheDailyAlarmAndOpensMainAfterThreeSeconds() {
        Activity splash = Robolectric.buildActivity(BA_Splash_Display.class).setup().get();
        // The title is the second child of the layout's root view.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(splash.getString(R.string.app_name), title.getText().toString());
        assertEquals(today(), splash.getSharedPreferences("noticheck", 0).getString("noti", null));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Only the hour and minute are checked, so the trigger falls at 9:00 local time.
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(BA_NotificationDisplay.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // At 2900 ms nothing has started, and another 100 ms reaches 3000 ms, when the main screen
        // opens.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(BA_Main_Display.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The splash also finishes itself.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOpensMainAtOnceAfterAnExit() {
        BA_Main_Display.exitRequested = true;
        Activity splash = Robolectric.buildActivity(BA_Splash_Display.class).setup().get();
        // With the flag set, main starts during setup, with no idling of the looper.
        assertEquals(BA_Main_Display.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reminderOpensTheAppOnlyOnADayItWasNotOpened() {
        Activity splash = Robolectric.buildActivity(BA_Splash_Display.class).setup().get();
        // The splash has just stored today's date, so the reminder posts nothing.
        assertTrue(fireReminder().isEmpty());

        // commit writes at once, so the receiver reads the old date when the alarm fires.
        splash.getSharedPreferences("noticheck", 0).edit().putString("noti", "01-01-2000").commit();
        List<Notification> posted = fireReminder();
        assertEquals(1, posted.size());
        // The notification opens the splash through an activity intent.
        assertEquals(BA_Splash_Display.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(posted.get(0).contentIntent).isActivityIntent());
    }
}

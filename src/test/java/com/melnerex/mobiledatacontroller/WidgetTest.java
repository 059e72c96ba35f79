/*
 * Checks how the widget handles update, alarm, delete and disable broadcasts on top of the shared
 * fixture. Each test saves a month total, moves the fake mobile byte counters and sends a
 * broadcast, then reads the shown text, the saved "DataByMonth" value and the scheduled alarm. The
 * expected text shows that received and sent bytes both count and that the billing day resets the
 * month.
 */
package com.melnerex.mobiledatacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The widget as its host updates, refreshes and removes it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends WidgetHost {

    @Test
    public void updateShowsSavedMonthPlusNewBytesAndArmsTheRefresh() {
        prefs.edit().putLong("DataByMonth", 1000L * MB).putBoolean("InternetSpeed", true).commit();
        // 1000 MB saved plus 60 MB received and 40 MB sent make 1100 MB; 1100 / 1024 ≈ 1.074,
        // shown as "1.07 Gb".
        moveBytes(60 * MB, 40 * MB);
        shadowOf(app).clearStartedServices();
        long before = System.currentTimeMillis();

        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        TextView total = shownTotal();
        assertEquals("1.07 Gb", total.getText().toString());
        assertEquals(Color.CYAN, total.getCurrentTextColor());
        assertNotNull(((ImageView) widgetView(R.id.widgetImageView)).getDrawable());
        ShadowAlarmManager.ScheduledAlarm alarm = armedAlarm();
        assertEquals(MyDataMeasurer.UpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The refresh alarm must fire one minute after the update, within the span that the update
        // took.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        assertEquals(MyDataUpdateService.class.getName(), nextService(true));

        prefs.edit().putBoolean("InternetSpeed", false).commit();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Turning the option off and updating must stop the speed service.
        assertEquals(MyDataUpdateService.class.getName(), nextService(false));
    }

    @Test
    public void billingDayStartsTheMonthAgain() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // today % 28 + 1 is a day from 1 to 28 that never equals today (28 gives 1, 31 gives 4),
        // so no reset happens and 500 + 3 MB show "503 Mb".
        prefs.edit().putLong("DataByMonth", 500L * MB).putInt("Birday", today % 28 + 1).commit();
        moveBytes(3 * MB, 0);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("503 Mb", shownTotal().getText().toString());

        // With today as the billing day, the month restarts and only the 2 MB since the last
        // update remain, which is also what gets saved.
        prefs.edit().putInt("Birday", today).commit();
        moveBytes(2 * MB, 0);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("2 Mb", shownTotal().getText().toString());
        assertEquals(2L * MB, prefs.getLong("DataByMonth", -1));

        moveBytes(1 * MB, 0); // a later update the same day keeps the day's bytes
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals("3 Mb", shownTotal().getText().toString());
    }

    @Test
    public void minuteAlarmAddsTheBytesSinceTheLastTickAndArmsTheNext() {
        prefs.edit().putLong("DataByMonth", 100L * MB).commit();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ShadowAlarmManager.ScheduledAlarm first = armedAlarm();
        moveBytes(5 * MB, 0);

        // Firing the armed alarm must add the 5 MB moved since the last reading: 100 + 5 = 105 MB,
        // saved as well as shown.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("105 Mb", shownTotal().getText().toString());
        assertEquals(105L * MB, prefs.getLong("DataByMonth", -1));
        // Exactly one alarm must remain, so the next alarm replaces the one that fired instead of
        // piling up.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        prefs.edit().putBoolean("InternetSpeed", true).commit();
        // The alarm is cancelled first, so an alarm found afterwards shows that the receiver armed
        // it.
        app.getSystemService(AlarmManager.class).cancel(armedAlarm().operation);
        shadowOf(app).clearStartedServices();
        moveBytes(1 * MB, 0);
        // A background context's startService throws, yet the speed service must still start.
        new MyDataMeasurer.UpdateReceiver().onReceive(inBackground(), new Intent());
        assertEquals("106 Mb", shownTotal().getText().toString());
        assertNotNull(armedAlarm());
        assertEquals(MyDataUpdateService.class.getName(), nextService(true));
    }

    @Test
    public void removingTheWidgetSavesTheMonthTotalAndTheLastStopsTheRefresh() {
        prefs.edit().putLong("DataByMonth", 42L * MB).commit();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Zeroing the saved total means the delete broadcast must write 42 MB back from the
        // widget's own reading.
        prefs.edit().putLong("DataByMonth", 0).commit();

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED);

        assertEquals(42L * MB, prefs.getLong("DataByMonth", -1));

        // Delivered directly to the provider; disabling the last widget must leave no alarm armed.
        new MyDataMeasurer().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(armedAlarm());
    }
}

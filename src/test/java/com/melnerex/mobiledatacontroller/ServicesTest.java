/*
 * Checks the speed service, the connectivity relay and the start at boot. The shared host fixture
 * binds and updates the widget before each test. The speed test drives the main looper's virtual
 * clock with fake byte totals and watches the foreground notification. It expects one repost per
 * second with new bytes, none without them, one timer after a restart, and nothing after destroy.
 * The relay tests check which service is started or stopped, and the colour of the widget text,
 * for each mobile data and speed option state. Some receivers run with a background context whose
 * startService throws.
 */
package com.melnerex.mobiledatacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

/** The speed display, the connectivity relay and the start at boot. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends WidgetHost {

    @Test
    public void speedServiceShowsEachSecondsDownloadInItsNotification() {
        prefs.edit().putBoolean("InternetSpeed", true).commit();
        // The first reading of total received bytes is the baseline that later speeds count from.
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        // With the speed option on, the first start command must make the service foreground under
        // id 12345 on that channel.
        ServiceController<MyDataUpdateService> service = Robolectric.buildService(MyDataUpdateService.class).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(12345, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("ALARM_SERVICE_CHANNEL", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Runs the first posted update; its notification is what the later ticks are compared
        // with.
        shadowOf(Looper.getMainLooper()).idle();
        Notification first = shadowOf(notifications).getNotification(12345);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(first, shadowOf(notifications).getNotification(12345)); // nothing received: unchanged
        // 2,500,000 bytes arrive in the next second, so the next tick must post a new notification
        // whose small icon is built from a bitmap.
        ShadowTrafficStats.setTotalRxBytes(3_500_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification second = shadowOf(notifications).getNotification(12345);
        assertNotSame(first, second);
        assertEquals(Icon.TYPE_BITMAP, second.getSmallIcon().getType());

        // The clock now stands half a second after the last tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        service.startCommand(0, 2); // started again half a second later: still one tick a second
        shadowOf(Looper.getMainLooper()).idle();
        Notification restarted = shadowOf(notifications).getNotification(12345);
        // The test expects these bytes to go unshown half a second after the restart: the restart
        // leaves one timer due a full second later instead of adding a second timer at the old
        // phase.
        ShadowTrafficStats.setTotalRxBytes(4_500_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(restarted, shadowOf(notifications).getNotification(12345));

        // After destroy, no tick may run and the notification must be gone, even though the byte
        // total keeps rising.
        service.destroy();
        ShadowTrafficStats.setTotalRxBytes(9_000_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(notifications).getNotification(12345));
    }

    @Test
    public void connectivityChangeRecoloursAndStartsOrStopsTheSpeedService() {
        // Forgets the service start made by the fixture's update, so nextService sees only this
        // test's starts.
        shadowOf(app).clearStartedServices();
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // Mobile data is on, so the text is cyan.
        assertNull(nextService(true)); // the speed option is off
        assertEquals(Color.CYAN, shownTotal().getCurrentTextColor());

        // With mobile data off, the relayed action must stop the speed service and grey the text.
        setMobileData(0);
        broadcast("STATE_CHANGED");
        assertEquals(MyDataUpdateService.class.getName(), nextService(false));
        assertEquals(Color.GRAY, shownTotal().getCurrentTextColor());

        prefs.edit().putBoolean("InternetSpeed", true).commit();
        setMobileData(1);
        // The background context's startService throws, yet a start is recorded, so the receiver
        // has to start the service by another route.
        new MyDataMeasurer().onReceive(inBackground(), new Intent("STATE_CHANGED"));
        assertEquals(MyDataUpdateService.class.getName(), nextService(true));
        assertEquals(Color.CYAN, shownTotal().getCurrentTextColor());

        Robolectric.buildService(MyNotifyService.class).create().startCommand(0, 1);
        // Cleared after the service is set up, so index 0 is the broadcast sent below and index 1
        // is what the service relays.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent relayed = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("STATE_CHANGED", relayed.getAction());
        assertEquals(0, relayed.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void bootStartsTheSpeedServiceOnlyWhenItIsWanted() {
        shadowOf(app).clearStartedServices();
        // Boot with the speed option off starts nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(nextService(true));

        prefs.edit().putBoolean("InternetSpeed", true).commit();
        // With the option on, the boot receiver must start the service, even from a background
        // context.
        new MyDataMeasurer.BootCompletedReceiver().onReceive(inBackground(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MyDataUpdateService.class.getName(), nextService(true));
    }
}

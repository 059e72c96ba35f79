/*
 * Shared fixture for the widget tests. Before each test it sets a ready SIM, turns mobile data on,
 * binds widget 7 to MyDataMeasurer, seeds the fake mobile byte counters and sends one update. The
 * helpers send packaged broadcasts and idle the main looper, so receivers have run by the time a
 * call returns. Others move the counters, read the host's rendered views and consume the queues of
 * started services and scheduled alarms.
 */
package com.melnerex.mobiledatacontroller;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

/** A widget bound in its host and updated once, with the SIM ready and mobile data on. */
abstract class WidgetHost {
    /**
     * The id bound in the host and sent with every broadcast.
     */
    static final int WIDGET_ID = 7;
    static final int MB = 1024 * 1024;

    Application app;
    SharedPreferences prefs;
    /**
     * Running received-byte total that the fake counter reports; moveBytes only ever adds to it.
     */
    int mobileBytes = 10 * MB;

    @Before
    public void bindWidget() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A ready SIM is part of the state the widget sees in every test.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        setMobileData(1);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, new ComponentName(app, MyDataMeasurer.class));
        ShadowTrafficStats.setMobileRxBytes(mobileBytes);
        ShadowTrafficStats.setMobileTxBytes(0);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE); // the reading that later bytes count from
    }

    void setMobileData(int on) {
        // 1 turns mobile data on and 0 turns it off in the global settings.
        Settings.Global.putInt(app.getContentResolver(), "mobile_data", on);
    }

    void broadcast(String action) {
        // The package limits delivery to this app's receivers; both the single and the array id
        // extras are sent for receivers that read either.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID});
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET_ID);
        app.sendBroadcast(intent);
        // Idling delivers the broadcast before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Received bytes add to the running total, but sent replaces the sent counter outright.
     */
    void moveBytes(int received, int sent) {
        mobileBytes += received;
        ShadowTrafficStats.setMobileRxBytes(mobileBytes);
        ShadowTrafficStats.setMobileTxBytes(sent);
    }

    View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(WIDGET_ID).findViewById(id);
    }

    TextView shownTotal() {
        return (TextView) widgetView(R.id.text_view);
    }

    /** The class of the next service started (or stopped), or null when there is none. */
    String nextService(boolean started) {
        // Each call consumes one entry from the shadow's queue, so repeated calls walk through the
        // starts or stops in turn.
        Intent service = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    /** The app's context as Android 8 and later hand it to a receiver while the app is in the background. */
    Context inBackground() {
        return new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service " + service + ": app is in background");
            }
        };
    }

    /**
     * Returns the next scheduled alarm, or null when none is armed.
     */
    ShadowAlarmManager.ScheduledAlarm armedAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }
}

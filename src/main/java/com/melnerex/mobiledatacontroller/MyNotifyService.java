/*
 * Relays connectivity changes while the service is started. Each CONNECTIVITY_ACTION broadcast is
 * re-sent as a "STATE_CHANGED" broadcast that carries a widget id extra, and the receiver is
 * unregistered when the service is destroyed.
 */
package com.melnerex.mobiledatacontroller;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

public class MyNotifyService extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent connectivityIntent) {
            // When the incoming intent has no widget id extra, 0 is passed on.
            int appWidgetId = connectivityIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    0);
            Intent intent = new Intent("STATE_CHANGED", null);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            sendBroadcast(intent);
        }
    };

    public MyNotifyService() {
        // empty
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered each time the service is started.
        this.registerReceiver(receiver, filter);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Shows the live download rate by running a Handler loop (speedUpdater) once per second. Each tick
 * measures the bytes received since the previous tick. The output depends on API level: below 23
 * it is a system overlay view, from 23 to 25 a notification whose small icon is a bitmap of the
 * rate, and from 26 a foreground notification on the "ALARM_SERVICE_CHANNEL" channel. onCreate
 * prepares the output for that level, onStartCommand starts the loop, and onDestroy stops it and
 * removes the output. The showSpeed flag is read once in onCreate, so later preference changes
 * take effect only after the service is recreated.
 */
package com.melnerex.mobiledatacontroller;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Locale;

import overlay.SpeedOverlayView;

public class MyDataUpdateService extends IntentService {

    // System Services
    private WindowManager windowManager;
    private NotificationManager notificationManager;
    private LayoutParams layoutParams;

    // Widgets
    public SpeedOverlayView speedView;
    private Notification.Builder notificationBuilder;

    // Util
    private Handler handler;

    // Data
    private long lastRxBytes = 0;
    private boolean showSpeed;


    public MyDataUpdateService() {
        super("MyDataUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, and the notifications built below name
        // this channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    "ALARM_SERVICE_CHANNEL",
                    getString(R.string.app_name) + "Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            // A null sound keeps the once-per-second updates silent.
            serviceChannel.setSound(null, null);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    private void setupNotification() {
        // A builder without a channel is used only on API 23–25, where channels do not apply.
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(Icon.createWithBitmap(createIconBitmap("0", " KB")));
        notificationBuilder.setContentTitle("");
        // VISIBILITY_SECRET keeps this notification off the lock screen.
        notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        notificationBuilder.setOngoing(true);
    }

    private void setupOverlay() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Make Widget
        speedView = new SpeedOverlayView(this);


        // Make Style for Overlay
        layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                LayoutParams.TYPE_SYSTEM_OVERLAY,
                LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING | LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // The overlay is placed at one third of the screen width and about half of speedView's
        // screenHeight, raised by one text height.
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = getResources().getDisplayMetrics().widthPixels / 3;
        layoutParams.y = (speedView.screenHeight / 2) - (int) (speedView.getTextSize());
        speedView.setOnTouchListener(null);
        speedView.setBackgroundColor(Color.TRANSPARENT);
        speedView.setPadding(0, 0, 0, 0);

        // The view must be added here before speedUpdater calls updateViewLayout on it.
        windowManager.addView(speedView, layoutParams);
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Created in onCreate, this Handler is bound to the looper of the thread that calls
        // onCreate, and speedUpdater runs on that looper.
        handler = new Handler();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        showSpeed = pref.getBoolean("InternetSpeed", false);

        // Each level range gets exactly one setup, and onStartCommand and onDestroy use the same
        // thresholds to pick the matching path.
        if (Build.VERSION.SDK_INT < 23) {
            setupOverlay();
        } else if (Build.VERSION.SDK_INT < 26){
            setupNotification();
        } else {
            createNotificationChannel();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Callbacks are removed first so that no tick runs against a view or notification that is
        // being torn down.
        handler.removeCallbacks(speedUpdater);
        if (Build.VERSION.SDK_INT < 23) {
            speedView.setVisibility(View.INVISIBLE);
            windowManager.removeView(speedView);
        } else {
            // Removes both notification ids this service posts, 1 and 12345.
            notificationManager.cancelAll();
        }
        super.onDestroy();
    }

    /**
     * The bitmap is as wide as the wider of the two strings plus 10 px, and 90 px tall. The rate
     * is drawn on baseline 50 at size 55, and the unit on baseline 90 at size 40.
     */
    private Bitmap createIconBitmap(String speed, String unit) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(55);
        textPaint.setTextAlign(Align.CENTER);
        textPaint.setARGB(255, 255, 255, 255);

        Paint smallTextPaint = new Paint();
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(40);
        smallTextPaint.setTextAlign(Align.CENTER);
        smallTextPaint.setARGB(255, 255, 255, 255);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(speed, 0, speed.length(), textBounds);

        Rect smallTextBounds = new Rect();
        smallTextPaint.getTextBounds(unit, 0, unit.length(), smallTextBounds);

        int imageWidth = Math.max(textBounds.width(), smallTextBounds.width()) + 10;
        int imageHeight = 90;

        Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        int textCentreX = (imageWidth - 10) / 2;
        int speedBaseline = 50;
        int unitBaseline = 90;
        canvas.drawText(speed, textCentreX + 5, speedBaseline, textPaint);
        canvas.drawText(unit, textCentreX, unitBaseline, smallTextPaint);

        return bitmap;
    }

    /**
     * Because ticks are about one second apart, the byte delta per tick is used as bytes per
     * second. Units are decimal (1000-based).
     */
    private final Runnable speedUpdater = new Runnable() {
        @Override
        public void run() {
            if (showSpeed) {
                long currentRxBytes = android.net.TrafficStats.getTotalRxBytes();
                long rxBytesPerSecond = currentRxBytes - lastRxBytes;
                float speed;
                String unit;

                // For example, a delta of 2,500,000 is below 10⁹ but at least 10⁶, so it becomes
                // 2.5 with " MB".
                if (rxBytesPerSecond >= 1_000_000_000) {
                    speed = rxBytesPerSecond / 1_000_000_000f;
                    unit = " GB";
                } else if (rxBytesPerSecond >= 1_000_000) {
                    speed = rxBytesPerSecond / 1_000_000f;
                    unit = " MB";
                } else {
                    speed = rxBytesPerSecond / 1000f;
                    unit = " KB";
                }

                String speedText;

                // KB is shown as a truncated integer. MB and GB get one decimal below 100 and are
                // truncated at 100 or more; for example, 150.7 MB shows as "150".
                if (unit.equals(" KB")) {
                    speedText = Integer.toString((int) speed);
                } else if (speed < 100) {
                    speedText = String.format(Locale.US, "%.1f", speed);
                } else {
                    speedText = Integer.toString((int) speed);
                }

                // When nothing was received, the display keeps its last value.
                if (rxBytesPerSecond == 0) {

                } else if (Build.VERSION.SDK_INT < 23) {
                    speedView.set(speedText + " " + unit);
                    windowManager.updateViewLayout(speedView, layoutParams);
                } else if (Build.VERSION.SDK_INT < 26) {
                    Bitmap bitmap = createIconBitmap(speedText, unit);
                    Icon icon = Icon.createWithBitmap(bitmap);

                    notificationBuilder.setSmallIcon(icon);
                    notificationBuilder.setContentTitle(getResources().getString(R.string.internet_speed));
                    notificationBuilder.setContentText("");
                    notificationBuilder.setAutoCancel(true);
                    // Id 1 is used on API 23–25. Notifying again with the same id replaces the
                    // previous icon.
                    notificationManager.notify(1, notificationBuilder.build());
                } else {
                    Bitmap bitmap = createIconBitmap(speedText, unit);
                    IconCompat iconCompat = IconCompat.createWithBitmap(bitmap);
                    Notification notification = new NotificationCompat.Builder(MyDataUpdateService.this, "ALARM_SERVICE_CHANNEL")
                            .setContentTitle("Internet Speed")
                            .setContentText("")
                            .setSmallIcon(iconCompat)
                            .setCategory(NotificationCompat.CATEGORY_STATUS)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .build();
                    // This reuses the foreground notification id 12345, so it replaces the
                    // placeholder posted in onStartCommand.
                    notificationManager.notify(12345, notification);
                }
                // This sets the baseline for the next tick's delta.
                lastRxBytes = currentRxBytes;
            }
            // The loop reschedules itself even when showSpeed is false, and runs until
            // removeCallbacks is called in onStartCommand or onDestroy.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(speedUpdater); // a second start keeps one updater loop
        if (Build.VERSION.SDK_INT < 23) {
            speedView.setVisibility(View.VISIBLE);
            handler.post(speedUpdater);
        } else if (Build.VERSION.SDK_INT < 26) {
            handler.post(speedUpdater);
        }  else {
            Notification notification = new NotificationCompat.Builder(MyDataUpdateService.this, "ALARM_SERVICE_CHANNEL")
                    .setContentTitle("Internet Speed")
                    .setContentText("")
                    .setSmallIcon(IconCompat.createWithBitmap(createIconBitmap("0", " KB")))
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            // Promotes the service to the foreground with a "0 KB" icon under id 12345, which the
            // updater later overwrites.
            startForeground(12345, notification);
            handler.post(speedUpdater);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
}

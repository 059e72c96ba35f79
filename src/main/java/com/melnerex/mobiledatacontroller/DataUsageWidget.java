/*
 * Keeps a running total of mobile data bytes across updates, saves it in the default shared
 * preferences, and draws it as text plus a percentage arc gauge into a RemoteViews. Every field
 * except context and views is static, so all instances share one byte baseline, one stored total,
 * one limit and one highlight flag. The constructor loads the limit and stored total. setViews
 * must be called before updateTotals, because updateTotals leads through updateText and
 * updateWidgetImage to writes into views.
 */
package com.melnerex.mobiledatacontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.TrafficStats;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import java.text.DecimalFormat;

class DataUsageWidget {
    private static long lastTotalBytes = 0;
    private static long dataByMonth, dataCurrent;
    private static int dataLimit;
    private final Context context;
    private static boolean highlighted;

    private RemoteViews views;

    DataUsageWidget(Context context) {
        this.context = context;
        initTotals();

    }

    private void updateWidgetImage() {
        if (dataLimit != 0) {
            // The limit is read as gibibytes, so the byte total is divided by limit × 1024³. For
            // example, a limit of 50 with 5 GiB used gives 0.1 × 100 = 10. The int cast truncates,
            // so 10.9 percent shows as 10.
            int value = (int) ((dataCurrent / (dataLimit * 1024.0 * 1024.0 * 1024.0)) * 100);
            Bitmap bmp = createEmptyBitmap();
            views.setImageViewBitmap(R.id.widgetImageView, bmp);
            bmp = drawGauge(context, value);
            views.setImageViewBitmap(R.id.widgetImageView, bmp);
        }
    }

    private static Bitmap createEmptyBitmap() {
        return Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_4444);
    }

    /**
     * Draws a 275-degree background track starting at 135 degrees, then a second arc of the same
     * shape whose sweep is scaled by the percentage. For example, 50 gives a sweep of 137.5
     * degrees. Values above 100 sweep past the end of the track.
     */
    private static Bitmap drawGauge(Context context, int percentage) {
        final float density = context.getResources().getDisplayMetrics().density;

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setStrokeWidth(5);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);

        final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The dimension arrives in pixels. Dividing by density turns it back into a dp-sized
        // number, which suits the fixed 60-pixel bitmap.
        int textSize = (int) (context.getResources().getDimension(R.dimen.text_size) / density);
        textPaint.setTextSize(textSize);

        if (highlighted) textPaint.setColor(Color.CYAN);
        else textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        final RectF oval = new RectF();
        int offset = 7;
        int margin = 2;
        int size = 60;
        // The oval is inset by offset plus margin (9 px) on each side, so it spans 9 to 51 and
        // leaves room for the 5 px stroke.
        oval.set(offset + margin, offset + margin,
                (size - offset) - margin, (size - offset) - margin);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmp);
        p.setColor( Color.argb(75, 255, 255, 255));
        c.drawArc(oval, 135, 275, false, p);
        if (highlighted) p.setColor(Color.CYAN);
        else p.setColor(Color.argb(75, 255, 255, 255));
        c.drawArc(oval, 135, percentage / 100f * 275, false, p);
        final String progress = percentage + "%";
        // ascent() is negative, so (height − ascent) / 2 puts the baseline below the midpoint and
        // roughly centres the glyphs vertically.
        c.drawText(progress, bmp.getWidth() / 2f, (bmp.getHeight() - textPaint.ascent()) / 2, textPaint);
        return bmp;
    }

    private void initTotals() {
        loadPreferences(context);
    }

    private static void loadPreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The limit defaults to 50 and the stored total to 0 when nothing has been saved yet.
        dataLimit = preferences.getInt("DataLimit", 50);
        dataByMonth = preferences.getLong("DataByMonth", 0);
    }

    private static void savePreferences(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // This writes dataCurrent, which is the total as of the latest updateTotals call.
        editor.putLong("DataByMonth", dataCurrent);
        editor.apply();
    }

    private void updateText(double result, boolean isGb) {
        DecimalFormat df;
        String value;
        if (isGb) {
            df = new DecimalFormat("##.##");
            value = df.format(result) + " Gb";
            views.setTextViewText(R.id.text_view, value);
        } else {
            df = new DecimalFormat("###.#");
            value = df.format(result) + " Mb";
            views.setTextViewText(R.id.text_view, value);
        }

        if (highlighted) views.setTextColor(R.id.text_view, Color.CYAN);
        else views.setTextColor(R.id.text_view, Color.GRAY);

        updateWidgetImage();
    }

    boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Unlike setHighlightedWithoutUpdate, this redraws at once so the new colour shows
     * immediately.
     */
    void setHighlighted(boolean highlighted) {
        DataUsageWidget.highlighted = highlighted;
        updateTotals(true);
    }

    void setHighlightedWithoutUpdate(boolean highlighted) {
        DataUsageWidget.highlighted = highlighted;
    }

    public void setViews(RemoteViews views) {
        this.views = views;
    }

    void saveTotals() {
        savePreferences(context);
    }

    /**
     * Adds the bytes counted since the previous call to the stored total. On the first call the
     * baseline is filled from the current counters, so that call adds 0.
     */
    void updateTotals(boolean getWidgetImage) {
        if (lastTotalBytes == 0) {
            lastTotalBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        }
        long currentTotalBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
        // A zero reading is treated as no change, so newBytes becomes 0 instead of a large
        // negative drop.
        if (currentTotalBytes == 0) {//if mobile data is off
            currentTotalBytes = lastTotalBytes;
        }
        long newBytes = (currentTotalBytes - lastTotalBytes);
        lastTotalBytes = currentTotalBytes;
        // The total is converted to MiB here. For example, 1,610,612,736 bytes is 1536 MiB, which
        // is at least 1024, so updateText receives 1.5 with the Gb unit.
        double result = (dataByMonth + newBytes) / (1024d * 1024d);
        dataCurrent = dataByMonth + newBytes;
        if (result < 1024)
            updateText(result, false);
        else
            updateText(result / 1024, true);
        savePreferences(context);
        // The saved total becomes the base that the next call's delta is added to.
        dataByMonth = dataCurrent;
    }
}

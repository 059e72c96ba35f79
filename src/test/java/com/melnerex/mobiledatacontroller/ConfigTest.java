/*
 * Drives the widget's settings activity under Robolectric, checking that it loads saved
 * preferences, moves the day highlight on a click, mirrors the seek bar in its label, and on OK
 * saves the settings and returns the widget id. It also builds CalendarAdapter for fixed dates,
 * checking that the grid covers whole weeks across month and year ends and that only the saved day
 * of the shown month is marked.
 */
package com.melnerex.mobiledatacontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen and the month grid that it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Returns the drawable resource the cell background was inflated from, which tells a marked
     * day (date_selected) from a plain one (date_layout).
     */
    static int selectedBackground(View cell) {
        return shadowOf(cell.getBackground()).getCreatedFromResId();
    }

    @Test
    public void settingsScreenSavesBillingDayLimitAndSpeedOnOk() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Billing day 10, a 20 GB limit and the speed option off are the values the screen must
        // load.
        prefs.edit().putInt("Birday", 10).putInt("DataLimit", 20).putBoolean("InternetSpeed", false).commit();
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        MyConfig screen = Robolectric.buildActivity(MyConfig.class, configure).setup().visible().get();
        // Until OK is pressed, the result stays canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        GridView grid = screen.findViewById(R.id.gridview);
        // Day N of this month sits at firstOfMonth + N - 1, so +9 is the saved 10th and +11 is the
        // 12th.
        int firstOfMonth = CalendarAdapter.dateStrings.indexOf(String.format("%1$tY-%1$tm-01", Calendar.getInstance()));
        assertEquals(R.drawable.date_selected, selectedBackground(grid.getChildAt(firstOfMonth + 9)));
        View twelfth = grid.getChildAt(firstOfMonth + 11);
        // Clicking the 12th must move the highlight off the 10th.
        grid.performItemClick(twelfth, firstOfMonth + 11, 0);
        assertEquals(R.drawable.date_selected, selectedBackground(twelfth));
        assertEquals(R.drawable.date_layout, selectedBackground(grid.getChildAt(firstOfMonth + 9)));

        SeekBar limit = screen.findViewById(R.id.data_limit_bar);
        TextView limitText = screen.findViewById(R.id.selected_data_limit);
        assertEquals(20, limit.getProgress());
        assertEquals("20 GB", limitText.getText().toString());
        // Progress maps one to one onto gigabytes in the label.
        limit.setProgress(35);
        assertEquals("35 GB", limitText.getText().toString());
        CheckBox speed = screen.findViewById(R.id.internetSpeedBox);
        assertEquals(false, speed.isChecked());
        speed.setChecked(true);

        // OK must write all three settings and hand back the widget id 7 from the launching
        // intent.
        screen.findViewById(R.id.okConfig).performClick();

        assertEquals(12, prefs.getInt("Birday", 0));
        assertEquals(35, prefs.getInt("DataLimit", 0));
        assertTrue(prefs.getBoolean("InternetSpeed", false));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(7, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gridCoversWholeWeeksAcrossMonthAndYearEnds() {
        // 1 March 2026 is a Sunday, so the grid has no leading days; 35 cells are five weeks, from
        // 1 March to Saturday 4 April.
        CalendarAdapter sundayStart = new CalendarAdapter(RuntimeEnvironment.getApplication(), new GregorianCalendar(2026, Calendar.MARCH, 15));
        sundayStart.buildDays();
        assertEquals(35, sundayStart.getCount());
        assertEquals("2026-03-01", sundayStart.getItem(0));
        assertEquals("2026-04-04", sundayStart.getItem(34));

        // 1 January 2026 is a Thursday, so four days of the previous December (28 to 31) come
        // first, and 4 + 31 days fill exactly 35 cells.
        CalendarAdapter january = new CalendarAdapter(RuntimeEnvironment.getApplication(), new GregorianCalendar(2026, Calendar.JANUARY, 20));
        january.buildDays();
        assertEquals(35, january.getCount());
        assertEquals("2025-12-28", january.getItem(0));
        assertEquals("2026-01-01", january.getItem(4));
        assertEquals("2026-01-31", january.getItem(34));
        GridView parent = new GridView(RuntimeEnvironment.getApplication());
        TextView december = january.getView(0, null, parent).findViewById(R.id.date);
        TextView newYear = january.getView(4, null, parent).findViewById(R.id.date);
        // Days outside the shown month are white, days inside it blue.
        assertEquals(Color.WHITE, december.getCurrentTextColor());
        assertEquals(Color.BLUE, newYear.getCurrentTextColor());
    }

    @Test
    public void savedDayIsMarkedInThisMonthNotInTheOneBefore() {
        CalendarAdapter december = new CalendarAdapter(RuntimeEnvironment.getApplication(), new GregorianCalendar(2026, Calendar.DECEMBER, 1));
        // 1 December 2026 is a Tuesday, so the grid opens on 29 November, index 1 is 30 November
        // and index 31 is 30 December; only the 30th of the shown month may be marked.
        december.setSelectedDay(30);
        december.buildDays();
        GridView parent = new GridView(RuntimeEnvironment.getApplication());
        assertEquals("2026-11-30", december.getItem(1));
        assertEquals(R.drawable.date_layout, selectedBackground(december.getView(1, null, parent)));
        assertEquals("2026-12-30", december.getItem(31));
        assertEquals(R.drawable.date_selected, selectedBackground(december.getView(31, null, parent)));
    }
}

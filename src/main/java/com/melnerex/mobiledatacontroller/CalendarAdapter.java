package com.melnerex.mobiledatacontroller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Feeds a month grid with "yyyy-MM-dd" strings covering whole weeks. Cells before the 1st and
 * after the last day belong to the neighbouring months and are greyed out.
 */
class CalendarAdapter extends BaseAdapter {
    static Object thisMonthTag = 1; //tag for the days of the displayed month
    /**
     * Static, so every adapter shares one list and each constructor replaces it.
     */
    static List<String> dateStrings;
    private Context context;
    private Calendar calendar;
    private GregorianCalendar monthCalendar; //local object to hold date - month-year information
    private View selectedView; //currently highlighted view
    private DateFormat dateFormat; //the date format pattern of current View
    private int firstDayOfWeek;
    private int selectedDay;
    private boolean needsSelection; //Indicates whether the selection needs to be performed

    /**
     * The passed calendar is changed in place, so the caller's object ends up on day 1.
     */
    CalendarAdapter(Context c, GregorianCalendar monthSelector) {
        context = c;
        dateStrings = new ArrayList<>();
        calendar = monthSelector;
        calendar.set(Calendar.DAY_OF_MONTH, 1); //change to first day of month
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        needsSelection = true;
    }

    /**
     * getPreviousMonthLength must run before tempCalendar is cloned, because it moves
     * monthCalendar into the previous month. For a month starting on Tuesday (DAY_OF_WEEK 3) after
     * a 31-day month, the grid starts on day 30 and shows 30 and 31 before the 1st. A month
     * spanning 5 weeks gives 35 cells.
     */
    void buildDays() {
        int dayBeforeGrid, numberOfDays, previousMonthLength;
        dateStrings.clear();
        monthCalendar = (GregorianCalendar) calendar.clone();
        firstDayOfWeek = calendar.get(GregorianCalendar.DAY_OF_WEEK);

        numberOfDays = calendar.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH) * 7; //number of cells in the GRID: weeks of the month times seven
        previousMonthLength = getPreviousMonthLength(); //returns the number of days in previous month

        dayBeforeGrid = previousMonthLength - (firstDayOfWeek - 1); // leaves room for the leading days of the previous month before the first day of the month
        GregorianCalendar tempCalendar = (GregorianCalendar) monthCalendar
                .clone();
        tempCalendar.set(GregorianCalendar.DAY_OF_MONTH, dayBeforeGrid + 1); // the GRID starts with the leading days of the previous month

        String datestamp;

        for (int i = 0; i < numberOfDays; i++) {
            datestamp = dateFormat.format(tempCalendar.getTime()); //access the respective day of the grid and assign it to string - datestamp
            tempCalendar.add(GregorianCalendar.DATE, 1);
            dateStrings.add(datestamp);
        }
    }

    /**
     * January steps back to December of the previous year. monthCalendar holds day 1, so moving
     * back one month cannot roll over into another month.
     */
    private int getPreviousMonthLength() {
        int theFirstMonth = calendar.getActualMinimum(GregorianCalendar.MONTH);

        if (calendar.get(GregorianCalendar.MONTH) == theFirstMonth) {
            int theLastMonth = calendar.getActualMaximum(GregorianCalendar.MONTH);
            monthCalendar.set(calendar.get(GregorianCalendar.YEAR) - 1, theLastMonth, 1);
        } else {
            monthCalendar.set(GregorianCalendar.MONTH, calendar.get(GregorianCalendar.MONTH) - 1);
        }
        return monthCalendar.getActualMaximum(GregorianCalendar.DATE);
    }

    void setSelectedDay(int theSelectedDay) {
        selectedDay = theSelectedDay;
    }

    void selectView(View v) {
        // thisMonthTag is compared by identity, so only views tagged with this exact object are
        // selectable. Cells tagged 0 are ignored.
        if (v.getTag() == thisMonthTag) {    //user can chose only valid dates - only dates of the current month are selectable
            if (selectedView != null) {
                selectedView.setBackgroundResource(R.drawable.date_layout);
            }
            selectedView = v;
            v.setBackgroundResource(R.drawable.date_selected);
        }
    }

    public int getCount() {
        return dateStrings.size();
    }

    public Object getItem(int position) {
        return dateStrings.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Leading zeros are stripped, so "05" shows as "5". A day above 1 before firstDayOfWeek
     * belongs to the previous month, and a day below 7 after position 28 belongs to the next one.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        TextView dayView;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.date, null);
        }
        dayView = v.findViewById(R.id.date);
        String[] separatedTime = dateStrings.get(position).split("-");
        String dayToString = separatedTime[2];
        dayToString = dayToString.replaceFirst("^0*", "");
        if ((Integer.parseInt(dayToString) > 1) && (position < firstDayOfWeek)) {
            dayView.setTextColor(Color.WHITE);
            dayView.setClickable(false);
            dayView.setFocusable(false);
            v.setTag(0);
        } else if ((Integer.parseInt(dayToString) < 7) && (position > 28)) {
            dayView.setTextColor(Color.WHITE);
            dayView.setClickable(false);
            dayView.setFocusable(false);
            v.setTag(0);
        } else {
            dayView.setTextColor(Color.BLUE);
            v.setTag(thisMonthTag);
        }
        dayView.setText(dayToString);
        //select the chosen day of this month once
        if ((selectedDay == Integer.parseInt(separatedTime[2])) && (needsSelection) && (v.getTag() == thisMonthTag)) {
            selectView(v);
            // Cleared after the first match, so recycled views do not move the selection again.
            needsSelection = false;
        }

        return v;
    }
}

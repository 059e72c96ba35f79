/*
 * Lets the user pick a monthly reset day on a calendar grid, a data limit on a seek bar and
 * whether the speed service runs, then stores these choices. The values live in static fields.
 * loadSettings fills them from the default shared preferences and saveSettings writes them back
 * under the same keys. onCreate loads them before building the views, so each control starts from
 * the stored value. The confirm button saves, returns RESULT_OK with the widget id and finishes;
 * leaving any other way keeps the RESULT_CANCELED set at the start.
 */
package com.melnerex.mobiledatacontroller;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MyConfig extends Activity {
	GridView       calendarGrid;
	CalendarAdapter calendarAdapter;
	SeekBar limitSeekBar;
	CheckBox internetSpeedBox;
	TextView limitText;
	protected RunCounter runCounter;
	/**
	 * Static, so every instance and the static helpers read and write the same values;
	 * loadSettings fills them.
	 */
	static int birthday, dataLimit;
	static boolean internetSpeed = false;
	int appWidgetId = 0;

	/**
	 * The selected date string is split on "-" and its third part gives the day, for example
	 * "yyyy-MM-07" yields 7. Only cells tagged as this month change birthday; other cells are
	 * still passed to selectView.
	 */
	private static void onDaySelected(final AdapterView parent, final View view, final int position, final long id) {
		final String dateParts[] = CalendarAdapter.dateStrings.get(position).split("-");
		final int dayNumber = Integer.parseInt(dateParts[2].replaceFirst("^0*", ""));
		final CalendarAdapter calendarAdapter = (CalendarAdapter) parent.getAdapter();
		calendarAdapter.selectView(view);
		// The == compares object identity with the tag object, not an equal value.
		if (view.getTag() == CalendarAdapter.thisMonthTag) {
			birthday = dayNumber;
		}
	}


	/**
	 * Defaults are reset day 1, a limit of 50 and the speed option off. The key "Birday" is also
	 * what MyDataMeasurer.resetBirthdayData reads, so both places must use the same spelling.
	 */
	static void loadSettings(final Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		birthday = settings.getInt("Birday", 1);
		dataLimit = settings.getInt("DataLimit", 50);
		internetSpeed = settings.getBoolean("InternetSpeed", false);
	}


	static void saveSettings(final Context context) {
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt("Birday", birthday);
		editor.putInt("DataLimit", dataLimit);
		editor.putBoolean("InternetSpeed", internetSpeed);
		// apply writes in the background, so the call returns before the values reach storage.
		editor.apply();
	}

	/**
	 * The checkbox is read only here, while the day and limit were already updated live by their
	 * listeners; saving comes before the runCounter calls.
	 */
	View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			internetSpeed = internetSpeedBox.isChecked();
			saveSettings(MyConfig.this);
			runCounter.setActivity(MyConfig.this);
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			setResult(Activity.RESULT_OK, resultValue);
			runCounter.onResume();
			finish();
		}
	};

	public void refreshCalendar() {
		calendarAdapter.buildDays();
		calendarAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so backing out before confirming reports cancellation to the widget host.
		setResult(RESULT_CANCELED);
		// Falls back to 0 when the launching intent carries no widget id.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
		setContentView(R.layout.calendar);
		loadSettings(this);
		runCounter = new RunCounter(this);
		runCounter.onPause();
		runCounter.onDestroy();
		// Changes the process-wide default, so the String.format calls below that use
		// Locale.getDefault() format with US rules.
		Locale.setDefault(Locale.US);
		final GregorianCalendar gcal = (GregorianCalendar) Calendar.getInstance();
		this.calendarAdapter = new CalendarAdapter(this, gcal);
		// Set before refreshCalendar builds the days, so the stored day is marked on first
		// display.
		calendarAdapter.setSelectedDay(birthday);
		calendarGrid = this.findViewById(R.id.gridview);
		calendarGrid.setAdapter(calendarAdapter);
		calendarGrid.setOnItemClickListener((parent, view, position, id) -> MyConfig.onDaySelected(parent, view, position, id));
		refreshCalendar();
		limitSeekBar = this.findViewById(R.id.data_limit_bar);
		// Set before the listener is attached, so this initial value never runs the change
		// callback.
		limitSeekBar.setProgress(dataLimit);
		limitText = this.findViewById(R.id.selected_data_limit);
		limitText.setText(String.format(Locale.getDefault(), "%d %s", dataLimit, getString(R.string.gigaOctets)));
		limitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				limitText.setText(String.format(Locale.getDefault(), "%d %s", progress, getString(R.string.gigaOctets)));
				// Only the static field changes here; the value is persisted when the confirm
				// button is pressed.
				dataLimit = progress;
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}
		});
		internetSpeedBox = findViewById(R.id.internetSpeedBox);
		internetSpeedBox.setChecked(internetSpeed);
		final View changePrefsButton = this.findViewById(R.id.okConfig);
		changePrefsButton.setOnClickListener(confirmListener);
	}

}

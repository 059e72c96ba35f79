/*
 * Runs a home-screen widget that shows data usage through DataUsageWidget and toggles mobile data
 * when tapped. Static fields hold the current views, updater and widget id, and are shared by the
 * provider, UpdateReceiver and MyWorker. onUpdate starts or stops the speed service and builds
 * each widget through updateWidget, which also schedules UpdateReceiver; that receiver refreshes
 * the widget and schedules itself again one interval later. A tap broadcasts "Click": taps are
 * counted, and after a short wait a single tap toggles data and queues a MyWorker to redraw, while
 * more taps open MyConfig. Connectivity broadcasts redraw the highlight and start or stop
 * MyDataUpdateService.
 */
package com.melnerex.mobiledatacontroller;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melnerex.mobiledatacontroller.perms.PermissionRequester;

import permissions.PermissionCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MyDataMeasurer extends AppWidgetProvider {

	/**
	 * One minute in milliseconds, used as the alarm period and as the offset for each next alarm.
	 */
	private static int updateInterval = 1000 * 60;
	private static DataUsageWidget widgetUpdater;
	private static RemoteViews views;
	/**
	 * Each widget built overwrites these, so they end up holding only the last widget id handled,
	 * and later redraws push views to that id alone.
	 */
	public static int widgetId;

	private static void scheduleAlarm(AlarmManager alarmManager, PendingIntent pendingIntent, long alarmTime) {
		// The alarm fires once, even in idle mode, so every refresh must schedule the next one
		// itself.
		alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, alarmTime, pendingIntent);
	}


	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		// saveTotals runs on the shared updater once per deleted id.
		for (final int i : appWidgetIds) {
			if (widgetUpdater != null) {
				widgetUpdater.saveTotals();
			}
		}
	}

	private void requestPhonePermission(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			PermissionRequester.request(context, new PermissionCallback(), new String[]{Manifest.permission.READ_PHONE_STATE});
		}
	}

	private boolean runShellCommand(final Context context, final String flags, final String cmd) { // returns true once one of the su binaries could be started
		String suCommand = "su";
		boolean success = false;
		// Tries "su" through the search path first, then two absolute paths, and stops at the
		// first one that exec starts without an IOException.
		for (int i = 0; i < 3 && !success; i++) {
			if (i == 1) {
				suCommand = "/system/xbin/su";
			} else if (i == 2) {
				suCommand = "/system/bin/su";
			}
			try {
				Runtime.getRuntime().exec(new String[]{suCommand, flags, cmd});
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Fetches the hidden telephony binder through getITelephony, takes the class that declares its
	 * stub, and reads the static TRANSACTION_setDataEnabled code. Any failure leaves the empty
	 * string, which callers treat as "no code available".
	 */
	private String getTelephonyTransactionCode(Context context) {
		String transactionCode = "";
		try {
			final TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final Class<?> mTelephonyClass = Class.forName(mTelephonyManager.getClass().getName());
			final Method mTelephonyMethod = mTelephonyClass.getDeclaredMethod("getITelephony");
			mTelephonyMethod.setAccessible(true);
			final Object mTelephonyStub = mTelephonyMethod.invoke(mTelephonyManager);
			final Class<?> mTelephonyStubClass = Class.forName(mTelephonyStub.getClass().getName());
			final Class<?> mClass = mTelephonyStubClass.getDeclaringClass();
			final Field field = mClass.getDeclaredField("TRANSACTION_setDataEnabled");
			field.setAccessible(true);
			transactionCode = String.valueOf(field.getInt(null));
		} catch (Exception ignored) {
		}
		return transactionCode;
	}

	private static boolean isMobileDataEnabled(Context context) {
	final TelephonyManager mng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	final int simState = mng.getSimState();
	// A SIM that is not ready counts as data off; otherwise the global "mobile_data" setting must
	// equal 1.
	if(simState != TelephonyManager.SIM_STATE_READY)
	{
		return false;
		}
	return (Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1);
}

	private static boolean isMobileNetworkConnected(Context context) {
		ConnectivityManager nw;
		nw = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = nw.getActiveNetworkInfo();
		// True only when the active network exists, is of the mobile type and is connected.
		return (activeNetwork != null) && (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) && activeNetwork.isConnected();
	}

	/**
	 * On Android M and newer this returns true only if the permission is already granted.
	 * Otherwise it asks for it, which needs an Activity context, and returns false. A non-Activity
	 * context makes the cast throw, and the catch absorbs that. Older versions always return true.
	 */
	private boolean hasPhonePermission(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final boolean permStatus = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
			if (permStatus) {
				return true;
			}
			try {
				ActivityCompat.requestPermissions(((Activity) context), new String[]{Manifest.permission.READ_PHONE_STATE}, 2);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	  else {
		return true;
	}
	return false;
}

	public void toggleMobileData(Context context) {
		// The requested state is the opposite of the current one: 0 turns data off and 1 turns it
		// on.
		final int newState = isMobileDataEnabled(context)? 0:1;
		String transactionCode = getTelephonyTransactionCode(context);
		boolean success = false;
		
		if(Build.VERSION.SDK_INT > 21) {
			requestPhonePermission(context);
			if (hasPhonePermission(context)) {
				final SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
				try {
					// Walks subscription slots up to the maximum count and sends one "service call
					// phone" per active subscription with its id and the new state. An exception,
					// such as fewer active subscriptions than the maximum, ends the loop through
					// the catch. success keeps only the result of the last shell start.
					for (int simCount = 0; simCount < subscriptionManager.getActiveSubscriptionInfoCountMax(); simCount++) {
						if (transactionCode.length() > 0) {
							if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
								return;
							}
							success = runShellCommand(context, "-c", "service call phone " + transactionCode + " i32 " + subscriptionManager.getActiveSubscriptionInfoList().get(simCount).getSubscriptionId() + " i32 " + newState);
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
	else if(Build.VERSION.SDK_INT == 21){
			if (transactionCode.length() > 0) {
				// On API 21 the call takes no subscription id, only the new state.
				success = runShellCommand(context, "-c", "service call phone " + transactionCode + " i32 " + newState);
			}
		}

		if (!success) // fall back to the system connectivity settings
			try {
				// NEW_TASK is needed because the context here can be a receiver context rather
				// than an Activity.
				if (Build.VERSION.SDK_INT >= 29) {
					final Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(intent);
				}
				else {
					final Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(intent);
				}
			}
		catch(final ActivityNotFoundException e) {
					e.printStackTrace();
		}
	}

	/**
	 * Runs about 500 ms after the first tap, so the counter also includes any taps made since
	 * then. More than one tap opens MyConfig, and a single tap toggles data. Either way the
	 * counter goes back to 0. Returning true marks the handler message as handled.
	 */
	private boolean handleClick(Context context, Message msg) {

		SharedPreferences prefs = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
		int clicks = prefs.getInt("clicks", 0);
		if (clicks > 1) {
			Intent intent = new Intent(context, MyConfig.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
			
		}
		else {
			if (Build.VERSION.SDK_INT < 21) {
				try {
					toggleMobileDataLegacy(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					toggleMobileData(context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The 5-second delay gives the toggle time to take effect before MyWorker reads the
			// data state again and redraws the widget.
			WorkRequest request =
					new OneTimeWorkRequest.Builder(MyWorker.class)
							.setInitialDelay(5, TimeUnit.SECONDS)
							.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.MINUTES)
							.build();

			WorkManager.getInstance(context).enqueue(request);

		}
		prefs.edit().putInt("clicks", 0).apply();
		return true;
	}

	/**
	 * Clears the monthly total when today's day of month equals the saved "Birday" value, once per
	 * date, kept as "ResetDate". The fallback 0 never matches, because days run from 1 to 31.
	 */
	private void resetBirthdayData(Context ctx) {
	Calendar gcal = Calendar.getInstance();
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	String today = df.format(gcal.getTime());
	String[] sNow = today.split("-");
	// Leading zeros are stripped before parsing, so "09" compares as 9. ResetDate stops the many
	// updates on the same day from clearing the total again.
	String dNow = sNow[2].replaceFirst("^0*", "");
	int birthday = PreferenceManager.getDefaultSharedPreferences(ctx).getInt("Birday", 0);
	if (Integer.parseInt(dNow) == birthday && !today.equals(PreferenceManager.getDefaultSharedPreferences(ctx).getString("ResetDate", ""))) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putLong("DataByMonth", 0);
		editor.putString("ResetDate", today);
		editor.apply();
	}
}

	/**
	 * First tries the one-argument setter. If that method does not exist, it uses the variant with
	 * the package name. The requested state is the opposite of whether mobile data is enabled.
	 */
	private void toggleMobileDataLegacy(Context context) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		final ConnectivityManager conman = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		Object conmanObject = null;
		Class conmanClass = null;
		Method setMobileDataEnabledMethod = null;
		// Computed outside the try, so a failure to read the current state is thrown to the caller
		// instead of reaching the fallback.
		final boolean enable = !(Boolean) conman.getClass().getMethod("getMobileDataEnabled").invoke(conman);
		try {
			final Field iconnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
			iconnectivityManagerField.setAccessible(true);
			conmanObject = iconnectivityManagerField.get(conman);
			conmanClass = Class.forName(conmanObject.getClass().getName());
			setMobileDataEnabledMethod = conmanClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);
			// Only getDeclaredMethod can throw NoSuchMethodException here, and it runs after
			// conmanObject and conmanClass are set, so the fallback below can use both.
			setMobileDataEnabledMethod.invoke(conmanObject, enable);
		} catch (NoSuchMethodException e) {
			// variant that also takes the calling package name
			setMobileDataEnabledMethod = conmanClass.getDeclaredMethod("setMobileDataEnabled", String.class, Boolean.TYPE);
			Object[] args = new Object[]{context.getPackageName(), enable};
			setMobileDataEnabledMethod.setAccessible(true);
			setMobileDataEnabledMethod.invoke(conmanObject, args);
		}
	}

	/**
	 * Checks the monthly reset, builds fresh views and a fresh updater, sets the highlight, and
	 * refreshes totals with true. It then schedules the next refresh, wires the tap intent, pushes
	 * the views and clears the tap counter. Below API 21 the highlight follows the active mobile
	 * connection; on newer versions it follows the mobile data setting.
	 */
	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		resetBirthdayData(context);
		views = new RemoteViews(context.getPackageName(), R.layout.widget_data);
		widgetId = appWidgetId;
		widgetUpdater = new DataUsageWidget(context);
		widgetUpdater.setViews(views);
		if (Build.VERSION.SDK_INT < 21) {
			widgetUpdater.setHighlightedWithoutUpdate(isMobileNetworkConnected(context));
		}
		else {
			widgetUpdater.setHighlightedWithoutUpdate(isMobileDataEnabled(context));
		}
		widgetUpdater.updateTotals(true);
		AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and this same explicit intent are also used by UpdateReceiver and
		// onDisabled, so all three refer to one PendingIntent and the cancel matches it.
		PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_IMMUTABLE);
		long firstTime = Calendar.getInstance().getTimeInMillis();
		// API 19 and older gets a repeating alarm; API 20 to 22 gets one exact alarm; API 23 and
		// newer uses the idle-allowed alarm.
		if (Build.VERSION.SDK_INT <= 19) {
			amgr.setInexactRepeating(AlarmManager.RTC, firstTime, updateInterval, pendingUpdate);
		} else {
			if (Build.VERSION.SDK_INT < 23) {
				amgr.setExact(AlarmManager.RTC, (firstTime + updateInterval), pendingUpdate);
			} else if (Build.VERSION.SDK_INT >= 23) {
				scheduleAlarm(amgr, pendingUpdate, (firstTime + updateInterval));
			}
		}
		Intent i = new Intent(context, getClass());
		i.setAction("Click");
		// The "Click" action brings taps back to onReceive of this provider.
		views.setOnClickPendingIntent(R.id.widget_g, PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE));
		appWidgetManager.updateAppWidget(appWidgetId, views);
		SharedPreferences pref = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
		pref.edit().putInt("clicks", 0).apply();
	}

	@Override
	public void onDisabled(Context context) {
		AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		amgr.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_IMMUTABLE));
	}

	@Override
	public void onEnabled(Context context) {
		// first use of widget
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A null action makes the string switch throw NullPointerException, which the outer
			// catch absorbs.
			switch (intent.getAction()) {
				case ConnectivityManager.CONNECTIVITY_ACTION:
				case "STATE_CHANGED":
					// Rebuilds the shared state from the host's widget ids when the process
					// started without it; the loop leaves the last id in place.
					if (widgetUpdater == null) {
						ComponentName thisWidget = new ComponentName(context, MyDataMeasurer.class);
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);
						for (int widgetId : ids) {
							views = new RemoteViews(context.getPackageName(), R.layout.widget_data);
							MyDataMeasurer.widgetId = widgetId;
							widgetUpdater = new DataUsageWidget(context);
							widgetUpdater.setViews(views);
						}
					}
					if (Build.VERSION.SDK_INT < 21) {
						widgetUpdater.setHighlighted(isMobileNetworkConnected(context));
					} else {
						widgetUpdater.setHighlighted(isMobileDataEnabled(context));
					}
					// The service stops when data is off, and runs in the foreground only when
					// data is on and the speed preference is set.
					if (!widgetUpdater.isHighlighted()) {
						Intent intentService = new Intent(context, MyDataUpdateService.class);
						context.stopService(intentService);
					} else if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("InternetSpeed", false)) {
						Intent intentService = new Intent(context, MyDataUpdateService.class);
						ContextCompat.startForegroundService(context, intentService);
					}
					AppWidgetManager gm = AppWidgetManager.getInstance(context);
					gm.updateAppWidget(widgetId, views);
					System.gc();
					break;
				case "Click":
					int clicks = context.getSharedPreferences("widget", Context.MODE_PRIVATE).getInt("clicks", 0);
					SharedPreferences prefs = context.getSharedPreferences("widget", Context.MODE_PRIVATE);
					// The incremented count is saved before the wait, so later taps within the 500
					// ms window add to it.
					prefs.edit().putInt("clicks", ++clicks).apply();
					Handler handler = new Handler(msg -> handleClick(context, msg));
					// the first tap waits briefly so that a second tap can be counted
					if (clicks == 1) {
						// Only the first tap starts the timer. For example, two taps within 500 ms
						// leave the count at 2 when handleClick runs, which opens MyConfig; one
						// tap leaves 1, which toggles data.
						new Thread() {
							@Override
							public void run() {
								try {
									synchronized (this) {
										wait(500);
									}
									handler.sendEmptyMessage(0);
								} catch (InterruptedException e) {
									return;
								}
							}
						}.start();
					}
					break;
				default:
					super.onReceive(context, intent);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Build.VERSION.SDK_INT > 19) {
			updateInterval = 1000 * 60;
		}
		// The speed preference decides whether MyDataUpdateService is stopped or started, using
		// startForegroundService from API 26 on.
		boolean internetSpeed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("InternetSpeed", false);
		try {
			Intent intent = new Intent(context, MyDataUpdateService.class);
			intent.setPackage(context.getPackageName());
			if (!internetSpeed) {
				context.stopService(intent);
			} else {
				if (Build.VERSION.SDK_INT >= 26) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// MyNotifyService is started only below API 24.
		if (Build.VERSION.SDK_INT < 24) {
			Intent intentNotif = new Intent(context, MyNotifyService.class);
			intentNotif.setPackage(context.getPackageName());
			context.startService(intentNotif);
		}
			for (int appWidgetId : appWidgetIds) {
				updateWidget(context, appWidgetManager, appWidgetId);
			}
		}

	/**
	 * After boot, restarts MyDataUpdateService in the foreground when the speed preference is set,
	 * since services do not survive a restart.
	 */
	public static class BootCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			    boolean internetSpeed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("InternetSpeed", false);
				Intent intentService = new Intent(context, MyDataUpdateService.class);
				if (internetSpeed) {
					ContextCompat.startForegroundService(context, intentService);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Queued by handleClick; it reads the mobile data state once and pushes the shared views to
	 * the stored widget id. The highlight is left unchanged when no updater exists in this
	 * process.
	 */
	public static class MyWorker extends Worker {
		private final Context context;
		public MyWorker(
				Context context,
				WorkerParameters params) {
			super(context, params);
			this.context = context;
		}

		@Override
		public ListenableWorker.Result doWork() {
			if (widgetUpdater != null) {
				widgetUpdater.setHighlighted(isMobileDataEnabled(context));
			}
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			gm.updateAppWidget(widgetId, views);
			return ListenableWorker.Result.success();
		}
	}

	/**
	 * Target of the refresh alarm. Without an updater it rebuilds the shared state for each widget
	 * and sets the highlight only. With an updater it updates the highlight on API 21 and newer
	 * and refreshes totals with false. In both cases it then starts the speed service if enabled,
	 * pushes the views and schedules the next alarm.
	 */
	public static class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (widgetUpdater == null) {
					ComponentName thisWidget = new ComponentName(context, MyDataMeasurer.class);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int appWidgetIds[] = appWidgetManager.getAppWidgetIds(thisWidget);
					for (int appWidgetId : appWidgetIds) {
						views = new RemoteViews(context.getPackageName(), R.layout.widget_data);
						widgetId = appWidgetId;
						widgetUpdater = new DataUsageWidget(context);
						widgetUpdater.setViews(views);
						if (Build.VERSION.SDK_INT < 21) {
							widgetUpdater.setHighlighted(isMobileNetworkConnected(context));
						} else {
							widgetUpdater.setHighlighted(isMobileDataEnabled(context));
						}
					}
				} else {
					if (Build.VERSION.SDK_INT >= 21) {
						widgetUpdater.setHighlighted(isMobileDataEnabled(context));
					}
					widgetUpdater.updateTotals(false);
				}
				boolean internetSpeed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("InternetSpeed", false);
				Intent intentService = new Intent(context, MyDataUpdateService.class);
				if (internetSpeed) {
					ContextCompat.startForegroundService(context, intentService);
				}
				AppWidgetManager gm = AppWidgetManager.getInstance(context);
				gm.updateAppWidget(widgetId, views);
				System.gc();
				AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// The same PendingIntent as in updateWidget, so on API 19 and older the repeating
				// alarm is replaced, and on newer versions each run chains one more one-shot
				// alarm.
				PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), PendingIntent.FLAG_IMMUTABLE);
				long firstTime = Calendar.getInstance().getTimeInMillis();
				if (Build.VERSION.SDK_INT <= 19) {
					amgr.setInexactRepeating(AlarmManager.RTC, firstTime, updateInterval, pendingUpdate);
				} else {
					if (Build.VERSION.SDK_INT < 23) {
						amgr.setExact(AlarmManager.RTC, (firstTime + updateInterval), pendingUpdate);
					} else if (Build.VERSION.SDK_INT >= 23) {
						scheduleAlarm(amgr, pendingUpdate, (firstTime + updateInterval));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/*
 * Checks the widget's tap handling and the permission helper. A single click waits out the 500 ms
 * click window, then opens the permission screen and the internet connectivity panel and queues
 * one WorkManager job that refreshes the widget. Two clicks inside the window open only the
 * settings screen. The click count kept in the "widget" preferences is polled until it returns to
 * zero. Permission checks first take the asking path and then, once granted, the direct one.
 */
package com.melnerex.mobiledatacontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.melnerex.mobiledatacontroller.perms.PermissionRequester;

import permissions.PermissionCallback;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on the widget toggles mobile data, a double tap opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class TapTest extends WidgetHost {

    /** Lets the click's 500 ms wait run out and handleClick reset the count. */
    void waitForTheClick() throws InterruptedException {
        // Polls at most 100 times, 50 ms apart (up to 5 s of real time), because the click wait
        // runs in real time while the looper needs manual idling.
        for (int i = 0; i < 100 && app.getSharedPreferences("widget", 0).getInt("clicks", 0) > 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void singleTapAsksPermissionOpensThePanelAndRefreshesThroughWorkManager() throws Exception {
        // Starts the androidx startup provider so WorkManager is set up before the widget enqueues
        // work.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The fixture granted no phone permission, so a single tap must also ask for it.
        widgetView(R.id.widget_g).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForTheClick();

        // the most recent start comes first
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(PermissionRequester.RequestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        setMobileData(0); // what the user does in the panel
        WorkManager workManager = WorkManager.getInstance(app);
        // The job is found by its worker class name as tag; exactly one must exist.
        List<WorkInfo> work = workManager.getWorkInfosByTag(MyDataMeasurer.MyWorker.class.getName()).get();
        assertEquals(1, work.size());
        // WorkManager runs on its own threads, so each pass advances the looper a second and also
        // sleeps in real time, up to 100 passes.
        for (int i = 0; i < 100 && !work.get(0).getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
            work = workManager.getWorkInfosByTag(MyDataMeasurer.MyWorker.class.getName()).get();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
        // The job must read the mobile data setting turned off above and grey the text.
        assertEquals(Color.GRAY, shownTotal().getCurrentTextColor());
    }

    @Test
    public void doubleTapOpensTheSettingsScreen() throws InterruptedException {
        Intent click = new Intent(app, MyDataMeasurer.class).setAction("Click");
        // Two clicks sent before the 500 ms window ends count as a double tap.
        app.sendBroadcast(click);
        app.sendBroadcast(click);
        shadowOf(Looper.getMainLooper()).idle();
        waitForTheClick();

        assertEquals(MyConfig.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only one activity starts: no panel and no permission screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The count must be back to zero so the next tap starts fresh.
        assertEquals(0, app.getSharedPreferences("widget", 0).getInt("clicks", -1));
    }

    @Test
    public void permissionRequesterReportsARefusalAndAGrant() {
        String[] phoneState = {Manifest.permission.READ_PHONE_STATE};
        StringBuilder answers = new StringBuilder();
        PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onGranted() {
                answers.append("granted ");
            }

            @Override
            public void onDenied() {
                answers.append("denied ");
            }
        };

        // READ_PHONE_STATE is not granted yet, so this call must open RequestActivity instead of
        // answering.
        PermissionRequester.request(app, callback, phoneState);
        PermissionRequester.RequestActivity asking = Robolectric.buildActivity(PermissionRequester.RequestActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertArrayEquals(phoneState, shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        // Plays the user's refusal back to the activity.
        asking.onRequestPermissionsResult(1, phoneState, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asking.isFinishing());

        shadowOf(app).grantPermissions(phoneState);
        shadowOf(app).clearNextStartedActivities();
        // Once granted, the answer comes at once and no activity starts.
        PermissionRequester.request(app, callback, phoneState);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The order shows the refusal came from the activity and the grant from the direct path.
        assertEquals("denied granted ", answers.toString());
    }
}

/*
 * Keeps a run count under "nbRun" in the private "PREFS_RUN" preferences. The constructor reads
 * the count, sets it to 1 and writes it back with apply. The context passed in must be an
 * Activity, because it is cast to one.
 */
package com.melnerex.mobiledatacontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

class RunCounter {
    private int runCount;
    private final Activity activity;

    RunCounter(Context context) {
        activity = (Activity) context;
        SharedPreferences prefs = context.getSharedPreferences("PREFS_RUN", Context.MODE_PRIVATE);
        runCount = prefs.getInt("nbRun", 1);

        runCount = 1;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("nbRun", runCount);
        edit.apply();
    }

    void setActivity(Activity activity) {

    }

    void onPause() {

    }

    void onResume() {

    }

    void onDestroy() {

    }
}

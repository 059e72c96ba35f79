/*
 * Checks every requested permission against the given context. If all are granted, onGranted runs
 * at once on the caller's thread and no screen opens. Otherwise the callback is parked in a static
 * field and RequestActivity is started with the permission names as an extra. The activity asks
 * the system, then takes and clears the parked callback, reports one answer and finishes. A second
 * request made before the answer replaces the parked callback, so only the latest caller hears the
 * result.
 */
package com.melnerex.mobiledatacontroller.perms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import permissions.PermissionCallback;

/**
 * Asks for permissions from any context. When they are all granted the callback hears so at
 * once; otherwise RequestActivity asks the user and reports the answer.
 */
public class PermissionRequester {

    private static PermissionCallback pendingCallback;

    public static void request(Context context, PermissionCallback callback, String[] permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            // &= checks every permission instead of stopping at the first refusal; an empty array
            // leaves granted true, so the callback fires at once.
            granted &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onGranted();
            return;
        }
        pendingCallback = callback;
        Intent intent = new Intent(context, RequestActivity.class);
        intent.putExtra("permissions", permissions);
        // The context may be a service or the application, and starting an activity from a context
        // that is not an activity needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static class RequestActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(getIntent().getStringArrayExtra("permissions"), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result array, which the system gives when the request is interrupted,
            // counts as a refusal.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            PermissionCallback callback = pendingCallback;
            // Cleared before the call so a later result cannot report to the same callback twice.
            pendingCallback = null;
            if (callback != null) {
                if (granted) {
                    callback.onGranted();
                } else {
                    callback.onDenied();
                }
            }
            finish();
        }
    }
}

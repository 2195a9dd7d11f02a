/*
 * Stand-in for the rate-prompt library, which is not served: it counts the app's starts and, once
 * they reach LAUNCHES_UNTIL_PROMPT, asks the user to rate the app in the store.
 */
package com.rating.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateDialog {
    public static final int LAUNCHES_UNTIL_PROMPT = 3;
    private static final String PREFS = "rate_dialog", LAUNCHES = "launches", NEVER = "never";

    public static void onStart(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        prefs.edit().putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1).apply();
    }

    public static void showIfNeeded(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getBoolean(NEVER, false) || prefs.getInt(LAUNCHES, 0) < LAUNCHES_UNTIL_PROMPT) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(NEVER, true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit().putInt(LAUNCHES, 0).apply())
                .setNegativeButton("No thanks", (dialog, which) -> prefs.edit().putBoolean(NEVER, true).apply())
                .show();
    }
}

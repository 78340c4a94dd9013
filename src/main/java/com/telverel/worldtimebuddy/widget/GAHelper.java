/*
 * Logs a Firebase Analytics event named "Widget" whose parameters carry the action and an optional
 * label. A null action or label is left out of the bundle instead of being stored.
 */
package com.telverel.worldtimebuddy.widget;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GAHelper {

    public static void trackGA(Context context, String action) {
        trackGA(context, action, null);
    }

    public static void trackGA(Context context, String action, String label) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle params = new Bundle();
        if (action != null)
            params.putString("action", action);
        if (label != null)
            params.putString("label", label);
        mFirebaseAnalytics.logEvent("Widget", params);
    }
}

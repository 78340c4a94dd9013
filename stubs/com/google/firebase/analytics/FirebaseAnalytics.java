/**
 * Stand-in for Firebase Analytics, an analytics service that is not rebuilt here: it logs each
 * event and its parameters with android.util.Log under the tag "FirebaseAnalytics" and sends
 * nothing.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object each call; Firebase returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}

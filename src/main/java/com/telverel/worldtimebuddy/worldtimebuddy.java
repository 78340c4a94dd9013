/*
 * Cordova activity that loads the configured start page and passes an "OPEN_URL" extra to the
 * page's handleOpenURL JavaScript function. Intents reaching onNewIntent before the page reports
 * onPageFinished are not handled there. The launching intent is handled once loading finishes.
 */
package com.telverel.worldtimebuddy;

import android.content.Intent;
import android.os.Bundle;

import com.telverel.worldtimebuddy.widget.GAHelper;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class worldtimebuddy extends CordovaActivity {
    /**
     * Becomes true on the first onPageFinished and gates URL handling in onNewIntent.
     */
    private Boolean isReady = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.loadUrl(Config.getStartUrl());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (!isReady)
            return;

        handleOpenUrl(intent);
    }

    @Override
    public Object onMessage(String id, Object data) {
        if (id.equals("onPageFinished")) {
            isReady = true;
            // getIntent returns the intent that launched the activity, so a URL given at launch
            // reaches the page once it can run JavaScript.
            handleOpenUrl(this.getIntent());
        }

        return super.onMessage(id, data);
    }

    private void handleOpenUrl(Intent intent) {
        String url = intent.getStringExtra("OPEN_URL");

        if (url == null)
            return;

        // Escape for embedding inside a single-quoted JavaScript string literal
        String escapedUrl = url.replace("\\", "\\\\").replace("'", "\\'");

        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote stays single, e.g. it's becomes it\'s. The analytics event below is logged only
        // when a URL was present.
        super.loadUrl("javascript:handleOpenURL('" + escapedUrl + "');");

        GAHelper.trackGA(this, "Open app");
    }
}

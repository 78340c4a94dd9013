/*
 * Checks how the activity hands an OPEN_URL intent extra to its page. The start page loads first,
 * and a URL from the launch intent or from an intent arriving before the WebView reports the page
 * finished does not replace it. Once onPageFinished runs, the launch URL goes out as a
 * javascript:handleOpenURL call. After that a new URL is passed at once, and an intent without the
 * extra loads nothing new.
 */
package com.telverel.worldtimebuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WorldtimebuddyTest {
    private static final String START = "file:///android_asset/www/index.html";

    @Test
    public void openUrlReachesThePageOnlyOnceItHasLoaded() {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), worldtimebuddy.class)
                .putExtra("OPEN_URL", "worldtimebuddy://it's");
        ActivityController<worldtimebuddy> controller = Robolectric.buildActivity(worldtimebuddy.class, launch).setup();
        WebView webView = controller.get().findViewById(100);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(START, shadow.getLastLoadedUrl());

        controller.newIntent(new Intent().putExtra("OPEN_URL", "worldtimebuddy://early"));
        // Before the page has finished, a new URL does not reach the WebView.
        assertEquals(START, shadow.getLastLoadedUrl());

        // The host's part: the WebView reports that the start page has loaded.
        shadow.getWebViewClient().onPageStarted(webView, START, null);
        shadow.getWebViewClient().onPageFinished(webView, START);
        // The single quote in the URL is escaped with a backslash, so it cannot end the JavaScript
        // string early.
        assertEquals("javascript:handleOpenURL('worldtimebuddy://it\\'s');", shadow.getLastLoadedUrl());
        // Opening from a URL also logs an "Open app" analytics event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.contains("Open app"));

        controller.newIntent(new Intent().putExtra("OPEN_URL", "worldtimebuddy://later"));
        assertEquals("javascript:handleOpenURL('worldtimebuddy://later');", shadow.getLastLoadedUrl());

        controller.newIntent(new Intent());
        assertEquals("javascript:handleOpenURL('worldtimebuddy://later');", shadow.getLastLoadedUrl());
        controller.destroy();
    }
}

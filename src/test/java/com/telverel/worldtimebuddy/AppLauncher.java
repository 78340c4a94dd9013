/*
 * Runs the whole app inside Robolectric and prints what it shows, asserting nothing. The activity
 * is built from the package's own launch intent. The settings text is then handed to
 * SettingsPlugin through the plugin manager, as a page call would hand it. After that, widget 1 is
 * bound to TodayWidgetProvider and sent the enable and update broadcasts, and the list rows are
 * built by WidgetListService's factory. The settings go in before the widget steps so that the
 * rows read them.
 */
package com.telverel.worldtimebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.telverel.worldtimebuddy.widget.TodayWidgetProvider;
import com.telverel.worldtimebuddy.widget.WidgetListService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Android's part for the app. Starts the launcher activity, stores the widget
 * settings of the file named by -Dsettings through SettingsPlugin, places one widget and prints
 * its rows. Run by the README's start command; not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<worldtimebuddy> controller = Robolectric.buildActivity(worldtimebuddy.class, launch).setup();
        SystemWebView webView = controller.get().findViewById(100);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());

        // Reads the whole file named by the settings system property as UTF-8; with the property
        // unset, Paths.get gets null and the run stops with an exception.
        String settings = new String(Files.readAllBytes(Paths.get(System.getProperty("settings"))), StandardCharsets.UTF_8);
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        // The arguments travel as a JSON array string, value first and key second, the order
        // setValueForKey takes in the plugin tests; the callback id "settings" is not read back.
        plugins.exec("SettingsPlugin", "setValueForKey", "settings", new JSONArray().put(settings).put("WIDGET_CONFIGURATION").toString());

        // The launcher places one widget; Android then enables and updates the provider.
        ComponentName provider = new ComponentName(app, TodayWidgetProvider.class);
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, provider);
        for (String action : new String[] {AppWidgetManager.ACTION_APPWIDGET_ENABLED, AppWidgetManager.ACTION_APPWIDGET_UPDATE}) {
            app.sendBroadcast(new Intent(action).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        }
        // Runs the queued broadcasts, so the provider has handled both of them before the rows are
        // built.
        shadowOf(Looper.getMainLooper()).idle();

        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetListService.class).onGetViewFactory(new Intent());
        System.out.println("Widget rows: " + rows.getCount());
        for (int p = 0; p < rows.getCount(); p++) {
            // Inflates the row's RemoteViews into a real view tree with no parent, so its text can
            // be read.
            View row = rows.getViewAt(p).apply(app, null);
            // The home location shows its home marker in place of an offset, so the last column
            // prints "home" for it.
            boolean home = row.findViewById(R.id.locationHome).getVisibility() == View.VISIBLE;
            // The city is left-aligned and padded to 16 characters; the time is right-aligned in
            // 8.
            System.out.println(String.format("  %-16s %s %8s  %s", text(row, R.id.locationCity), text(row, R.id.locationWeekday),
                    text(row, R.id.locationTime), home ? "home" : text(row, R.id.locationOffset)));
        }
        controller.destroy();
    }

    /**
     * Reads a view's text; the id must name a TextView, or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

/*
 * Home-screen widget provider that builds the widget's RemoteViews. These hold a list fed by
 * WidgetListService and three buttons that broadcast plus-hour, minus-hour and reset actions back
 * to this provider. Every broadcast first re-arms the minute alarm through AlarmUtils. Alarm
 * broadcasts and button actions then refresh all instances, and button actions first change the
 * hour offset kept in ConfigurationStorage. Other broadcasts go to the AppWidgetProvider base,
 * which dispatches them to onUpdate and onEnabled.
 */
package com.telverel.worldtimebuddy.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.telverel.worldtimebuddy.R;
import com.telverel.worldtimebuddy.worldtimebuddy;

import java.util.Arrays;

import org.json.JSONException;

public class TodayWidgetProvider extends AppWidgetProvider {
    final static String ACTION_UPDATE = "com.telverel.worldtimebuddy.action.UPDATE";
    final static String ACTION_BAR_P = "com.telverel.worldtimebuddy.action.BAR_ACTION_PLUS";
    final static String ACTION_BAR_M = "com.telverel.worldtimebuddy.action.BAR_ACTION_MINUS";
    final static String ACTION_BAR_R = "com.telverel.worldtimebuddy.action.BAR_ACTION_RESET";

    /**
     * Returns null both when nothing is stored and when the stored JSON fails to parse.
     */
    private WidgetPreferences loadConfiguration(Context context) {
        ConfigurationStorage storage = new ConfigurationStorage(context);

        String json = storage.widgetSettings();
        if (json != null)
            try {
                return new WidgetPreferences(json);
            } catch (JSONException e) {
            }
        return null;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WTB", "Updating widgets " + Arrays.toString(appWidgetIds));

        refreshRemoteViews(context, appWidgetManager, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        GAHelper.trackGA(context, "Visible");
    }

    private void refreshRemoteViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {
            //Bind the service to the listView
            Intent intent = new Intent(context, WidgetListService.class);
            // Intent.filterEquals ignores extras, so putting the intent's own URI in its data
            // makes each widget id's intent distinct; otherwise the system could reuse one list
            // adapter for every widget.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.today_widget_layout);

            view.setRemoteAdapter(R.id.widgetLocationsList, intent);
            // The reset button shows only while the offset is non-zero, e.g. after one plus tap.
            view.setViewVisibility(R.id.barButtonReset, new ConfigurationStorage(context).getOffset() != 0 ? View.VISIBLE : View.INVISIBLE);

            view.setOnClickPendingIntent(R.id.barButtonMinusHour, getClickIntent(context, ACTION_BAR_M));
            view.setOnClickPendingIntent(R.id.barButtonPlusHour, getClickIntent(context, ACTION_BAR_P));
            view.setOnClickPendingIntent(R.id.barButtonReset, getClickIntent(context, ACTION_BAR_R));

            // List items fill in this template, so tapping a row opens the main activity.
            view.setPendingIntentTemplate(R.id.widgetLocationsList, PendingIntent.getActivity(context, 0, new Intent(context, worldtimebuddy.class), PendingIntent.FLAG_UPDATE_CURRENT));

            // Updating by ComponentName pushes this view to every instance of the provider, not
            // only to appWidgetId.
            appWidgetManager.updateAppWidget(new ComponentName(context, TodayWidgetProvider.class), view);
            // Makes the list's factory reload its rows, which is how a changed offset reaches the
            // displayed times.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetLocationsList);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Re-arming here, including on the alarm's own broadcast, keeps the once-a-minute chain
        // alive; the cancel inside scheduleUpdate prevents duplicate alarms.
        AlarmUtils.scheduleUpdate(context);

        if (ACTION_UPDATE.equals(action)) {
            onAlarm(context);
            return;
        }

        if (ACTION_BAR_P.equals(action) || ACTION_BAR_M.equals(action) || ACTION_BAR_R.equals(action)) {
            onBarAction(context, action);
            return;
        }

        super.onReceive(context, intent);
    }

    private void onBarAction(Context context, String action) {
        ConfigurationStorage storage = new ConfigurationStorage(context);

        // The default branch handles ACTION_BAR_R, because onReceive passes only these three
        // actions. Each tap moves the offset by one, so two plus taps and one minus tap leave 1.
        switch (action) {
            case ACTION_BAR_P:
                storage.setOffset(storage.getOffset() + 1);
                GAHelper.trackGA(context, "Jump hour", "Next");
                break;
            case ACTION_BAR_M:
                storage.setOffset(storage.getOffset() - 1);
                GAHelper.trackGA(context, "Jump hour", "Prev");
                break;
            default:
                storage.setOffset(0);
                GAHelper.trackGA(context, "Reset to now");
                break;
        }

        triggerWidgetManager(context);
    }

    private void onAlarm(Context context) {
        triggerWidgetManager(context);
    }

    /**
     * Looks up every placed instance of this widget; with none placed the array is empty and the
     * refresh does nothing.
     */
    private void triggerWidgetManager(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TodayWidgetProvider.class));

        refreshRemoteViews(context, appWidgetManager, appWidgetIds);
    }

    private PendingIntent getClickIntent(Context context, String action) {
        Intent intent = new Intent(context, TodayWidgetProvider.class);
        intent.setAction(action);
        // The three buttons share request code 0 but differ in action, which keeps their
        // PendingIntents separate.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}

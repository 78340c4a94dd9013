/*
 * Schedules a one-shot alarm that sends TodayWidgetProvider its update broadcast at the start of
 * the next minute, and can also broadcast a standard widget-update request for given widget ids.
 * Each scheduling call first cancels the earlier alarm, so only one is pending at a time. Since
 * the provider calls scheduleUpdate on every broadcast it receives, the alarm re-arms itself
 * minute after minute.
 */
package com.telverel.worldtimebuddy.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

public class AlarmUtils {

    public static void scheduleUpdate(Context context) {
        Log.d("WTB", "scheduleUpdate");

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = getAlarmIntent(context);

        // The cancel matches any PendingIntent with the same component, action and request code 0,
        // so repeated calls replace the alarm rather than stacking alarms.
        mgr.cancel(pending);

        // From KitKat on, plain set may be deferred and batched, so setExact is needed to hit the
        // minute boundary; older releases deliver set on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            mgr.setExact(AlarmManager.RTC, nextTriggerAt(), pending);
        else
            mgr.set(AlarmManager.RTC, nextTriggerAt(), pending);
    }

    public static void notifyUpdate(Context context, int[] widgetIds) {
        Intent intent = new Intent(context, TodayWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);
    }

    private static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, TodayWidgetProvider.class);
        intent.setAction(TodayWidgetProvider.ACTION_UPDATE);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * Drops seconds and milliseconds and then adds one minute, e.g. 10:15:42.300 becomes
     * 10:16:00.000, so the widget refreshes when the displayed minute changes.
     */
    private static long nextTriggerAt() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, 1);

        Log.d("WTB", "next update time " + c.getTime().toString());

        return c.getTimeInMillis();
    }
}

/*
 * Exercises the widget provider and its row factory against a fake host. Before each test, widget
 * 1 is bound to TodayWidgetProvider through WidgetHostShadow, its recorded data-changed calls are
 * cleared, and three locations are stored as the widget settings. Every broadcast and click is
 * followed by idling the main looper, so queued receivers have run before anything is asserted.
 * The checks cover the minute alarm, the hour offset buttons with their analytics log lines, and
 * row contents compared with what the Wtbcommons library computes.
 */
package com.telverel.worldtimebuddy.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.telverel.worldtimebuddy.R;

import go.wtbcommons.Location;
import go.wtbcommons.Wtbcommons;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class TodayWidgetProviderTest {
    /**
     * Reykjavik is home and keeps UTC all year, so the other rows' offsets are their plain zone
     * offsets: Kolkata +5.5 and Tokyo +9, as the rows test expects. Only Kolkata uses ampmMode 1.
     */
    private static final String SETTINGS = "{\"locations\":["
            + "{\"id\":\"1\",\"cityName\":\"Reykjavik\",\"timezone\":\"Atlantic/Reykjavik\",\"isHome\":true},"
            + "{\"id\":\"2\",\"cityName\":\"Kolkata\",\"timezone\":\"Asia/Kolkata\",\"ampmMode\":1},"
            + "{\"id\":\"3\",\"cityName\":\"Tokyo\",\"timezone\":\"Asia/Tokyo\"}]}";
    private static final int WIDGET = 1;

    private Application context;
    private ComponentName provider;
    private AppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void placeWidget() {
        context = RuntimeEnvironment.getApplication();
        provider = new ComponentName(context, TodayWidgetProvider.class);
        widgets = AppWidgetManager.getInstance(context);
        ((WidgetHostShadow) shadowOf(widgets)).bindAppWidgetId(WIDGET, provider);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The list is static, so calls from earlier tests stay in it unless cleared here.
        WidgetHostShadow.dataChanged.clear();
        // Stored before any broadcast, since the row factory reads the settings from storage;
        // clearing them gives no rows.
        new ConfigurationStorage(context).setWidgetSettings(SETTINGS);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET}));
        // Idling runs the receiver, which Robolectric queues on the main looper; without it the
        // asserts would see the widget unchanged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widgetView(int id) {
        return ((WidgetHostShadow) shadowOf(widgets)).getViewFor(WIDGET).findViewById(id);
    }

    /**
     * Sends the PendingIntent that RemoteViews stored on the clicked view under the framework's
     * pending_intent_tag id, as a tap would; the id is internal to Android, so it is looked up at
     * run time.
     */
    private void click(int id) throws PendingIntent.CanceledException {
        int tag = Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
        ((PendingIntent) widgetView(id).getTag(tag)).send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True if any analytics log line so far contains the event text.
     */
    private static boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains(event));
    }

    /** The alarm is due at the first whole minute after it was armed, some time since {@code since}. */
    private void assertOneAlarmAtTheNextMinute(long since) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.RTC, scheduled.get(0).type);
        long trigger = scheduled.get(0).triggerAtTime;
        // Example: armed at 10:00:30.5, the alarm is due at 10:01:00.000. That is after since, and
        // one minute before it, 10:00:00, is not later than now.
        assertTrue(trigger > since && trigger - 60000 <= System.currentTimeMillis());
        // The trigger must be a whole minute in epoch milliseconds.
        assertEquals(0, trigger % 60000);
    }

    @Test
    public void updatePlacesTheWidgetAndArmsTheMinuteAlarm() {
        long since = System.currentTimeMillis();
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // With offset 0 the reset button is INVISIBLE, hidden but still keeping its space, while
        // the hour buttons show.
        assertEquals(View.INVISIBLE, widgetView(R.id.barButtonReset).getVisibility());
        assertEquals(View.VISIBLE, widgetView(R.id.barButtonPlusHour).getVisibility());
        // The update also asks the host exactly once to reload widget 1's list.
        assertEquals(List.of(WIDGET), WidgetHostShadow.dataChanged);
        assertOneAlarmAtTheNextMinute(since);

        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        // Enabling the provider logs a "Visible" analytics event.
        assertTrue(logged("Visible"));
    }

    @Test
    public void minuteAlarmRedrawsAndRearms() {
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Cleared so that only the alarm's redraw is counted.
        WidgetHostShadow.dataChanged.clear();
        long since = System.currentTimeMillis();

        // Firing delivers the alarm's intent; the idle that follows lets the provider handle it.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(WIDGET), WidgetHostShadow.dataChanged);
        // Afterwards exactly one alarm is pending, due at the next whole minute after the firing.
        assertOneAlarmAtTheNextMinute(since);
    }

    @Test
    public void hourButtonsShiftAndResetTheOffset() throws Exception {
        ConfigurationStorage storage = new ConfigurationStorage(context);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        click(R.id.barButtonPlusHour);
        click(R.id.barButtonPlusHour);
        click(R.id.barButtonMinusHour);
        // +1, +1 and -1 leave a stored offset of 1 hour. A nonzero offset shows the reset button,
        // and the plus and minus clicks log the labels Next and Prev.
        assertEquals(1, storage.getOffset());
        assertEquals(View.VISIBLE, widgetView(R.id.barButtonReset).getVisibility());
        assertTrue(logged("label=Next") && logged("label=Prev"));

        click(R.id.barButtonReset);
        // Reset puts the stored offset back to 0 and hides the button again.
        assertEquals(0, storage.getOffset());
        assertEquals(View.INVISIBLE, widgetView(R.id.barButtonReset).getVisibility());
        assertTrue(logged("Reset to now"));
    }

    @Test
    public void rowsShowEachLocationAtTheShiftedHour() throws Exception {
        // Stored before the factory is built, so the rows are drawn 3 hours ahead.
        new ConfigurationStorage(context).setOffset(3);
        RemoteViewsService.RemoteViewsFactory factory =
                Robolectric.setupService(WidgetListService.class).onGetViewFactory(new Intent());
        assertEquals(3, factory.getCount());

        // The expected time is the start of the hour 3 hours from now, in epoch seconds. At
        // 14:37:12.345 it becomes 17:00:00, and the division drops the leftover milliseconds.
        Calendar shifted = Calendar.getInstance();
        shifted.add(Calendar.HOUR, 3);
        shifted.set(Calendar.MINUTE, 0);
        shifted.set(Calendar.SECOND, 0);
        long unixTime = shifted.getTimeInMillis() / 1000;
        // Kolkata's expected strings come from the same library the widget uses, parsed from the
        // same settings.
        Location kolkata = Wtbcommons.parseJSON(new WidgetPreferences(SETTINGS).getLocations()).get(1);
        String[] offsets = {null, "+5.5", "+9"};
        for (int p = 0; p < 3; p++) {
            RemoteViews rv = factory.getViewAt(p);
            // Marks the row as a list child so that applying it attaches its fill-in click
            // response, which is read below under the fillInIntent tag.
            rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            View row = rv.apply(context, null);
            TextView offset = row.findViewById(R.id.locationOffset);
            // Only the home row, Reykjavik at position 0, shows the home marker; every other row
            // shows its offset instead.
            assertEquals(p == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.locationHome).getVisibility());
            assertEquals(p == 0 ? View.GONE : View.VISIBLE, offset.getVisibility());
            if (p > 0) assertEquals(offsets[p], offset.getText().toString());
            // With the offset set, each row's time is expected in green.
            assertEquals(Color.GREEN, ((TextView) row.findViewById(R.id.locationTime)).getCurrentTextColor());
            assertTrue(((ImageView) row.findViewById(R.id.locationHourline)).getDrawable() instanceof BitmapDrawable);

            int tag = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
            // The row's fill-in intent, the first of the launch options, carries the URL that
            // every row opens.
            Intent click = ((RemoteViews.RemoteResponse) row.getTag(tag)).getLaunchOptions(row).first;
            assertEquals("worldtimebuddy://open-widget-group", click.getStringExtra("OPEN_URL"));
            if (p == 1) {
                assertEquals("Kolkata", ((TextView) row.findViewById(R.id.locationCity)).getText().toString());
                assertEquals(kolkata.weekdayString(unixTime), ((TextView) row.findViewById(R.id.locationWeekday)).getText().toString());
                assertEquals(kolkata.timeString(unixTime), ((TextView) row.findViewById(R.id.locationTime)).getText().toString());
            }
        }

        // With the settings cleared, reloading the data leaves the list empty.
        new ConfigurationStorage(context).setWidgetSettings(null);
        factory.onDataSetChanged();
        assertEquals(0, factory.getCount());
    }
}

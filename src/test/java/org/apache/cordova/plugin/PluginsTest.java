/*
 * Tests the app's Cordova plugins by calling execute on the instances held by the running
 * activity's plugin manager, with a Recorder in place of Cordova's callback so each PluginResult
 * can be read back. A fresh activity is built before each test and destroyed after it. The
 * calendar tests register DeviceCalendar under CalendarContract's authority, so the plugin's
 * queries meet fixed calendars, events and instances. The settings test binds a widget so that the
 * update broadcasts can be checked.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.telverel.worldtimebuddy.widget.TodayWidgetProvider;
import com.telverel.worldtimebuddy.worldtimebuddy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Rebuilt for each test; the permission test also restarts it in the middle of the test.
     */
    private ActivityController<worldtimebuddy> controller;

    /** The device's calendar: calendars, events and their instances, as the plugin queries them. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * Rows go into the cursor as they stand, so the plugin's projection must name exactly the
         * id, title and color columns, in this order.
         */
        static final Object[][] CALENDARS = {{1, "Home", 0xFF336699}, {2, "Work", 0xFFCC0000}};
        // _id, title, allDay, calendar_id, eventTimezone, displayColor
        static final Object[][] EVENTS = {{10, "Standup", 0, 1, "Europe/London", 0xFF336699}, {11, "Review", 0, 2, "UTC", 0xFFCC0000}};
        // event_id, begin, end
        static final long[][] INSTANCES = {{10, 1000, 2000}, {10, 5000, 6000}, {11, 1500, 2500}, {10, 90000, 91000}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The first path segment picks the table; any path other than calendars or instances
            // is answered as the events table.
            List<String> segments = uri.getPathSegments();
            if (segments.get(0).equals("calendars")) {
                for (Object[] row : CALENDARS) cursor.addRow(row);
            } else if (segments.get(0).equals("instances")) {
                // The instances URI carries the window as its third and fourth path segments,
                // after instances/when.
                long begin = Long.parseLong(segments.get(2));
                long end = Long.parseLong(segments.get(3));
                for (long[] row : INSTANCES) {
                    // An instance is kept when it overlaps the window at all: for a window of 0 to
                    // 10000, the rows starting at 1000, 5000 and 1500 pass and the one at 90000
                    // does not.
                    if (row[1] < end && row[2] > begin) cursor.addRow(new Object[] {row[0], row[1], row[2]});
                }
            } else {
                // Takes the ids from the last parenthesised list in the selection, so a selection
                // ending in (10, 11) gives 10 and 11. The ids must be separated by a comma and a
                // space, and the selection must not be null.
                List<String> ids = Arrays.asList(selection.replaceAll(".*\\((.*)\\)", "$1").split(", "));
                for (Object[] row : EVENTS) {
                    if (ids.contains(String.valueOf(row[0]))) cursor.addRow(row);
                }
            }
            return cursor;
        }

        /**
         * Only query is exercised; the other operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Cordova's bridge side of one cordova.exec call: records what the plugin sends. */
    private static class Recorder extends CallbackContext {
        final List<PluginResult> sent = new ArrayList<>();

        Recorder() {
            // The callback id is a fixed label and there is no web view; results go no further
            // than the sent list.
            super("callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Records every result, including later ones sent on a kept callback.
            sent.add(result);
        }
    }

    @Before
    public void startApp() {
        // setup takes the activity through its start-up, which loads the plugins the tests fetch.
        controller = Robolectric.buildActivity(worldtimebuddy.class).setup();
    }

    @After
    public void stopApp() {
        controller.destroy();
    }

    private CordovaPlugin plugin(String service) {
        SystemWebView webView = controller.get().findViewById(100);
        return webView.getCordovaWebView().getPluginManager().getPlugin(service);
    }

    private Recorder exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
        Recorder callback = new Recorder();
        // The varargs become the JSON argument array; the boolean that execute returns is dropped
        // here.
        plugin.execute(action, new JSONArray(Arrays.asList(args)), callback);
        return callback;
    }

    /**
     * Asserts exactly one result with the given status and returns its message as a string. The
     * status is compared by ordinal, since getStatus returns an int.
     */
    private static String only(Recorder callback, PluginResult.Status status) {
        assertEquals(1, callback.sent.size());
        assertEquals(status.ordinal(), callback.sent.get(0).getStatus());
        return callback.sent.get(0).getStrMessage();
    }

    @Test
    public void deviceTimezoneGivesTheDevicesZoneAndOffset() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        CordovaPlugin timezone = plugin("DeviceTimezone");
        Recorder callback = exec(timezone, "get");
        only(callback, PluginResult.Status.OK);
        JSONObject zone = new JSONObject(callback.sent.get(0).getMessage());
        assertEquals("Asia/Kolkata", zone.getString("name"));
        // 19800 seconds is Kolkata's 5.5-hour lead on UTC. An unknown action makes execute return
        // false rather than send an error.
        assertEquals(19800, zone.getInt("offset"));
        assertFalse(timezone.execute("set", new JSONArray(), new Recorder()));
    }

    @Test
    public void settingsPluginStoresValuesAndRedrawsPlacedWidgets() throws Exception {
        ComponentName provider = new ComponentName(controller.get(), TodayWidgetProvider.class);
        // Widget 7 is bound first so that the settings change has a placed widget to update.
        shadowOf(AppWidgetManager.getInstance(controller.get())).bindAppWidgetId(7, provider);
        CordovaPlugin settings = plugin("SettingsPlugin");

        only(exec(settings, "setValueForKey", "{\"locations\":[]}", "WIDGET_CONFIGURATION"), PluginResult.Status.OK);
        assertEquals("{\"locations\":[]}", only(exec(settings, "getValueForKey", "WIDGET_CONFIGURATION"), PluginResult.Status.OK));
        // Storing the value sends one update broadcast, aimed at TodayWidgetProvider and naming
        // widget 7.
        Intent update = shadowOf(controller.get().getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(provider, update.getComponent());
        assertEquals(7, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

        only(exec(settings, "removeValueForKey", "WIDGET_CONFIGURATION"), PluginResult.Status.OK);
        assertNull(only(exec(settings, "getValueForKey", "WIDGET_CONFIGURATION"), PluginResult.Status.OK));
        // Removing the value sends a second update broadcast, and getValueForKey then gives null.
        assertEquals(2, shadowOf(controller.get().getApplication()).getBroadcastIntents().size());

        only(exec(settings, "setValueForKey", "no key"), PluginResult.Status.ERROR);
        // A call missing its key fails with ERROR and sends no broadcast.
        assertEquals(2, shadowOf(controller.get().getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void eventComposerOpensTheCalendarsEventEditor() throws Exception {
        CordovaPlugin composer = plugin("EventComposer");
        // start and end are epoch seconds; the editor intent gets them in milliseconds, so
        // 1700000000 becomes 1700000000000.
        JSONObject options = new JSONObject("{\"start\":1700000000,\"end\":1700003600,\"title\":\"Call\",\"notes\":\"Agenda\",\"location\":\"Room 1\"}");
        only(exec(composer, "showEventComposer", options), PluginResult.Status.OK);

        Intent editor = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals("vnd.android.cursor.item/event", editor.getType());
        assertEquals(1700000000000L, editor.getLongExtra("beginTime", 0));
        assertEquals(1700003600000L, editor.getLongExtra("endTime", 0));
        assertEquals("Call", editor.getStringExtra("title"));
        assertEquals("Agenda", editor.getStringExtra("description"));
        assertEquals("Room 1", editor.getStringExtra("eventLocation"));

        options.remove("notes");
        // Without notes the same call fails. An unknown action is answered through the callback
        // with "Invalid action" rather than by returning false.
        only(exec(composer, "showEventComposer", options), PluginResult.Status.ERROR);
        assertEquals("Invalid action", only(exec(composer, "showCalendar"), PluginResult.Status.ERROR));
    }

    @Test
    public void calendarPluginAsksForReadAccess() throws Exception {
        for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            // Android takes one request an activity at a time, so each answer has its own start.
            stopApp();
            startApp();
            Recorder callback = exec(plugin("CalendarPlugin"), "requestAccess");
            // No result is sent while the request is open; the result comes only with the answer.
            assertTrue(callback.sent.isEmpty());
            ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_CALENDAR, request.requestedPermissions[0]);
            // The answer goes to the activity, which passes it on to the plugin that asked.
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            if (answer == PackageManager.PERMISSION_DENIED) {
                assertEquals("Permission to read calendar has been denied", only(callback, PluginResult.Status.ERROR));
            } else {
                only(callback, PluginResult.Status.OK);
            }
        }
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // With the permission already granted, requestAccess answers OK straight away.
        only(exec(plugin("CalendarPlugin"), "requestAccess"), PluginResult.Status.OK);
    }

    @Test
    public void calendarPluginReadsCalendarsAndTheChosenCalendarsEvents() throws Exception {
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        CordovaPlugin calendar = plugin("CalendarPlugin");

        JSONArray calendars = new JSONArray(exec(calendar, "getCalendars").sent.get(0).getMessage());
        // The ARGB color is sent as lowercase #rrggbb with its alpha dropped, so 0xFFCC0000
        // becomes #cc0000.
        assertEquals("{\"id\":1,\"title\":\"Home\",\"color\":\"#336699\"}", calendars.getJSONObject(0).toString());
        assertEquals("#cc0000", calendars.getJSONObject(1).getString("color"));

        // The arguments are the window start, the window end and the chosen calendar ids. Review's
        // instance at 1500 also overlaps the window, but it belongs to calendar 2, which was not
        // chosen, so only Standup's two instances come back.
        JSONArray events = new JSONArray(exec(calendar, "getEvents", 0, 10000, new JSONArray("[1]")).sent.get(0).getMessage());
        assertEquals(2, events.length());
        assertEquals("Standup", events.getJSONObject(0).getString("title"));
        assertEquals(1000, events.getJSONObject(0).getLong("startTime"));
        assertEquals(2000, events.getJSONObject(0).getLong("endTime"));
        assertEquals(5000, events.getJSONObject(1).getLong("startTime"));
        assertEquals(6000, events.getJSONObject(1).getLong("endTime"));
        // calendarId comes from the event's calendar_id column.
        assertEquals(1, events.getJSONObject(1).getInt("calendarId"));
    }

    @Test
    public void calendarPluginTellsSubscribersOfChangesUntilUnsubscribed() throws Exception {
        CordovaPlugin calendar = plugin("CalendarPlugin");
        Recorder subscriber = exec(calendar, "subscribe");
        // Subscribing answers at once with a result that keeps the callback open for later ones.
        assertTrue(subscriber.sent.get(0).getKeepCallback());

        controller.get().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper has run, a change to the events table reaches the subscriber as a second
        // result, "storeChanged".
        assertEquals(2, subscriber.sent.size());
        assertEquals("storeChanged", subscriber.sent.get(1).getStrMessage());

        calendar.execute("unsubscribe", new JSONArray(), subscriber);
        controller.get().getContentResolver().notifyChange(CalendarContract.Calendars.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The third result is the unsubscribe call's own OK; the calendars change after it adds
        // nothing.
        assertEquals(3, subscriber.sent.size());
        assertEquals(PluginResult.Status.OK.ordinal(), subscriber.sent.get(2).getStatus());
    }
}

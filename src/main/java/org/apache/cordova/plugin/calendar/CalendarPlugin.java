/*
 * Exposes the device calendar to the Cordova web layer. execute sends five action names to methods
 * that request read permission, list calendars, list event instances in a time range filtered by
 * calendar id, and manage change subscriptions. pluginInitialize must run first, because it
 * creates the content resolver and the observer those methods use. Results go back as JSON through
 * the given callback. Subscribers stay open and receive "storeChanged" whenever calendars or
 * events change.
 */
package org.apache.cordova.plugin.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarPlugin extends CordovaPlugin {
	/**
	 * Matched in onRequestPermissionResult to recognise the answer to this plugin's own request.
	 */
	public static final int MY_PERMISSION_REQUEST_READ_CALENDAR = 13545;

	private ContentResolver _reader;
	private CalendarObserver _observer;
	/**
	 * Callback waiting for a permission answer; only one is held, so a second request made before
	 * the answer replaces it.
	 */
	private CallbackContext _callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		// A JSONException from malformed args is printed, and, like an unknown action, ends with
		// false, so the call counts as not handled.
		try {
			if (action.equals("requestAccess")) {
				return this.requestAccess(args, callbackContext);
			}
			if (action.equals("getCalendars")) {
				return this.getCalendars(args, callbackContext);
			}
			if (action.equals("getEvents")) {
				return this.getEvents(args, callbackContext);
			}
			if (action.equals("subscribe")) {
				return this.subscribe(args, callbackContext);
			}
			if (action.equals("unsubscribe")) {
				return this.unsubscribe(args, callbackContext);
			}
		}
		catch (JSONException e) { e.printStackTrace(); }

		return false;
	}

	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();

		Activity activity = this.cordova.getActivity();
		_observer = new CalendarObserver(new Handler());
		_reader = activity.getContentResolver();
	}

	@Override
	public void onDestroy() {
		// Detaches the observer so changes stop reaching this plugin once it is destroyed.
		_reader.unregisterContentObserver(_observer);
	}

	public boolean requestAccess(final JSONArray args, final CallbackContext callbackContext) {
		if (!cordova.hasPermission(Manifest.permission.READ_CALENDAR)) {
			// Kept because the user's answer arrives later, through onRequestPermissionResult.
			this._callbackContext = callbackContext;
			this.cordova.requestPermission(this, MY_PERMISSION_REQUEST_READ_CALENDAR, Manifest.permission.READ_CALENDAR);
		}
		else {
			callbackContext.success();
		}

		// True in both branches: the action is accepted, and the result is sent now or after the
		// prompt.
		return true;
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		// Ignores answers when requestAccess has no request pending.
		if (this._callbackContext == null)
			return;

		if (requestCode == MY_PERMISSION_REQUEST_READ_CALENDAR) {
			// Only the first result is checked, since only READ_CALENDAR was asked for.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this._callbackContext.success();
			}
			else {
				this._callbackContext.error("Permission to read calendar has been denied");
			}
		}

		// Cleared after any answer, so later answers are ignored until requestAccess runs again.
		this._callbackContext = null;
	}

	public boolean getCalendars(JSONArray args, CallbackContext callbackContext) throws JSONException {
		String[] projection = new String[] {
			CalendarContract.Calendars._ID,
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
			CalendarContract.Calendars.CALENDAR_COLOR
		};
		// Columns come back in projection order and are read by index 0 to 2.
		final Cursor cursor = _reader.query(CalendarContract.Calendars.CONTENT_URI, projection, null, null, null);
		try {
			JSONArray result = new JSONArray();
			while (cursor.moveToNext()) {
				int calendarId = cursor.getInt(0);
				String title = cursor.getString(1);
				int color = cursor.getInt(2);

				JSONObject calendarJson = new JSONObject();
				calendarJson.put("id", calendarId);
				calendarJson.put("title", title);
				calendarJson.put("color", this.getHexColor(color));

				result.put(calendarJson);
			}

			callbackContext.success(result);
		} finally {
			cursor.close();
		}

		return true;
	}

	public boolean getEvents(JSONArray args, CallbackContext callbackContext) throws JSONException {
		// args are begin and end in milliseconds since the epoch, as Instances.query expects,
		// followed by an array of calendar ids.
		long begin = args.getLong(0);
		long end = args.getLong(1);
		List<Integer> calendarIds = this.toIntList(args.getJSONArray(2));

		// Recurring events expand to one instance per occurrence; their parent events are then
		// fetched in a single query.
		List<EventInstance> eventInstanceList = EventInstance.list(_reader, begin, end);
		List<Event> eventList = Event.list(_reader, eventInstanceList);

		JSONArray jsonEvents = new JSONArray();
		for (EventInstance eventInstance : eventInstanceList) {
			Event event = null;
			// Linear search for the parent event; an instance with no match, or one from a
			// calendar not requested, is skipped.
			for (Event candidate : eventList) {
				if (candidate.id == eventInstance.eventId) {
					event = candidate;
					break;
				}
			}
			// indexOf boxes the int and compares with equals, so ids match by value.
			if (event != null && calendarIds.indexOf(event.calendarId) >= 0) {
				JSONObject eventJson = new JSONObject();
				eventJson.put("title", event.title);
				// Times come from the instance, so each occurrence of a recurring event reports
				// its own start and end.
				eventJson.put("startTime", eventInstance.begin);
				eventJson.put("endTime", eventInstance.end);
				eventJson.put("allDay", event.allDay);
				eventJson.put("calendarId", event.calendarId);
				eventJson.put("timezone", event.timezone);
				eventJson.put("color", this.getHexColor(event.color));

				jsonEvents.put(eventJson);
			}
		}

		callbackContext.success(jsonEvents);
		return true;
	}

	public boolean subscribe(JSONArray args, CallbackContext callbackContext) {
		// With notifyForDescendants true, changes to rows under these URIs also trigger the
		// observer.
		this._reader.registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true, _observer);
		this._reader.registerContentObserver(CalendarContract.Events.CONTENT_URI, true, _observer);
		// Adds the callback to the observer's subscribers and sends an OK that keeps the callback
		// open.
		this._observer.subscribe(callbackContext);
		return true;
	}

	public boolean unsubscribe(JSONArray args, CallbackContext callbackContext) {
		this._observer.unsubscribe(callbackContext);
		this._reader.unregisterContentObserver(_observer);
		return true;
	}

	/**** Utilities ****/

	private List<Integer> toIntList(JSONArray array) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); ++i) {
			list.add(array.getInt(i));
		}
		return list;
	}

	/**
	 * Drops the first two hex digits, the alpha byte: 0xFF3366CC gives "ff3366cc" and then
	 * "#3366cc". If the hex string is shorter than two characters, as for 0, substring throws and
	 * "#000000" is returned.
	 */
	private String getHexColor(int rgb) {
		try {
			String colorHex = Integer.toHexString(rgb);
			colorHex = "#" + colorHex.substring(2);
			return colorHex;
		} catch (Exception e) {
			return "#000000";
		}
	}

	/**** Observer ****/
	class CalendarObserver extends ContentObserver {
		/**
		 * Keyed by callback id, so subscribing the same callback twice keeps one entry.
		 */
		private Map<String, CallbackContext> _subscribers = new HashMap<String, CallbackContext>();

		public CalendarObserver(Handler handler) {
			super(handler);
		}

		public void subscribe(CallbackContext callbackContext) {
			this._subscribers.put(callbackContext.getCallbackId(), callbackContext);
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			// keepCallback leaves the callback open in Cordova so later change messages can still
			// reach it.
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
		}

		public void unsubscribe(CallbackContext callbackContext) {
			this._subscribers.remove(callbackContext.getCallbackId());
			callbackContext.success();
		}

		@Override
		public void onChange(boolean selfChange) {
			// The older callback form forwards here, so both paths notify subscribers.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Every subscriber gets the same message, whichever URI changed.
			for (CallbackContext callback : this._subscribers.values()) {
				PluginResult result = new PluginResult(PluginResult.Status.OK, "storeChanged");
				result.setKeepCallback(true);
				callback.sendPluginResult(result);
			}
		}

	}
}

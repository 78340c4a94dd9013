/*
 * Holds the fields of one calendar event that the plugin reports, and loads them in bulk for a
 * list of instances. list runs a single query on the Events table whose selection is an "_id in
 * (...)" clause built from the instances' event ids. It then copies each returned row into an
 * Event in cursor order.
 */
package org.apache.cordova.plugin.calendar;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;

public class Event {
	public int id;
	public String title;
	public int allDay;
	public int calendarId;
	public String timezone;
	public int color;

	public Event(int id, String title, int allDay, int calendarId, String timezone, int color) {
		this.id = id;
		this.title = title;
		this.allDay = allDay;
		this.calendarId = calendarId;
		this.timezone = timezone;
		this.color = color;
	}

	public static List<Event> list(ContentResolver contentResolver, List<EventInstance> instances) {
		// Returning early avoids building an empty "_id in ()" clause.
		if (instances.size() == 0) { return new ArrayList<Event>(0); }

		String[] projection = new String[] {
			Events._ID,
			Events.TITLE,
			Events.ALL_DAY,
			Events.CALENDAR_ID,
			Events.EVENT_TIMEZONE,
			Events.DISPLAY_COLOR
		};
		List<Integer> ids = new ArrayList<Integer>(instances.size());
		for (EventInstance instance : instances) {
			// Occurrences of one recurring event repeat the id, but "in" matches each event row
			// once, so the result can be shorter than the instance list.
			ids.add(instance.eventId);
		}
		String selection = String.format("%s in (%s)", Events._ID, arrayJoin(ids, ", "));

		// Column values are read by index in projection order; the cursor is closed even if a read
		// throws.
		final Cursor cursor = contentResolver.query(Events.CONTENT_URI, projection, selection, null, null);

		List<Event> result = new ArrayList<Event>(instances.size());
		try {
			while (cursor.moveToNext()) {
				int eventId = cursor.getInt(0);
				String title = cursor.getString(1);
				int allDay = cursor.getInt(2);
				int calendarId = cursor.getInt(3);
				String timezone = cursor.getString(4);
				int color = cursor.getInt(5);

				result.add(new Event(eventId, title, allDay, calendarId, timezone, color));
			}

			return result;
		} finally {
			cursor.close();
		}
	}

	private static String arrayJoin(List<Integer> list, String glue) {
		if (list.size() == 0) { return ""; }

		StringBuilder stringBuilder = new StringBuilder();
		for (Integer item : list) {
			stringBuilder.append(glue).append(item);
		}
		String result = stringBuilder.toString();
		// Each item is prefixed with glue, and the leading glue is then cut off: [4, 7] gives ",
		// 4, 7" and then "4, 7".
		return result.substring(glue.length());
	}
}

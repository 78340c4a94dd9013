/*
 * One occurrence of a calendar event: its event id plus begin and end times from the Instances
 * table. list queries the instances in the begin to end range and copies each row in cursor order.
 * The cursor is closed even when a read throws.
 */
package org.apache.cordova.plugin.calendar;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract.Instances;

import java.util.ArrayList;
import java.util.List;

public class EventInstance {
	public int eventId;
	public long begin;
	public long end;

	public EventInstance(int eventId, long begin, long end) {
		this.eventId = eventId;
		this.begin = begin;
		this.end = end;
	}

	public static List<EventInstance> list(ContentResolver contentResolver, long begin, long end) {
		String[] INSTANCE_PROJECTION = new String[] {
			Instances.EVENT_ID,
			Instances.BEGIN,
			Instances.END
		};

		// Instances.query expects begin and end in milliseconds since the epoch and expands
		// recurring events into separate rows.
		final Cursor cursor = Instances.query(contentResolver, INSTANCE_PROJECTION, begin, end);

		List<EventInstance> instances = new ArrayList<EventInstance>();
		try {
			while (cursor.moveToNext()) {
				int eventId = cursor.getInt(0);
				long startTime = cursor.getLong(1);
				long endTime = cursor.getLong(2);

				instances.add(new EventInstance(eventId, startTime, endTime));
			}

			return instances;
		} finally {
			cursor.close();
		}
	}
}

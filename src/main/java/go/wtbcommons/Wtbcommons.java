/*
 * Static entry points for the shared widget logic: they build the hourline renderer and parse the
 * stored locations JSON array into a collection. The static initializer touches Seq before any of
 * them runs.
 */
package go.wtbcommons;

import go.Seq;

import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Wtbcommons {
	private Wtbcommons() {} // uninstantiable
	
	public static void touch() {}
	
	private static void _init() {}
	static {
		Seq.touch();
		_init();
	}
	
	private static final class proxyCanvas extends Seq.Proxy implements Canvas {
		proxyCanvas(Seq.Ref ref) { super(ref); }
		
		@Override public native void drawRect(long x0, long y0, long x1, long y1, long color);
		
		@Override public native long width();
		
		@Override public native long height();
	}
	
	public static HourlineRenderer createHourlineRenderer(Canvas canvas) {
		return new HourlineRenderer(canvas);
	}
	
	/**
	 * Returns null rather than throwing when the input is null or is not a JSON array, or when an
	 * element lacks a timezone or names an unknown zone, so callers must check for null.
	 */
	public static LocationsCollection parseJSON(String data) {
		if (data == null) { return null; }
		try {
			JSONArray array = new JSONArray(data);
			List<Location> locations = new ArrayList<Location>(array.length());
			for (int i = 0; i < array.length(); i++) {
				locations.add(new Location(array.getJSONObject(i)));
			}
			return new LocationsCollection(locations);
		} catch (JSONException | DateTimeException e) {
			return null;
		}
	}
}

package go.wtbcommons;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle for a renderer object on the native side; equality and hash carry no state, so any
 * two instances compare equal.
 */
public final class HourlineRenderer extends Seq.Proxy {
	private static final long NIGHT = 0x1A237E;
	private static final long TWILIGHT = 0x7E57C2;
	private static final long DAY = 0x90CAF9;
	
	private final Canvas canvas;
	
	HourlineRenderer(Canvas canvas) {
		super(null);
		this.canvas = canvas;
	}
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof HourlineRenderer)) {
			return false;
		}
		
		return true;
	}
	
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("HourlineRenderer").append("{");
		return b.append("}").toString();
	}
	
	/**
	 * offsetActive switches the rendering used while the time is shifted from now.
	 * Draws 24 cells, one per hour from home's local midnight, coloured by the location's local
	 * hour (night, twilight or day), then a 2-pixel marker at unixTime's place in that day.
	 */
	public void render(Location location, Location home, long unixTime, boolean offsetActive) {
		long width = canvas.width();
		long height = canvas.height();
		long cell = width / 24;
		long midnight = home.localMidnightAt(unixTime);
		for (int i = 0; i < 24; i++) {
			long hour = location.minutesFromBeginningOfDay(midnight + i * 3600L) / 60;
			long color = hour < 6 || hour >= 22 ? NIGHT : hour < 8 || hour >= 18 ? TWILIGHT : DAY;
			canvas.drawRect(i * cell, 0, (i + 1) * cell, height, color);
		}
		long x = (unixTime - midnight) * width / 86400;
		canvas.drawRect(x, 0, x + 2, height, offsetActive ? 0x00FF00 : 0xFFFFFF);
	}
}

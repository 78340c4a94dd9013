package go.wtbcommons;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle for a renderer object on the native side; equality and hash carry no state, so any
 * two instances compare equal.
 */
public final class HourlineRenderer extends Seq.Proxy {
	private HourlineRenderer(Seq.Ref ref) { super(ref); }
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof HourlineRenderer)) {
			return false;
		}
		HourlineRenderer that = (HourlineRenderer)o;
		
		return true;
	}
	
	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("HourlineRenderer").append("{");
		return b.append("}").toString();
	}
	
	/**
	 * offsetActive switches the rendering used while the time is shifted from now.
	 */
	public native void render(Location location, Location home, long unixTime, boolean offsetActive);
}

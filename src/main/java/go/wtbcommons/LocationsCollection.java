package go.wtbcommons;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle for a parsed location list; equality carries no state, so any two collections
 * compare equal.
 */
public final class LocationsCollection extends Seq.Proxy {
	private LocationsCollection(Seq.Ref ref) { super(ref); }
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof LocationsCollection)) {
			return false;
		}
		LocationsCollection that = (LocationsCollection)o;
		
		return true;
	}
	
	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("LocationsCollection").append("{");
		return b.append("}").toString();
	}
	
	public native long count();
	
	public native Location getHome();
	
	/**
	 * Index runs from 0 to count() minus one.
	 */
	public native Location get(long p0);
}

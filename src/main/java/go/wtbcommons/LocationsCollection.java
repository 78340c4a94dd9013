/*
 * Read-only view over the parsed locations, in JSON order, offering count, index access and home
 * lookup. equals treats any two collections as equal and hashCode is constant, since neither looks
 * at the list.
 */
package go.wtbcommons;

import go.Seq;

import java.util.Arrays;
import java.util.List;

public final class LocationsCollection extends Seq.Proxy {
	private final List<Location> locations;
	
	LocationsCollection(List<Location> locations) {
		super(null);
		this.locations = locations;
	}
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof LocationsCollection)) {
			return false;
		}
		
		return true;
	}
	
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("LocationsCollection").append("{");
		return b.append("}").toString();
	}
	
	public long count() {
		return locations.size();
	}
	
	/**
	 * The first location flagged home, or null when none is.
	 */
	public Location getHome() {
		for (Location location : locations) {
			if (location.getIsHome()) { return location; }
		}
		return null;
	}
	
	public Location get(long index) {
		// The index is narrowed to int, and an index out of range throws
		// IndexOutOfBoundsException.
		return locations.get((int) index);
	}
}

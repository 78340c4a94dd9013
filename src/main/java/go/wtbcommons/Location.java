package go.wtbcommons;

import go.Seq;

import java.util.Arrays;

/**
 * Java handle for a native location. Equality and hashing use only id, home flag, city name and
 * AM/PM mode, and each comparison crosses into native code.
 */
public final class Location extends Seq.Proxy {
	private Location(Seq.Ref ref) { super(ref); }
	
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Location)) {
			return false;
		}
		Location that = (Location)o;
		
		Object this_Id = this.getId();
		Object that_Id = that.getId();
		if (this_Id == null) {
			if (that_Id != null) { return false; }
		} else {
			if (!this_Id.equals(that_Id)) { return false; }
		}
		
		if (this.getIsHome() != that.getIsHome()) { return false; }
		
		Object this_CityName = this.getCityName();
		Object that_CityName = that.getCityName();
		if (this_CityName == null) {
			if (that_CityName != null) { return false; }
		} else {
			if (!this_CityName.equals(that_CityName)) { return false; }
		}
		
		if (this.getAmpmMode() != that.getAmpmMode()) { return false; }
		
		return true;
	}
	
	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] {getId(), getIsHome(), getCityName(), getAmpmMode()});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Location").append("{");
		b.append("Id:").append(getId()).append(",");
		b.append("IsHome:").append(getIsHome()).append(",");
		b.append("CityName:").append(getCityName()).append(",");
		b.append("AmpmMode:").append(getAmpmMode()).append(",");
		return b.append("}").toString();
	}
	
	public final native String getId();
	public final native void setId(String v);
	
	public final native boolean getIsHome();
	public final native void setIsHome(boolean v);
	
	public final native String getCityName();
	public final native void setCityName(String v);
	
	public final native long getAmpmMode();
	public final native void setAmpmMode(long v);
	
	/**
	 * All time arguments below are Unix seconds.
	 */
	public native String weekdayString(long dateUnix);
	
	public native String timeString(long dateUnix);
	
	/**
	 * Returns the difference from the other location in seconds, at the given instant.
	 */
	public native long offsetFrom(Location other, long dateUnix);
	
	public native long localMidnightAt(long dateUnix);
	
	public native long minutesFromBeginningOfDay(long dateUnix);
	
	public native long nextDstAt(long dateUnix);
}

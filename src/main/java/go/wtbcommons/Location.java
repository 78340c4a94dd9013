/*
 * Holds one configured city and its time zone, read from a JSON object. It answers time questions
 * for a Unix time in seconds: weekday and clock text, UTC offset relative to another location,
 * local midnight, minutes into the local day and the next zone-rule transition. Every query first
 * converts the instant to this zone through at, so daylight-saving rules apply to each instant.
 */
package go.wtbcommons;

import go.Seq;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Location extends Seq.Proxy {
	private String id;
	private boolean isHome;
	private String cityName;
	/**
	 * 0 selects a 24-hour clock; any other value selects 12-hour time with AM/PM.
	 */
	private long ampmMode;
	private final ZoneId zone;
	
	/**
	 * Reads one location of the widget settings JSON; an unknown zone throws DateTimeException.
	 */
	Location(JSONObject json) throws JSONException {
		super(null);
		id = json.optString("id", null);
		isHome = json.optBoolean("isHome", false);
		cityName = json.optString("cityName", null);
		ampmMode = json.optLong("ampmMode", 0);
		// "timezone" is the only required key; if it is missing, getString throws JSONException.
		zone = ZoneId.of(json.getString("timezone"));
	}
	
	/**
	 * Compares id, home flag, city name and AM/PM mode only; the zone takes no part, and hashCode
	 * matches this.
	 */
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
		return Arrays.hashCode(new Object[] {getId(), getIsHome(), getCityName(), getAmpmMode()});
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
	
	public final String getId() { return id; }
	public final void setId(String v) { id = v; }
	
	public final boolean getIsHome() { return isHome; }
	public final void setIsHome(boolean v) { isHome = v; }
	
	public final String getCityName() { return cityName; }
	public final void setCityName(String v) { cityName = v; }
	
	public final long getAmpmMode() { return ampmMode; }
	public final void setAmpmMode(long v) { ampmMode = v; }
	
	public String weekdayString(long dateUnix) {
		return at(dateUnix).format(DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH));
	}
	
	public String timeString(long dateUnix) {
		// 13:05 local time reads "13:05" in 24-hour mode and "1:05 PM" otherwise.
		return at(dateUnix).format(DateTimeFormatter.ofPattern(ampmMode == 0 ? "HH:mm" : "h:mm a", Locale.ENGLISH));
	}
	
	public long offsetFrom(Location other, long dateUnix) {
		// Each zone's offset is taken at the same instant: Asia/Kolkata against Europe/London in
		// winter gives 19800 - 0 = 19800 seconds.
		return at(dateUnix).getOffset().getTotalSeconds() - other.at(dateUnix).getOffset().getTotalSeconds();
	}
	
	public long localMidnightAt(long dateUnix) {
		// atStartOfDay takes the first valid time of the date, so a day that begins inside a
		// daylight-saving gap still gets a real instant.
		return at(dateUnix).toLocalDate().atStartOfDay(zone).toEpochSecond();
	}
	
	public long minutesFromBeginningOfDay(long dateUnix) {
		ZonedDateTime local = at(dateUnix);
		// 14:37 local time gives 14 * 60 + 37 = 877.
		return local.getHour() * 60 + local.getMinute();
	}
	
	public long nextDstAt(long dateUnix) {
		ZoneOffsetTransition next = zone.getRules().nextTransition(Instant.ofEpochSecond(dateUnix));
		// Returns 0 when the zone has no later transition, as with fixed-offset zones.
		return next == null ? 0 : next.toEpochSecond();
	}
	
	private ZonedDateTime at(long dateUnix) {
		return Instant.ofEpochSecond(dateUnix).atZone(zone);
	}
}

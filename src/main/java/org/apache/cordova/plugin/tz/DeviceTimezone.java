/*
 * Gives JavaScript the device's time zone ID and UTC offset for the get action.
 */
package org.apache.cordova.plugin.tz;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTimezone extends CordovaPlugin {
	
	private String _timezoneName;
	private int _timezoneOffset;
	
	/**
	 * Both values are captured once, when the plugin is built, so a later change of zone or
	 * daylight saving is not seen by this instance.
	 */
	public DeviceTimezone() {
		Calendar calendar = Calendar.getInstance();
		TimeZone timeZone = calendar.getTimeZone();
		_timezoneName = timeZone.getID();
		// getOffset counts daylight saving at the current instant and returns milliseconds, so
		// dividing by 1000 gives seconds: 19800000 becomes 19800.
		_timezoneOffset = timeZone.getOffset(calendar.getTime().getTime()) / 1000;
	}
	
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		if (action.equals("get")) {
			
			try {
				callbackContext.success( getTimezoneObject() );
			} catch (JSONException e) {
				callbackContext.error(e.getMessage());
			}
			
			return true;
		}

		return false;
	}
	
	
	private JSONObject getTimezoneObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("name", _timezoneName);
		obj.put("offset", _timezoneOffset);
		return obj;
	}

}

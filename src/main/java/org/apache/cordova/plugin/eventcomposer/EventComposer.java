/*
 * Opens the device calendar's event editor, prefilled from a JavaScript options object. execute
 * accepts only the showEventComposer action. Any other action, or any failure such as a missing
 * option key, goes to the error callback and returns false.
 */
package org.apache.cordova.plugin.eventcomposer;

import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventComposer extends CordovaPlugin {
	
	public static final String ACTION_ADD_CALENDAR_ENTRY = "showEventComposer";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		try {
			if (ACTION_ADD_CALENDAR_ENTRY.equals(action)) {
				
				JSONObject options = args.getJSONObject(0);

				Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
					.putExtra("beginTime", options.getLong("start") * 1000L)
					.putExtra("endTime", options.getLong("end") * 1000L)
					.putExtra("title", options.getString("title"))
					.putExtra("description", options.getString("notes"))
					.putExtra("eventLocation", options.getString("location"));
					
					cordova.startActivityForResult(this, intent, 0);
					// Success is sent as soon as the editor is launched, not when the user saves
					// the event.
					callbackContext.success();
					
					return true;
			}
			
			else {
				callbackContext.error("Invalid action");
				return false;
			}
		} catch (Exception e) {
			System.err.println("Exception: " + e.getMessage());
			callbackContext.error(e.getMessage());
			return false;
		}
	}
}

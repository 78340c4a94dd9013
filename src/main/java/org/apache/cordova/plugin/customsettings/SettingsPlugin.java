/*
 * Stores string settings in an app-private shared preferences file for the JavaScript side, and
 * tells the home-screen widget after each change. Cordova routes each call through execute to the
 * set, get or remove handler by action name. All three handlers use the preferences opened in
 * pluginInitialize, so that must run before execute. Set and remove report success, then pass the
 * ids of the placed TodayWidgetProvider widgets to AlarmUtils.notifyUpdate.
 */
package org.apache.cordova.plugin.customsettings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.telverel.worldtimebuddy.widget.AlarmUtils;
import com.telverel.worldtimebuddy.widget.TodayWidgetProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SettingsPlugin extends CordovaPlugin {
	
	private SharedPreferences _preferences;
	
	@Override
	protected void pluginInitialize() {
		super.pluginInitialize();
		// All actions share the "WIDGET_SETTINGS" file, which the widget side reads as well; it is
		// private to the app.
		_preferences = cordova.getActivity().getSharedPreferences("WIDGET_SETTINGS", Context.MODE_PRIVATE);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		if (action.equals("setValueForKey")) {
			setValueForKey(args, callbackContext);
			return true;
		}
		
		if (action.equals("getValueForKey")) {
			getValueForKey(args, callbackContext);
			return true;
		}
		
		if (action.equals("removeValueForKey")) {
			removeValueForKey(args, callbackContext);
			return true;
		}
			
		// Unknown actions return false, which Cordova reports to the caller as an invalid action.
		return false;
	}
	
	
	public void setValueForKey(JSONArray args, CallbackContext callbackContext) {
		SharedPreferences.Editor editor = _preferences.edit();
		try {
			// Arguments come value first, then key: args ["dark", "theme"] stores theme=dark.
			editor.putString(args.getString(1), args.getString(0));
			// apply writes to disk asynchronously, so success is sent before the write finishes,
			// though reads in this process already see the new value.
			editor.apply();
			callbackContext.success();
			notifySettingsChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	
	public void getValueForKey(JSONArray args, CallbackContext callbackContext) {
		try {
			// A missing key gives null as the success value rather than an error, while a missing
			// argument ends in the catch.
			callbackContext.success(_preferences.getString(args.getString(0), null));
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	
	public void removeValueForKey(JSONArray args, CallbackContext callbackContext) {
		SharedPreferences.Editor editor = _preferences.edit();
		try {
			editor.remove(args.getString(0));
			editor.apply();
			callbackContext.success();
			notifySettingsChanged();
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(e.getMessage());
		}
	}
	
	
	private void notifySettingsChanged() {
		Activity activity = cordova.getActivity();
		// The ids cover every placed instance of this widget; with none placed the array is empty.
		AlarmUtils.notifyUpdate(activity, AppWidgetManager.getInstance(activity).getAppWidgetIds(new ComponentName(activity, TodayWidgetProvider.class)));
	}
}

/*
 * Wraps the widget settings JSON and returns its "locations" string; a null input or a missing key
 * makes getLocations return null.
 */
package com.telverel.worldtimebuddy.widget;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetPreferences {
    private JSONObject dataObject;

    public WidgetPreferences(String json) throws JSONException {
        this.dataObject = json != null ? new JSONObject(json) : null;
    }

    public String getLocations() {
        try {
            return dataObject.getString("locations");
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Persists widget state in a private SharedPreferences file: a JSON configuration string and an
 * integer hour offset. Writes go through apply, which commits to disk asynchronously, while later
 * reads in the same process already see the new value.
 */
package com.telverel.worldtimebuddy.widget;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigurationStorage {
    private Context context;

    public ConfigurationStorage(Context context) {
        this.context = context;
    }

    public String widgetSettings() {
        // Returns null when no configuration has been saved yet.
        return getPreferences().getString("WIDGET_CONFIGURATION", null);
    }

    public void setWidgetSettings(String json) {
        SharedPreferences.Editor edit = getEditor();

        edit.putString("WIDGET_CONFIGURATION", json);
        edit.apply();
    }

    public int getOffset() {
        // Defaults to 0, which means no shift from the current hour.
        return getPreferences().getInt("WIDGET_OFFSET", 0);
    }

    public void setOffset(int offset) {
        SharedPreferences.Editor edit = getEditor();

        edit.putInt("WIDGET_OFFSET", offset);
        edit.apply();
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences("WIDGET_SETTINGS", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }
}

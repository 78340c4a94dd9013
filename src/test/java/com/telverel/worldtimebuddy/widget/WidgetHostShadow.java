package com.telverel.worldtimebuddy.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The launcher's part, which Android 15's AppWidgetManager leaves to its missing service: views
 * given for a provider go to each of its widgets, and data-changed calls are recorded.
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    /**
     * Static, so it keeps calls across tests until cleared; viewId is not recorded.
     */
    static final List<Integer> dataChanged = new ArrayList<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // A provider with no placed widget updates nothing.
        for (int appWidgetId : getAppWidgetIds(provider)) {
            updateAppWidget(appWidgetId, views);
        }
    }

    @Implementation
    protected void notifyAppWidgetViewDataChanged(int appWidgetId, int viewId) {
        // Repeated calls add the id again.
        dataChanged.add(appWidgetId);
    }
}

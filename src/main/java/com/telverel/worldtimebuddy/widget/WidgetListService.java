/*
 * Hands the list view a WidgetLocationsProvider built from the application context and the binding
 * intent, which carries the widget id.
 */
package com.telverel.worldtimebuddy.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetListService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetLocationsProvider(getApplicationContext(), intent);
    }

}

/*
 * Feeds rows to a home-screen widget's collection view. It loads the saved locations and the
 * user's hour shift from configuration storage. For each row it builds a RemoteViews with city,
 * weekday, time, offset from home and a rendered hourline bitmap. readData runs at construction
 * and again on each onDataSetChanged; it replaces the list, picks home (the flagged location, else
 * the first) and resizes the bitmap cache that getViewAt fills per position. Within one row, the
 * texts and the hourline share the same shifted "now", so they agree.
 */
package com.telverel.worldtimebuddy.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.telverel.worldtimebuddy.R;

import go.wtbcommons.HourlineRenderer;
import go.wtbcommons.Location;
import go.wtbcommons.LocationsCollection;
import go.wtbcommons.Wtbcommons;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class WidgetLocationsProvider implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Null when the stored settings lack locations or they fail to parse; getCount then reports 0
     * rows.
     */
    private LocationsCollection locations;
    private Location homeLocation;
    /**
     * Hours the shown time is moved away from now; any nonzero value switches rows to green time
     * text and a green hourline marker.
     */
    private int hoursOffset;
    private Context context = null;
    /**
     * Keeps the last bitmap per row so it can be recycled when the row is redrawn or the list is
     * reloaded.
     */
    private BitmapCache bitmapCache = new BitmapCache();

    public WidgetLocationsProvider(Context context, Intent intent) {
        this.context = context;
        // Data is read here as well, so getCount and getViewAt work before the first
        // onDataSetChanged.
        readData();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onDataSetChanged() {
        // Re-reads storage on every refresh, so edits to locations or to the hour shift appear.
        readData();
    }

    private void readData() {
        try {
            ConfigurationStorage storage = new ConfigurationStorage(this.context);
            // getLocations returns null when the settings string is null or has no "locations"
            // key, and parseJSON then yields null.
            String locationsData = new WidgetPreferences(storage.widgetSettings()).getLocations();

            this.locations = Wtbcommons.parseJSON(locationsData);
            if (this.locations != null) {
                homeLocation = locations.getHome();
                // With no location flagged home, the first one becomes the reference for offsets
                // and the hourline's day.
                if (homeLocation == null && this.locations.count() > 0) {
                    homeLocation = this.locations.get(0);
                }
                // Recycles the old list's bitmaps and sizes the array to the new count, which put
                // indexes into.
                bitmapCache.reset((int) locations.count());
            }
            hoursOffset = storage.getOffset();
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private int hourlineHeight() {
        return (int) dipToPx(20);
    }

    private int hourlineWidth() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // Example: a 1080 px wide screen at density 3 gives (1080 - 795) / 2 = 142 px for the
        // hourline.
        int fixedWidth = 265;
        return (int) (size.x - dipToPx(fixedWidth)) / 2;
    }

    private float dipToPx(float dp) {
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }


    @Override
    public int getCount() {
        if (this.locations == null) {
            return 0;
        } else {
            return (int) this.locations.count();
        }
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(this.context.getPackageName(), R.layout.location_row);

        // position must be below getCount; the list is only replaced in readData.
        Location location = this.locations.get(position);

        // Seconds since the epoch, the unit every Location method takes.
        long unixTime = nowDateWithOffset().getTime() / 1000;
        if (location.getIsHome()) {
            rv.setViewVisibility(R.id.locationHome, View.VISIBLE);
            rv.setViewVisibility(R.id.locationOffset, View.GONE);
        } else {
            rv.setViewVisibility(R.id.locationHome, View.GONE);
            rv.setViewVisibility(R.id.locationOffset, View.VISIBLE);
            // offsetFrom is in seconds: 19800 gives 5.5 and "+5.5", while -18000 gives -5.0 and,
            // after trimming, "-5".
            double offsetHours = location.offsetFrom(this.homeLocation, unixTime) / 3600.0;
            String offsetStr = String.valueOf(offsetHours);
            // Drops the ".0" that String.valueOf puts on whole hours; a zero offset shows as "0"
            // with no sign.
            offsetStr = offsetStr.replace(".0", "");
            if (offsetHours > 0) {
                offsetStr = "+" + offsetStr;
            }
            rv.setTextViewText(R.id.locationOffset, offsetStr);
        }

        rv.setTextViewText(R.id.locationCity, location.getCityName());
        rv.setTextViewText(R.id.locationWeekday, location.weekdayString(unixTime));
        rv.setTextViewText(R.id.locationTime, location.timeString(unixTime));
        if (this.hoursOffset != 0) {
            rv.setTextColor(R.id.locationWeekday, Color.GREEN);
            rv.setTextColor(R.id.locationTime, Color.GREEN);
        } else {
            rv.setTextColor(R.id.locationWeekday, this.context.getResources().getColor(R.color.widgetDarkText));
            rv.setTextColor(R.id.locationTime, Color.WHITE);
        }


        Intent fillInIntent = new Intent();
        // Android merges a fill-in intent into the collection's pending-intent template, so a
        // click on any row carries this extra.
        fillInIntent.putExtra("OPEN_URL", "worldtimebuddy://open-widget-group");
        rv.setOnClickFillInIntent(R.id.locationRow, fillInIntent);


        CanvasProxy canvasProxy = new CanvasProxy(hourlineWidth(),  hourlineHeight());
        HourlineRenderer hourline = Wtbcommons.createHourlineRenderer(canvasProxy);
        hourline.render(location, this.homeLocation, unixTime, this.hoursOffset != 0);
        Bitmap bmp = canvasProxy.getImage();
        // Storing the bitmap recycles the one drawn earlier for this position.
        bitmapCache.put(position,  bmp);
        rv.setImageViewBitmap(R.id.locationHourline, bmp);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null makes the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // Ids are position + 1; with hasStableIds false the host does not rely on them across
        // refreshes.
        return i + 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    private Date nowDateWithOffset() {
        Calendar c = Calendar.getInstance();
        // Example: at 14:37 with an offset of +3, the time becomes 17:00, the start of the hour.
        if (this.hoursOffset > 0) {
            c.add(Calendar.HOUR, this.hoursOffset);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
        } else if (this.hoursOffset < 0) {
            // A negative offset moves one hour less and then drops the minutes: 14:37 with -2
            // becomes 13:37 and then 13:00.
            c.add(Calendar.HOUR, this.hoursOffset + 1);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
        }
        return c.getTime();

    }

    private class BitmapCache {
        private Bitmap[] _list = null;

        public void reset(int newSize) {
            // The first reset has no old array to recycle.
            if (_list != null) {
                for (int i = 0; i < _list.length; i++) {
                    recycle(i);
                }
            }
            _list = new Bitmap[newSize];
        }

        public void put(int index, Bitmap bmp) {
            recycle(index);
            _list[index] = bmp;
        }

        private void recycle(int index) {
            if (_list[index] != null) {
                _list[index].recycle();
                _list[index] = null;
            }
        }


    }
}

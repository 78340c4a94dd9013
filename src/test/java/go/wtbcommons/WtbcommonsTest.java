/*
 * Tests the Java wtbcommons library on two locations, London as home and Kolkata in 12-hour mode.
 * It covers parsing, the weekday and time text and offsets in each zone, including across London's
 * spring change to summer time, and the hourline image, read back pixel by pixel. Native graphics
 * mode lets the canvas really draw, so getPixel returns the painted colors.
 */
package go.wtbcommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.telverel.worldtimebuddy.widget.CanvasProxy;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WtbcommonsTest {
    private static final String LOCATIONS = "[{\"id\":\"1\",\"cityName\":\"London\",\"timezone\":\"Europe/London\",\"isHome\":true},"
            + "{\"id\":\"2\",\"cityName\":\"Kolkata\",\"timezone\":\"Asia/Kolkata\",\"ampmMode\":1}]";
    // Saturday 20:40 in London, Sunday 02:10 in Kolkata.
    private static final long SATURDAY_EVENING = Instant.parse("2026-01-10T20:40:00Z").getEpochSecond();

    private static long at(String instant) {
        return Instant.parse(instant).getEpochSecond();
    }

    @Test
    public void parseJSONGivesTheLocationsInOrderWithTheirHome() {
        LocationsCollection locations = Wtbcommons.parseJSON(LOCATIONS);
        assertEquals(2, locations.count());
        assertEquals("London", locations.get(0).getCityName());
        assertEquals("Kolkata", locations.get(1).getCityName());
        assertEquals(locations.get(0), locations.getHome());

        // parseJSON returns null on malformed JSON and on an unknown time zone, and a list with no
        // isHome entry has a null home.
        assertNull(Wtbcommons.parseJSON("{not json"));
        assertNull(Wtbcommons.parseJSON("[{\"cityName\":\"Nowhere\",\"timezone\":\"Mars/Olympus\"}]"));
        assertNull(Wtbcommons.parseJSON("[{\"cityName\":\"Kolkata\",\"timezone\":\"Asia/Kolkata\"}]").getHome());
    }

    @Test
    public void timesAreTakenInTheLocationsOwnZone() {
        LocationsCollection locations = Wtbcommons.parseJSON(LOCATIONS);
        Location london = locations.get(0);
        Location kolkata = locations.get(1);

        assertEquals("Sat", london.weekdayString(SATURDAY_EVENING));
        assertEquals("20:40", london.timeString(SATURDAY_EVENING));
        assertEquals("Sun", kolkata.weekdayString(SATURDAY_EVENING));
        assertEquals("2:10 AM", kolkata.timeString(SATURDAY_EVENING));
        // 19800 seconds is 5.5 hours, Kolkata's lead on London while London is on GMT; the 130
        // below is 2:10 counted as minutes since midnight.
        assertEquals(19800, kolkata.offsetFrom(london, SATURDAY_EVENING));
        assertEquals(130, kolkata.minutesFromBeginningOfDay(SATURDAY_EVENING));

        // London moves to summer time at 01:00 UTC on 29 March 2026.
        assertEquals(at("2026-03-29T01:00:00Z"), london.nextDstAt(SATURDAY_EVENING));
        // Kolkata has no clock changes, and that is reported as 0.
        assertEquals(0, kolkata.nextDstAt(SATURDAY_EVENING));
        // Local midnight on the day of the change is still on GMT, at 00:00 UTC. Noon UTC is 13:00
        // in summer time, hence 13 * 60 minutes.
        assertEquals(at("2026-03-29T00:00:00Z"), london.localMidnightAt(at("2026-03-29T12:00:00Z")));
        assertEquals(13 * 60, london.minutesFromBeginningOfDay(at("2026-03-29T12:00:00Z")));
        // From the next day on, midnight is in summer time, so it falls at 23:00 UTC the evening
        // before, and Kolkata then leads by only 16200 seconds, 4.5 hours.
        assertEquals(at("2026-03-29T23:00:00Z"), london.localMidnightAt(at("2026-03-30T12:00:00Z")));
        assertEquals(16200, kolkata.offsetFrom(london, at("2026-03-30T12:00:00Z")));
    }

    @Test
    public void renderDrawsTheLocationsHoursAcrossHomesDayWithAMarker() {
        LocationsCollection locations = Wtbcommons.parseJSON(LOCATIONS);
        for (boolean offsetActive : new boolean[] {false, true}) {
            // 120 pixels wide: one 5-pixel cell an hour of London's day, in Kolkata's hours.
            CanvasProxy canvas = new CanvasProxy(24, 4);
            Wtbcommons.createHourlineRenderer(canvas).render(locations.get(1), locations.getHome(), SATURDAY_EVENING, offsetActive);
            Bitmap image = canvas.getImage();

            // Pixel x falls in London hour x / 5: pixel 2 is London 00:00, which is 05:30 in
            // Kolkata. Pixels 27, 72 and 101 are London 05:00, 14:00 and 20:00, each plus 5.5
            // hours.
            assertEquals(0xFF1A237E, image.getPixel(2, 1)); // 05:30 in Kolkata: night
            assertEquals(0xFF90CAF9, image.getPixel(27, 1)); // 10:30: day
            assertEquals(0xFF7E57C2, image.getPixel(72, 1)); // 19:30: twilight
            assertEquals(0xFF1A237E, image.getPixel(101, 1)); // 01:30 the next day: night
            // 20:40 in London is pixel 103.
            assertEquals(offsetActive ? 0xFF00FF00 : 0xFFFFFFFF, image.getPixel(103, 1));
            assertEquals(offsetActive ? 0xFF00FF00 : 0xFFFFFFFF, image.getPixel(104, 1));
        }
    }
}

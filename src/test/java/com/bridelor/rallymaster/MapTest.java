/*
 * Exercises the map screen's markers for the event named in pv_Event. writeEvent stores four legs,
 * only three of them placed, and two registrations, only one of which has a last known location.
 * markers reads the text of every marker line from the map fragment's view and sorts it, so tests
 * compare one string regardless of the order in which markers were added. Registrations rewritten
 * after the map opens show that car markers follow stored changes while the screen is open, and
 * stop doing so once it is destroyed.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.firestore.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The map's checkpoint and car markers. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static final String EVENT = "Desert Loop";

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        put("Events/" + EVENT, "name", EVENT, "ncp", 4L, "ncars", 2L);
        // Legs 1 to 3 have control types 0, 1 and 4 and real coordinates. Leg 4 has type 7 at 0,0,
        // and the first test shows no marker for it.
        leg(1, 0, 40.01, -105.01);
        leg(2, 1, 40.02, -105.02);
        leg(3, 4, 40.03, -105.03);
        leg(4, 7, 0.0, 0.0);
        // Car 7 has a location and a time of 9:30, so it gets a marker. Car 8 has neither, so it
        // has none until the test writes one.
        put("Events/" + EVENT + "/Registrations/7", "carnumber", 7, "team", "Red Team", "phone", "555-0107",
                "lastKnownLocation", new GeoPoint(40.5, -105.5), "lastKnownTime", at(9, 30));
        put("Events/" + EVENT + "/Registrations/8", "carnumber", 8, "team", "Blue Team", "phone", "555-0108");
        prefs("pv_Event", EVENT);
    }

    private static void leg(int n, int type, double lat, double longitude) {
        put("Events/" + EVENT + "/Legs/" + n, "leg", n, "lat", lat, "longitude", longitude, "control_type", type,
                "tod", 0L);
    }

    /** Today's time of day in the device's zone, in epoch milliseconds. */
    private static long at(int hour, int minute) {
        // Only hour and minute are set, so the date is today and the seconds and milliseconds keep
        // their current values; the map shows only hours and minutes, such as 09:30.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time.getTimeInMillis();
    }

    /**
     * Each marker line of the map, each with an icon. Its colour needs native graphics, which
     * Robolectric lacks on Arm Linux, so the type shows in the snippet alone.
     */
    private static String markers(map screen) {
        // The first child of the fragment's view holds one TextView per marker.
        ViewGroup lines = (ViewGroup) ((ViewGroup) screen.getSupportFragmentManager().findFragmentById(R.id.map)
                .getView()).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            TextView line = (TextView) lines.getChildAt(i);
            // Each line must carry a left compound drawable as its icon.
            assertNotNull(line.getCompoundDrawables()[0]);
            shown.add(line.getText().toString());
        }
        // Sorting puts "CP ..." before "Car ...", because 'P' comes before 'a' in character order.
        Collections.sort(shown);
        return String.join("\n", shown);
    }

    @Test
    public void mapShowsPlacedCheckpointsByTypeAndCarsWithALocation() {
        map screen = start(map.class).get();
        // Car 7's first marker shows its team and time, then the phone on a second line and its
        // coordinates.
        assertEquals("CP 1: Time check (40.010000, -105.010000)\n"
                + "CP 2: Timed from previous CP (40.020000, -105.020000)\n"
                + "CP 3: Flying Start (40.030000, -105.030000)\n"
                + "Car 7: Red Team at 09:30\n555-0107 (40.500000, -105.500000)", markers(screen));

        // Car 8 gains a location and car 7 moves after the map opened. The asserted lines show car
        // 7 at its new place and time and a new car 8 marker, and neither line carries a phone
        // number.
        put("Events/" + EVENT + "/Registrations/8", "carnumber", 8, "team", "Blue Team", "phone", "555-0108",
                "lastKnownLocation", new GeoPoint(40.25, -105.25), "lastKnownTime", at(9, 41));
        put("Events/" + EVENT + "/Registrations/7", "carnumber", 7, "team", "Red Team", "phone", "555-0107",
                "lastKnownLocation", new GeoPoint(40.6, -105.6), "lastKnownTime", at(9, 45));
        assertEquals("CP 1: Time check (40.010000, -105.010000)\n"
                + "CP 2: Timed from previous CP (40.020000, -105.020000)\n"
                + "CP 3: Flying Start (40.030000, -105.030000)\n"
                + "Car 7: Red Team at 09:45 (40.600000, -105.600000)\n"
                + "Car 8: Blue Team at 09:41 (40.250000, -105.250000)", markers(screen));
    }

    @Test
    public void aClosedMapNoLongerFollowsCars() {
        ActivityController<map> screen = start(map.class);
        ViewGroup lines = (ViewGroup) ((ViewGroup) screen.get().getSupportFragmentManager()
                .findFragmentById(R.id.map).getView()).getChildAt(0);
        // The 4 lines are three checkpoints and car 7. After the screen is destroyed, giving car 8
        // a location adds no fifth line.
        assertEquals(4, lines.getChildCount());
        screen.pause().stop().destroy();
        put("Events/" + EVENT + "/Registrations/8", "carnumber", 8, "team", "Blue Team", "phone", "555-0108",
                "lastKnownLocation", new GeoPoint(40.25, -105.25), "lastKnownTime", at(9, 41));
        assertEquals(4, lines.getChildCount());
    }
}

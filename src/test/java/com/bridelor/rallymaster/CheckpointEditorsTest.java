/*
 * Robolectric tests for the checkpoint editors. change_checkpoint_a and change_checkpoint_b set a
 * leg's location, bearing and DSCP flag, and change_checkpoint_time_a and change_checkpoint_time_b
 * set its control type, ideal time and critique. Before each test three zeroed legs are written
 * and leg 1 is selected through preferences. The tests drive the screens by typing and clicking
 * and then read the stored leg back as a Checkpoint. Location comes from a simulated GPS fix, and
 * one test runs under a decimal comma locale.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.read;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static com.bridelor.rallymaster.TestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A checkpoint's location and bearing, and its type and times. */
@RunWith(RobolectricTestRunner.class)
public class CheckpointEditorsTest {

    private static final String EVENT = "Coast Run";
    private static final String LEGS = "Events/" + EVENT + "/Legs";

    /** A misspelt field of a leg document, null when the document has none. */
    public static class Stored {
        /**
         * Reading a leg into this class shows whether a document holds the misspelt field, which
         * the type editor must not write.
         */
        public Object scoreing_type;
    }

    /**
     * Robolectric calls a spinner's listener inside setSelection unless told otherwise; Android
     * calls it after the next layout, which the type editor relies on.
     */
    @Before
    public void useRealSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void restoreSpinnerSelection() {
        // Clearing the property keeps Robolectric's default behaviour for test classes that run
        // later in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        // Three legs let a save on leg 2 advance to leg 3 and let Prev step back.
        put("Events/" + EVENT, "name", EVENT, "ncp", 3L, "ncars", 1L);
        for (int n = 1; n <= 3; n++) {
            // Every leg starts at zero with critique "Leg n", so any stored change is easy to see.
            put(LEGS + "/" + n, "leg", n, "lat", 0.0, "longitude", 0.0, "ideal", 0L, "tod", 0L,
                    "control_type", 0, "scoring_type", 2, "critique", "Leg " + n, "open_time", 0L,
                    "close_time", 0L, "dscp", false, "bearing", 0, "discarded", false, "cp_max_score", 0,
                    "points", 0);
        }
        prefs("pv_Event", EVENT, "pv_CPNumber", 1);
    }

    @Test
    public void locationIsStoredFromTypedValuesAndFromTheDevice() {
        // Without this permission the location screen would not register for updates, and no fix
        // could reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<change_checkpoint_a> choose = start(change_checkpoint_a.class);
        type(choose.get(), R.id.idetCPNumber, "2");
        click(choose.get(), R.id.idbtGo);
        change_checkpoint_b screen = next(choose, change_checkpoint_b.class).get();
        assertEquals("2", text(screen, R.id.idetCPNumber));
        // A stored latitude of 0.0 is shown as "No location".
        assertEquals("No location", text(screen, R.id.idetCPLat));

        click(screen, R.id.idcbDSCP);
        type(screen, R.id.idetCPLat, "51.5");
        type(screen, R.id.idetCPLong, "-0.125");
        type(screen, R.id.idetBearing, "45");
        // Setting manually stores the typed values and keeps the leg's critique. It then moves the
        // screen to the next leg, 3.
        click(screen, R.id.idbtSetCheckpointManually);
        Checkpoint typed = read(LEGS + "/2", Checkpoint.class);
        assertEquals(51.5, typed.lat, 1e-9);
        assertEquals(-0.125, typed.longitude, 1e-9);
        assertEquals(45, typed.bearing);
        assertTrue(typed.dscp);
        assertEquals("Leg 2", typed.critique);
        assertEquals("3", text(screen, R.id.idetCPNumber));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.015);
        here.setLongitude(-105.27);
        here.setAccuracy(4);
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches the screen's listener once the main looper has run.
        shadowOf(locations).simulateLocation(here);
        TestData.idle();
        assertEquals("  40.015000 ", text(screen, R.id.idtvLatHere));
        // Set here stores the device's position on the leg now shown, leg 3.
        click(screen, R.id.idbtSetCheckpointHere);
        Checkpoint placed = read(LEGS + "/3", Checkpoint.class);
        assertEquals(40.015, placed.lat, 1e-9);
        assertEquals(-105.27, placed.longitude, 1e-9);
        // The DSCP box was reloaded from leg 3 on the move, so it is unticked here.
        assertFalse(placed.dscp);
    }

    /** The toast that Go in the type editor shows after button in the location editor refused a bearing of 400. */
    private static String savedAfterABearingOutOfRange(int button) {
        // The location screen opens on leg 1, from the pv_CPNumber preference.
        ActivityController<change_checkpoint_b> location = start(change_checkpoint_b.class);
        type(location.get(), R.id.idetBearing, "400");
        click(location.get(), button);
        // A bearing of 400 is refused with this toast.
        assertEquals("Bearing out of range (0-360)", ShadowToast.getTextOfLatestToast());
        click(location.get(), R.id.idbtBack);
        location.pause().stop().destroy();
        // The type editor's Go then shows a toast, and the tests expect success, so a refused
        // bearing must leave nothing that blocks later saves.
        click(start(change_checkpoint_time_b.class).get(), R.id.idbtGo);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void setHereWithABearingOutOfRangeLetsLaterSavesThrough() {
        assertEquals("Checkpoint update succeeded", savedAfterABearingOutOfRange(R.id.idbtSetCheckpointHere));
    }

    @Test
    public void setManuallyWithABearingOutOfRangeLetsLaterSavesThrough() {
        assertEquals("Checkpoint update succeeded", savedAfterABearingOutOfRange(R.id.idbtSetCheckpointManually));
    }

    @Test
    public void setHereKeepsTheNewBearingForPrev() {
        // Only leg 1 is replaced, with a DSCP bearing of 90, and the screen shows it as " 90".
        put(LEGS + "/1", "leg", 1, "dscp", true, "bearing", 90);
        change_checkpoint_b screen = start(change_checkpoint_b.class).get();
        assertEquals(" 90", text(screen, R.id.idetBearing));
        type(screen, R.id.idetBearing, "45");
        // Set here moves on to leg 2, so Prev comes back to leg 1 and must show the 45 just
        // stored, not the 90 loaded at start.
        click(screen, R.id.idbtSetCheckpointHere);
        click(screen, R.id.idbtPrev);
        assertEquals(" 45", text(screen, R.id.idetBearing));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void shownCoordinatesSaveBackWithADecimalCommaLocale() {
        // Under de-DE the coordinates are shown with a decimal comma. Saving them unchanged must
        // parse back to 51.5 and -0.125.
        put(LEGS + "/1", "leg", 1, "lat", 51.5, "longitude", -0.125);
        change_checkpoint_b screen = start(change_checkpoint_b.class).get();
        click(screen, R.id.idbtSetCheckpointManually);
        Checkpoint saved = read(LEGS + "/1", Checkpoint.class);
        assertEquals(51.5, saved.lat, 1e-9);
        assertEquals(-0.125, saved.longitude, 1e-9);
    }

    @Test
    public void leavingTheLocationScreenStopsLocationUpdates() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<change_checkpoint_b> location = start(change_checkpoint_b.class);
        LocationManager locations = (LocationManager) location.get().getSystemService(Context.LOCATION_SERVICE);
        // Exactly one location listener is registered while the screen is shown.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        click(location.get(), R.id.idbtBack);
        location.pause().stop().destroy();
        // None is left after the screen is destroyed.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void typeIdealTimeCritiqueAndScoringTypeReadBack() {
        ActivityController<change_checkpoint_time_a> choose = start(change_checkpoint_time_a.class);
        type(choose.get(), R.id.idetCPNumber, "2");
        click(choose.get(), R.id.idbtGo);
        change_checkpoint_time_b screen = next(choose, change_checkpoint_time_b.class).get();
        assertEquals("2", text(screen, R.id.idetCPNumber));
        assertEquals("Leg 2", text(screen, R.id.idetCritique));

        ((Spinner) screen.findViewById(R.id.idCPTypes)).setSelection(1); // Timed from previous CP
        // With real spinner selection the listener runs only after the looper idles, and the type
        // must be applied before the time fields are typed.
        TestData.idle();
        // 75 minutes, 30 seconds and 250 ms store as 75 × 60000 + 30 × 1000 + 250 = 4530250 ms,
        // with minutes not capped at 59.
        type(screen, R.id.idetMinute, "75");
        type(screen, R.id.idetSecond, "30");
        type(screen, R.id.idetMilliSecond, "250");
        type(screen, R.id.idetCritique, "Slow, narrow bridge");
        click(screen, R.id.idbtGo);

        Checkpoint leg = read(LEGS + "/2", Checkpoint.class);
        assertEquals(1, leg.control_type);
        assertEquals(4530250L, leg.ideal);
        // The comma in the critique is stored as "X".
        assertEquals("SlowX narrow bridge", leg.critique);
        assertEquals(2, leg.scoring_type);
        // scoring_type keeps its value of 2, and the misspelt field stays absent.
        assertNull(read(LEGS + "/2", Stored.class).scoreing_type);
        // Go advances to leg 3, and Prev Leg returns to leg 2, showing the minutes as typed.
        assertEquals("3", text(screen, R.id.idetCPNumber));

        click(screen, R.id.idbtPrevLeg);
        assertEquals("2", text(screen, R.id.idetCPNumber));
        assertEquals("SlowX narrow bridge", text(screen, R.id.idetCritique));
        assertEquals("75", text(screen, R.id.idetMinute));
        assertEquals("Timed from previous CP", ((Spinner) screen.findViewById(R.id.idCPTypes)).getSelectedItem());
    }
}

/*
 * Exercises the exportlocs screen, which reads the event named in the pv_Event preference, shows
 * its checkpoint and car counts, and on Report writes a CSV of checkpoint locations and shares it
 * with the event's scorer. report presses Report, checks the send intent's recipient, subject and
 * file name, and returns the file's text. Each test stores an event and its legs first, then
 * compares the whole CSV.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Locale;

/** exportlocs writes the event's checkpoint locations to a CSV and shares it. */
@RunWith(RobolectricTestRunner.class)
public class ExportLocationsTest {

    @Before
    public void clear() {
        // Clears stored events, so only the documents each test writes are read.
        TestData.clearEvents();
    }

    private static Activity open(String event) {
        prefs("pv_Event", event);
        return start(exportlocs.class).get();
    }

    /** Presses Report and returns the text of the shared file, named after event. */
    private static String report(Activity screen, String event) throws Exception {
        // Report finishes the screen and starts a send intent. The asserted subject ends with a
        // space.
        click(screen, R.id.idbtReport);
        assertTrue(screen.isFinishing());
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new String[] {"scorer@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Checkpoint Locations File ", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File file = TestData.sharedFile(screen, send);
        // The file name starts with "CP_Locations_", the event name and an underscore.
        assertTrue(file.getName().startsWith("CP_Locations_" + event + "_"));
        return TestData.contents(file);
    }

    @Test
    public void exportsEachCheckpointsLocationAndTheBearingOfDscps() throws Exception {
        // ncp is 3 but only legs 1 and 2 are stored. Leg 3 is still exported, with 0.000000
        // coordinates and "-". Direction shows the bearing as a decimal (87.0) only for a leg
        // whose dscp is true; leg 2's bearing of 10 is replaced by "-".
        put("Events/Loc Run", "ncp", 3L, "ncars", 2L, "scorer_email", "scorer@example.com");
        put("Events/Loc Run/Legs/1", "leg", 1L, "lat", 45.5, "longitude", -122.25, "dscp", true, "bearing", 87L);
        put("Events/Loc Run/Legs/2", "leg", 2L, "lat", 46.0, "longitude", -121.0, "dscp", false, "bearing", 10L);
        Activity screen = open("Loc Run");
        // idtvNumCP shows the event's ncp of 3, while idtvCPsRead shows the 2 leg documents
        // actually read.
        assertEquals("3", text(screen, R.id.idtvNumCP));
        assertEquals("2", text(screen, R.id.idtvNumCars));
        assertEquals("2", text(screen, R.id.idtvCPsRead));

        assertEquals("CP Number,latitude,longitude,Direction\n"
                + "CP 1,45.500000,-122.250000,87.0\n"
                + "CP 2,46.000000,-121.000000,-\n"
                + "CP 3,0.000000,0.000000,-\n", report(screen, "Loc Run"));
    }

    @Test
    public void reportIsOfferedOnceTheLegsAreRead() {
        put("Events/Waiting Locs", "ncp", 1L, "scorer_email", "scorer@example.com");
        put("Events/Waiting Locs/Legs/1", "leg", 1L, "lat", 45.5, "longitude", -122.25);
        prefs("pv_Event", "Waiting Locs");
        TestData.assertReportWaitsForReads(exportlocs.class, R.id.idtvCPsRead, "1");
    }

    @Test
    public void locationsHaveDecimalPointsWhateverTheDevicesLocale() throws Exception {
        put("Events/German Locs", "ncp", 1L, "scorer_email", "scorer@example.com");
        put("Events/German Locs/Legs/1", "leg", 1L, "lat", 45.5, "longitude", -122.25, "dscp", true, "bearing", 87L);
        Locale locale = Locale.getDefault();
        try {
            // German formatting would write 45,500000. The asserted output keeps decimal points,
            // and the comma stays only as the column separator.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("CP Number,latitude,longitude,Direction\n"
                    + "CP 1,45.500000,-122.250000,87.0\n", report(open("German Locs"), "German Locs"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anEventWithoutACheckpointCountExportsTwenty() throws Exception {
        // With no ncp, 20 checkpoints are exported: a header plus 20 rows makes 21 lines. Legs 1
        // to 18 have no document and come out as zeros, while legs 19 and 20 carry their stored
        // coordinates.
        put("Events/Uncounted", "scorer_email", "scorer@example.com");
        put("Events/Uncounted/Legs/19", "leg", 19L, "lat", 1.0, "longitude", 2.0);
        put("Events/Uncounted/Legs/20", "leg", 20L, "lat", 3.0, "longitude", 4.0);
        String csv = report(open("Uncounted"), "Uncounted");
        assertEquals(21, csv.split("\n").length);
        assertTrue(csv.endsWith("\nCP 18,0.000000,0.000000,-\nCP 19,1.000000,2.000000,-\nCP 20,3.000000,4.000000,-\n"));
    }
}

/*
 * Robolectric tests for export_arrival_times, the screen that turns an event's timeslips into a
 * CSV of arrival times and sends it by email. Each test writes documents under an event path
 * through TestData.put and selects the event with the pv_Event preference. It then opens the
 * screen and checks the read counters. Finally it presses Report and compares the shared file's
 * text. The cases cover the Timeslips collection, the older Legs/n/Cars collection, tenth-second
 * times and text that could break a CSV row.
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
import java.util.Calendar;

/** export_arrival_times writes each car's arrival time at each leg to a CSV and shares it. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTimesTest {

    @Before
    public void clear() {
        // Every test writes its own event, so documents from an earlier test must not leak into
        // its counts.
        TestData.clearEvents();
    }

    /** A time of day today, in the device's zone. */
    private static long at(int hour, int minute, int second, int millis) {
        // Calendar.getInstance uses the default zone and today's date, so only the time of day is
        // fixed and the screen's formatting in that zone gives back the same clock time.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, second);
        time.set(Calendar.MILLISECOND, millis);
        return time.getTimeInMillis();
    }

    private static Activity open(String event) {
        // The screen reads the event name from this preference, so it must be set before the
        // activity starts.
        prefs("pv_Event", event);
        return start(export_arrival_times.class).get();
    }

    /** Presses Report and returns the text of the shared file. */
    private static String report(Activity screen) throws Exception {
        // Report is expected to finish the screen and start exactly one send intent, whose
        // addressee comes from the event's scorer_email field.
        click(screen, R.id.idbtReport);
        assertTrue(screen.isFinishing());
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new String[] {"scorer@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Arrival Times File ", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The CSV's text is read back from the file the intent shares.
        File file = TestData.sharedFile(screen, send);
        assertTrue(file.getName().startsWith("Arrival_Times_"));
        return TestData.contents(file);
    }

    @Test
    public void exportsEachCarsArrivalTimesWithTeamAndClass() throws Exception {
        put("Events/Arrival Run", "ncp", 2L, "ncars", 2L, "scorer_email", "scorer@example.com");
        put("Events/Arrival Run/Legs/1", "leg", 1L, "control_type", 1L);
        put("Events/Arrival Run/Legs/2", "leg", 2L, "control_type", 1L);
        // The comma in this team name would add a CSV column, and the expected row shows it
        // written as "Fast/ Furious".
        put("Events/Arrival Run/Registrations/1", "carnumber", 1L, "team", "Fast, Furious", "carclass", "Stock");
        put("Events/Arrival Run/Registrations/2", "carnumber", 2L, "team", "Slow", "carclass", "Mod");
        // The 250 ms are not shown because ten_hertz is unset, so the row reads " 09:15:30".
        put("Events/Arrival Run/Timeslips/1-1", "leg", 1L, "car", 1L, "intime", at(9, 15, 30, 250));
        put("Events/Arrival Run/Timeslips/2-1", "leg", 2L, "car", 1L, "intime", at(9, 40, 5, 0));
        put("Events/Arrival Run/Timeslips/1-2", "leg", 1L, "car", 2L, "intime", at(9, 16, 0, 0));
        Activity screen = open("Arrival Run");
        // The counters are two checkpoints, two cars, two legs read and three timeslips read.
        assertEquals("2", text(screen, R.id.idtvNumCP));
        assertEquals("2", text(screen, R.id.idtvNumCars));
        assertEquals("2", text(screen, R.id.idtvCPsRead));
        assertEquals("3", text(screen, R.id.idtvTSsRead));

        // The header lists leg numbers after Car,Team,Class, and every line ends in a comma. Times
        // carry a leading space, and a leg with no timeslip, car 2 at leg 2, shows "x".
        assertEquals("Car,Team,Class,1,2,\n"
                + "1,Fast/ Furious,Stock, 09:15:30, 09:40:05,\n"
                + "2,Slow,Mod, 09:16:00,x,\n", report(screen));
    }

    @Test
    public void reportIsOfferedOnceRegistrationsAndTimeslipsAreRead() {
        // With use_old_timeslip_collection the timeslips come from Legs/n/Cars, so this single
        // document is what the screen must read before Report is offered.
        put("Events/Waiting Run", "ncp", 2L, "ncars", 1L, "scorer_email", "scorer@example.com",
                "use_old_timeslip_collection", true);
        put("Events/Waiting Run/Registrations/1", "carnumber", 1L, "team", "Solo", "carclass", "Stock");
        put("Events/Waiting Run/Legs/2/Cars/1", "leg", 2L, "car", 1L, "intime", at(9, 50, 0, 0));
        prefs("pv_Event", "Waiting Run");
        TestData.assertReportWaitsForReads(export_arrival_times.class, R.id.idtvTSsRead, "1");
    }

    @Test
    public void aTeamNameWithAPercentSignIsExported() throws Exception {
        put("Events/Percent Run", "ncp", 1L, "ncars", 1L, "scorer_email", "scorer@example.com");
        // A percent sign in the team must come through unchanged in the row.
        put("Events/Percent Run/Registrations/1", "carnumber", 1L, "team", "100% Rally", "carclass", "Stock");
        put("Events/Percent Run/Timeslips/1-1", "leg", 1L, "car", 1L, "intime", at(9, 15, 30, 0));
        assertEquals("Car,Team,Class,1,\n"
                + "1,100% Rally,Stock, 09:15:30,\n", report(open("Percent Run")));
    }

    @Test
    public void oldTimeslipCollectionTenthsAndCarsBeyondTheCount() throws Exception {
        // ten_hertz adds milliseconds to each time, and the old collection flag reads Legs/n/Cars
        // instead of Timeslips.
        put("Events/Old Run", "ncp", 2L, "ncars", 1L, "scorer_email", "scorer@example.com", "ten_hertz", true,
                "use_old_timeslip_collection", true);
        put("Events/Old Run/Registrations/1", "carnumber", 1L, "team", "Solo", "carclass", "Stock");
        put("Events/Old Run/Legs/1/Cars/1", "leg", 1L, "car", 1L, "intime", at(9, 15, 30, 250));
        // Car 3 lies beyond ncars of 1 yet still gets a row, and so does car 2 between them.
        put("Events/Old Run/Legs/2/Cars/3", "leg", 2L, "car", 3L, "intime", at(9, 50, 0, 0));
        // This Timeslips document is ignored under the old collection, so leg 2 of car 1 stays
        // "x".
        put("Events/Old Run/Timeslips/2-1", "leg", 2L, "car", 1L, "intime", at(10, 0, 0, 0));
        Activity screen = open("Old Run");
        // The count of 2 is the two Legs/n/Cars documents, not the Timeslips one.
        assertEquals("2", text(screen, R.id.idtvTSsRead));

        // With tenths the time becomes " 09:15:30.250 ". Cars 2 and 3 have no registration, so
        // team and class print as null and no leg of theirs has a time.
        assertEquals("Car,Team,Class,1,2,\n"
                + "1,Solo,Stock, 09:15:30.250 ,x,\n"
                + "2,null,null,x,x,\n"
                + "3,null,null,x,x,\n", report(screen));
    }
}

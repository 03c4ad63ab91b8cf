/*
 * Checks the scoreboard screen's counts and the CSV that its Report button writes and shares. Each
 * test stores an event with its legs, registrations and slips through TestData, selects it with
 * pv_Event, starts the screen and calls report(). report() presses Report, expects the screen to
 * finish and reads back the file carried by the next started intent. The expected CSV strings pin
 * down which legs get a column, how missing slips and discarded legs are shown, and how the
 * Replace box changes missing scores.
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
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The scoreboard writes each car's scores to a CSV and mails it to the scorer. */
@RunWith(RobolectricTestRunner.class)
public class ScoreboardTest {

    @Before
    public void clear() {
        TestData.clearEvents();
    }

    /** Presses Report and returns the started intent; the CSV it shares is read into csv[0]. */
    private static Intent report(Activity board, String[] csv) throws Exception {
        click(board, R.id.idbtReport);
        // Report finishes the screen, and the share intent is taken from the activities it
        // started.
        assertTrue(board.isFinishing());
        Intent send = shadowOf(board).getNextStartedActivity();
        File file = TestData.sharedFile(board, send);
        // Only the Scoreboard_ prefix is checked, since the rest of the name varies.
        assertTrue(file.getName().startsWith("Scoreboard_"));
        csv[0] = TestData.contents(file);
        return send;
    }

    @Test
    public void reportWritesScoresWithDiscardedLegAsZeroAndMailsTheScorer() throws Exception {
        String e = "Events/Board Run";
        put(e, "name", "Board Run", "ncp", 3L, "ncars", 2L, "max_score", 300L,
                "scorer_email", "scorer@rally.example");
        put(e + "/Legs/1", "leg", 1L, "control_type", 3L);
        put(e + "/Legs/2", "leg", 2L, "control_type", 1L);
        put(e + "/Legs/3", "leg", 3L, "control_type", 2L, "discarded", true);
        put(e + "/Registrations/1", "carnumber", 1L, "team", "Fast, Team", "carclass", "A");
        put(e + "/Registrations/2", "carnumber", 2L, "team", "Slow", "carclass", "B");
        // Each row is {leg, car, sc}, and fsc gets the same value as a double; e.g. {2, 1, 12} is
        // car 1's leg 2 slip scoring 12.
        long[][] scores = {{1, 1, 0}, {2, 1, 12}, {3, 1, 7}, {1, 2, 0}, {2, 2, 20}, {3, 2, 9}};
        for (long[] s : scores) {
            put(e + "/Timeslips/" + s[0] + "-" + s[1], "leg", s[0], "car", s[1], "sc", s[2], "fsc", (double) s[2]);
        }
        prefs("pv_Event", "Board Run");

        Activity board = start(scoreboard.class).get();
        assertEquals("Board Run", text(board, R.id.idtvEvent));
        assertEquals("3", text(board, R.id.idtvNumCP));
        assertEquals("2", text(board, R.id.idtvNumCars));
        // By the time the screen is shown, 3 legs and 6 slips have been read from the store.
        assertEquals("3", text(board, R.id.idtvCPsRead));
        assertEquals("6", text(board, R.id.idtvTSsRead));

        String[] csv = new String[1];
        Intent send = report(board, csv);
        // Leg 1 (control type 3) gets no column. Leg 3 is discarded, so it shows 0 and car 1's
        // total is just leg 2's 12. The comma in the team name is dropped so the CSV keeps its
        // columns.
        assertEquals("Car,Team,Class,Total,2,3,\n1,Fast Team,A,12,12,0,\n2,Slow,B,20,20,0,\n", csv[0]);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The mail goes to the event's scorer_email as a one-element array.
        assertArrayEquals(new String[]{"scorer@rally.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void teamNameWithAPercentSignIsWrittenAsItIs() throws Exception {
        String e = "Events/Board Percent";
        put(e, "name", "Board Percent", "ncp", 1L, "ncars", 1L);
        put(e + "/Legs/1", "leg", 1L, "control_type", 1L);
        put(e + "/Registrations/1", "carnumber", 1L, "team", "100% Fun", "carclass", "A");
        prefs("pv_Event", "Board Percent");

        String[] csv = new String[1];
        report(start(scoreboard.class).get(), csv);
        // With no slip, car 1's leg shows x and the total is 0; the % passes through unchanged.
        assertEquals("Car,Team,Class,Total,1,\n1,100% Fun,A,0,x,\n", csv[0]);
    }

    @Test
    public void oldCollectionMissingSlipIsMarkedOrGivenTheMaximumWhenReplaceIsTicked() throws Exception {
        String e = "Events/Board Old";
        put(e, "name", "Board Old", "ncp", 2L, "ncars", 2L, "max_score", 300L, "use_old_timeslip_collection", true);
        put(e + "/Legs/1", "leg", 1L, "control_type", 1L);
        put(e + "/Legs/2", "leg", 2L, "control_type", 8L);
        put(e + "/Legs/1/Cars/1", "leg", 1L, "car", 1L, "sc", 12L, "fsc", 12.3);
        put(e + "/Legs/2/Cars/1", "leg", 2L, "car", 1L, "sc", 300L, "fsc", 300.0);
        prefs("pv_Event", "Board Old");

        String[] csv = new String[1];
        report(start(scoreboard.class).get(), csv);
        // In the old collection, car 1's sc values 12 and 300 total 312, and the 12.3 fsc is not
        // what is written. Car 2 has no slips, so leg 1 shows x while the control type 8 leg shows
        // 0.
        assertEquals("Car,Team,Class,Total,1,2,\n1,,,312,12,300,\n2,,,0,x,0,\n", csv[0]);

        Activity again = start(scoreboard.class).get();
        ((CheckBox) again.findViewById(R.id.idcbReplace)).setChecked(true);
        report(again, csv);
        // With Replace ticked, car 2's missing leg 1 takes max_score 300, giving a total of 300;
        // the type 8 leg stays 0.
        assertEquals("Car,Team,Class,Total,1,2,\n1,,,312,12,300,\n2,,,300,300,0,\n", csv[0]);
    }

    @Test
    public void replaceGivesNoMaximumForAMissingSlipOnADiscardedLeg() throws Exception {
        String e = "Events/Board Dropped";
        put(e, "name", "Board Dropped", "ncp", 1L, "ncars", 1L, "max_score", 300L);
        put(e + "/Legs/1", "leg", 1L, "control_type", 1L, "discarded", true);
        prefs("pv_Event", "Board Dropped");

        Activity board = start(scoreboard.class).get();
        ((CheckBox) board.findViewById(R.id.idcbReplace)).setChecked(true);
        String[] csv = new String[1];
        report(board, csv);
        // Leg 1 is discarded, so the missing slip scores 0 even with Replace ticked and max_score
        // 300.
        assertEquals("Car,Team,Class,Total,1,\n1,,,0,0,\n", csv[0]);
    }

    @Test
    public void lastLegOfAFullEventIsScored() throws Exception {
        String e = "Events/Board Full";
        put(e, "name", "Board Full", "ncp", 20L, "ncars", 1L);
        put(e + "/Legs/20", "leg", 20L, "control_type", 1L);
        put(e + "/Timeslips/20-1", "leg", 20L, "car", 1L, "sc", 9L, "fsc", 9.0);
        prefs("pv_Event", "Board Full");

        String[] csv = new String[1];
        report(start(scoreboard.class).get(), csv);
        // With ncp 20, leg 20's column and its score of 9 appear, so the last leg is included.
        assertEquals("Car,Team,Class,Total,20,\n1,,,9,9,\n", csv[0]);
    }
}

/*
 * Checks the scoring audit screen. It counts slips per leg, compares each car's Timeslips entries
 * with its J entries, finds a car whose in-times track another's, and writes a report to share.
 * writeEvent rebuilds the same three-leg, three-car event before every test. Each test then
 * presses Timeslips to load slips and Audit to compute, in that order, before reading the result
 * table, the statistics or the CSV from the shared file.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Scoring audit compares slips with J slips, pairs a backup car and shares its report. */
@RunWith(RobolectricTestRunner.class)
public class ScoringAuditTest {

    private static final String EVENT = "Audit Run";
    /**
     * Fixed epoch-millisecond origin; every in-time is an offset from it, so expected report
     * values can be built from it.
     */
    private static final long BASE = 1_700_000_000_000L;

    /**
     * Stores a slip in Timeslips or J under the id <leg>-<car>, with fsc equal to sc.
     */
    private static void slip(String collection, long leg, long car, long intime, long sc) {
        put("Events/" + EVENT + "/" + collection + "/" + leg + "-" + car,
                "leg", leg, "car", car, "intime", intime, "sc", sc, "fsc", (double) sc);
    }

    /**
     * Leg 1 is a flying start, legs 2 and 3 are timed. Car 2 is a backup device riding with car 1
     * (in-times 100, 300 and 200 ms later); car 3 has no slip for leg 2. Car 1's J slip for leg 2
     * is 250 ms off its slip, and its J slip for leg 3 has another score.
     */
    @Before
    public void writeEvent() {
        TestData.clearEvents();
        // Legs/4 and Timeslips/3-4 are added by some tests; deleting them here lets every test
        // start from the same legs and slips.
        TestData.doc("Events/" + EVENT + "/Legs/4").delete();
        TestData.doc("Events/" + EVENT + "/Timeslips/3-4").delete();
        put("Events/" + EVENT, "name", EVENT, "ncp", 3L, "ncars", 3L);
        // Leg 1, control type 4, is not counted as timed; legs 2 and 3, type 1, are the two timed
        // CPs.
        put("Events/" + EVENT + "/Legs/1", "leg", 1L, "control_type", 4L);
        put("Events/" + EVENT + "/Legs/2", "leg", 2L, "control_type", 1L);
        put("Events/" + EVENT + "/Legs/3", "leg", 3L, "control_type", 1L);
        put("Events/" + EVENT + "/Registrations/1", "carnumber", 1L, "team", "Team One", "device", "Pixel");
        put("Events/" + EVENT + "/Registrations/2", "carnumber", 2L, "team", "Team One", "device", "Galaxy");
        put("Events/" + EVENT + "/Registrations/3", "carnumber", 3L, "team", "Team Three", "device", "Moto",
                "appVersion", "1.45");
        for (long leg = 1; leg <= 3; leg++) {
            // Car 1 reaches leg n at BASE + n minutes.
            slip("Timeslips", leg, 1, BASE + leg * 60_000, 10);
        }
        // Car 2 trails car 1 by 100, 300 and 200 ms and is paired as its backup; car 1 minus car 2
        // gives -100, -300 and -200.
        slip("Timeslips", 1, 2, BASE + 60_100, 10);
        slip("Timeslips", 2, 2, BASE + 120_300, 10);
        slip("Timeslips", 3, 2, BASE + 180_200, 10);
        // Car 3 is 5 s off car 1 and has no slip for leg 2, so it shows one missed timed CP.
        slip("Timeslips", 1, 3, BASE + 65_000, 10);
        slip("Timeslips", 3, 3, BASE + 185_000, 10);
        // Car 1's J slip for leg 2 is 250 ms after its Timeslips entry at BASE + 120 000.
        slip("J", 2, 1, BASE + 120_250, 10);
        // This has the same time as car 1's leg 3 slip but sc 11 against 10, the score mismatch
        // listed under car 1's issues.
        slip("J", 3, 1, BASE + 180_000, 11);
        prefs("pv_Event", EVENT);
    }

    private static String cells(TableLayout table, int row) {
        TableRow tableRow = (TableRow) table.getChildAt(row);
        StringBuilder cells = new StringBuilder();
        // Each cell's trimmed text is followed by '|', so a five-cell row reads like 1|3|0|0|1|.
        for (int i = 0; i < tableRow.getChildCount(); i++) {
            cells.append(((TextView) tableRow.getChildAt(i)).getText().toString().trim()).append('|');
        }
        return cells.toString();
    }

    @Test
    public void auditPairsBackupFlagsIssuesAndSharesReport() throws Exception {
        Activity audit = start(scoring_audit.class).get();
        assertEquals("3", text(audit, R.id.idtvNumCPs));
        assertEquals("2", text(audit, R.id.idtvTimedCPs));
        click(audit, R.id.idbtTimeslips);
        click(audit, R.id.idbtAudit);
        // A second Audit must give the same figures, not doubled counts.
        click(audit, R.id.idbtAudit); // a second Audit counts afresh

        TableLayout table = audit.findViewById(R.id.Row2AContainer);
        assertEquals(3, table.getChildCount());
        // car, highest CP, missed timed CPs, missed restarts, issues
        assertEquals("1|3|0|0|1|", cells(table, 0));
        assertEquals("2|3|0|0|-|", cells(table, 1));
        assertEquals("3|3|1|0|-|", cells(table, 2));
        assertEquals("3", text(audit, R.id.idtvNumObs));
        // The mean of -100, -300 and -200 is -200.
        assertEquals("-200", text(audit, R.id.idtvAverage));
        // The deviations 100, -100 and 0 square to 20 000 in all; divided by the 3 observations
        // and rooted, that is 81.65, shown as 81.6.
        assertEquals("81.6", text(audit, R.id.idtvStdDev));

        click(audit, R.id.idbtReport);
        Intent send = shadowOf(audit).getNextStartedActivity();
        assertEquals("Audit Run Audit Detail File ", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String csv = TestData.contents(TestData.sharedFile(audit, send));
        assertTrue(csv, csv.contains("Total observations:, 3, Average:, -200, Standard Deviation:, 81.6 \n"));
        // Pairing line: car 1 with backup car 2 over 3 observations with their average and spread,
        // ending with both cars' device names and the shared team.
        assertTrue(csv, csv.contains("\n1,2,3,-200,81.6,3,2,1,0,0,Pixel,Galaxy,Team One\n"));
        assertTrue(csv, csv.contains("Missed Restart CP Report\n,None\n"));
        // Car 3 is listed with its device and appVersion, followed by 3 and its missed leg 2.
        assertTrue(csv, csv.contains("Missed Timed CPs\n3,Moto,1.45,3, 2\n"));
        // The 250 ms gap between car 1's leg 2 slip and its J slip.
        assertTrue(csv, csv.contains("1, 2,  00:00:00.250 , "));
        // Per-leg line for leg 2: car 1's in-time, car 2's in-time and their -300 ms difference.
        assertTrue(csv, csv.contains(String.format("\n2,1,%d,%d,-300\n", BASE + 120_000, BASE + 120_300)));
        assertTrue(audit.isFinishing());
    }

    @Test
    public void auditAgainPairsBackupWhoseSlipsArrivedSince() {
        Activity audit = start(scoring_audit.class).get();
        click(audit, R.id.idbtTimeslips);
        click(audit, R.id.idbtAudit);
        // Car 4's slip arrives after the first audit; the second audit picks it up, raising the
        // observations from 3 to 4.
        slip("Timeslips", 3, 4, BASE + 185_100, 10);
        click(audit, R.id.idbtAudit);

        assertEquals("4", text(audit, R.id.idtvNumObs));
    }

    @Test
    public void timeslipsPressedAgainCountsEachSlipOnce() throws Exception {
        Activity audit = start(scoring_audit.class).get();
        click(audit, R.id.idbtTimeslips);
        // Pressing Timeslips twice must not double the per-leg counts.
        click(audit, R.id.idbtTimeslips);
        // This slip is added without pressing Timeslips again, yet leg 3's count becomes 4, so
        // slips arriving after loading are counted.
        slip("Timeslips", 3, 4, BASE + 185_100, 10);

        click(audit, R.id.idbtReport);
        String csv = TestData.contents(TestData.sharedFile(audit, shadowOf(audit).getNextStartedActivity()));
        assertTrue(csv, csv.contains("Count of timeslips for each CP\n1,3\n2,2\n3,4\n"));
    }

    @Test
    public void reportKeepsPercentSignsInNames() throws Exception {
        put("Events/" + EVENT + "/Registrations/1", "carnumber", 1L, "team", "Team 100%", "device", "Pixel 5%");
        Activity audit = start(scoring_audit.class).get();
        click(audit, R.id.idbtTimeslips);
        click(audit, R.id.idbtAudit);

        click(audit, R.id.idbtReport);
        String csv = TestData.contents(TestData.sharedFile(audit, shadowOf(audit).getNextStartedActivity()));
        assertTrue(csv, csv.contains(",Pixel 5%,Galaxy,Team 100%\n"));
    }

    @Test
    public void resumedScreenCountsLegsOnceAndShowsHighestCPs() {
        ActivityController<scoring_audit> controller = start(scoring_audit.class);
        Activity audit = controller.get();
        click(audit, R.id.idbtTimeslips);
        // Pausing and resuming must not count the legs a second time.
        controller.pause().resume();
        TestData.idle();
        // A leg added after resuming raises the CP count to 4 and, being control type 2, the timed
        // CP count to 3.
        put("Events/" + EVENT + "/Legs/4", "leg", 4L, "control_type", 2L);

        assertEquals("4", text(audit, R.id.idtvNumCPs));
        assertEquals("3", text(audit, R.id.idtvTimedCPs));
        // Before Audit is pressed, the row shows only the highest CP, with dashes in the other
        // columns.
        assertEquals("1|3|-|-|-|", cells(audit.findViewById(R.id.Row2AContainer), 0));
    }

    @Test
    public void rowDetailListsMissedLegsAndScoreMismatches() {
        Activity audit = start(scoring_audit.class).get();
        click(audit, R.id.idbtTimeslips);
        TableLayout table = audit.findViewById(R.id.Row2AContainer);

        // The third row is car 3, whose only missed timed CP is leg 2.
        table.getChildAt(2).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String detail = ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString();
        assertEquals("\n\n Missed Timed CPs: \n 2,\n\n Missed Restart CPs: \n\n\n Issues: \n", detail);

        table.getChildAt(0).performClick();
        detail = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage)).getText().toString();
        // Car 1's issue is leg 3, where its J slip scores 11 against 10.
        assertTrue(detail, detail.endsWith("\n\n Issues: \n 3, "));
    }
}

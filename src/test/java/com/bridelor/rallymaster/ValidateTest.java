/*
 * Tests validate_b, which checks an event's legs and shares a validity report by e-mail to the
 * event's scorer. Before each test an event of two legs is written, one set up correctly and one
 * with its open time after its close time, and the event is chosen in preferences. Each test
 * clicks Report through the report helper, checks the share intent and the finished screen, and
 * reads the shared file's text. The tests cover the error and warning counts, a checkpoint count
 * above the limit, and a pause and resume before the report.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TimeslipViewTest.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.firestore.SetOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** validate_b checks the event's legs and writes and shares a validity report. */
@RunWith(RobolectricTestRunner.class)
public class ValidateTest {

    /** A CZT restart set up well, then a timed leg whose open time is after its close time. */
    @Before
    public void writeEvent() {
        // ncp of 2 matches the two leg documents below, and scorer_email becomes the share's
        // recipient.
        put("Events/Validate Run", "name", "Validate Run", "ncp", 2L, "ncars", 10L, "max_score", 300L,
                "max_ta", 300000L, "min_ta", 10000L, "scorer_email", "scorer@example.com");
        // Leg 1 is type 3 with a time-of-day start at 08:00, which the report words as cars due at
        // 08:00:00.000 plus their car number in minutes.
        put("Events/Validate Run/Legs/1", "leg", 1L, "control_type", 3L, "tod", at(8, 0, 0, 0),
                "lat", 45.0, "longitude", -75.0, "critique", "Restart");
        // Leg 2 opens at 09:00 and closes at 08:00, the one error the report is expected to count.
        put("Events/Validate Run/Legs/2", "leg", 2L, "control_type", 2L, "ideal", 900000L,
                "lat", 45.1, "longitude", -75.1, "open_time", at(9, 0, 0, 0), "close_time", at(8, 0, 0, 0));
        prefs("pv_Event", "Validate Run");
    }

    /** Clicks Report and returns the text of the file that the started share carries. */
    private static String report(Activity validate) throws Exception {
        click(validate, R.id.idbtReport);
        Intent share = shadowOf(validate).getNextStartedActivity();
        assertEquals("scorer@example.com", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Validation Report: Validate Run", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The screen finishes itself once it has started the share.
        assertTrue(validate.isFinishing());
        return TestData.contents(TestData.sharedFile(validate, share));
    }

    @Test
    public void reportFlagsTheBadLegPassesTheGoodOneAndIsShared() throws Exception {
        Activity validate = start(validate_b.class).get();
        String report = report(validate);

        assertTrue(report, report.startsWith("Event name: Validate Run\n"));
        assertTrue(report, report.contains("   The event setting for number of checkpoints matches"));
        // The text between the two headings is leg 1's section alone, which must hold no ERROR or
        // WARNING.
        String good = report.substring(report.indexOf("Checkpoint 1:\n"), report.indexOf("Checkpoint 2:\n"));
        assertTrue(good, good.contains("Cars are due here at 08:00:00.000 plus their car number in minutes."));
        assertFalse(good, good.contains("ERROR") || good.contains("WARNING"));
        String bad = report.substring(report.indexOf("Checkpoint 2:\n"));
        assertTrue(bad, bad.contains("  Cars are timed from checkpoint 1.\n"));
        assertTrue(bad, bad.contains("  ERROR: Open time must be before close time!\n"));
        // The totals close the report: this event's one bad leg gives 1 error and no warnings.
        assertTrue(report, report.endsWith("End of report.\n   0 warnings.\n   1 errors.\n\n"));
    }

    @Test
    public void reportFlagsACheckpointCountBeyondTheLimit() throws Exception {
        // The merge raises ncp to 21 and keeps the event's other fields, such as its name and
        // scorer e-mail.
        TestData.doc("Events/Validate Run").set(TestData.fields("ncp", 21L), SetOptions.merge());
        put("Events/Validate Run/Legs/21", "leg", 21L, "control_type", 1L, "ideal", 900000L,
                "lat", 45.2, "longitude", -75.2);
        String report = report(start(validate_b.class).get());

        // Of the three leg documents, 1, 2 and 21, the report states that 2 were read, and it
        // flags the ncp of 21 as above the maximum.
        assertTrue(report, report.contains("  2 checkpoint documents were read.\n"));
        assertTrue(report, report.contains("   ERROR: The event setting for number of checkpoints is greater than the maximum allowed.\n"));
    }

    @Test
    public void reportAfterPauseAndResumeCountsEachLegOnce() throws Exception {
        ActivityController<validate_a> choose = start(validate_a.class);
        click(choose.get(), R.id.idbtGo);
        ActivityController<validate_b> validate = next(choose, validate_b.class);
        // A pause and resume before the report; the asserts below require that legs 1 and 2 still
        // appear once each, with no third checkpoint section.
        validate.pause().resume();
        TestData.idle();
        String report = report(validate.get());

        assertTrue(report, report.contains("  2 checkpoint documents were read.\n"));
        assertFalse(report, report.contains("Checkpoint 3:"));
        assertTrue(report, report.endsWith("   0 warnings.\n   1 errors.\n\n"));
    }
}

/*
 * Checks the screen that gathers one car's slips into a text file and shares it. Each test stores
 * an event with legs and slips, then reaches send_timeslips either from a chooser screen or
 * directly with pv_CarNumber set. It then calls report(), which presses Report and returns the
 * recipient, subject and file text of the started share. The expected text holds per-leg scores,
 * the total, each leg's detail and a closing list of legs found or not found.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.type;
import static com.bridelor.rallymaster.TimeslipViewTest.at;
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
import org.robolectric.android.controller.ActivityController;

/** send_timeslips writes a car's slips to a file under files/logs/ and shares it. */
@RunWith(RobolectricTestRunner.class)
public class SendTimeslipsTest {

    private static void slip(String path, long leg, long car, long score) {
        // Every slip is in at 10:16, out at 10:00 and due at 10:15, with a 900 000 ms ideal and a
        // 60 000 ms delta, so all read as Late; only leg, car and score vary.
        put(path, "intime", at(10, 16, 0, 0), "outtime", at(10, 0, 0, 0), "due", at(10, 15, 0, 0),
                "ideal", 900000L, "delta", 60000L, "ta", 0L, "sc", score, "fsc", (double) score,
                "earlyLate", "Late", "leg", leg, "car", car);
    }

    /** Clicks Report and returns the started share and the text of the file it carries. */
    private static String[] report(Activity send) throws Exception {
        click(send, R.id.idbtReport);
        Intent share = shadowOf(send).getNextStartedActivity();
        // Index 0 is the first address, 1 the subject and 2 the shared file's text.
        return new String[] {share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0], share.getStringExtra(Intent.EXTRA_SUBJECT),
                TestData.contents(TestData.sharedFile(send, share))};
    }

    @Test
    public void writesTheCarsSlipsAndSharesThemWithTheEntrant() throws Exception {
        put("Events/Send Run", "name", "Send Run", "ncp", 3L, "scorer_email", "scorer@example.com");
        for (long leg = 1; leg <= 3; leg++) {
            put("Events/Send Run/Legs/" + leg, "leg", leg, "control_type", 1L, "ideal", 900000L);
        }
        put("Events/Send Run/Registrations/2", "carnumber", 2L, "email", "driver@example.com");
        slip("Events/Send Run/Timeslips/1-2", 1, 2, 12);
        slip("Events/Send Run/Timeslips/2-2", 2, 2, 30);
        // Car 3's only slip is for leg 3, so car 2's report marks leg 3 not found.
        slip("Events/Send Run/Timeslips/3-3", 3, 3, 7);
        prefs("pv_Event", "Send Run");
        ActivityController<timeslip_a> choose = start(timeslip_a.class);
        type(choose.get(), R.id.idetCarNumber, "2");
        click(choose.get(), R.id.idbtSendTimeslips);
        Activity send = next(choose, send_timeslips.class).get();

        String[] sent = report(send);
        // Car 2 has a registration email, so the share goes to the entrant.
        assertEquals("driver@example.com", sent[0]);
        assertEquals("Car 2 Timeslips", sent[1]);
        assertTrue(sent[2], sent[2].startsWith("Timeslips for car 2 on Send Run \n\n"));
        assertTrue(sent[2], sent[2].contains("      1          12 Late \n      2          30 Late \n"));
        // 12 + 30 from car 2's two slips.
        assertTrue(sent[2], sent[2].contains("Total: 42\n"));
        assertTrue(sent[2], sent[2].contains("Checkpoint 2 - timed from previous checkpoint\nOut time:        10:00:00.000 \n"));
        assertTrue(sent[2], sent[2].endsWith("     1\n     2\n     *** 3 *** not found\n"));

        // Next Car moves to car 3, which has no registration, so the share falls back to the
        // event's scorer_email.
        click(send, R.id.idbtNextCar);
        sent = report(send);
        assertEquals("scorer@example.com", sent[0]);
        assertEquals("Car 3 Timeslips", sent[1]);
        assertTrue(sent[2], sent[2].contains("Total: 7\n"));
        assertTrue(sent[2], sent[2].endsWith("     *** 1 *** not found\n     *** 2 *** not found\n     3\n"));
    }

    @Test
    public void reportsTheSlipsWhenALegLiesBeyondTheLimit() throws Exception {
        put("Events/Send Stray", "name", "Send Stray", "ncp", 1L, "scorer_email", "scorer@example.com");
        put("Events/Send Stray/Legs/1", "leg", 1L, "control_type", 1L, "ideal", 900000L);
        // Legs/21 exists beyond ncp 1, yet the report still lists leg 1's slip and totals 12.
        put("Events/Send Stray/Legs/21", "leg", 21L, "control_type", 1L, "ideal", 900000L);
        slip("Events/Send Stray/Timeslips/1-5", 1, 5, 12);
        // With pv_CarNumber set to 5, the screen is started without a chooser.
        prefs("pv_Event", "Send Stray", "pv_CarNumber", 5L);
        Activity send = start(send_timeslips.class).get();

        String[] sent = report(send);
        assertTrue(sent[2], sent[2].contains("      1          12 Late \n\nTotal: 12\n"));
    }

    @Test
    public void readsTheOldCollectionFromEditTimeslips() throws Exception {
        put("Events/Send Old", "name", "Send Old", "ncp", 2L, "scorer_email", "scorer@example.com",
                "use_old_timeslip_collection", true);
        for (long leg = 1; leg <= 2; leg++) {
            put("Events/Send Old/Legs/" + leg, "leg", leg, "control_type", 1L, "ideal", 900000L);
            // Old-collection slips under Legs/<leg>/Cars/4 score leg × 10, so the total is 10 + 20
            // = 30.
            slip("Events/Send Old/Legs/" + leg + "/Cars/4", leg, 4, leg * 10);
        }
        prefs("pv_Event", "Send Old");
        ActivityController<edit_timeslip_a> choose = start(edit_timeslip_a.class);
        type(choose.get(), R.id.idetCarNumber, "4");
        click(choose.get(), R.id.idbtSendTimeslips);
        Activity send = next(choose, send_timeslips.class).get();

        String[] sent = report(send);
        // Car 4 has no registration, so the scorer_email receives the share.
        assertEquals("scorer@example.com", sent[0]);
        assertTrue(sent[2], sent[2].contains("Total: 30\n"));
        assertTrue(sent[2], sent[2].endsWith("Timeslips found for these checkpoints:\n     1\n     2\n"));
    }
}

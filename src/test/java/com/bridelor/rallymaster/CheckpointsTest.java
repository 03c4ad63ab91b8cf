/*
 * Robolectric tests for the checkpoints list and the insertdeletecps editor. Before each test four
 * legs are written whose fields all depend on the leg number, so a leg that moves on save can be
 * recognised. The list tests check how each type and ideal time is shown, and which cell opens
 * which editor. The editor tests insert, delete and append rows, save, and check the renumbered
 * Legs documents and the event's ncp.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.ids;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.read;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The checkpoint list and inserting and deleting checkpoints. */
@RunWith(RobolectricTestRunner.class)
public class CheckpointsTest {

    private static final String EVENT = "Hill Climb";
    private static final String LEGS = "Events/" + EVENT + "/Legs";

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        put("Events/" + EVENT, "name", EVENT, "ncp", 4L, "ncars", 2L);
        leg(1, 0, 0L, "Start here");
        leg(2, 1, 4530250L, "Watch the bridge");
        leg(3, 2, 600000L, "Gravel");
        leg(4, 7, 0L, "Finish");
        prefs("pv_Event", EVENT);
    }

    /** Leg n of the given type, with values that tell the legs apart. */
    private static void leg(int n, int type, long ideal, String critique) {
        // With n from 1 to 4 the values are: lat 40 + n/100 (leg 3 is 40.03), bearing 10n,
        // cp_max_score n and points 5n. Only leg 4 has dscp set and only leg 3 is discarded.
        put(LEGS + "/" + n, "leg", n, "lat", 40 + n / 100.0, "longitude", -105 - n / 100.0, "ideal", ideal,
                "tod", 0L, "control_type", type, "scoring_type", n % 2, "critique", critique, "open_time", 0L,
                "close_time", 0L, "dscp", n == 4, "bearing", 10 * n, "discarded", n == 3, "cp_max_score", n,
                "points", 5 * n);
    }

    /** The texts of a table row's first cells, joined by "|". */
    private static String row(TableLayout table, int index, int cells) {
        // Only the first cells are read, so extra columns do not affect the expected text.
        TableRow row = (TableRow) table.getChildAt(index);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < cells; i++) {
            text.append(i == 0 ? "" : "|").append(((TextView) row.getChildAt(i)).getText());
        }
        return text.toString();
    }

    private static void tap(TableLayout table, int index, int cell) {
        ((TableRow) table.getChildAt(index)).getChildAt(cell).performClick();
        // Taps may start asynchronous work, so the looper runs before anything is checked.
        TestData.idle();
    }

    @Test
    public void checkpointsListsLegsAndOpensTheirEditors() {
        ActivityController<checkpoints> list = start(checkpoints.class);
        TableLayout table = list.get().findViewById(R.id.Row2AContainer);
        assertEquals("4", text(list.get(), R.id.idtvNumCPs));
        assertEquals(4, table.getChildCount());
        // Types 0, 1, 2 and 7 read "Time Check", "Timed from prev CP", "Timed from prev restart"
        // and "On course". An ideal of 4530250 ms shows as " 01:15:30 " with the milliseconds
        // dropped, 600000 shows as " 00:10:00 ", and legs 1 and 4 show "-".
        assertEquals(" 1|Time Check|-", row(table, 0, 3));
        assertEquals(" 2|Timed from prev CP| 01:15:30 ", row(table, 1, 3));
        assertEquals(" 3|Timed from prev restart| 00:10:00 ", row(table, 2, 3));
        assertEquals(" 4|On course|-", row(table, 3, 3));

        // The third cell of leg 2's row opens the time editor for that leg.
        tap(table, 1, 2);
        ActivityController<change_checkpoint_time_b> time = next(list, change_checkpoint_time_b.class);
        assertEquals("2", text(time.get(), R.id.idetCPNumber));
        assertEquals("Watch the bridge", text(time.get(), R.id.idetCritique));

        // The list is resumed after each editor opens, as a return to it would, and the table is
        // looked up again before the next tap.
        list.resume();
        TestData.idle();
        table = list.get().findViewById(R.id.Row2AContainer);
        // The first cell opens the location editor, here for leg 3.
        tap(table, 2, 0);
        ActivityController<change_checkpoint_b> location = next(list, change_checkpoint_b.class);
        assertEquals("3", text(location.get(), R.id.idetCPNumber));
        assertEquals("  40.030000", text(location.get(), R.id.idetCPLat));

        list.resume();
        TestData.idle();
        // The edit menu item opens the insert and delete editor.
        shadowOf(list.get()).clickMenuItem(R.id.edit);
        next(list, insertdeletecps.class);
    }

    @Test
    public void insertAfterOneAndDeleteAnotherRenumbersTheLegsOnSave() {
        ActivityController<insertdeletecps> edit = start(insertdeletecps.class);
        TableLayout table = edit.get().findViewById(R.id.Row2AContainer);
        // Inserting after leg 1 adds a row at index 1, which shifts old leg 3 to index 3.
        tap(table, 0, 3); // Insert after leg 1
        tap(table, 3, 4); // Delete old leg 3, now in the fourth row
        // Rows read old number, new number and type. The inserted row has no old number, the
        // deleted row shows "X", and old leg 4 keeps number 4 because one row was inserted and one
        // deleted.
        assertEquals(" -| 2|New CP", row(table, 1, 3));
        assertEquals(" 3| X|Deleted", row(table, 3, 3));
        assertEquals(" 4| 4|On course", row(table, 4, 3));
        assertEquals("4", text(edit.get(), R.id.idtvNewNumCPs));

        shadowOf(edit.get()).clickMenuItem(R.id.Save);
        TestData.idle();
        assertTrue(edit.get().isFinishing());
        // Saving writes ncp 4 and leaves Legs documents 1 to 4 with no gap.
        assertEquals(4L, read("Events/" + EVENT, Event.class).getncp());
        assertEquals("1,2,3,4", ids(LEGS));
        assertEquals("Start here", read(LEGS + "/1", Checkpoint.class).critique);
        Checkpoint added = read(LEGS + "/2", Checkpoint.class);
        assertEquals(2, added.leg);
        assertEquals(0, added.control_type);
        // The inserted leg is stored with control_type 0 and no critique.
        assertNull(added.critique);
        Checkpoint moved = read(LEGS + "/3", Checkpoint.class);
        assertEquals(3, moved.leg);
        assertEquals("Watch the bridge", moved.critique);
        assertEquals(1, moved.control_type);
        assertEquals(4530250L, moved.ideal);
        // Old leg 2, now leg 3, carries every field with it, including lat 40.02, bearing 20 and
        // cp_max_score 2.
        assertEquals(40.02, moved.lat, 1e-9);
        assertEquals(-105.02, moved.longitude, 1e-9);
        assertEquals(20, moved.bearing);
        assertEquals(2, moved.cp_max_score);
        Checkpoint last = read(LEGS + "/4", Checkpoint.class);
        assertEquals("Finish", last.critique);
        assertEquals(7, last.control_type);
        assertTrue(last.dscp);
    }

    @Test
    public void addCpAfterADeleteAppendsTheNewLegAtTheEnd() {
        ActivityController<insertdeletecps> edit = start(insertdeletecps.class);
        TableLayout table = edit.get().findViewById(R.id.Row2AContainer);
        // Deleting leg 1 shifts every later leg down by one number.
        tap(table, 0, 4); // Delete leg 1
        shadowOf(edit.get()).clickMenuItem(R.id.AddCP);
        TestData.idle();
        // Add CP appends a fifth row with new number 4 after the three remaining legs.
        assertEquals(5, table.getChildCount());
        assertEquals(" 4| 3|On course", row(table, 3, 3));
        assertEquals(" -| 4|New CP", row(table, 4, 3));

        shadowOf(edit.get()).clickMenuItem(R.id.Save);
        TestData.idle();
        assertEquals(4L, read("Events/" + EVENT, Event.class).getncp());
        assertEquals("1,2,3,4", ids(LEGS));
        assertEquals("Watch the bridge", read(LEGS + "/1", Checkpoint.class).critique);
        // Points move with their leg: old legs 2, 3 and 4 keep 10, 15 and 20 under numbers 1, 2
        // and 3.
        assertEquals(10, read(LEGS + "/1", Checkpoint.class).points);
        Checkpoint discarded = read(LEGS + "/2", Checkpoint.class);
        assertEquals("Gravel", discarded.critique);
        assertEquals(15, discarded.points);
        // The discarded flag stays with old leg 3, now leg 2, rather than with the number 3.
        assertTrue(discarded.discarded);
        Checkpoint last = read(LEGS + "/3", Checkpoint.class);
        assertEquals("Finish", last.critique);
        assertEquals(20, last.points);
        assertFalse(last.discarded);
        assertNull(read(LEGS + "/4", Checkpoint.class).critique);
    }

    @Test
    public void addCpWithEveryRowInUseIsRefused() {
        // Twenty legs fill every row, matching MAXCHECKPOINTS.
        put("Events/Long Run", "name", "Long Run", "ncp", 20L, "ncars", 2L);
        for (int n = 1; n <= 20; n++) {
            put("Events/Long Run/Legs/" + n, "leg", n, "control_type", 0);
        }
        prefs("pv_Event", "Long Run");
        ActivityController<insertdeletecps> edit = start(insertdeletecps.class);
        shadowOf(edit.get()).clickMenuItem(R.id.AddCP);
        TestData.idle();
        // Add CP is refused with a toast, and the row count and the shown count both stay at 20.
        assertEquals("No room for another checkpoint", ShadowToast.getTextOfLatestToast());
        assertEquals(20, ((TableLayout) edit.get().findViewById(R.id.Row2AContainer)).getChildCount());
        assertEquals("20", text(edit.get(), R.id.idtvNewNumCPs));
    }
}

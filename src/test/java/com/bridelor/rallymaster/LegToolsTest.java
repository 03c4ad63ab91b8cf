/*
 * Exercises two leg tools under Robolectric: dropleg, which discards a leg by zeroing its scores,
 * and delete_leg, which removes a leg document. writeEvent stores three legs with two scored
 * timeslips each, plus one score under leg 2's Cars collection, and points pv_Event at the event.
 * Both screens confirm through an AlertDialog, which answer presses before letting queued work
 * finish. assertScore and leg read the results back through the Timeslip and Checkpoint classes.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.read;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static com.bridelor.rallymaster.TestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Discard a leg, delete a leg. */
@RunWith(RobolectricTestRunner.class)
public class LegToolsTest {

    private static final String E = "Events/Leg Tools";

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        // Each timeslip starts with sc 12 and fsc 12.5, so a reset slip reads 0 and an untouched
        // one still reads 12 and 12.5.
        put(E, "name", "Leg Tools", "ncp", 3L, "ncars", 2L);
        for (long leg = 1; leg <= 3; leg++) {
            put(E + "/Legs/" + leg, "leg", leg, "control_type", 1L, "ideal", 300_000L);
            for (long car = 1; car <= 2; car++) {
                put(E + "/Timeslips/" + leg + "-" + car, "leg", leg, "car", car, "sc", 12L, "fsc", 12.5);
            }
        }
        // This second copy of a score, under Legs/2/Cars, shows that a discard reaches both score
        // collections.
        put(E + "/Legs/2/Cars/1", "leg", 2L, "car", 1L, "sc", 12L, "fsc", 12.5);
        prefs("pv_Event", "Leg Tools");
    }

    /**
     * Presses the button on the most recently shown dialog, then idles so the click's reads and
     * writes finish before asserts.
     */
    private static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestData.idle();
    }

    private static void assertScore(String path, long sc, double fsc) {
        Timeslip slip = read(path, Timeslip.class);
        assertEquals(path, sc, slip.sc);
        // fsc is a double, so it is compared within 0.001.
        assertEquals(path, fsc, slip.fsc, 0.001);
    }

    private static Checkpoint leg(int leg) {
        return read(E + "/Legs/" + leg, Checkpoint.class);
    }

    @Test
    public void discardMarksTheLegAndZeroesItsScoresInBothCollections() {
        Activity drop = start(dropleg.class).get();
        assertEquals("Leg Tools", text(drop, R.id.idtvEvent));
        type(drop, R.id.idetLeg, "2");
        click(drop, R.id.idbtDrop);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Leg 2 is flagged discarded but keeps its ideal of 300000. Its slips in Timeslips and in
        // its Cars collection drop to zero, while slips for legs 1 and 3 keep 12 and 12.5.
        assertEquals(" 2 timeslips reset", text(drop, R.id.idtvMessage));
        assertTrue(leg(2).discarded);
        assertEquals(300_000L, leg(2).ideal);
        assertScore(E + "/Timeslips/2-1", 0, 0);
        assertScore(E + "/Timeslips/2-2", 0, 0);
        assertScore(E + "/Legs/2/Cars/1", 0, 0);
        assertScore(E + "/Timeslips/1-1", 12, 12.5);
        assertScore(E + "/Timeslips/3-2", 12, 12.5);
        assertFalse(leg(3).discarded);
    }

    @Test
    public void discardRefusesALegBeyondTheEventsLegs() {
        Activity drop = start(dropleg.class).get();
        type(drop, R.id.idetLeg, "4");
        click(drop, R.id.idbtDrop);
        answer(DialogInterface.BUTTON_POSITIVE);
        // With ncp 3, leg 4 is refused and no leg 4 document is created.
        assertEquals("Leg number out of range", text(drop, R.id.idtvMessage));
        assertFalse(read(E + "/Legs/4").exists());

        type(drop, R.id.idetLeg, "3");
        click(drop, R.id.idbtDrop);
        // Declining the confirmation finishes the screen and leaves leg 3's scores untouched.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(drop.isFinishing());
        assertScore(E + "/Timeslips/3-1", 12, 12.5);
    }

    @Test
    public void deleteLegRemovesTheNamedLegOnly() {
        Activity delete = start(delete_leg.class).get();
        assertEquals("Leg Tools", text(delete, R.id.idtvEvent));
        type(delete, R.id.idetLegToDelte, "2");
        click(delete, R.id.idbtDelete);
        // Delete pressed before the legs are listed reports leg 2 as not in the database, although
        // it is stored. The delete below works only after List Legs has loaded them.
        assertEquals("Leg not in database", text(delete, R.id.idtvMessage));

        click(delete, R.id.idbtListLegs);
        // Each leg number is preceded by a space and followed by a comma and a space.
        assertEquals(" 1,  2,  3, ", text(delete, R.id.idtvLegs));
        click(delete, R.id.idbtDelete);
        answer(DialogInterface.BUTTON_POSITIVE);

        // Only leg 2's document goes. The list refreshes, the input clears, and leg 2's timeslips
        // remain.
        assertEquals("1,3", TestData.ids(E + "/Legs"));
        assertEquals(" 1,  3, ", text(delete, R.id.idtvLegs));
        assertEquals("", text(delete, R.id.idetLegToDelte));
        assertTrue(read(E + "/Timeslips/2-1").exists());
    }
}

/*
 * Exercises the two-screen missing-timeslip flow. addmissingts_a takes a primary and a backup car
 * number, and Go starts addmissingts_b. addmissingts_b lists the legs up to the event's ncp for
 * which the primary car has no timeslip, and those of them the backup car has. Add copies the
 * backup's slips under the primary car's id. slip stores a timeslip with fixed values except
 * intime, which shows which car a copied slip came from. missing drives the first screen and
 * returns the second.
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

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** addmissingts_b finds the legs a primary car misses and copies them from its backup car. */
@RunWith(RobolectricTestRunner.class)
public class MissingTimeslipsTest {

    private static void slip(String event, long leg, long car, long intime) {
        // intime differs per slip: for example 92 for leg 2 of car 9, and 53 for leg 3 of car 5.
        put("Events/" + event + "/Timeslips/" + leg + "-" + car, "intime", intime, "outtime", 1000L, "due", 2000L,
                "ideal", 900000L, "delta", 3000L, "ta", 30000L, "sc", 3L, "fsc", 3.0, "earlyLate", "Late",
                "leg", leg, "car", car);
    }

    /** addmissingts_b, reached from addmissingts_a with the primary and backup car typed. */
    private static Activity missing(String event, String car, String backup) {
        prefs("pv_Event", event);
        ActivityController<addmissingts_a> choose = start(addmissingts_a.class);
        type(choose.get(), R.id.idetCarNumber, car);
        type(choose.get(), R.id.idetBackupCarNumber, backup);
        click(choose.get(), R.id.idbtGo);
        // next returns the activity that pressing Go started from the first screen.
        return next(choose, addmissingts_b.class).get();
    }

    @Test
    public void copiesTheLegsThePrimaryCarMissesFromTheBackupCar() {
        // With ncp 4, car 5 has legs 1 and 3, and backup car 9 has legs 2 and 3. Car 5 is missing
        // legs 2 and 4, and only leg 2 is available on car 9.
        put("Events/Missing Run", "name", "Missing Run", "ncp", 4L);
        slip("Missing Run", 1, 5, 51L);
        slip("Missing Run", 3, 5, 53L);
        slip("Missing Run", 2, 9, 92L);
        slip("Missing Run", 3, 9, 93L);
        Activity missing = missing("Missing Run", "5", "9");
        assertEquals("5", text(missing, R.id.idtvCarNumber));
        assertEquals("9", text(missing, R.id.idtvBackupCarNumber));
        assertEquals(" 2,  4, ", text(missing, R.id.idtvMissingts));
        assertEquals(" 2, ", text(missing, R.id.idtvAvailableonbackup));

        // Add copies leg 2, lists it for rescoring, and leaves leg 4 missing because no car has
        // it.
        click(missing, R.id.btAddMissing);
        assertEquals(" 2, ", text(missing, R.id.idtvRescoreTheseLegs));
        assertEquals(" 4, ", text(missing, R.id.idtvMissingts));
        assertEquals("Go to Edit Timeslips and rescore replaced timeslips if necessary", text(missing, R.id.idtvMessage));
        // The copy is stored as 2-5, keeps car 9's intime of 92, and takes leg 2 and car 5.
        Timeslip copied = read("Events/Missing Run/Timeslips/2-5", Timeslip.class);
        assertEquals(92L, copied.intime);
        assertEquals(2L, copied.leg);
        assertEquals(5L, copied.car);
        assertEquals("Late", copied.getearlyLate2());
        // Car 5's own leg 3 slip keeps intime 53 and is not replaced by car 9's 93.
        assertEquals(53L, read("Events/Missing Run/Timeslips/3-5", Timeslip.class).intime);
    }

    @Test
    public void findsAndCopiesTheTwentiethLeg() {
        // With ncp 20, car 1 has legs 1 to 19 and car 2 only leg 20. The last leg must be found
        // missing, shown as available, and copied.
        put("Events/Missing Twenty", "name", "Missing Twenty", "ncp", 20L);
        for (long leg = 1; leg <= 19; leg++) {
            slip("Missing Twenty", leg, 1, leg);
        }
        slip("Missing Twenty", 20, 2, 220L);
        Activity missing = missing("Missing Twenty", "1", "2");
        assertEquals(" 20, ", text(missing, R.id.idtvMissingts));
        assertEquals(" 20, ", text(missing, R.id.idtvAvailableonbackup));

        click(missing, R.id.btAddMissing);
        // Once leg 20 is copied, nothing is left missing and the list is empty.
        assertEquals("", text(missing, R.id.idtvMissingts));
        assertEquals(220L, read("Events/Missing Twenty/Timeslips/20-1", Timeslip.class).intime);
    }
}

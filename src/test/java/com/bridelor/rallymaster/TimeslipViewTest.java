/*
 * Tests the two timeslip screens against slips written to the in-memory Firestore. Each test
 * writes an event with writeEvent, picks the event and leg and car through preferences or through
 * timeslip_a's inputs, then opens timeslip_b and waits for its reads before checking the shown
 * times. Slip in times encode their leg and car, so each assertion on idtvInTime shows which slip
 * the screen reached after a step. The tests cover the current Timeslips collection, the older
 * Legs/{leg}/Cars/{car} layout with tenth-second penalties, and a stray leg beyond the event's
 * checkpoint count.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static com.bridelor.rallymaster.TestData.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

/** timeslip_a chooses a leg and car, timeslip_b shows that slip and steps to its neighbours. */
@RunWith(RobolectricTestRunner.class)
public class TimeslipViewTest {

    /**
     * Today's date at the given time of day, in the default time zone, in epoch milliseconds. Only
     * the time of day matters to the assertions, which format times as hh:mm:ss.SSS.
     */
    static long at(int hour, int minute, int second, int millis) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis());
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, second);
        time.set(Calendar.MILLISECOND, millis);
        return time.getTimeInMillis();
    }

    /** An event of three timed legs, and slips whose in time 10:16:{leg}{car}.300 names them. */
    private static void writeEvent(String event, String slips, String earlyLateKey, Object... settings) {
        // The event document takes its settings as key and value pairs, such as "name", "ncp" and,
        // for the old layout, "use_old_timeslip_collection" and "ten_hertz".
        put("Events/" + event, settings);
        for (long leg = 1; leg <= 3; leg++) {
            // Leg documents get ids "1" to "3", each type 1 with a fifteen-minute ideal, which the
            // slip screen shows as "Timed from previous checkpoint" and 00:15:00.000.
            put("Events/" + event + "/Legs/" + leg, "leg", leg, "control_type", 1L, "ideal", 900000L);
        }
        for (int leg = 1; leg <= 3; leg++) {
            for (int car = 1; car <= 3; car++) {
                // The seconds field is leg * 10 + car, at most 33, so it stays in range. For leg 2
                // and car 2 that gives 10:16:22.300.
                long in = at(10, 16, leg * 10 + car, 300);
                long due = at(10, 15, 30, 0);
                // slips is a format over event, leg and car, such as "Events/%s/Timeslips/%d-%d",
                // which gives "Events/View Run/Timeslips/2-2". Against the 10:15:30 due time,
                // delta for leg 2 and car 2 is 52,300 ms, sc is 52 after long division and fsc is
                // 52.3.
                put(String.format(slips, event, leg, car), "intime", in, "outtime", at(10, 0, 0, 0), "due", due,
                        "ideal", 900000L, "delta", in - due, "ta", 30000L, "sc", (in - due) / 1000,
                        "fsc", (in - due) / 1000.0, earlyLateKey, "Late", "leg", (long) leg, "car", (long) car);
            }
        }
    }

    @Test
    public void showsTheChosenSlipAndStepsLegsAndCars() {
        writeEvent("View Run", "Events/%s/Timeslips/%d-%d", "earlyLate", "name", "View Run", "ncp", 3L);
        prefs("pv_Event", "View Run");
        ActivityController<timeslip_a> choose = start(timeslip_a.class);
        type(choose.get(), R.id.idetCPNumber, "2");
        type(choose.get(), R.id.idetCarNumber, "2");
        click(choose.get(), R.id.idbtGo);
        Activity slip = next(choose, timeslip_b.class).get();
        // Advances the main looper's clock three seconds, so that work the screen posts with a
        // delay runs before the checks.
        TestData.idleFor(3);

        assertEquals("View Run", text(slip, R.id.idtvEvent));
        assertEquals("Timed from previous checkpoint", text(slip, R.id.idtvCPType));
        assertEquals(" 10:16:22.300 ", text(slip, R.id.idtvInTime));
        assertEquals(" 10:00:00.000 ", text(slip, R.id.idtvOutTime));
        assertEquals(" 10:15:30.000 ", text(slip, R.id.idtvDueTime));
        assertEquals(" 00:15:00.000 ", text(slip, R.id.idtvIdealTime));
        // 10:16:22.300 less the 10:15:30.000 due time gives 52.3 s, and the penalty shows the
        // whole seconds, "52 Late".
        assertEquals(" 00:00:52.300 ", text(slip, R.id.idtvDiffTime));
        assertEquals(" 00:00:30.000 ", text(slip, R.id.idtvTATime));
        assertEquals("52 Late", text(slip, R.id.idtvPenalty));

        // Leg 2 to leg 3 keeps car 2, so the in time becomes 10:16:32.300.
        click(slip, R.id.idbtNextLeg);
        assertEquals(" 10:16:32.300 ", text(slip, R.id.idtvInTime));
        // A second Next from leg 3, the event's ncp, leaves the checkpoint field at 3.
        click(slip, R.id.idbtNextLeg);
        assertEquals("3", text(slip, R.id.idetCPNumber));
        // Two Prev steps take leg 3 back to leg 1, car 2, which is 10:16:12.300.
        click(slip, R.id.idbtPrevLeg);
        click(slip, R.id.idbtPrevLeg);
        assertEquals(" 10:16:12.300 ", text(slip, R.id.idtvInTime));
        // Car steps keep leg 1: car 3 gives 10:16:13.300, and two Prev steps from there reach car
        // 1, 10:16:11.300.
        click(slip, R.id.idbtNextCar);
        assertEquals(" 10:16:13.300 ", text(slip, R.id.idtvInTime));
        click(slip, R.id.idbtPrevCar);
        click(slip, R.id.idbtPrevCar);
        assertEquals("1", text(slip, R.id.idetCarNumber));
        assertEquals(" 10:16:11.300 ", text(slip, R.id.idtvInTime));
    }

    @Test
    public void showsTheSlipWhenALegLiesBeyondTheLimit() {
        writeEvent("View Stray", "Events/%s/Timeslips/%d-%d", "earlyLate", "name", "View Stray", "ncp", 3L);
        // Leg 21 lies past the event's ncp of 3; the slip for leg 2 and car 1 must still show, at
        // 10:16:21.300.
        put("Events/View Stray/Legs/21", "leg", 21L, "control_type", 1L, "ideal", 900000L);
        // pv_CPNumber is stored as an int and pv_CarNumber as a long, because the prefs helper
        // chooses putInt or putLong from the boxed type.
        prefs("pv_Event", "View Stray", "pv_CPNumber", 2, "pv_CarNumber", 1L);
        Activity slip = start(timeslip_b.class).get();
        TestData.idleFor(3);

        assertEquals("Timed from previous checkpoint", text(slip, R.id.idtvCPType));
        assertEquals(" 10:16:21.300 ", text(slip, R.id.idtvInTime));
    }

    @Test
    public void readsTheOldCollectionAndTenthsOfASecond() {
        // Old layout: slips sit at Events/{event}/Legs/{leg}/Cars/{car}, and their early or late
        // field is written as "earlylate".
        writeEvent("View Old", "Events/%s/Legs/%d/Cars/%d", "earlylate",
                "name", "View Old", "ncp", 3L, "use_old_timeslip_collection", true, "ten_hertz", true);
        prefs("pv_Event", "View Old", "pv_CPNumber", 2, "pv_CarNumber", 3L);
        Activity slip = start(timeslip_b.class).get();
        TestData.idleFor(3);

        assertEquals(" 10:16:23.300 ", text(slip, R.id.idtvInTime));
        // With ten_hertz the penalty shows tenths: car 3 on leg 2 is 10:16:23.300 against
        // 10:15:30, so 53.3.
        assertEquals(" 53.3 Late", text(slip, R.id.idtvPenalty));
        click(slip, R.id.idbtPrevCar);
        assertEquals(" 10:16:22.300 ", text(slip, R.id.idtvInTime));
    }
}

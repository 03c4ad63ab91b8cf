/*
 * Exercises the rescore and rescore-one-car screens under Robolectric against an event built
 * through TestData. clear() fixes base at 10:00 today before each test. writeEvent stores the
 * event, its legs and slips timed from base. Each test then types a leg (and a car) and goes
 * through rescore(), which confirms the dialog and waits for pending work, before reading slips
 * back. assertSlip checks every rescored slip against the leg's stored 310 000 ms ideal, so the
 * legs written must carry that ideal.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Rescore a leg for every car, or for one car, from the leg's settings. */
@RunWith(RobolectricTestRunner.class)
public class RescoreTest {

    /** Today at 10:00 local time: the CZT time of leg 1. */
    private static long base;

    @Before
    public void clear() {
        TestData.clearEvents();
        // Seconds and milliseconds are zeroed so every in-time derived from base lands on an exact
        // offset, e.g. base + 60 000 is 10:01:00.000.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 10);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        base = today.getTimeInMillis();
    }

    /**
     * Leg 1 is a CZT at 10:00 (car n restarts n minutes later), leg 3 is off course. Leg 2 is timed
     * from leg 1; its slips are scored for a 5 minute ideal (car 1 4.2 s late, car 2, with a 10 s
     * time allowance, 1.5 s early), but the leg now has an ideal of 5:10 and is discarded.
     */
    private static String writeEvent(String name, Object... extra) {
        String e = "Events/" + name;
        // Three legs and two cars; max_score 600 is what the off-course leg is expected to score.
        // Extra key-value pairs are appended after these, e.g. 10 entries plus 2 make a 12-entry
        // array.
        Object[] fields = {"name", name, "ncp", 3L, "ncars", 2L, "max_score", 600L, "precheck_offset", 2L};
        Object[] all = new Object[fields.length + extra.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(extra, 0, all, fields.length, extra.length);
        put(e, all);
        // Leg 1's tod is base, from which car n's restart in-time is base + n × 60 000.
        put(e + "/Legs/1", "leg", 1L, "control_type", 3L, "tod", base);
        put(e + "/Legs/3", "leg", 3L, "control_type", 8L, "cp_max_score", -1L);
        slip(e, 1, 1, base + 60_000, 0, 0);
        // Car 1 arrives 304 200 ms after its restart: 4.2 s over the old 300 000 ms ideal, hence
        // sc 4.
        slip(e, 2, 1, base + 60_000 + 304_200, 0, 4);
        slip(e, 1, 2, base + 120_000, 0, 0);
        // Car 2 arrives after 298 500 ms with a 10 000 ms allowance: 1.5 s under 300 000, hence sc
        // 1.
        slip(e, 2, 2, base + 120_000 + 298_500, 10_000, 1);
        // Written after the slips, so the rescore reads the leg's new 310 000 ms ideal and
        // discarded flag while the slips still hold scores for the old ideal.
        put(e + "/Legs/2", "leg", 2L, "control_type", 1L, "ideal", 310_000L, "discarded", true);
        prefs("pv_Event", name);
        return e;
    }

    private static void slip(String e, long leg, long car, long intime, long ta, long sc) {
        put(e + "/Timeslips/" + leg + "-" + car, "leg", leg, "car", car, "intime", intime, "ta", ta, "sc", sc);
    }

    private static void rescore(Activity screen) {
        click(screen, R.id.idbtRescore);
        // The rescore only proceeds once its confirmation dialog is accepted; idle() then lets the
        // writes finish before the test reads the slips.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestData.idle();
    }

    private static Timeslip slipAt(String path) {
        return read(path, Timeslip.class);
    }

    private static void assertSlip(Timeslip slip, long sc, double fsc, String earlyLate, long due) {
        assertEquals(sc, slip.sc);
        assertEquals(fsc, slip.fsc, 0.001);
        assertEquals(earlyLate, slip.earlylate);
        assertEquals(due, slip.due);
        // Every slip checked here must carry the leg's 310 000 ms ideal after rescoring.
        assertEquals(310_000L, slip.ideal);
    }

    @Test
    public void rescoreRecomputesEveryCarOnTheLegFromItsNewIdeal() {
        String e = writeEvent("Rescore Run");
        Activity screen = start(rescore.class).get();
        assertEquals("Rescore Run", text(screen, R.id.idtvEvent));
        type(screen, R.id.idetLeg, "2");
        rescore(screen);

        assertEquals(" 2 timeslips reset", text(screen, R.id.idtvMessage));
        // For car 1, due = restart + 310 000; its in-time is 5.8 s before that, so fsc is 5.8 and
        // sc is the whole seconds, 5.
        assertSlip(slipAt(e + "/Timeslips/2-1"), 5, 5.8, "Early", base + 60_000 + 310_000);
        // For car 2, the 10 000 ms allowance pushes due to restart + 320 000; arriving at 298 500
        // is 21.5 s early, so sc is 21.
        assertSlip(slipAt(e + "/Timeslips/2-2"), 21, 21.5, "Early", base + 120_000 + 320_000);
        // The out-time is taken from the car's leg 1 slip, the restart the leg is timed from.
        assertEquals(base + 60_000, slipAt(e + "/Timeslips/2-1").outtime);
        // Rescoring clears the discarded flag written on leg 2.
        assertFalse(read(e + "/Legs/2", Checkpoint.class).discarded);
    }

    @Test
    public void rescoreOneCarLeavesTheOtherCars() {
        String e = writeEvent("Rescore One");
        prefs("pv_RO", false);
        ActivityController<event_menu> menu = start(event_menu.class);
        // The one-car screen is reached through the event menu's button rather than started
        // directly.
        click(menu.get(), R.id.idbtRescore1Car);
        Activity screen = next(menu, rescore_1_car.class).get();
        type(screen, R.id.idetLeg, "2");
        type(screen, R.id.idetCarNumber, "2");
        rescore(screen);

        assertEquals(" 1 timeslips reset", text(screen, R.id.idtvMessage));
        assertSlip(slipAt(e + "/Timeslips/2-2"), 21, 21.5, "Early", base + 120_000 + 320_000);
        // Car 1 keeps the score of 4 written for the old ideal.
        assertEquals(4L, slipAt(e + "/Timeslips/2-1").sc);
    }

    /** Leg 2 becomes a nearest-minute flying start and leg 3 is timed from the previous restart. */
    private static String writeFlyingStart(String name) {
        String e = writeEvent(name);
        // Overwrites leg 2 with control type 9 and the 310 000 ms ideal, without the discarded
        // flag.
        put(e + "/Legs/2", "leg", 2L, "control_type", 9L, "ideal", 310_000L);
        put(e + "/Legs/3", "leg", 3L, "control_type", 2L, "ideal", 310_000L);
        // Car 1 reaches leg 3 exactly 310 000 ms after its leg 2 in-time, so when timed from that
        // restart it is on time.
        slip(e, 3, 1, base + 60_000 + 304_200 + 310_000, 0, 0);
        return e;
    }

    /** Rescoring leg 2 makes car 1's slip a restart; leg 3 is then timed from it, on time. */
    private static void assertFlyingStartIsARestart(Activity screen, String e) {
        type(screen, R.id.idetLeg, "2");
        rescore(screen);
        // A restart scores 0 and carries no due time.
        assertSlip(slipAt(e + "/Timeslips/2-1"), 0, 0, "Restart", 0);

        type(screen, R.id.idetLeg, "3");
        rescore(screen);
        // Due is car 1's leg 2 in-time + 310 000, which equals its leg 3 in-time, so the slip is
        // Zero.
        assertSlip(slipAt(e + "/Timeslips/3-1"), 0, 0, "Zero", base + 60_000 + 304_200 + 310_000);
    }

    @Test
    public void nearestMinuteFlyingStartIsARestartThatTheNextLegIsTimedFrom() {
        String e = writeFlyingStart("Rescore Flying");
        Activity screen = start(rescore.class).get();
        assertFlyingStartIsARestart(screen, e);
    }

    @Test
    public void rescoreOneCarTreatsANearestMinuteFlyingStartAsARestart() {
        String e = writeFlyingStart("Rescore One Flying");
        prefs("pv_RO", false);
        ActivityController<event_menu> menu = start(event_menu.class);
        click(menu.get(), R.id.idbtRescore1Car);
        Activity screen = next(menu, rescore_1_car.class).get();
        type(screen, R.id.idetCarNumber, "1");
        assertFlyingStartIsARestart(screen, e);
    }

    @Test
    public void oldCollectionRestartAndOffCourseLegsAndOutOfRangeLeg() {
        String e = writeEvent("Rescore Old", "use_old_timeslip_collection", true);
        // Old-collection slips live under Legs/<leg>/Cars/<car>; car 2's leg 1 in-time of base + 5
        // 000 is expected to be replaced by the rescore.
        put(e + "/Legs/1/Cars/2", "leg", 1L, "car", 2L, "intime", base + 5_000, "sc", 3L);
        put(e + "/Legs/3/Cars/1", "leg", 3L, "car", 1L, "intime", base + 900_000, "sc", 0L);
        Activity screen = start(rescore.class).get();

        type(screen, R.id.idetLeg, "4");
        // Clicked without confirming: leg 4 exceeds ncp 3 and is rejected with a message before
        // any dialog is needed.
        click(screen, R.id.idbtRescore);
        assertEquals("Leg number out of range", text(screen, R.id.idtvMessage));

        type(screen, R.id.idetLeg, "1");
        rescore(screen);
        Timeslip restart = slipAt(e + "/Legs/1/Cars/2");
        // The recomputed restart is base + 240 000 ms, four minutes after leg 1's tod, not the
        // base + 5 000 that was written.
        assertEquals(base + 2 * 60_000 + 2 * 60_000, restart.intime);
        assertEquals(0L, restart.sc);
        assertEquals("Restart", restart.earlylate);

        type(screen, R.id.idetLeg, "3");
        rescore(screen);
        Timeslip offCourse = slipAt(e + "/Legs/3/Cars/1");
        // Leg 3 has cp_max_score -1, and the off-course slip receives the event's max_score of
        // 600.
        assertEquals(600L, offCourse.sc);
        assertEquals("Off Course", offCourse.earlylate);
        // In old-collection mode the slip at Timeslips/1-2 is left as written, with no earlylate
        // set.
        assertNull(slipAt(e + "/Timeslips/1-2").earlylate);
    }
}

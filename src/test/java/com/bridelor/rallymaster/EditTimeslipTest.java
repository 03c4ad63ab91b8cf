/*
 * Drives edit_timeslip_b against an event that put writes with three 15-minute timed legs and one
 * slip for car 2. The screen is reached either through edit_timeslip_a's checkpoint and car fields
 * or by starting it directly from saved preferences. Each test loads a slip, changes an in time, a
 * date button or the penalty, presses Rescore and Save, and checks the screen fields and the
 * document read back. The slip path given to writeEvent picks the storage layout:
 * Timeslips/leg-car in the newer collection or Legs/leg/Cars/car in the old one.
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
import static com.bridelor.rallymaster.TimeslipViewTest.at;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** edit_timeslip_b edits a slip's times and penalty, rescores it and saves it. */
@RunWith(RobolectricTestRunner.class)
public class EditTimeslipTest {

    /** Three timed legs of 15 minutes and, at slip, car 2's slip for leg 2: out 10:00, in 10:16:05.3. */
    private static void writeEvent(String event, String slip, Object... settings) {
        // Settings are the event fields as alternating keys and values, so extra flags such as
        // use_old_timeslip_collection pass straight through to the event document.
        put("Events/" + event, settings);
        for (long leg = 1; leg <= 3; leg++) {
            put("Events/" + event + "/Legs/" + leg, "leg", leg, "control_type", 1L, "ideal", 900000L);
        }
        // The stored figures agree with each other: due 10:15:30 is out 10:00 plus the 15-minute
        // ideal plus the 30 s TA, and delta 35 300 ms is in 10:16:05.3 minus due, so sc 35 and fsc
        // 35.3.
        put(slip, "intime", at(10, 16, 5, 300), "outtime", at(10, 0, 0, 0), "due", at(10, 15, 30, 0),
                "ideal", 900000L, "delta", 35300L, "ta", 30000L, "sc", 35L, "fsc", 35.3,
                "earlylate", "Late", "earlyLate", "Late", "leg", 2L, "car", 2L);
    }

    /** Opens car 2's slip for the typed checkpoint through edit_timeslip_a's Go. */
    private static Activity choose(String event, String checkpoint) {
        prefs("pv_Event", event);
        ActivityController<edit_timeslip_a> choose = start(edit_timeslip_a.class);
        type(choose.get(), R.id.idetCPNumber, checkpoint);
        type(choose.get(), R.id.idetCarNumber, "2");
        click(choose.get(), R.id.idbtGo);
        Activity edit = next(choose, edit_timeslip_b.class).get();
        // Idles before returning so the callers' assertions run after the screen has filled its
        // fields from the stored slip.
        TestData.idleFor(3);
        return edit;
    }

    @Test
    public void changesTimesAndPenaltyRescoresAndSaves() {
        writeEvent("Edit Run", "Events/Edit Run/Timeslips/2-2", "name", "Edit Run", "ncp", 3L, "max_score", 300L);
        Activity edit = choose("Edit Run", "2");

        assertEquals("Timed from previous checkpoint", text(edit, R.id.idtvCPType));
        assertEquals("10:16:05.300", text(edit, R.id.idetInTime_hh) + ":" + text(edit, R.id.idetInTime_mm) + ":"
                + text(edit, R.id.idetInTime_ss) + "." + text(edit, R.id.idetInTime_ttt));
        assertEquals("00", text(edit, R.id.idetOutTime_mm));
        assertEquals("30", text(edit, R.id.idetTATime_ss));
        assertEquals("35", text(edit, R.id.idetPenalty));
        assertEquals("Late", text(edit, R.id.idtvEarlyLate));
        // Save is expected hidden on load; this test presses it only after Rescore.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.idbtSave).getVisibility());

        // Moving the in minute from 16 to 17 makes the in time 10:17:05.3. Against the unchanged
        // due 10:15:30 the difference is 1:35.3, so the expected penalty is 95.3, one point per
        // late second.
        type(edit, R.id.idetInTime_mm, "17");
        click(edit, R.id.idbtRescore);
        assertEquals(" 10:15:30.000 ", text(edit, R.id.idtvDueTime));
        assertEquals(" 00:01:35.300 ", text(edit, R.id.idtvDiffTime));
        assertEquals("95.3", text(edit, R.id.idetPenalty));
        assertEquals("Late", text(edit, R.id.idtvEarlyLate));

        // A typed penalty replaces the rescored one on save: the document keeps delta 95 300 from
        // the rescore but takes sc 16 and fsc 16.3 from the field.
        type(edit, R.id.idetPenalty, "16.3");
        click(edit, R.id.idbtSave);
        assertEquals("Timeslip updated!", ShadowToast.getTextOfLatestToast());
        Timeslip saved = read("Events/Edit Run/Timeslips/2-2", Timeslip.class);
        assertEquals(at(10, 17, 5, 300), saved.intime);
        assertEquals(95300L, saved.delta);
        assertEquals(16L, saved.sc);
        assertEquals(16.3f, saved.fsc, 0.001f);
        assertEquals("Late", saved.earlylate);
    }

    @Test
    public void legsBeyondTheLimitDoNotStopTheScreen() {
        writeEvent("Edit Legs", "Events/Edit Legs/Timeslips/2-2", "name", "Edit Legs", "ncp", 3L, "max_score", 300L);
        // A leg document stored past the 20-checkpoint cap, which the screen must tolerate while
        // it steps between legs.
        put("Events/Edit Legs/Legs/21", "leg", 21L, "control_type", 1L, "ideal", 900000L);
        prefs("pv_Event", "Edit Legs", "pv_CPNumber", 1, "pv_CarNumber", 2L);
        Activity edit = start(edit_timeslip_b.class).get();
        TestData.idleFor(3);
        type(edit, R.id.idetCPNumber, "50");
        // Next from the typed 50 lands on 3, which equals the event's ncp, and leg 3 has no slip
        // for car 2.
        click(edit, R.id.idbtNextLeg);
        assertEquals("3", text(edit, R.id.idetCPNumber));
        assertEquals("Timeslip does not exist", text(edit, R.id.idtvMessage));
        type(edit, R.id.idetCPNumber, "50");
        click(edit, R.id.idbtPrevLeg);
        assertEquals("3", text(edit, R.id.idetCPNumber));
        // From 3, Prev steps to leg 2, whose slip shows in minute 16 from 10:16:05.3.
        click(edit, R.id.idbtPrevLeg);
        assertEquals("16", text(edit, R.id.idetInTime_mm));
    }

    @Test
    public void aCheckpointPastTheLimitTypedOnTheChoiceScreenOpensTheLastOne() {
        writeEvent("Edit Far", "Events/Edit Far/Timeslips/2-2", "name", "Edit Far", "ncp", 3L, "max_score", 300L);
        // On the choice screen, 25 becomes 20 rather than the event's 3 checkpoints, and leg 20
        // has no slip for car 2.
        Activity edit = choose("Edit Far", "25");
        assertEquals("20", text(edit, R.id.idetCPNumber));
        assertEquals("Timeslip does not exist", text(edit, R.id.idtvMessage));
    }

    @Test
    public void rescoreKeepsTheDayThatTheDateButtonsSet() {
        writeEvent("Edit Night", "Events/Edit Night/Timeslips/2-1", "name", "Edit Night", "ncp", 3L, "max_score", 300L);
        long out = at(23, 50, 0, 0);
        // The in time is stored one day (86 400 000 ms) before the arrival, which is 910 s after
        // out 23:50, so the leg crosses midnight.
        put("Events/Edit Night/Timeslips/2-1", "intime", out + 910_000 - 86_400_000, "outtime", out, "ta", 0L,
                "leg", 2L, "car", 1L);
        prefs("pv_Event", "Edit Night", "pv_CPNumber", 2, "pv_CarNumber", 1L);
        Activity edit = start(edit_timeslip_b.class).get();
        TestData.idleFor(3);
        // InPlus1 is expected to move the in date forward a day, and Rescore must keep that day.
        // That gives due 00:05:00 (23:50 plus 15 minutes, no TA) and a 10 s late penalty from 910
        // s minus 900 s.
        click(edit, R.id.idbtInPlus1);
        click(edit, R.id.idbtRescore);
        assertEquals(" 00:05:00.000 ", text(edit, R.id.idtvDueTime));
        assertEquals("10.0", text(edit, R.id.idetPenalty));
        assertEquals("Late", text(edit, R.id.idtvEarlyLate));
        click(edit, R.id.idbtSave);
        Timeslip saved = read("Events/Edit Night/Timeslips/2-1", Timeslip.class);
        // Both saved times are compared against out as epoch millis, so both in and due must carry
        // the next day.
        assertEquals(out + 910_000, saved.intime);
        assertEquals(out + 900_000, saved.due);
    }

    @Test
    public void rescoresAndSavesInTheOldCollectionInTenths() {
        // use_old_timeslip_collection puts the slip under Legs/2/Cars/2, and ten_hertz is set as
        // well.
        writeEvent("Edit Old", "Events/Edit Old/Legs/2/Cars/2", "name", "Edit Old", "ncp", 3L, "max_score", 300L,
                "use_old_timeslip_collection", true, "ten_hertz", true);
        prefs("pv_Event", "Edit Old", "pv_CPNumber", 2, "pv_CarNumber", 2L);
        Activity edit = start(edit_timeslip_b.class).get();
        TestData.idleFor(3);
        assertEquals("05", text(edit, R.id.idetInTime_ss));
        // In this layout the loaded penalty shows with a leading space, unlike the 35 shown in the
        // newer layout.
        assertEquals(" 35.3", text(edit, R.id.idetPenalty));

        // Changing the seconds from 05 to 45 adds 40 s to the 35.3 s delta. The expected rescored
        // penalty is therefore 75.3, saved as whole score 75 and fsc 75.3.
        type(edit, R.id.idetInTime_ss, "45");
        click(edit, R.id.idbtRescore);
        assertEquals("75.3", text(edit, R.id.idetPenalty));
        click(edit, R.id.idbtSave);
        // The old layout confirms with a different toast text from the newer layout's.
        assertEquals("Score updated!", ShadowToast.getTextOfLatestToast());
        Timeslip saved = read("Events/Edit Old/Legs/2/Cars/2", Timeslip.class);
        assertEquals(at(10, 16, 45, 300), saved.intime);
        assertEquals(75L, saved.sc);
        assertEquals(75.3f, saved.fsc, 0.001f);
    }
}

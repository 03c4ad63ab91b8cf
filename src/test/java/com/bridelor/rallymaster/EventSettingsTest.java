/*
 * Checks change_event, opened from event_menu, against one stored event. The screen fills its
 * fields and checkboxes from the event document, Save validates the counts and writes the
 * document, and a later visit shows the saved values. TA limits are stored in milliseconds but
 * edited as separate minute and second fields, so the tests trace the conversion both ways. open()
 * presses Change Event on a running event_menu and returns the launched screen's controller.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Event settings, opened from event_menu's Change Event button. */
@RunWith(RobolectricTestRunner.class)
public class EventSettingsTest {

    private static final String EVENT = "Events/Autumn Trial";

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        // max_ta 90 000 ms and min_ta 20 000 ms are expected as 1 min 30 s and 0 min 20 s;
        // ta_increments 1 selects spinner position 1.
        put(EVENT, "name", "Autumn Trial", "pw", "secret", "ncp", 8L, "ncars", 30L, "max_score", 500L,
                "precheck_offset", 15L, "open", true, "share_timeslips", true, "ten_hertz", false,
                "reg_password", "reg", "scorer_email", "scorer@example.org", "scorer_password", "sp",
                "max_ta", 90000L, "min_ta", 20000L, "help_line", "555-0100", "hide_map", false,
                "hide_from_manager", true, "ta_increments", 1L, "great_race", true);
        prefs("pv_Event", "Autumn Trial", "pv_RO", false);
    }

    /**
     * Needs a started event_menu; returns the controller so callers can drive change_event's
     * lifecycle themselves.
     */
    private static ActivityController<change_event> open(ActivityController<event_menu> menu) {
        click(menu.get(), R.id.idbtChangeEvent);
        return next(menu, change_event.class);
    }

    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void showsStoredSettingsAndSavesEditsThatShowOnANewVisit() {
        ActivityController<event_menu> menu = start(event_menu.class);
        ActivityController<change_event> settings = open(menu);
        Activity screen = settings.get();
        assertEquals("Autumn Trial", text(screen, R.id.idtvEvent));
        assertEquals("8", text(screen, R.id.idetNcp));
        assertEquals("30", text(screen, R.id.idetNcars));
        assertEquals("500", text(screen, R.id.idetMaxScore));
        assertEquals("15", text(screen, R.id.idetPrecheckDelay));
        assertEquals("1", text(screen, R.id.idetTAMin));
        assertEquals("30", text(screen, R.id.idetTASec));
        assertEquals("0", text(screen, R.id.idetTAMinMin));
        assertEquals("20", text(screen, R.id.idetTAMinSec));
        assertEquals("scorer@example.org", text(screen, R.id.idetScorerEmail));
        assertEquals("sp", text(screen, R.id.idetScorerPassword));
        assertEquals("reg", text(screen, R.id.idetRegistrationPassword));
        assertEquals("555-0100", text(screen, R.id.idetHelpLine));
        assertEquals(1, ((Spinner) screen.findViewById(R.id.idTAIncrements)).getSelectedItemPosition());
        assertTrue(checked(screen, R.id.idcbOpen));
        assertFalse(checked(screen, R.id.idcb10Hz));
        assertTrue(checked(screen, R.id.idcbShareTimeslips));
        assertFalse(checked(screen, R.id.idcbhide_map));
        assertTrue(checked(screen, R.id.idcbhide_from_manager));
        assertTrue(checked(screen, R.id.idcbgreat_race));

        // Edits several fields and toggles two checkboxes; the TA of 2 min 5 s is expected to be
        // stored as 125 000 ms.
        type(screen, R.id.idetNcp, "9");
        type(screen, R.id.idetNcars, "40");
        type(screen, R.id.idetPrecheckDelay, "20");
        type(screen, R.id.idetTAMin, "2");
        type(screen, R.id.idetTASec, "5");
        type(screen, R.id.idetHelpLine, "555-0199");
        click(screen, R.id.idcbOpen);
        click(screen, R.id.idcbhide_map);
        click(screen, R.id.saveButton);
        assertEquals("Event update succeeded", ShadowToast.getTextOfLatestToast());
        Event saved = read(EVENT, Event.class);
        assertEquals(9, saved.getncp());
        assertEquals(40, saved.getncars());
        assertEquals(20, saved.getprecheck_offset());
        // 2 × 60 000 + 5 × 1000 = 125 000. min_ta and the password were not edited and keep their
        // stored values.
        assertEquals(125000, saved.getmax_ta());
        assertEquals(20000, saved.getmin_ta());
        assertEquals("555-0199", saved.getHelp_line());
        assertFalse(saved.getopen());
        assertTrue(saved.gethide_map());
        assertEquals(1, saved.getta_increments());
        assertEquals("secret", saved.getpw());

        // Cancel finishes the settings screen. Its controller is then taken down and event_menu
        // resumed, so the next Change Event press starts from a live menu.
        click(screen, R.id.cancelButton);
        assertTrue(screen.isFinishing());
        settings.pause().stop().destroy();
        menu.resume();
        TestData.idle();

        // A new visit shows the checkpoint count and precheck delay it saved before Firestore answers.
        click(menu.get(), R.id.idbtChangeEvent);
        // The started intent is built into a new activity by hand, so the screen can be checked
        // after resume but before visible() and idle.
        Intent intent = shadowOf(menu.get()).getNextStartedActivity();
        menu.pause();
        ActivityController<change_event> visit = Robolectric.buildActivity(change_event.class, intent);
        Activity again = visit.create().start().resume().get();
        assertEquals("9", text(again, R.id.idetNcp));
        assertEquals("20", text(again, R.id.idetPrecheckDelay));
        // After visible() and idle the remaining saved values are shown too, including the 125 000
        // ms TA as 2 and 5.
        visit.visible();
        TestData.idle();
        assertEquals("40", text(again, R.id.idetNcars));
        assertEquals("2", text(again, R.id.idetTAMin));
        assertEquals("5", text(again, R.id.idetTASec));
        assertEquals("555-0199", text(again, R.id.idetHelpLine));
        assertFalse(checked(again, R.id.idcbOpen));
        assertTrue(checked(again, R.id.idcbhide_map));
    }

    @Test
    public void tooManyCarsOrCheckpointsIsRefusedAndTAsAreCappedAtADay() {
        Activity screen = open(start(event_menu.class)).get();
        // 101 cars exceeds the limit of 100; a toast refuses the save and the stored ncars stays
        // 30.
        type(screen, R.id.idetNcars, "101");
        click(screen, R.id.saveButton);
        assertEquals("Number of cars can not exceed 100. Event NOT updated!", ShadowToast.getTextOfLatestToast());
        assertEquals(30, read(EVENT, Event.class).getncars());

        type(screen, R.id.idetNcars, "100");
        // With 100 cars now allowed, 21 checkpoints is refused. The whole save is refused, so
        // ncars is still 30 and not 100.
        type(screen, R.id.idetNcp, "21");
        click(screen, R.id.saveButton);
        assertEquals("Number of checkpoints can not exceed 20. Event NOT updated!", ShadowToast.getTextOfLatestToast());
        assertEquals(30, read(EVENT, Event.class).getncars());

        type(screen, R.id.idetNcp, "20");
        // 1500 minutes is more than a day. The save succeeds with max_ta capped at 86 400 000 ms
        // (1440 min), and the fields are rewritten to 1440 and 0.
        type(screen, R.id.idetTAMin, "1500");
        click(screen, R.id.saveButton);
        assertEquals("Event update succeeded", ShadowToast.getTextOfLatestToast());
        Event saved = read(EVENT, Event.class);
        assertEquals(100, saved.getncars());
        assertEquals(20, saved.getncp());
        assertEquals(86400000L, saved.getmax_ta());
        assertEquals("1440", text(screen, R.id.idetTAMin));
        assertEquals("0", text(screen, R.id.idetTASec));
    }
}

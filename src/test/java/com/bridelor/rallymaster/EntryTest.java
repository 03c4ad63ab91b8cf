/*
 * Covers the way into an event. With a saved pv_Event, Main finishes and opens event_menu;
 * otherwise it shows its own menu. Select Event goes through privacy_policy to select_event2,
 * whose event buttons store pv_Event and open check_password. check_password sets pv_RO from a
 * right password or from the read-only button, and event_menu hides editing buttons when pv_RO is
 * true. Other tests check the event list's row counts, the fixed select_event list, screen
 * survival across pause and recreate, and which screen each menu button starts.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.shown;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static com.bridelor.rallymaster.TestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Start, choose an event, fixed event list, password or read only, menus. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        // After clearEvents, Spring Run is the only event, and the password tests use its password
        // secret.
        put("Events/Spring Run", "name", "Spring Run", "pw", "secret", "ncp", 5L, "share_timeslips", true);
    }

    @Test
    public void startShowsMainMenuOrTheSavedEventsMenu() {
        ActivityController<Main> main = start(Main.class);
        assertEquals("Main Menu - (Rallymaster 1.45)", main.get().getTitle().toString());
        assertTrue(shown(main.get().getWindow().getDecorView()).contains("Select Event"));
        assertFalse(main.get().isFinishing());

        // With a saved event, Main does not stay open: it finishes and starts event_menu.
        prefs("pv_Event", "Spring Run");
        ActivityController<Main> again = start(Main.class);
        assertTrue(again.get().isFinishing());
        next(again, event_menu.class);
    }

    @Test
    public void selectEventListsEventsAndOpensCheckPassword() {
        ActivityController<Main> main = start(Main.class);
        click(main.get(), R.id.selectEventButton);
        // Main is expected to be finishing as soon as it starts the privacy policy.
        assertTrue(main.get().isFinishing());
        ActivityController<privacy_policy> policy = next(main, privacy_policy.class);
        assertTrue(shown(policy.get().getWindow().getDecorView()).contains("Privacy"));
        click(policy.get(), R.id.idbtAccept);
        ActivityController<select_event2> list = next(policy, select_event2.class);
        // The test idles so the event read can fill the table before it is inspected.
        TestData.idleFor(10);

        TableLayout table = list.get().findViewById(R.id.Row2AContainer);
        // Each row's first child is the event's button; clicking it stores the name in pv_Event
        // and opens check_password.
        Button event = (Button) ((TableRow) table.getChildAt(0)).getChildAt(0);
        assertEquals("Spring Run", event.getText().toString());
        event.performClick();
        next(list, check_password.class);
        assertEquals("Spring Run", prefs().getString("pv_Event", ""));
    }

    @Test
    public void eventListShowsEveryEventOnceTheReadEnds() {
        // Adds 100 events with zero-padded ids Run 001 to Run 100, making 101 events in all with
        // Spring Run.
        for (int i = 1; i <= 100; i++) {
            put(String.format("Events/Run %03d", i), "name", "Run");
        }
        ActivityController<select_event2> list = start(select_event2.class);
        TableLayout table = list.get().findViewById(R.id.Row2AContainer);
        // 101 events give 202 children, two per event. Spring Run sorts after the Run ids, so its
        // button is the first child of child 200.
        assertEquals(202, table.getChildCount());
        assertEquals("Spring Run", ((Button) ((TableRow) table.getChildAt(200)).getChildAt(0)).getText().toString());
    }

    @Test
    public void eventListShowsEachEventOnceAfterAQuickPauseAndResume() {
        ActivityController<select_event2> list = start(select_event2.class);
        // Two quick pause-and-resume cycles must not list the single event twice; two children are
        // one event's pair.
        list.pause().resume().pause().resume();
        TestData.idle();
        TableLayout table = list.get().findViewById(R.id.Row2AContainer);
        assertEquals(2, table.getChildCount());
    }

    @Test
    public void fixedEventListStoresTheNameOrReturnsToMain() {
        ActivityController<select_event> list = start(select_event.class);
        // idGAMR stores that fixed event name and goes to check_password; idNoEvent, on a fresh
        // start, returns to Main.
        click(list.get(), R.id.idGAMR);
        next(list, check_password.class);
        assertEquals("Great American Mountain Rally", prefs().getString("pv_Event", ""));

        ActivityController<select_event> again = start(select_event.class);
        click(again.get(), R.id.idNoEvent);
        next(again, Main.class);
    }

    @Test
    public void rightPasswordOpensEventMenuForEditing() {
        prefs("pv_Event", "Spring Run");
        ActivityController<check_password> check = start(check_password.class);
        assertEquals(View.VISIBLE, check.get().findViewById(R.id.idPassword).getVisibility());
        type(check.get(), R.id.idPassword, "secret");
        click(check.get(), R.id.idbtCheck);
        ActivityController<event_menu> menu = next(check, event_menu.class);
        // A right password stores pv_RO false, and the menu then shows the event name and its
        // editing buttons.
        assertFalse(prefs().getBoolean("pv_RO", true));
        assertEquals("Spring Run", text(menu.get(), R.id.idtvEvent));
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.idbtChangeEvent).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.idbtAdvancedMenu).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.idbtManageEntries).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.idbtRescore1Car).getVisibility());
    }

    @Test
    public void rightPasswordStillOpensTheEventAfterAPauseAndARecreate() {
        prefs("pv_Event", "Spring Run");
        ActivityController<check_password> check = start(check_password.class);
        // The event name must still show after a pause and resume and again after a recreate, and
        // the password must still open event_menu.
        check.pause().resume();
        TestData.idle();
        assertEquals("Spring Run", text(check.get(), R.id.idtvEvent));
        check.recreate();
        TestData.idle();
        assertEquals("Spring Run", text(check.get(), R.id.idtvEvent));
        type(check.get(), R.id.idPassword, "secret");
        click(check.get(), R.id.idbtCheck);
        next(check, event_menu.class);
        assertEquals("Spring Run", prefs().getString("pv_Event", ""));
    }

    @Test
    public void wrongPasswordIsRefused() {
        prefs("pv_Event", "Spring Run");
        ActivityController<check_password> check = start(check_password.class);
        type(check.get(), R.id.idPassword, "guess");
        click(check.get(), R.id.idbtCheck);
        // A wrong password shows a message and leaves the screen open rather than finishing it.
        assertEquals("Wrong password.", text(check.get(), R.id.idtvPwprompt2));
        assertFalse(check.get().isFinishing());
    }

    @Test
    public void readOnlyHidesEditingButtonsButKeepsSharedTimeslips() {
        prefs("pv_Event", "Spring Run");
        ActivityController<check_password> check = start(check_password.class);
        // The read-only button skips the password and stores pv_RO true. event_menu then hides the
        // change, cars, entries and rescore-one-car buttons but keeps Timeslips and Scoreboard.
        click(check.get(), R.id.idbtRO);
        ActivityController<event_menu> menu = next(check, event_menu.class);
        assertTrue(prefs().getBoolean("pv_RO", false));
        assertEquals(View.INVISIBLE, menu.get().findViewById(R.id.idbtChangeEvent).getVisibility());
        assertEquals(View.INVISIBLE, menu.get().findViewById(R.id.idbtCars).getVisibility());
        assertEquals(View.INVISIBLE, menu.get().findViewById(R.id.idbtManageEntries).getVisibility());
        assertEquals(View.INVISIBLE, menu.get().findViewById(R.id.idbtRescore1Car).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.idbtTimeslips).getVisibility());
        assertEquals(View.VISIBLE, menu.get().findViewById(R.id.idbtScoreboard).getVisibility());
    }

    /**
     * Presses a button and checks the class of the next started activity. getNextStartedActivity
     * removes that intent from the queue, so each call sees only the launch its own click caused.
     */
    private static void assertOpens(Activity menu, int button, Class<?> screen) {
        click(menu, button);
        ShadowActivity shadow = shadowOf(menu);
        assertEquals(screen.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        // pv_RO false, so editing buttons such as Change Event and Advanced Menu are shown.
        prefs("pv_Event", "Spring Run", "pv_RO", false);
        Activity menu = start(event_menu.class).get();
        assertOpens(menu, R.id.idbtChangeEvent, change_event.class);
        assertOpens(menu, R.id.idbtCars, cars.class);
        assertOpens(menu, R.id.idbtCheckpoints, checkpoints.class);
        assertOpens(menu, R.id.idbtChangeCheckpoint, change_checkpoint_a.class);
        assertOpens(menu, R.id.idbtChangeCheckpointTime, change_checkpoint_time_a.class);
        assertOpens(menu, R.id.idbtTimeslips, timeslip_a.class);
        assertOpens(menu, R.id.idbtValidate, validate_b.class);
        assertOpens(menu, R.id.idbtScoreboard, scoreboard.class);
        assertOpens(menu, R.id.idbtRescore, rescore.class);
        assertOpens(menu, R.id.idbtDiscardLeg, dropleg.class);
        assertOpens(menu, R.id.idbtMap, map.class);
        assertOpens(menu, R.id.idbtAdvancedMenu, advanced_menu.class);
        assertOpens(menu, R.id.idbtSelectEvent, privacy_policy.class);
        // After Select Event, which leads back to privacy_policy, event_menu is expected to be
        // finishing.
        assertTrue(menu.isFinishing());

        // advanced_menu is started on its own with the same preferences and checked the same way;
        // its Back button finishes it.
        Activity advanced = start(advanced_menu.class).get();
        assertOpens(advanced, R.id.idbtTimestampConverter, convert_ts.class);
        assertOpens(advanced, R.id.idbtExportArrivalTimes, export_arrival_times.class);
        assertOpens(advanced, R.id.idbtEditTimeslips, edit_timeslip_a.class);
        assertOpens(advanced, R.id.idbtDeleteLeg, delete_leg.class);
        assertOpens(advanced, R.id.idbtExportEvent, export_event.class);
        assertOpens(advanced, R.id.idbtBroadcastMessage, broadcast_message.class);
        assertOpens(advanced, R.id.idbtutil_short_TA, util_show_short_tas.class);
        assertOpens(advanced, R.id.idbtAddMissingTimeslips, addmissingts_a.class);
        assertOpens(advanced, R.id.idbtExportLocations, exportlocs.class);
        assertOpens(advanced, R.id.idbtScoringAudit, scoring_audit.class);
        assertOpens(advanced, R.id.idbtStartOrder, startorder.class);
        click(advanced, R.id.idbtBack);
        assertTrue(advanced.isFinishing());
    }

    @Test
    public void newEventCancelClosesTheScreen() {
        Activity create = start(new_event.class).get();
        click(create, R.id.cancelButton);
        assertTrue(create.isFinishing());
    }
}

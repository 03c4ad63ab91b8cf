/*
 * Exercises manage_entries and the three screens it opens, each reached by open() through
 * event_menu. Before each test the event is rewritten with three car registrations, timeslips
 * keyed leg-car and leg car documents. RegisterCar reads, edits and adds registrations through one
 * button whose label moves from Read to Continue or Add. delete_entry removes a car's documents
 * after a confirmation dialog, and whosnotready splits cars by their ready flag on each refresh.
 * Results are checked against the written documents with read and ids.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.ids;
import static com.bridelor.rallymaster.TestData.next;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.read;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static com.bridelor.rallymaster.TestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** manage_entries and its register, delete and who's-not-ready screens. */
@RunWith(RobolectricTestRunner.class)
public class EntriesTest {

    /**
     * Firestore path of the test event; the registration, slip and leg documents all sit below it.
     */
    private static final String E = "Events/Entries Run";

    @Before
    public void writeEvent() {
        // Car 4's registration is also deleted by path, so the one the register test adds cannot
        // carry into the next test.
        TestData.clearEvents();
        TestData.doc(E + "/Registrations/4").delete();
        put(E, "name", "Entries Run", "ncars", 3L, "ncp", 2L);
        put(E + "/Registrations/1", "carnumber", 1L, "team", "Red Fox", "carclass", "A", "ready", true,
                "device", "Pixel", "password", "fox1", "email", "fox@mail.example");
        put(E + "/Registrations/2", "carnumber", 2L, "team", "Blue Owl", "ready", false);
        put(E + "/Registrations/3", "carnumber", 3L, "team", "Green", "ready", true);
        // Timeslip ids are leg-car, so car 2 owns 1-2 and 2-2, and the delete test expects only
        // 1-1 to remain.
        put(E + "/Timeslips/1-1", "carnumber", 1L);
        put(E + "/Timeslips/1-2", "carnumber", 2L);
        put(E + "/Timeslips/2-2", "carnumber", 2L);
        put(E + "/Legs/1/Cars/1", "carnumber", 1L);
        put(E + "/Legs/1/Cars/2", "carnumber", 2L);
        // pv_RO false keeps the Manage Entries button shown on event_menu, which read-only mode
        // hides.
        prefs("pv_Event", "Entries Run", "pv_RO", false);
    }

    /** Opens manage_entries from event_menu and, through its button, the screen it launches. */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        ActivityController<event_menu> menu = start(event_menu.class);
        click(menu.get(), R.id.idbtManageEntries);
        ActivityController<manage_entries> entries = next(menu, manage_entries.class);
        assertEquals("Entries Run", text(entries.get(), R.id.idtvEvent));
        click(entries.get(), button);
        return next(entries, screen).get();
    }

    @Test
    public void registerCarReadsACarAndAddsANewOne() {
        Activity register = open(R.id.idbtRegisterCar, RegisterCar.class);
        // Before any car is read the button is labelled Read; pressing it with an existing number
        // loads that registration into the fields.
        assertEquals("Read", text(register, R.id.saveButton));
        type(register, R.id.idetCarNumber, "1");
        click(register, R.id.saveButton);
        assertEquals("Red Fox", text(register, R.id.idetTeam));
        assertEquals("Ready", text(register, R.id.idetReady));
        assertEquals("Pixel", text(register, R.id.idetDevice));
        type(register, R.id.idetTeam, "Red Fox II");
        // A second press on a loaded car saves the edit and changes the label to Continue, keeping
        // untouched fields such as device. A third press closes the screen.
        click(register, R.id.saveButton);
        assertEquals("Continue", text(register, R.id.saveButton));
        Registration saved = read(E + "/Registrations/1", Registration.class);
        assertEquals("Red Fox II", saved.getteam());
        assertEquals("Pixel", saved.getdevice());
        click(register, R.id.saveButton);
        assertTrue(register.isFinishing());

        Activity add = open(R.id.idbtRegisterCar, RegisterCar.class);
        type(add, R.id.idetCarNumber, "4");
        // An unknown number, 4, switches the button to Add and shows a prompt instead of loading
        // anything.
        click(add, R.id.saveButton);
        assertEquals("Add", text(add, R.id.saveButton));
        assertEquals("Complete registration info and press \"Add\"", text(add, R.id.idtvMessage));
        type(add, R.id.idetTeam, "Yellow");
        type(add, R.id.idetEmail, "yellow@mail.example");
        type(add, R.id.idetClass, "B");
        type(add, R.id.idetPassword, "y4");
        click(add, R.id.saveButton);
        assertEquals("Registration updated/added", text(add, R.id.idtvMessage));
        Registration added = read(E + "/Registrations/4", Registration.class);
        assertEquals(4, added.getcarnumber());
        assertEquals("Yellow", added.getteam());
        assertEquals("yellow@mail.example", added.getemail());
        assertEquals("B", added.getcarclass());
        assertEquals("y4", added.getpassword());
    }

    @Test
    public void registerCarSavesUnderTheCarNumberShown() {
        Activity register = open(R.id.idbtRegisterCar, RegisterCar.class);
        type(register, R.id.idetCarNumber, "1");
        click(register, R.id.saveButton);
        // The car number is retyped after the read, and the save must go to car 2's document,
        // leaving car 1 as it was read.
        type(register, R.id.idetCarNumber, "2");
        type(register, R.id.idetTeam, "Blue Owl II");
        click(register, R.id.saveButton);
        assertEquals("Red Fox", read(E + "/Registrations/1", Registration.class).getteam());
        assertEquals("Blue Owl II", read(E + "/Registrations/2", Registration.class).getteam());
    }

    @Test
    public void deleteEntryRemovesTheCarsRegistrationAndSlips() {
        Activity delete = open(R.id.idbtDeleteEntry, delete_entry.class);
        type(delete, R.id.idetCarNumber, "2");
        click(delete, R.id.idbtDelete);
        // The deletes only run after the dialog's positive button; the test idles before listing
        // ids.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertEquals("1,3", ids(E + "/Registrations"));
        assertEquals("1-1", ids(E + "/Timeslips"));
        assertEquals("1", ids(E + "/Legs/1/Cars"));
    }

    @Test
    public void whosNotReadyListsReadyAndNotReadyCarsOnEachRefresh() {
        Activity ready = open(R.id.idbtWhosNotReady, whosnotready.class);
        click(ready, R.id.idbtRefresh);
        // Entries are a space, the car number, a comma and a space, with ready cars and not-ready
        // cars in separate views.
        assertEquals(" 1,  3, ", text(ready, R.id.idtvReady));
        assertEquals(" 2, ", text(ready, R.id.idtvNotReady));
        assertEquals("2 registrations read", text(ready, R.id.idtvMessage));

        // Car 1 is rewritten as not ready and the screen refreshed again; it must move between
        // lists, so each refresh rebuilds both lists rather than adding to them.
        put(E + "/Registrations/1", "carnumber", 1L, "team", "Red Fox", "ready", false);
        click(ready, R.id.idbtRefresh);
        assertEquals(" 3, ", text(ready, R.id.idtvReady));
        assertEquals(" 1,  2, ", text(ready, R.id.idtvNotReady));
    }

    @Test
    public void whosNotReadyRefreshWithNoEventSaysSo() {
        // An empty pv_Event gives the no-event message on refresh.
        prefs("pv_Event", "");
        Activity ready = start(whosnotready.class).get();
        click(ready, R.id.idbtRefresh);
        assertEquals("No event selected", text(ready, R.id.idtvMessage));
    }
}

/*
 * Robolectric tests for the cars table and the RegisterCarV2 registration screen of one event.
 * Before each test an event with 25 car slots is written, with registrations 1, 2 and 22 and
 * timeslips for cars 1 and 2. Rows are found by position, car n at child n - 1, and read as text
 * joined by "|". The tests change documents while screens are open, step between cars, save an
 * edit and delete a registration with its timeslips.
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
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.firebase.firestore.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cars table and a car's registration. */
@RunWith(RobolectricTestRunner.class)
public class CarsTest {

    /**
     * Every document path below hangs off this event.
     */
    private static final String E = "Events/Cars Run";

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        // ncars of 25 makes the table build 25 rows, including rows for car numbers with no
        // registration.
        put(E, "name", "Cars Run", "ncars", 25L, "ncp", 2L);
        // Car 1 has every field set, with a current lastKnownTime, so it is the car whose status
        // reads "Ready".
        put(E + "/Registrations/1", "carnumber", 1L, "team", "Red Fox", "carclass", "sport", "ready", true,
                "start_order", 3L, "email", "fox@mail.example", "password", "fox1", "device", "Pixel",
                "appVersion", "1.45", "lastKnownTime", System.currentTimeMillis(),
                "lastKnownLocation", new GeoPoint(45.5, -73.25));
        put(E + "/Registrations/2", "carnumber", 2L, "team", "Blue Owl", "carclass", "B", "ready", false);
        // Car 22 is ready but has no lastKnownTime, and its row status reads "GPS" rather than
        // "Ready".
        put(E + "/Registrations/22", "carnumber", 22L, "team", "Green", "carclass", "c", "ready", true);
        // Car 1 has timeslip 1-1 and car 2 has 1-2 and 2-2. The delete test checks that only car
        // 2's timeslips are removed.
        put(E + "/Timeslips/1-1", "carnumber", 1L);
        put(E + "/Timeslips/1-2", "carnumber", 2L);
        put(E + "/Timeslips/2-2", "carnumber", 2L);
        prefs("pv_Event", "Cars Run");
    }

    private static TableRow tableRow(Activity screen, int car) {
        // Row order follows car number from 1, so car n is the child at index n - 1.
        return (TableRow) ((TableLayout) screen.findViewById(R.id.Row2AContainer)).getChildAt(car - 1);
    }

    /** A table row's texts: car, class, team, version, status. */
    private static String row(Activity screen, int car) {
        TableRow row = tableRow(screen, car);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            // The first cell gets no separator, so five cells give four "|" between them.
            texts.append(i == 0 ? "" : "|").append(((TextView) row.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    @Test
    public void carsListsEachCarAndATapOpensItsRegistration() {
        ActivityController<cars> table = start(cars.class);
        // Class is upper-cased and cut to three letters ("sport" becomes "SPO"), and the car
        // number carries a leading space. A missing registration shows "-" in every cell.
        assertEquals("25", text(table.get(), R.id.idtvNumCars));
        assertEquals(25, ((TableLayout) table.get().findViewById(R.id.Row2AContainer)).getChildCount());
        assertEquals(" 1|SPO|Red Fox|1.45|Ready", row(table.get(), 1));
        assertEquals(" 2|B|Blue Owl||CPs GPS", row(table.get(), 2));
        assertEquals(" 3|-|-|-|-", row(table.get(), 3));
        assertEquals(" 22|C|Green||GPS", row(table.get(), 22));

        // Tapping a row opens RegisterCarV2 for that row's car, here car 22.
        tableRow(table.get(), 22).performClick();
        ActivityController<RegisterCarV2> registration = next(table, RegisterCarV2.class);
        assertEquals("22", text(registration.get(), R.id.idetCarNumber));
        assertEquals("Green", text(registration.get(), R.id.idetTeam));
    }

    @Test
    public void carsTableFollowsChangedAndRemovedRegistrations() {
        ActivityController<cars> table = start(cars.class);
        // The row must update while the table is shown. With ready set and a fresh lastKnownTime,
        // car 2's status turns to "Ready".
        put(E + "/Registrations/2", "carnumber", 2L, "team", "Blue Owl", "carclass", "B", "ready", true,
                "lastKnownTime", System.currentTimeMillis());
        assertEquals(" 2|B|Blue Owl||Ready", row(table.get(), 2));
        // Not ready with a time one minute old gives " Not Ready" on a white status cell.
        put(E + "/Registrations/1", "carnumber", 1L, "team", "Red Fox", "carclass", "sport", "ready", false,
                "appVersion", "1.45", "lastKnownTime", System.currentTimeMillis() - 60_000);
        assertEquals(" 1|SPO|Red Fox|1.45| Not Ready", row(table.get(), 1));
        assertEquals(Color.WHITE, ((ColorDrawable) tableRow(table.get(), 1).getChildAt(4).getBackground()).getColor());
        // Deleting the document returns the row to dashes once the pending work has run.
        TestData.doc(E + "/Registrations/1").delete();
        TestData.idle();
        assertEquals(" 1|-|-|-|-", row(table.get(), 1));
    }

    @Test
    public void carsTableFollowsRegistrationsWhileShownAndCatchesUpOnReturn() {
        ActivityController<cars> table = start(cars.class);
        tableRow(table.get(), 2).performClick();
        ActivityController<RegisterCarV2> registration = next(table, RegisterCarV2.class);
        put(E + "/Registrations/2", "carnumber", 2L, "team", "Grey Owl", "carclass", "B", "ready", false);
        // While the registration screen is on top, the table keeps the old team.
        assertEquals(" 2|B|Blue Owl||CPs GPS", row(table.get(), 2));

        click(registration.get(), R.id.cancelButton);
        // Only after the registration screen is torn down and the table resumes does the row catch
        // up to "Grey Owl".
        registration.pause().stop().destroy();
        table.resume();
        TestData.idle();
        assertEquals(" 2|B|Grey Owl||CPs GPS", row(table.get(), 2));
    }

    @Test
    public void registrationShowsACarAndSavesAnEdit() {
        // The registration screen takes its car from this preference.
        prefs("pv_CarNumber", 1L);
        ActivityController<RegisterCarV2> screen = start(RegisterCarV2.class);
        Activity a = screen.get();
        assertEquals("Existing data ....", text(a, R.id.idtvMessage));
        assertEquals("Red Fox", text(a, R.id.idetTeam));
        assertEquals("sport", text(a, R.id.idetClass));
        assertEquals("fox@mail.example", text(a, R.id.idetEmail));
        assertEquals("fox1", text(a, R.id.idetPassword));
        assertEquals("3", text(a, R.id.idetStartOrder));
        assertEquals("Ready", text(a, R.id.idetReady));
        assertEquals("Pixel", text(a, R.id.idetDevice));
        // The last location is shown with six decimals, each value padded to a fixed width.
        assertEquals("  45.500000,  -73.250000", text(a, R.id.idetLastLoc));

        type(a, R.id.idetTeam, "Red Fox II");
        type(a, R.id.idetStartOrder, "4");
        click(a, R.id.saveButton);
        assertTrue(a.isFinishing());
        // Saving writes the edited team and start order while keeping fields that were not
        // touched, such as device and ready.
        Registration saved = read(E + "/Registrations/1", Registration.class);
        assertEquals("Red Fox II", saved.getteam());
        assertEquals(4, saved.getstart_order());
        assertEquals("Pixel", saved.getdevice());
        assertTrue(saved.getready());
    }

    @Test
    public void nextAndPrevStepToTheNeighbouringCar() {
        prefs("pv_CarNumber", 1L);
        Activity a = start(RegisterCarV2.class).get();
        // Prev at car 1 stays on car 1.
        click(a, R.id.idbtPrevCar);
        assertEquals("1", text(a, R.id.idetCarNumber));
        click(a, R.id.idbtNextCar);
        assertEquals("2", text(a, R.id.idetCarNumber));
        assertEquals("Blue Owl", text(a, R.id.idetTeam));
        assertEquals("Not ready", text(a, R.id.idetReady));
        // Car 3 has no registration, so its fields are empty and Save is labelled "Add".
        click(a, R.id.idbtNextCar);
        assertEquals("3", text(a, R.id.idetCarNumber));
        assertEquals("", text(a, R.id.idetTeam));
        assertEquals("Add", text(a, R.id.saveButton));
        click(a, R.id.idbtPrevCar);
        assertEquals("Blue Owl", text(a, R.id.idetTeam));
    }

    @Test
    public void deleteAsksThenRemovesTheRegistrationAndItsTimeslips() {
        prefs("pv_CarNumber", 2L);
        Activity kept = start(RegisterCarV2.class).get();
        click(kept, R.id.deleteButton);
        // The negative answer keeps everything and still closes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestData.idle();
        assertTrue(kept.isFinishing());
        assertEquals("1,2,22", TestData.ids(E + "/Registrations"));

        // pv_CarNumber is still 2, so this opens the same car again.
        Activity a = start(RegisterCarV2.class).get();
        click(a, R.id.deleteButton);
        // The positive answer removes registration 2 along with every timeslip whose carnumber is
        // 2 (1-2 and 2-2), leaving only 1-1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        assertTrue(a.isFinishing());
        assertEquals("1,22", TestData.ids(E + "/Registrations"));
        assertEquals("1-1", TestData.ids(E + "/Timeslips"));
    }
}

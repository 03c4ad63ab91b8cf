/*
 * Checks the start order screens. The table has one row per car up to ncars, clicking a row opens
 * a dialog that stores a start order, and Report writes a CSV under files/logs and shares it.
 * row() reads a car's number and order cells and editText() finds the dialog's input field, so the
 * tests drive the screens through their views.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.read;
import static com.bridelor.rallymaster.TestData.shown;
import static com.bridelor.rallymaster.TestData.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The start order table, setting one, and the shared report. */
@RunWith(RobolectricTestRunner.class)
public class StartOrderTest {

    private static final String E = "Events/Start Run";

    private static String row(Activity screen, int car) {
        // Row car - 1 holds car n, since the table has no header row; cells 0 and 1 are the car
        // number and its order.
        TableRow row = (TableRow) ((TableLayout) screen.findViewById(R.id.Row2AContainer)).getChildAt(car - 1);
        return ((TextView) row.getChildAt(0)).getText() + "|" + ((TextView) row.getChildAt(1)).getText();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Searches the view tree depth-first and returns the first EditText; a view that is not a
        // group ends the loop at once, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void startOrderShowsSetsAndReportsTheOrders() throws Exception {
        TestData.clearEvents();
        put(E, "name", "Start Run", "ncars", 22L, "ncp", 4L);
        put(E + "/Registrations/1", "carnumber", 1L, "team", "Red Fox", "start_order", 3L);
        put(E + "/Registrations/5", "carnumber", 5L, "team", "Blue Owl", "start_order", 1L);
        put(E + "/Registrations/22", "carnumber", 22L, "team", "Green", "start_order", 2L);
        prefs("pv_Event", "Start Run");

        Activity screen = start(startorder.class).get();
        // ncars 22 gives 22 rows, registered or not; unregistered cars show - as their order.
        assertEquals(22, ((TableLayout) screen.findViewById(R.id.Row2AContainer)).getChildCount());
        assertEquals(" 1|3", row(screen, 1));
        assertEquals(" 2|-", row(screen, 2));
        // Car 22 shows its start_order of 2, so the table reaches the last car.
        assertEquals(" 22|2", row(screen, 22));

        ((TableLayout) screen.findViewById(R.id.Row2AContainer)).getChildAt(1).performClick();
        // Clicking row index 1, car 2 with no registration, opens the dialog; idle() lets it show.
        TestData.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown(dialog.getWindow().getDecorView()).contains("Set start order for Car 2"));
        editText(dialog.getWindow().getDecorView()).setText("4");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestData.idle();
        // Accepting the dialog writes Registrations/2 with start_order 4 and carnumber 2.
        Registration set = read(E + "/Registrations/2", Registration.class);
        assertEquals(4, set.getstart_order());
        assertEquals(2, set.getcarnumber());
        assertEquals(" 2|4", row(screen, 2));

        TestData.click(screen, R.id.idbtReport);
        File[] logs = new File(screen.getFilesDir(), "logs").listFiles();
        assertEquals(1, logs.length);
        // The name is restart_order_ followed by a four-digit group and five two-digit groups, as
        // in a timestamp, ending in .csv.
        assertTrue(logs[0].getName().matches("restart_order_\\d{4}(_\\d\\d){5}\\.csv"));
        String csv = new String(Files.readAllBytes(logs[0].toPath()));
        // Cars without a registration are written with order 0; car 2 now shows the 4 set above.
        assertTrue(csv.startsWith("Start Order for  Start Run\n\nCar, Restart Order\n1,3\n2,4\n3,0\n4,0\n5,1\n"));
        assertTrue(csv.endsWith("\n21,0\n22,2\n"));

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file is shared through the app's fileprovider content URI under the logs path.
        assertEquals(Uri.parse("content://com.bridelor.rallymaster.fileprovider/logs/" + logs[0].getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void startOrderBackShowsEachCarWithItsOrder() {
        TestData.clearEvents();
        put(E, "name", "Start Run", "ncars", 3L, "ncp", 4L);
        put(E + "/Registrations/1", "carnumber", 1L, "team", "Red Fox", "start_order", 3L);
        prefs("pv_Event", "Start Run");

        Activity screen = start(startorder_back.class).get();
        assertEquals(3, ((TableLayout) screen.findViewById(R.id.Row2AContainer)).getChildCount());
        assertEquals(" 1|3", row(screen, 1));
        // startorder_back lists every car up to ncars 3, with - for cars 2 and 3, which have no
        // order.
        assertEquals(" 3|-", row(screen, 3));
    }
}

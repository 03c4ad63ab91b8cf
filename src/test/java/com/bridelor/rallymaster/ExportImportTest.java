/*
 * Exercises the export_event and import_event screens under Robolectric against event documents
 * stored through TestData.put. writeEvent stores one event with two legs, two registrations and
 * two timeslips. export opens export_event for the event named in the pv_Event preference, checks
 * the read counts, presses Report and returns the file attached to the send intent. renamed copies
 * that CSV with a different name in its Event1 row, and importCsv opens import_event on the copy.
 * assertSameFields then compares the original and imported documents field by field, as the app's
 * model classes read them back. renamed writes its copy beside the exported file, so export must
 * run first.
 */
package com.bridelor.rallymaster;

import static com.bridelor.rallymaster.TestData.click;
import static com.bridelor.rallymaster.TestData.prefs;
import static com.bridelor.rallymaster.TestData.put;
import static com.bridelor.rallymaster.TestData.read;
import static com.bridelor.rallymaster.TestData.start;
import static com.bridelor.rallymaster.TestData.text;
import static com.bridelor.rallymaster.TestData.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Export an event to a CSV and share it; import an event from such a CSV. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * The event name appears in the document paths, in the Event1 row that renamed rewrites, and
     * in the shared file's name and subject.
     */
    private static final String EVENT = "Autumn Trial";

    @Before
    public void writeEvent() {
        // Clears stored events, so the counts checked in export equal exactly the documents
        // written below.
        TestData.clearEvents();
        // The values follow the order of the Event1 row checked in the first test: ncp 2,
        // max_score 300, precheck_offset 5, pw oak, and so on. Its pw "oak" is reused later as a
        // wrong password for another event.
        put("Events/" + EVENT, "ncp", 2L, "max_score", 300L, "precheck_offset", 5L, "pw", "oak", "open", true,
                "ncars", 3L, "reg_password", "reg", "share_timeslips", true, "ten_hertz", false,
                "use_old_timeslip_collection", false, "scorer_email", "scorer@example.com", "max_ta", 600L,
                "help_line", "555-0100", "scorer_password", "score", "hide_map", false, "min_ta", 10L,
                "ta_increments", 10L);
        // Leg 1 has a non-zero value in each field and leg 2 mostly zeros plus a tod, so a field
        // that is dropped or swapped on the round trip shows up in the comparison.
        put("Events/" + EVENT + "/Legs/1", "leg", 1L, "lat", 45.123456, "longitude", -122.5, "ideal", 600000L,
                "tod", 0L, "control_type", 1L, "scoring_type", 2L, "critique", "Watch the gravel",
                "open_time", 1000L, "close_time", 2000L, "dscp", true, "bearing", 90L, "cp_max_score", 50L);
        put("Events/" + EVENT + "/Legs/2", "leg", 2L, "lat", 45.2, "longitude", -122.4, "ideal", 0L,
                "tod", 1700000000000L, "control_type", 3L, "scoring_type", 1L, "critique", "Restart",
                "open_time", 0L, "close_time", 0L, "dscp", false, "bearing", 0L, "cp_max_score", 0L);
        put("Events/" + EVENT + "/Registrations/1", "carnumber", 1L, "password", "p1", "team", "Red Team",
                "email", "red@example.com", "carclass", "Stock", "ready", true, "device", "Pixel",
                "appVersion", "1.45", "phone", "555-0101");
        put("Events/" + EVENT + "/Registrations/2", "carnumber", 2L, "password", "p2", "team", "Blue Team",
                "email", "blue@example.com", "carclass", "Mod", "ready", false, "device", "Galaxy",
                "appVersion", "1.44", "phone", "555-0102");
        // Timeslip ids are leg-car. The fractional fsc of 1.5 exercises the three-decimal fsc cell
        // in the export.
        put("Events/" + EVENT + "/Timeslips/1-1", "leg", 1L, "car", 1L, "intime", 1700000600000L,
                "outtime", 1700000660000L, "due", 1700000599000L, "ideal", 600000L, "delta", 1000L, "ta", 60000L,
                "sc", 1L, "fsc", 1.5, "earlylate", "Late", "earlyLate", "Late");
        put("Events/" + EVENT + "/Timeslips/2-2", "leg", 2L, "car", 2L, "intime", 1700001200000L,
                "outtime", 0L, "due", 1700001203000L, "ideal", 0L, "delta", -3000L, "ta", 0L,
                "sc", 3L, "fsc", 3.0, "earlylate", "Early", "earlyLate", "Early");
    }

    /** Exports the event through export_event's Report button and returns the shared file. */
    private static File export(String event) throws Exception {
        prefs("pv_Event", event);
        Activity screen = start(export_event.class).get();
        // Each count must match writeEvent: one event, and two each of registrations, checkpoints
        // and timeslips.
        assertEquals("1", text(screen, R.id.idtvEventsRead));
        assertEquals("2", text(screen, R.id.idtvRegsRead));
        assertEquals("2", text(screen, R.id.idtvCPsRead));
        assertEquals("2", text(screen, R.id.idtvTSsRead));
        // Report finishes the screen and starts a send intent, which getNextStartedActivity
        // returns. The intent is addressed to the event's scorer_email.
        click(screen, R.id.idbtReport);
        assertTrue(screen.isFinishing());

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertArrayEquals(new String[] {"scorer@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(event + " Export File", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File file = TestData.sharedFile(screen, send);
        assertTrue(file.getName().startsWith(event + "_Export_"));
        assertTrue(file.exists());
        return file;
    }

    private static String csv(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The export with its Event1 row renamed to event, as a file URI under files/logs/. */
    private static Uri renamed(File export, String event) throws Exception {
        // The pattern includes the "Event1," prefix and the trailing comma, so only the event's
        // name cell changes. For example, "Event1,Autumn Trial,2,..." becomes "Event1,Winter
        // Trial,2,...", and leg, registration and timeslip rows are left as exported.
        File copy = new File(export.getParentFile(), event + ".csv");
        Files.write(copy.toPath(), csv(export).replace("Event1," + EVENT + ",", "Event1," + event + ",")
                .getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(copy);
    }

    private static Activity importCsv(Uri uri) {
        // import_event takes the file from the ACTION_VIEW intent's data. idle lets queued reads
        // and writes finish before the caller asserts on the screen or the store.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv");
        Activity screen = Robolectric.buildActivity(import_event.class, view).setup().get();
        TestData.idle();
        return screen;
    }

    /** Every field of actual equals that of expected, as the app reads both back. */
    private static void assertSameFields(Object expected, Object actual, String... skipped) throws Exception {
        // Only fields declared on expected's own class are compared, not inherited ones. Each
        // field's name is the assertion message, so a failure names the field.
        for (Field field : expected.getClass().getDeclaredFields()) {
            if (java.util.Arrays.asList(skipped).contains(field.getName())) continue;
            field.setAccessible(true);
            assertEquals(field.getName(), field.get(expected), field.get(actual));
        }
    }

    @Test
    public void exportWritesEventCheckpointsRegistrationsAndTimeslipsAndSendsTheFile() throws Exception {
        // Each pattern begins and ends with a newline, so it must match a whole row, and the
        // Event1 row is not the file's first line. Leg numbers and coordinates are padded to 11
        // characters with six decimals (for example "   1.000000" and "-122.500000"). fsc is
        // padded to 11 characters with three decimals ("      1.500"). Every row ends with a
        // comma.
        String csv = csv(export(EVENT));
        assertTrue(csv.contains("\nEvent1,Autumn Trial,2,300,5,oak,true,3,reg,true,false,false,"
                + "scorer@example.com,600,555-0100,score,false,10,10,\n"));
        assertTrue(csv.contains("\nCheckpoint1,   1.000000,  45.123456,-122.500000,600000,0,1,2,Watch the gravel,"
                + "1000,2000,true,90,50,\n"));
        assertTrue(csv.contains("\nCheckpoint1,   2.000000,  45.200000,-122.400000,0,1700000000000,3,1,Restart,"
                + "0,0,false,0,0,\n"));
        assertTrue(csv.contains("\nRegistration1,1,p1,Red Team,red@example.com,Stock,true,Pixel,1.45,555-0101,\n"));
        assertTrue(csv.contains("\nRegistration1,2,p2,Blue Team,blue@example.com,Mod,false,Galaxy,1.44,555-0102,\n"));
        assertTrue(csv.contains("\nTimeslip1,1,1,1700000600000,1700000660000,1700000599000,600000,1000,60000,1,"
                + "      1.500,Late,Late,\n"));
        assertTrue(csv.contains("\nTimeslip1,2,2,1700001200000,0,1700001203000,0,-3000,0,3,      3.000,Early,Early,\n"));
    }

    @Test
    public void exportIsOfferedOnceEverythingIsRead() {
        // The helper is given the timeslip count view and the value it must reach, 2, which is the
        // number of timeslips written in writeEvent.
        prefs("pv_Event", EVENT);
        TestData.assertReportWaitsForReads(export_event.class, R.id.idtvTSsRead, "2");
    }

    @Test
    public void exportWritesDecimalPointsWhateverTheDevicesLocale() throws Exception {
        // The default locale is saved and restored in finally, so the German locale cannot leak
        // into other tests. Germany writes decimals with a comma, so a locale-dependent export
        // would break the 1.000000 and 1.500 cells.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            String csv = csv(export(EVENT));
            assertTrue(csv.contains("\nCheckpoint1,   1.000000,  45.123456,-122.500000,600000,"));
            assertTrue(csv.contains(",1,      1.500,Late,Late,\n"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void importOfTheExportForANewEventReadsBackTheSame() throws Exception {
        // Winter Trial does not exist before the import, so it completes without asking for a
        // password and the password field stays invisible.
        Activity screen = importCsv(renamed(export(EVENT), "Winter Trial"));
        assertEquals("Complete!", text(screen, R.id.idtvMessage));
        assertEquals("1", text(screen, R.id.idtvEventsRead));
        assertEquals("2", text(screen, R.id.idtvRegsRead));
        assertEquals("2", text(screen, R.id.idtvCPsRead));
        assertEquals("2", text(screen, R.id.idtvTSsRead));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.idetPassword).getVisibility());

        String from = "Events/" + EVENT;
        String to = "Events/Winter Trial";
        // name is skipped because renamed changed it. Every other event field, and every field of
        // each leg, registration and timeslip, must read back equal under the new event.
        assertSameFields(read(from, Event.class), read(to, Event.class), "name");
        for (String doc : new String[] {"/Legs/1", "/Legs/2"}) {
            assertSameFields(read(from + doc, Checkpoint.class), read(to + doc, Checkpoint.class));
        }
        for (String doc : new String[] {"/Registrations/1", "/Registrations/2"}) {
            assertSameFields(read(from + doc, Registration.class), read(to + doc, Registration.class));
        }
        for (String doc : new String[] {"/Timeslips/1-1", "/Timeslips/2-2"}) {
            assertSameFields(read(from + doc, Timeslip.class), read(to + doc, Timeslip.class));
        }
    }

    @Test
    public void textWithCommasQuotesAndPercentSignsComesBackTheSame() throws Exception {
        // Registration 2's team is overwritten with a comma, double quotes and a percent sign.
        // These would split a CSV cell, end a quoted cell, or be taken as a format specifier if
        // written unescaped.
        put("Events/" + EVENT + "/Registrations/2", "carnumber", 2L, "password", "p2", "team", "Blue, \"100%\" Team",
                "email", "blue@example.com", "carclass", "Mod", "ready", false, "device", "Galaxy",
                "appVersion", "1.44", "phone", "555-0102");
        importCsv(renamed(export(EVENT), "Comma Trial"));
        assertSameFields(read("Events/" + EVENT + "/Registrations/2", Registration.class),
                read("Events/Comma Trial/Registrations/2", Registration.class));
    }

    @Test
    public void importReadsQuotedFieldsAndEmptyCellsAsASpreadsheetSavesThem() throws Exception {
        // The file is written as a spreadsheet saves one. It has no header, the Event1 row has
        // only three cells, and rows have no trailing comma. The Checkpoint row has an empty ideal
        // cell and a quoted critique with a comma and doubled quotes. The asserts show that the
        // empty cell reads as 0, that the quoted cell loses its outer quotes and un-doubles "",
        // and that later cells such as open_time 1000 and cp_max_score 50 still land in their
        // fields.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sheet.csv");
        Files.write(file.toPath(), ("Event1,Sheet Trial,1\n"
                + "Checkpoint1,1,45.5,-122.5,,0,1,2,\"Gravel, then \"\"tarmac\"\"\",1000,2000,true,90,50\n")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("Complete!", text(importCsv(Uri.fromFile(file)), R.id.idtvMessage));
        Checkpoint leg = read("Events/Sheet Trial/Legs/1", Checkpoint.class);
        assertEquals("Gravel, then \"tarmac\"", leg.getCritique());
        assertEquals(0, leg.getideal());
        assertEquals(1000, leg.getopen_time());
        assertEquals(50, leg.getcp_max_score());
    }

    @Test
    public void noFileOrOneThatCannotBeOpenedIsReported() throws Exception {
        // An intent with no data URI gives the same message as a file that cannot be opened.
        Intent noData = new Intent(Intent.ACTION_VIEW);
        Activity bare = Robolectric.buildActivity(import_event.class, noData).setup().get();
        assertEquals("Can not open the file", text(bare, R.id.idtvMessage));

        File export = export(EVENT);
        // Gone.csv is never written, so opening it fails.
        Uri gone = Uri.fromFile(new File(export.getParentFile(), "Gone.csv"));
        assertEquals("Can not open the file", text(importCsv(gone), R.id.idtvMessage));

        // The copy is deleted after the password prompt appears but before the right password is
        // given. Reading the file at that point fails and shows the same message.
        put("Events/Guarded Trial", "pw", "elm");
        Uri guarded = renamed(export, "Guarded Trial");
        Activity screen = importCsv(guarded);
        new File(guarded.getPath()).delete();
        type(screen, R.id.idetPassword, "elm");
        click(screen, R.id.idbtCheckPassword);
        assertEquals("Can not open the file", text(screen, R.id.idtvMessage));
    }

    @Test
    public void importIntoAnEventWithAPasswordWaitsForThatPassword() throws Exception {
        // An existing target event with a pw stops the import at a password prompt, with nothing
        // written under its Legs yet.
        put("Events/Guarded Trial", "pw", "elm");
        Activity screen = importCsv(renamed(export(EVENT), "Guarded Trial"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.idetPassword).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.idbtCheckPassword).getVisibility());
        assertEquals("", TestData.ids("Events/Guarded Trial/Legs"));

        // "oak" is the exported event's pw, not the target's, so it is rejected. Only the existing
        // target event's pw "elm" lets the import go on.
        type(screen, R.id.idetPassword, "oak");
        click(screen, R.id.idbtCheckPassword);
        assertEquals("Password not matched", text(screen, R.id.idtvMessage));
        assertEquals("", TestData.ids("Events/Guarded Trial/Legs"));

        type(screen, R.id.idetPassword, "elm");
        click(screen, R.id.idbtCheckPassword);
        assertEquals("Complete!", text(screen, R.id.idtvMessage));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.idetPassword).getVisibility());
        // After the match, the legs, registrations and timeslips appear under the target event
        // with the same ids as in the source.
        assertEquals("1,2", TestData.ids("Events/Guarded Trial/Legs"));
        assertEquals("1,2", TestData.ids("Events/Guarded Trial/Registrations"));
        assertEquals("1-1,2-2", TestData.ids("Events/Guarded Trial/Timeslips"));

        // An empty pw imports straight away, with no prompt.
        put("Events/Open Trial", "pw", "");
        importCsv(renamed(export(EVENT), "Open Trial"));
        assertEquals("1,2", TestData.ids("Events/Open Trial/Legs"));
    }

    @Test
    public void importIntoAnEventWithoutAPasswordFieldAsksForOne() throws Exception {
        // An existing event document with no pw field at all still shows the prompt and writes no
        // legs.
        put("Events/Bare Trial", "ncp", 2L);
        Activity screen = importCsv(renamed(export(EVENT), "Bare Trial"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.idetPassword).getVisibility());
        assertEquals("", TestData.ids("Events/Bare Trial/Legs"));
    }
}

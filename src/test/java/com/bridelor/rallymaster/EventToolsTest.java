/*
 * Tests three advanced_menu tools against one event. The timestamp converter renders epoch
 * milliseconds as a time and date in the default time zone. The short-TA list groups leg-car slip
 * ids by TA on each refresh. The broadcast message editor works over the EBM/1 document. open()
 * starts advanced_menu, presses a button and returns the screen it launched.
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

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

/** Timestamp converter, short TAs and broadcast message, from advanced_menu. */
@RunWith(RobolectricTestRunner.class)
public class EventToolsTest {

    private static final String EVENT = "Events/Winter Dash";
    /**
     * The JVM default time zone is kept here and restored after each test, because the converter
     * test changes it to GMT.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void writeEvent() {
        TestData.clearEvents();
        put(EVENT, "name", "Winter Dash", "pw", "secret", "ncp", 4L);
        prefs("pv_Event", "Winter Dash", "pv_RO", false);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static <T extends Activity> T open(int button, Class<T> screen) {
        ActivityController<advanced_menu> menu = start(advanced_menu.class);
        click(menu.get(), button);
        return next(menu, screen).get();
    }

    @Test
    public void converterShowsTimeAndDateOfEpochMillis() {
        // GMT makes the expected text fixed, since the output follows the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        Activity screen = open(R.id.idbtTimestampConverter, convert_ts.class);
        type(screen, R.id.idetTimestamp, "1700000000000");
        click(screen, R.id.idbtConvert);
        assertEquals("22:13:20 on 14 November 2023 \n in the GMT timezone", text(screen, R.id.idtvTOD));

        // Empty input is shown as 0, the epoch.
        type(screen, R.id.idetTimestamp, "");
        click(screen, R.id.idbtConvert);
        assertEquals("00:00:00 on 1 January 1970 \n in the GMT timezone", text(screen, R.id.idtvTOD));

        // A non-integer is also shown as the epoch, and the input field is cleared.
        type(screen, R.id.idetTimestamp, "17.5");
        click(screen, R.id.idbtConvert);
        assertEquals("00:00:00 on 1 January 1970 \n in the GMT timezone", text(screen, R.id.idtvTOD));
        assertEquals("", text(screen, R.id.idetTimestamp));
    }

    @Test
    public void shortTAsListsLegCarOfTenAndTwentySecondSlips() {
        // Only TAs of exactly 10 000 and 20 000 ms are expected in the lists, as leg-car ids; the
        // 15 000 and 0 slips appear in neither.
        put(EVENT + "/Timeslips/1-4", "leg", 1L, "car", 4L, "ta", 10000L);
        put(EVENT + "/Timeslips/2-5", "leg", 2L, "car", 5L, "ta", 20000L);
        put(EVENT + "/Timeslips/2-6", "leg", 2L, "car", 6L, "ta", 15000L);
        put(EVENT + "/Timeslips/3-7", "leg", 3L, "car", 7L, "ta", 10000L);
        put(EVENT + "/Timeslips/4-8", "leg", 4L, "car", 8L, "ta", 0L);
        Activity screen = open(R.id.idbtutil_short_TA, util_show_short_tas.class);
        assertEquals("Winter Dash", text(screen, R.id.idtvEvent));
        assertEquals("Press \"Refresh\" to update.", text(screen, R.id.idtvMessage));

        // Two refreshes must give the same text, so each refresh replaces the lists rather than
        // appending to them.
        for (int refresh = 0; refresh < 2; refresh++) {
            click(screen, R.id.idbtRefresh);
            assertEquals(" 1-4,  3-7, ", text(screen, R.id.idtv10ta));
            assertEquals(" 2-5, ", text(screen, R.id.idtv20ta));
            assertEquals("3 timeslips read", text(screen, R.id.idtvMessage));
        }
    }

    @Test
    public void shortTAsRefreshWithNoEventChosenListsNothing() {
        // With no event chosen, refresh leaves the list empty and the first prompt in place.
        prefs("pv_Event", "");
        Activity screen = start(util_show_short_tas.class).get();
        click(screen, R.id.idbtRefresh);
        assertEquals("", text(screen, R.id.idtv10ta));
        assertEquals("Press \"Refresh\" to update.", text(screen, R.id.idtvMessage));
    }

    @Test
    public void broadcastMessageShowsSavesAndClearsTheStoredMessage() {
        put(EVENT + "/EBM/1", "ebm", "Road closed at CP 3");
        Activity screen = open(R.id.idbtBroadcastMessage, broadcast_message.class);
        assertEquals("Winter Dash", text(screen, R.id.idtvEvent));
        assertEquals("Road closed at CP 3", text(screen, R.id.idetMessage));

        type(screen, R.id.idetMessage, "Start delayed 10 minutes");
        // Save writes the field to EBM/1 and keeps the screen open; Clear then writes an empty
        // message and finishes the screen.
        click(screen, R.id.saveButton);
        assertEquals("Message update succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals("Start delayed 10 minutes", read(EVENT + "/EBM/1", EBM.class).getebm());
        assertFalse(screen.isFinishing());

        click(screen, R.id.clearButton);
        assertEquals("Message cleared", ShadowToast.getTextOfLatestToast());
        assertEquals("", read(EVENT + "/EBM/1", EBM.class).getebm());
        assertTrue(screen.isFinishing());
    }
}

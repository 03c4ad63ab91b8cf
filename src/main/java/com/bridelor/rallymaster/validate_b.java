/*
 * Checks a rally event's configuration stored in Firestore and shares a plain-text validity report
 * for it. On each resume it restores the event name from shared preferences and starts two
 * asynchronous reads, one for the event document and one for its Legs collection. Their callbacks
 * fill event fields and per-checkpoint arrays indexed by leg number. Pressing Report writes the
 * log file under the app's files directory, checking event settings and then each checkpoint,
 * tallying errors and warnings, and passes it to a send intent through a FileProvider URI before
 * closing. The time helpers share the TODcal1, TODcal2 and Incal calendars, and formatting a time
 * of day also records its hour in latest_CZT_hour, which the CZT checks read right after.
 */
package com.bridelor.rallymaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * All working state lives in instance fields that the Firestore callbacks fill and createlogs
 * reads; nothing is passed between them as arguments.
 */
public class validate_b extends AppCompatActivity {

    private Button btReport, btCancel;
    /**
     * Incal is created in create_log_file_name and used by formatTODhhmmsst and formatTODfull, so
     * it stays null until a log file name has been built; GMTcal is set up in onCreate for elapsed
     * times.
     */
    Calendar Incal, GMTcal;
    private TextView tvEvent, tvNumCP, tvCPsRead;


    // These variables hold the current configuration values of the event
    private String pv_Event = new String();
    private String pv_Event_filename = new String();
    /**
     * Saved in onPause and restored in onResume; nothing else in this activity reads it.
     */
    private Integer pv_CPNumber;
    int CPsRead = 0;                        // This is the number of checkpoints read/in the list
    /**
     * Set from System.currentTimeMillis each time a file name is built.
     */
    private long filenametimestamp = 0;    // Used for naming the logfile
    /**
     * pv_Ncp is the event's checkpoint count, compared with CPsRead in the report; pv_Ncars is
     * checked against MAXCARS.
     */
    long pv_Ncp, pv_Ncars;
    /**
     * The per-checkpoint arrays are sized MAXCHECKPOINTS + 1 in onCreate so leg number n uses
     * index n directly; index 0 can hold a leg 0, while the report reads from index 1.
     */
    private int[] cp_control_types;
    private long[] cp_idealtimes;
    private long[] cp_cztimes;
    private long[] open_times;
    private long[] close_times;
    private String[] critiques;
    private boolean[] cp_dscps;
    /**
     * Degrees, used only when the matching cp_dscps flag is set.
     */
    private double[] cp_bearings;
    private Location[] cp_locations;
    /**
     * -1 means use the event-wide max_score, 0 means zero, and any other value is that
     * checkpoint's own maximum, as the report prints it.
     */
    private int[] cp_max_scores;
    /**
     * Result buffer for Location.distanceBetween; element 0 receives the distance in meters.
     */
    private float[] farray;
    int highest_CZT_hour = 0;   // Used to check if subsequent CZTs are in 24-hour format
    /**
     * Set as a side effect by formatTODhhmmsst and formatTODfull to the hour of the last nonzero
     * time they formatted.
     */
    int latest_CZT_hour;
    /**
     * Holds the latest CZT already moved onto today's date, so sequence checks compare times of
     * day only.
     */
    long highest_CZT_TOD = 0;   // Used to check for CZT out of sequence
    private String email_address;
    public final static String PREFS_NAME = "BridelorPreferences";
    String new_logfilename;
    File logDirPath, logFile;
    File fileDir;
    boolean pv_10Hz;
    /**
     * Any nonzero value makes the report add a warning.
     */
    long precheck_offset = 0;
    /**
     * Time allowances in milliseconds; a max_TA of 0 is reported as a warning.
     */
    long max_TA, min_TA;
    /**
     * TA_increments is compared only with HALVES; any other value, QUARTERS included, prints the
     * second increment list.
     */
    int TA_increments, HALVES=0, QUARTERS=1;
    int error_count = 0;
    int warning_count = 0;
    int max_score;
    /**
     * Set when a leg document has the id "0" or a leg value of 0.
     */
    boolean CP_zero_found = false;
    /**
     * True after a Timed From Previous CP leg and cleared by any start or restart leg, so a later
     * Timed From Previous Start leg in the same section is flagged as an error.
     */
    boolean TFPCP_found = false;
    boolean great_race = false;

    /**
     * Control-type codes matched against each leg's control_type. DO_NOT_SCORE and TIME_CHECK
     * share 0, and PASSED and FLYING_START share 4, so each pair is treated alike everywhere
     * below.
     */
    public int DO_NOT_SCORE = 0;
    public int TIME_CHECK = 0;
    public int TIMED_FROM_PREV_CP = 1;
    public int TIMED_FROM_PREV_START = 2;
    public int CZT = 3;
    public int PASSED = 4;
    public int FLYING_START = 4;
    public int FLYING_START_TRUNCATE = 5;
    public int FLYING_START_NEXT_MINUTE = 6;
    public int ON_COURSE = 7;
    public int OFF_COURSE = 8;
    public int FLYING_START_NEAREST_MINUTE = 9;

    /**
     * Scratch calendars in the device's default zone, shared by makeTODtoday, makeCloseTODtoday
     * and the get_ helpers; each call overwrites them, so a result must be taken before the next
     * call.
     */
    private Calendar TODcal1;
    private Calendar TODcal2;


    /**
     * Builds the UI, calendars and arrays only; data is loaded in onResume, which always follows
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fileDir = getFilesDir();

        setContentView(R.layout.validate_b);
        setTitle("Validate Event: ");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // A VmPolicy built with no detections is installed, which turns off VM-level StrictMode
        // checks for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        TODcal1 = Calendar.getInstance();
        TODcal2 = Calendar.getInstance();
        TimeZone tz;
        // GMT keeps elapsed durations from picking up the local zone offset when read back as
        // hours, minutes and seconds.
        tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);

        btReport = (Button) findViewById(R.id.idbtReport);
        btReport.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btCancel = (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvNumCP = (TextView) findViewById(R.id.idtvNumCP);
        tvCPsRead = (TextView) findViewById(R.id.idtvCPsRead);

        // Setup the listeners for the buttons:

        btReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                report();
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without writing or sending a report.
                validate_b.this.finish();
            }
        });

        // Setup the arrays to read the checkpoint data.

        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_idealtimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_cztimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_locations = new Location[rallymaster_constants.MAXCHECKPOINTS + 1];
        open_times = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        close_times = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        critiques = new String[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_dscps = new boolean[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_bearings = new double[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_max_scores = new int[rallymaster_constants.MAXCHECKPOINTS + 1];
        // Three floats because distanceBetween may also write the initial and final bearings after
        // the distance.
        farray = new float[3];


    }      // Here is the end of "oncreate"

    @Override
    public void onPause() {
        super.onPause();

        // onResume always runs before onPause, so pv_CPNumber has been restored by the time it is
        // saved here.
        save_state();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first start and on every return, so the event data is read again each time the
        // activity comes to the front.
        restore_state();
    }

    private void save_state() {
        // We need an Editor object to make preference changes.
        // All objects are from android.context.Context

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("pv_CPNumber", pv_CPNumber);
        // commit writes synchronously, so the value is stored before onPause returns.
        editor.commit();
    }

    private void restore_state() {

        // Restore the preferences:

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The event name is the Firestore document id used by read_database; "DefaultString" is
        // used when no event was saved.
        pv_Event = settings.getString("pv_Event", "DefaultString");
        pv_CPNumber = settings.getInt("pv_CPNumber", 0);

        tvEvent.setText(pv_Event);

        // Must follow setting pv_Event, since both queries use it as the document id.
        read_database();

    }

    private void read_database() {

        // Here we read the configuration information of the event

        int i;
        // Slots that no document fills keep a Location at 0,0 instead of null, which the report
        // then flags as a zero latitude/longitude error.
        for (i = 1; i < rallymaster_constants.MAXCHECKPOINTS + 1; i++) {
            cp_locations[i] = new Location("GPSPROVIDER");
        }

        // Read the event document

        FirebaseFirestore eventdoc_db = FirebaseFirestore.getInstance();

        // Asynchronous: onSuccess runs later on the main thread, so the event fields keep their
        // previous values until then, and a report made sooner uses those.
        eventdoc_db.collection("Events").document(pv_Event)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Event event = documentSnapshot.toObject(Event.class);
                        // Fields are copied only when the document exists; otherwise they keep
                        // their earlier values or defaults.
                        if (documentSnapshot.exists()) {
                            pv_Ncp = event.getncp();
                            pv_Ncars = event.getncars();
                            // Narrowed to int; the report prints it for any checkpoint whose own
                            // maximum is -1.
                            max_score = (int) event.getMax_score();
                            tvNumCP.setText(String.format("%d", event.getncp()));
                            pv_10Hz = event.getten_hertz();
                            precheck_offset = event.getprecheck_offset();
                            email_address = event.getscorer_email();
                            max_TA = event.getmax_ta();
                            min_TA = event.getmin_ta();
                            TA_increments = event.getta_increments();
                            great_race = event.getgreat_race();
                        }
                    }
                });

        // Read checkpoint documents, counting them afresh on every resume

        CPsRead = 0;
        // A second read independent of the first, so the two callbacks may finish in either order;
        // neither uses fields the other sets.
        eventdoc_db.collection("Events").document(pv_Event).collection("Legs")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // A failed query leaves CPsRead at 0 and the arrays as they were.
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot legSnapshot : task.getResult()) {
                                Checkpoint cp = legSnapshot.toObject(Checkpoint.class);
                                if (legSnapshot.exists()) {
                                    // Either a document id of "0" or a leg value of 0 marks a
                                    // checkpoint 0, which the report treats as an error.
                                    if (legSnapshot.getId().equals("0")) {
                                        CP_zero_found = true;
                                    }
                                    if (cp.getleg() == 0.0) {
                                        CP_zero_found=true;
                                    }
                                    // The leg number doubles as the array index, and any
                                    // fractional part is truncated. A leg outside the arrays is
                                    // left out of the read and the count.
                                    int cpnumber = (int) cp.getleg();
                                    // Two legs that truncate to the same index both count toward
                                    // CPsRead, and the later document's values replace the earlier
                                    // one's.
                                    if (cpnumber < 0 || cpnumber > rallymaster_constants.MAXCHECKPOINTS) {
                                        continue;
                                    }
                                    CPsRead++;
                                    // The on-screen count updates with each document read.
                                    tvCPsRead.setText(String.format("%d", CPsRead));
                                    cp_control_types[cpnumber] = cp.getcontrol_type();
                                    cp_idealtimes[cpnumber] = cp.getideal();
                                    // The CZT is moved onto today's date so comparisons with open
                                    // and close times, also moved onto today, depend only on hour,
                                    // minute and second.
                                    cp_cztimes[cpnumber] = makeTODtoday(cp.gettod());
                                    cp_locations[cpnumber] = new Location("GPSPROVIDER");
                                    cp_locations[cpnumber].setLatitude(cp.getlat());
                                    cp_locations[cpnumber].setLongitude(cp.getlongitude());
                                    open_times[cpnumber] = cp.getopen_time();
                                    close_times[cpnumber] = cp.getclose_time();
                                    critiques[cpnumber] = cp.getCritique();
                                    cp_dscps[cpnumber] = cp.getdscp();
                                    cp_bearings[cpnumber] = cp.getbearing();
                                    cp_max_scores[cpnumber] = cp.getcp_max_score();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Writes the report, then sends it; createlogs must run first because it sets logFile, which
     * getUriForFile needs.
     */
    private void report() {
        // We will create a logfile
        createlogs(this);
        // Now send
        Uri new_uri = FileProvider.getUriForFile(this, "com.bridelor.rallymaster.fileprovider", logFile);
        send_logs_And_11(new_uri);
        // The activity closes right after starting the send intent; the log file stays on disk.
        finish();
    }

    /**
     * Reads every field the Firestore callbacks filled; values not yet delivered print as their
     * defaults.
     */
    private void createlogs(Context context) {
        // Creates a logfile with the validity report of the event settings and
        // of every checkpoint read.


        int i, j;      // Outer and inner loops

        // The name carries the time to the second, so two reports made in the same second share a
        // name and the later FileWriter overwrites the earlier file.
        new_logfilename = create_log_file_name();


        // We want to write the log files to internal memory.
        logDirPath = new File(getFilesDir(),"logs");
        logDirPath.mkdirs();
        logFile = new File(logDirPath, new_logfilename);
        // If the directory cannot be written, only a log line is recorded and no report text is
        // produced.
        if (logDirPath.canWrite()) {
            try {
                FileWriter outputFile = new FileWriter(logFile);
                PrintWriter writer = new PrintWriter(outputFile);

                writer.format("Event name: %s\n", pv_Event);

                writer.format("  The maximum score on each leg is %d.\n", max_score);

                writer.format("  The event has %d checkpoints.\n", pv_Ncp);
                writer.format("  %d checkpoint documents were read.\n\n", CPsRead);

                // Any difference, including documents skipped for an out-of-range leg number, is
                // an error.
                if (pv_Ncp == CPsRead) {
                    writer.format("   The event setting for number of checkpoints matches the number of checkpoints read. \n\n");
                }  else {
                    writer.format("   ERROR: The event setting for number of checkpoints does not match the number of checkpoints read. \n\n");
                    error_count++;
                }

                if (!pv_10Hz) {
                    writer.format("   The event is timed to the second \n\n");
                } else {
                    writer.format("   Arrival times are reported to the 0.1 second. \n");
                    writer.format("   Scoring is done to the 0.1 second. \n\n");
                }

                if (precheck_offset == 0) {
                    writer.format("   There is no precheck offset \n\n");
                } else {
                    writer.format("   WARNING:  Precheck offset is not 0! \n");
                    warning_count++;
                    writer.format(String.format("   Precheck offset is %d.", precheck_offset));
                    writer.format("   Set to 0 before contestants run the event. \n\n");
                }


                if (TA_increments == HALVES) {
                    writer.format("   Time allowance increments are 0:10, 0:20, 0:30, 1:30, 2:30, ... \n");
                } else {
                    writer.format("   Time allowance increments are 0:15, 0:30, 0:45, 1:15, 1:45, ... \n");
                }
                writer.format("   The minimum time allowance is ");
                // Example: a min_TA of 90000 ms prints as 1 minutes 30 seconds, since 90000 /
                // 60000 = 1 and the GMT second field is 30.
                writer.format(String.format("%d minutes %d seconds.\n\n", get_TA_minute(min_TA), get_TA_second(min_TA)));


                if (max_TA == 0) {
                    writer.format("   WARNING:  The maximum time allowance is zero, effectively none.\n\n");
                    writer.format("             Please verify this your intention.\n\n");
                    warning_count++;
                } else {
                    writer.format("   The maximum time allowance is ");
                    writer.format(String.format("%d minutes %d seconds.\n\n", get_TA_minute(max_TA), get_TA_second(max_TA)));
                }

                // Checked after the count comparison, so an oversized setting can add two errors.
                if (pv_Ncp > rallymaster_constants.MAXCHECKPOINTS) {
                    writer.format("   ERROR: The event setting for number of checkpoints is greater than the maximum allowed.\n\n");
                    error_count++;
                }

                if (CP_zero_found) {
                    writer.format("   ERROR: CP number 0 found. This is not allowed.  Delete CP 0 by going to Advanced Menu -> Delete Leg. \n\n");
                    error_count++;
                }
                writer.format("   The maximum number of cars is " + pv_Ncars + "\n\n");
                if (pv_Ncars > rallymaster_constants.MAXCARS) {
                    writer.format("   ERROR: The event setting for number of cars is greater than the maximum allowed. \n\n");
                    error_count++;
                }
                if (great_race) {
                    writer.format("   The event is conducted in the Great Race format.\n \n\n");
                } else {
                    writer.format("   The event is not conducted in the Great Race format.\n \n\n");
                }


                // The report covers legs numbered 1 to CPsRead; a leg numbered above CPsRead is
                // not shown, and an unfilled index in that range shows default values.
                for (i = 1; i <= CPsRead; i++) {


                    writer.format("Checkpoint " + String.format("%d:\n", i));

                    // Code 0 is also DO_NOT_SCORE, so such legs are described as time checks.
                    if (cp_control_types[i] == TIME_CHECK) {
                        writer.format("  Checkpoint is a time check.\n");
                        writer.format("  Cars are timed as they pass.\n");
                        writer.format("  All competitors receive a score of 0 at this checkpoint.\n");
                    }

                    // PASSED shares code 4, so passed checkpoints are described as flying starts.
                    // Every start or restart type clears TFPCP_found, beginning a new section.
                    if (cp_control_types[i] == FLYING_START) {
                        TFPCP_found = false;
                        writer.format("  Checkpoint is a flying start checkpoint.\n");
                        writer.format("  Cars are timed as they pass.\n");
                        writer.format("  All competitors receive a score of 0 at this checkpoint.\n");
                    }
                    if (cp_control_types[i] == FLYING_START_TRUNCATE) {
                        TFPCP_found = false;
                        writer.format("  Checkpoint is a flying start checkpoint.\n");
                        writer.format("  Cars are timed as they pass.\n");
                        writer.format("  The in time is truncated to the previous 00:30 time of day.\n");
                        writer.format("  All competitors receive a score of 0 at this checkpoint.\n");
                    }
                    if (cp_control_types[i] == FLYING_START_NEXT_MINUTE) {
                        TFPCP_found = false;
                        writer.format("  Checkpoint is a flying start checkpoint.\n");
                        writer.format("  Cars are timed as they pass.\n");
                        writer.format("  The in time is the top of the next minute.\n");
                        writer.format("  All competitors receive a score of 0 at this checkpoint.\n");
                    }
                    if (cp_control_types[i] == FLYING_START_NEAREST_MINUTE) {
                        TFPCP_found = false;
                        writer.format("  Checkpoint is an experimental flying restart nearest minutes checkpoint.\n");
                        writer.format("  Cars are assigned a time as they leave the checkpoint.\n");
                        writer.format("  All competitors receive a score of 0 at this checkpoint.\n");
                    }
                    if (cp_control_types[i] == ON_COURSE) {
                        writer.format("  Checkpoint is an On Course checkpoint.\n");
                        writer.format("  Cars are timed as they pass.\n");
                        // A nonzero value other than -1 is the checkpoint's own maximum; -1 defers
                        // to the event's max_score.
                        if (cp_max_scores[i] != 0 && cp_max_scores[i] != -1) {
                            writer.format("  The maximum score at this checkpoint is " + cp_max_scores[i] + ".\n");
                        }
                        if (cp_max_scores[i] == -1) {
                            writer.format("  The maximum score at this checkpoint is " + max_score + ".\n");
                        }
                        if (cp_max_scores[i] == 0) {
                            writer.format("  The maximum score at this checkpoint is 0.\n");
                        }
                        writer.format("\n");
                    }
                    if (cp_control_types[i] == OFF_COURSE) {
                        writer.format("  Checkpoint is an Off Course checkpoint.\n");
                        writer.format("  Cars are timed as they pass.\n");
                        if (cp_max_scores[i] != 0 && cp_max_scores[i] != -1) {
                            writer.format("  The maximum score at this checkpoint is " + cp_max_scores[i] + ".\n");
                        }
                        if (cp_max_scores[i] == -1) {
                            writer.format("  The maximum score at this checkpoint is " + max_score + ".\n");
                        }
                        if (cp_max_scores[i] == 0) {
                            writer.format("  The maximum score at this checkpoint is 0.\n");
                        }
                        writer.format("\n");
                    }





                    if (cp_control_types[i] == CZT) {
                        TFPCP_found = false;
                        writer.format("  Checkpoint is a time-of-day restart checkpoint.\n");
                        // formatTODhhmmsst also sets latest_CZT_hour from this CZT, which the two
                        // hour checks below read; calling it after them would test the previous
                        // time's hour.
                        writer.format("  Cars are due here at " + formatTODhhmmsst(cp_cztimes[i]) + " plus their car number in minutes.\n");
                        writer.format("  All competitors receive a score of 0 at this checkpoint.\n");
                        // Example: a CZT at 02:00 sets latest_CZT_hour to 2, which is under 6, so
                        // it is flagged as possibly not in 24-hour form.
                        if (latest_CZT_hour < 6) {
                            writer.format("  WARNING: CZT time may not be in 24-hour format!\n");
                            writer.format("         (Hour is less than 6).\n");
                            warning_count++;
                        }
                        // highest_CZT_hour only grows; an hour of 13 after 15 warns and leaves 15
                        // as the highest.
                        if (latest_CZT_hour < highest_CZT_hour) {
                            writer.format("  WARNING: Hour from this CZT is lower than the highest CZT seen!\n");
                            writer.format("           (This hour: " + latest_CZT_hour + ", highest hour: " + highest_CZT_hour + "\n");
                            warning_count++;
                        } else {
                            highest_CZT_hour = latest_CZT_hour;
                        }
                        // Equal times pass and become the new highest; only a strictly earlier CZT
                        // is an error.
                        if (cp_cztimes[i] < highest_CZT_TOD) {
                            writer.format("  ERROR: CZT earlier than a previous CZT!\n");
                            error_count++;
                        } else {
                            highest_CZT_TOD = cp_cztimes[i];
                        }
                        // Applies only when an open time is set; both sides are placed on today's
                        // date before comparing.
                        if ( (open_times[i] !=0) && (makeTODtoday(cp_cztimes[i]) < makeTODtoday(open_times[i]))) {
                            writer.format("  ERROR: CZT earlier than open time!\n");
                            error_count++;
                        }
                        // makeCloseTODtoday turns a midnight close into 23:59:59, so a 23:30 CZT
                        // is not flagged against it.
                        if (close_times[i] != 0 && (makeTODtoday(cp_cztimes[i]) > makeCloseTODtoday(close_times[i]))) {
                            writer.format("  ERROR: CZT later than close time!\n");
                            error_count++;
                        }
                    }

                    if (cp_control_types[i] == TIMED_FROM_PREV_CP) {
                        TFPCP_found = true;
                        writer.format("  Cars are timed and scored here.\n");
                        writer.format("  They are timed from when they pass the previous checkpoint.\n");
                        writer.format("\n");
                        // timed_from_where only reads control types, so both calls for this leg
                        // return the same value.
                        writer.format("  Cars are timed from checkpoint %d.\n", timed_from_where(i));
                        if (timed_from_where(i) ==0) {
                            writer.format("  ERROR: Illogical that timed-from checkpoint is 0!\n");
                            error_count++;
                        }
                        // An ideal time of 0 only warns, and the time is still printed.
                        if (cp_idealtimes[i] == 0) {
                            writer.format("  WARNING: Ideal leg time to this checkpoint is 0!\n");
                            warning_count++;
                        }
                        // Ideal times are elapsed milliseconds, so they go through the GMT
                        // formatter.
                        writer.format("  The ideal time to this checkpoint is " + formatElapsedhhmmsst(cp_idealtimes[i]) + ".\n");
                    }
                    if (cp_control_types[i] == TIMED_FROM_PREV_START) {
                        writer.format("  Cars are timed and scored here.\n");
                        writer.format("  They are timed from the previous time-of-day restart or flying start.\n");
                        writer.format("\n");
                        writer.format("  Cars are timed from checkpoint %d.\n", timed_from_where(i));
                        if (timed_from_where(i)==0) {
                            writer.format("  ERROR: Illogical that timed-from checkpoint is 0!.\n");
                            error_count++;
                        }
                        if (cp_idealtimes[i] == 0) {
                            writer.format("  WARNING: Ideal leg time to this checkpoint is 0!\n");
                            warning_count++;
                        }
                        // Example: legs CZT, Timed From Previous CP, Timed From Previous Start in
                        // that order set TFPCP_found at the second and raise this error at the
                        // third.
                        if (TFPCP_found) {
                            writer.format("  ERROR: A CP of type Timed from Previous CP\n");
                            writer.format("         was found in same section before a CP of type \n");
                            writer.format("         Timed from Previous Restart!\n");
                            writer.format("         Time Allowance will be set to 0 prematurely!\n");
                            error_count++;
                        }
                        writer.format("  The ideal time to this checkpoint is " + formatElapsedhhmmsst(cp_idealtimes[i]) + ".\n");
                    }
                    writer.format("\n");
                    writer.format("  Location (lat/long) is " + String.format(" %11.6f", cp_locations[i].getLatitude()) + " " + String.format("%11.6f\n", cp_locations[i].getLongitude()));
                    // A coordinate of exactly 0 on either axis counts, which also catches slots no
                    // document filled.
                    if (cp_locations[i].getLatitude() == 0 || cp_locations[i].getLongitude() == 0) {
                        writer.format("  ERROR: LATITUDE AND/OR LONGITUDE IS 0!\n");
                        error_count++;
                    }

                    if (open_times[i] == 0) {
                        writer.format("   No open time set.\n");
                    } else {
                        writer.format("   Checkpoint open time is " + formatTODhhmmsst(open_times[i]) + "\n");
                    }

                    if (close_times[i] == 0) {
                        writer.format("   No close time set.\n");
                    } else {
                        writer.format("   Checkpoint close time is " + formatTODhhmmsst(close_times[i]) + "\n\n");
                        // get_hour and get_minute read the device's zone and ignore seconds, so
                        // any close time in the first minute after midnight is an error.
                        if (get_hour(close_times[i]) == 0 && get_minute(close_times[i]) == 0) {
                            writer.format("  ERROR: Checkpoint close time can not be midnight!\n");
                            error_count++;
                        }
                    }
                    // Both sides go through makeTODtoday, so a midnight close becomes 00:00 today
                    // and any set open time is at or after it, adding this error as well.
                    if (open_times[i] != 0 && close_times[i] != 0 && makeTODtoday(open_times[i]) >= makeTODtoday(close_times[i])) {
                        writer.format("  ERROR: Open time must be before close time!\n");
                        error_count++;
                    }

                    // A null critique prints as the text "null".
                    writer.format("   Critique message is: %s", critiques[i]);
                    writer.format("\n");
                    if (cp_dscps[i]) {
                        writer.format("   Checkpoint is sensitive to the direction in which it is passed.\n");
                        writer.format("   CP detected only when the direction of travel is " + cp_bearings[i] + " +/- 45 degrees.\n");
                    } else {
                        writer.format("   Checkpoint is not sensitive to the direction in which it is passed.\n");
                    }
                    // Every ordered pair is checked, so two checkpoints 60 m apart give two
                    // warnings, one as CP i to CP j and one as CP j to CP i, each counted.
                    for (j=1; j<=CPsRead; j++) {
                        Location.distanceBetween(cp_locations[i].getLatitude(), cp_locations[i].getLongitude(), cp_locations[j].getLatitude(), cp_locations[j].getLongitude(), farray);
                        float distance=farray[0];
                        // i != j skips a checkpoint's zero distance to itself.
                        if (distance <= 100f && i!=j) {
                            String distanceText = String.format("%3.1f", distance);
                            warning_count++;
                            writer.format("   Warning: Distance between CP "+ i +" and CP "+ j +" is "+ distanceText +" meters.\n");
                        }

                    }
                writer.format("\n");
                writer.format("\n");
                }
                writer.format("End of report.\n");
                // The totals include every warning above, with distance warnings counted once per
                // ordered pair.
                writer.format(String.format("   %d warnings.\n", warning_count));
                writer.format(String.format("   %d errors.\n\n", error_count));
                // Closing the PrintWriter flushes and closes the underlying FileWriter too.
                writer.close();

            } catch (IOException e) {
                // An I/O failure leaves whatever was written so far, and report still goes on to
                // send the file.
                e.printStackTrace();
            }

        } else {
            Log.v("Sendlogs", "Can not write");
        }
    }

    /**
     * Builds the same kind of share intent as send_logs_And_11, adding a line of body text.
     */
    private void sendlogs() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Rally validity report ", pv_Event));
        intent.putExtra(Intent.EXTRA_TEXT, String.format("%s Report: \n\n", pv_Event));
        Uri new_uri = FileProvider.getUriForFile(this, "com.bridelor.rallymaster.fileprovider", logFile);
        Uri final_uri = FileProvider.getUriForFile(this, "com.bridelor.rallymaster.fileprovider", logFile);
        intent.putExtra(Intent.EXTRA_STREAM, new_uri);
        startActivity(intent);
    }


    /**
     * Starts a plain-text ACTION_SEND addressed to the event's scorer email with the report
     * attached as a content URI; email_address stays null if the event document never loaded.
     */
    private void send_logs_And_11(Uri final_uri) {
        Log.e("And11", "send logs and 11");
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Validation Report: " + pv_Event);
        intent.putExtra(Intent.EXTRA_STREAM, final_uri);
        startActivity(intent);
    }

    /**
     * Walks back from the leg before this_leg toward leg 1 and returns the first leg that starts
     * this leg's timing; 0 means none was found, which the report flags. A Timed From Previous CP
     * leg also stops at an earlier Timed From Previous CP or Start leg, while any leg stops at a
     * CZT or a flying-start type; time checks and on- or off-course legs are passed over. Example:
     * types CZT, Timed From Previous CP, Timed From Previous Start at legs 1 to 3 give 1 for leg 2
     * and also 1 for leg 3, which skips leg 2.
     */
    private int timed_from_where(int this_leg) {
        int i;
        for (i = this_leg - 1; i > 0; i--) {
            if (((cp_control_types[this_leg] == TIMED_FROM_PREV_CP) &&
                    ((cp_control_types[i] == TIMED_FROM_PREV_CP) || (cp_control_types[i] == TIMED_FROM_PREV_START)))) {
                return (i);
            }
            if (cp_control_types[i] == CZT) {
                return (i);
            }
            // PASSED has the same code as FLYING_START, so plain flying starts end the search here
            // too.
            if (cp_control_types[i] == PASSED || cp_control_types[i] == FLYING_START_TRUNCATE ||
                    cp_control_types[i] == FLYING_START_NEXT_MINUTE || cp_control_types[i] == FLYING_START_NEAREST_MINUTE) {
                // Also consider the flying start itself
                return i;
            }
        }
        // No previous CZT found
        return (0);
    }


    private String create_log_file_name() {
        // Builds the name of the validity report file from the event name and the current time.
        Calendar c = Calendar.getInstance();
        // Incal is created here, so a file name must be built before any formatTODhhmmsst or
        // formatTODfull call.
        Incal = Calendar.getInstance();
        filenametimestamp = System.currentTimeMillis();
        c.setTimeInMillis(filenametimestamp);
        // Only question marks are removed; other characters in the event name pass into the file
        // name unchanged.
        pv_Event_filename = pv_Event.replace("?", "");
        // Month adds 1 because Calendar.MONTH counts from 0; the name has the form
        // event_Validity_Report_YYYY_MM_DD_HH_MM_SS.txt in the device's zone.
        return (pv_Event_filename + "_Validity_Report_" + String.format("%04d", c.get(Calendar.YEAR)) + "_" + String.format("%02d", (1 + c.get(Calendar.MONTH)))
                + "_" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "_" + String.format("%02d", c.get(Calendar.HOUR_OF_DAY))
                + "_" + String.format("%02d", c.get(Calendar.MINUTE)) + "_" + String.format("%02d", c.get(Calendar.SECOND)) + ".txt");
    }

    /**
     * Returns 0 for an empty field; text that is not an integer also returns 0 and clears the
     * field.
     */
    public int editInt(EditText text) {
        if (text.getText().toString().length() == 0) {
            return (0);
        }
        try {
            return (Integer.parseInt(text.getText().toString()));
        } catch (NumberFormatException nfe) {
            text.setText("");
            return (0);

        }
    }

    /**
     * Same as editInt for floats, except unparsable text is left in the field.
     */
    public float editFloat(EditText text) {
        if (text.getText().toString().length() == 0) {
            return (0);
        }
        try {
            return Float.parseFloat(text.getText().toString());
        } catch (NumberFormatException nfe) {
            return (0);
        }
    }

    /**
     * Reads a TextView instead of an EditText, with the same 0 fallback.
     */
    public float editFloat_tv(TextView tv1) {
        if (tv1.getText().toString().length() == 0) {
            return (0);
        }
        try {
            return Float.parseFloat(tv1.getText().toString());
        } catch (NumberFormatException nfe) {
            return (0);

        }
    }

    /**
     * Formats elapsed milliseconds through GMTcal, so no zone offset is added; example: 3723500 ms
     * gives 01:02:03.500. Only the hour-of-day field is used, so 25 hours prints as 01.
     */
    public String formatElapsedhhmmsst(long timeinmillis) {

        GMTcal.setTimeInMillis(timeinmillis);
        int hours = GMTcal.get(Calendar.HOUR_OF_DAY);
        int minutes = GMTcal.get(Calendar.MINUTE);
        int seconds = GMTcal.get(Calendar.SECOND);
        int millis = GMTcal.get(Calendar.MILLISECOND);
        int tenthsecs = (1000 * seconds + millis) / 600;

        return (String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis));
    }

    /**
     * Formats a time of day in Incal's default zone; 0 means unset and returns an empty string
     * without touching latest_CZT_hour, while any other value records its hour there.
     */
    public String formatTODhhmmsst(long timeinmillis) {
        Incal.setTimeInMillis(timeinmillis);
        int hours = Incal.get(Calendar.HOUR_OF_DAY);
        if (timeinmillis == 0) {
            return ("");
        } else {
            latest_CZT_hour = hours;
            int minutes = Incal.get(Calendar.MINUTE);
            int seconds = Incal.get(Calendar.SECOND);
            int millis = Incal.get(Calendar.MILLISECOND);
            int tenthsecs = (1000 * seconds + millis) / 600;
            return (String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis));
        }
    }
    /**
     * Like formatTODhhmmsst with month, day and year appended; the month is Calendar's zero-based
     * value.
     */
    public String formatTODfull(long timeinmillis) {
        Incal.setTimeInMillis(timeinmillis);
        int hours = Incal.get(Calendar.HOUR_OF_DAY);
        if (timeinmillis == 0) {
            return ("");
        } else {
            latest_CZT_hour = hours;
            int minutes = Incal.get(Calendar.MINUTE);
            int seconds = Incal.get(Calendar.SECOND);
            int millis = Incal.get(Calendar.MILLISECOND);
            int tenthsecs = (1000 * seconds + millis) / 600;
            return (String.format("%02d:%02d:%02d.%03d %d %d %d ", hours, minutes, seconds, millis, Incal.get(Calendar.MONTH), Incal.get(Calendar.DAY_OF_MONTH), Incal.get(Calendar.YEAR)));
        }
    }


    public long makeCloseTODtoday(long timeinmillis) {
        // Moves the close time of day onto today; a midnight close time becomes 23:59:59 today.
        TODcal1.setTimeInMillis(System.currentTimeMillis());
        TODcal2.setTimeInMillis(timeinmillis);
        TODcal1.set(Calendar.HOUR_OF_DAY, TODcal2.get(Calendar.HOUR_OF_DAY));
        TODcal1.set(Calendar.MINUTE, TODcal2.get(Calendar.MINUTE));
        TODcal1.set(Calendar.SECOND, TODcal2.get(Calendar.SECOND));
        TODcal1.set(Calendar.MILLISECOND, 0);
        // Example: a close time stored as 00:00:00 becomes today at 23:59:59 rather than today at
        // 00:00:00, so it falls after every other time of day today.
        if (TODcal2.get(Calendar.HOUR_OF_DAY) == 0 && TODcal2.get(Calendar.MINUTE) == 0 &&
                TODcal2.get(Calendar.SECOND) == 0) {
            // This is very close to but short of midnight
            // but effectively, it is midnight
            TODcal1.set(Calendar.HOUR_OF_DAY, 23);
            TODcal1.set(Calendar.MINUTE, 59);
            TODcal1.set(Calendar.SECOND, 59);
        }
        return (TODcal1.getTimeInMillis());
    }


    /**
     * Keeps the hour, minute and second of a stored time but takes today's date in the default
     * zone; example: a stored 14:30:15.250 becomes today at 14:30:15.000.
     */
    public long makeTODtoday(long timeinmillis) {
        TODcal1.setTimeInMillis(System.currentTimeMillis());
        TODcal2.setTimeInMillis(timeinmillis);
        TODcal1.set(Calendar.HOUR_OF_DAY, TODcal2.get(Calendar.HOUR_OF_DAY));
        TODcal1.set(Calendar.MINUTE, TODcal2.get(Calendar.MINUTE));
        TODcal1.set(Calendar.SECOND, TODcal2.get(Calendar.SECOND));
        // Drop the milliseconds
        TODcal1.set(Calendar.MILLISECOND, 0);
        return (TODcal1.getTimeInMillis());
    }

    /**
     * Hour in the device's zone; overwrites TODcal1.
     */
    public int get_hour(long timeinmillis) {
        TODcal1.setTimeInMillis(timeinmillis);
        return (TODcal1.get(Calendar.HOUR_OF_DAY));
    }

    public int get_minute(long timeinmillis) {
        TODcal1.setTimeInMillis(timeinmillis);
        return (TODcal1.get(Calendar.MINUTE));
    }


    /**
     * Reads TODcal1 in the device's zone, while get_TA_second uses a GMT calendar.
     */
    public int get_elapsed_minute(long timeinmillis) {
        TODcal1.setTimeInMillis(timeinmillis);
        return (TODcal1.get(Calendar.MINUTE));

    }

    public int get_elapsed_second(long timeinmillis) {
        TODcal1.setTimeInMillis(timeinmillis);
        return (TODcal1.get(Calendar.SECOND));
    }

    /**
     * Whole minutes by integer division, dropping seconds; example: 150000 ms gives 2.
     */
    public int get_TA_minute(long millis) {
        long truncated_longminutes;

        truncated_longminutes = (millis / 60000);
        if (truncated_longminutes >= 24 * 60 * 60 * 1000) {
            return (24 * 60);
        } else {
            return ((int) truncated_longminutes);
        }

    }

    /**
     * A fresh GMT calendar gives the seconds within the minute of an elapsed value without a zone
     * offset; example: 150000 ms gives 30.
     */
    public int get_TA_second(long millis) {
        // Special calendar for elapsed time
        Calendar TAcal = Calendar.getInstance();
        TimeZone tz;
        tz = TimeZone.getTimeZone("GMT");
        TAcal.setTimeZone(tz);
        TAcal.setTimeInMillis(millis);
        return (TAcal.get(Calendar.SECOND));
    }

}

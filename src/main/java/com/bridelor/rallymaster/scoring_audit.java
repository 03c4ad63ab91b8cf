/*
 * Audits a rally event's scoring data held in Firestore and shows the result per car in a table.
 * On resume it loads the event document, which builds the table rows, starts a listener on the leg
 * list and reads the registrations once. The Timeslips button then fills shared [car][leg] arrays
 * from the Timeslips and J collections. The Audit button reads those arrays to count missed
 * restart and timed legs and in-time mismatches, pairs each car with a backup car and computes
 * difference statistics. Report writes everything, as last computed, to a CSV file, offers it
 * through a send intent and closes the screen.
 */
package com.bridelor.rallymaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * All state lives in fields shared by the listeners, the audit methods and the report. Most arrays
 * are sized MAXCARS+1 or MAXCHECKPOINTS+1 so that car and leg numbers index them directly, leaving
 * index 0 unused.
 */
public class scoring_audit extends AppCompatActivity {

    // Views on screen
    private TextView
            tvEventName,
            tvNumCPs,
            tvNumTimedCPs,
            tvNumRestartCPs,
            tvNumObs,
            tvTotalDiff,
            tvAverage,
            tvStdDev;

    /**
     * Each button runs one stage, and each stage reads only what earlier stages have left in the
     * fields.
     */
    private Button btTimeslips,
                   btAudit,
                   btReport;

    /**
     * Cells of the per-car table, indexed by car number. create_tv_arrays fills them and the audit
     * methods overwrite their text; they stay null until the event document has loaded.
     */
    private TextView[] cpNumberArray,
            cpHWMArray,
            cpMissedTCPArray,
            cpMissedRestartArray,
            cpIssuesArray;

    /**
     * Only rows for cars 1..pv_Ncars are attached to this table, so it scrolls inside the
     * ScrollView below.
     */
    private TableLayout tlLegSummary;
    private TableRow[] trArray;

    private ScrollView scroll;

    /**
     * Event document id, read from and saved back to shared preferences. When it is empty,
     * onResume skips all Firestore loading and the table stays empty.
     */
    String pv_Event = "";
    /**
     * Only carried through preferences by this class, with 999 as the default when nothing is
     * stored.
     */
    private long pv_CarNumber;
    /**
     * Car count from the event document; every per-car loop runs from 1 to this value.
     */
    private int pv_Ncars;
    /**
     * Leg count from the event document; the pairing, statistics and report loops run legs
     * 1..pv_Ncp.
     */
    private long pv_Ncp;

    /**
     * Set to the current time whenever a log file name is built.
     */
    private long filenametimestamp = 0;

    /**
     * Per-car counters; each check resets its counter at the start of every car so a cell shows
     * that car's count alone.
     */
    private int missed_rs_count = 0;
    private int missed_timedcp_count = 0;
    private int issues_count = 0;
    private String email_address;
    /**
     * Loop index kept as a field and shared by the check methods and show_details; each one sets
     * it before use.
     */
    private int i = 0;
    /**
     * Counts of legs reported by the leg listener, overall and by kind, shown on screen and in the
     * report summary.
     */
    private int cp_count =0;
    private int restart_count = 0;
    private int timedCP_count = 0;

    /**
     * The leg listener is removed in onPause; the two timeslip listeners are removed when they are
     * re-created or in onDestroy.
     */
    ListenerRegistration cp_listener;
    ListenerRegistration timeslip_listener;
    ListenerRegistration jtimeslip_listener;

    /**
     * Backup car number for each car, where 0 means none has been found yet.
     */
    private int[] backup_car_array;
    /**
     * Registration details by car number. A car without a registration keeps null here, which the
     * report prints as "null".
     */
    private String[] team_names_array;
    private String[] device_array;
    private String[] version_array;

    /**
     * Control type of each leg, indexed by leg number and set by the leg listener.
     */
    private int[] cp_control_types;
    /**
     * True once a slip for [car][leg] has arrived, from the Timeslips and the J collection
     * respectively.
     */
    private boolean[][] foundCParray, jfoundCParray;

    /**
     * Integer and float scores per [car][leg]; the j-prefixed copies come from the J collection.
     */
    private int [][] scorearray, jscorearray;
    private float [][] fscorearray, jfscorearray;
    /**
     * In-time in milliseconds per [car][leg]. A 0 means no slip, and the pairing, statistics and
     * report skip such slots.
     */
    private long [][] in_time_array, jin_time_array;
    /**
     * Number of Timeslips documents added per leg, written to the report.
     */
    private int [] timeslip_count_array;

    /**
     * Highest leg number for which a car has a slip. The missed-leg checks only look at legs
     * 1..HWM, so legs after a car's last slip are never counted as missed.
     */
    private long [] HWM_array;
    /**
     * Per-car statistics of primary-minus-backup in-time differences, except cp_gt3sd_array, which
     * the statistics index by leg.
     */
    private long[] numObs_array,
                    gt1sd_array,
                    gt2sd_array,
                    gt3sd_array,
                    gt5sd_array,
                    gt10sd_array,
                    cp_gt3sd_array,
                    average_array,
                    difference_array;
    /**
     * Per-car population standard deviation of the differences about that car's own average.
     */
    private double[] stddev_array;
    /**
     * Event-wide totals across all paired cars; mean is an integer number of milliseconds.
     */
    private long number_of_observations;
    private long total_difference;
    private long mean;
    private double sd;
    /**
     * sum_of_squares is taken about the event mean, sos_1_car about a single car's average.
     */
    private long sum_of_squares;
    private long sos_1_car;

    /**
     * Name of the preferences file that holds the current event and car number.
     */
    public static final String PREFS_NAME = "BridelorPreferences";
    /**
     * GMTcal is fixed to GMT for formatting durations; Incal is created in create_log_file_name in
     * the default zone for formatting times of day.
     */
    private Calendar GMTcal, Incal;

    /**
     * Control type codes compared with each leg's control type. PASSED and FLYING_START share the
     * value 4, so a leg coded 4 is handled as FLYING_START by every check.
     */
    public int  DO_NOT_SCORE = 0,
            TIMED_FROM_PREV_CP = 1,
            TIMED_FROM_PREV_START = 2,
            CZT = 3,
            PASSED = 4,
            FLYING_START = 4,
            FLYING_START_TRUNCATE = 5,
            FLYING_START_NEXT_MINUTE = 6,
            ON_COURSE = 7,
            OFF_COURSE = 8;

    /**
     * logFile is set by createlogs and then read by report to build the shared URI.
     */
    File logFile;
    File fileDir;
    String new_logfilename;


    //---------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.scoring_audit);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // A GMT calendar lets formatElapsedhhmmsst turn a millisecond duration into hours, minutes
        // and seconds with no zone offset added.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);

        // Installs a VM policy built from a fresh builder with no detections enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Raises the music stream to its maximum; the flag value 0 shows no volume UI.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_MUSIC;    // Music
        audio.setStreamVolume(streamType, audio.getStreamMaxVolume(streamType), 0);

        // Array to hold the control types by leg (0) unused
        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS+1];
        // All [car][leg] arrays start as false or 0, so a slot no listener has written reads as no
        // slip, in-time 0 and score 0.
        foundCParray = new boolean[rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        jfoundCParray = new boolean[rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        scorearray = new int [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        fscorearray = new float [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        jscorearray = new int [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        jfscorearray = new float [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        in_time_array = new long[rallymaster_constants.MAXCARS + 1][rallymaster_constants.MAXCHECKPOINTS+1];
        jin_time_array = new long[rallymaster_constants.MAXCARS + 1][rallymaster_constants.MAXCHECKPOINTS+1];
        timeslip_count_array = new int[rallymaster_constants.MAXCHECKPOINTS+1];
        // Starts all 0, meaning no car has a backup until find_backup_devices runs.
        backup_car_array = new int [rallymaster_constants.MAXCARS+1];
        numObs_array = new long [rallymaster_constants.MAXCARS+1];
        stddev_array = new double [rallymaster_constants.MAXCARS+1];
        gt1sd_array = new long [rallymaster_constants.MAXCARS+1];
        gt2sd_array = new long [rallymaster_constants.MAXCARS+1];
        gt3sd_array = new long [rallymaster_constants.MAXCARS+1];
        gt5sd_array = new long [rallymaster_constants.MAXCARS+1];
        gt10sd_array = new long [rallymaster_constants.MAXCARS+1];
        cp_gt3sd_array = new long [rallymaster_constants.MAXCARS+1];
        average_array = new long[rallymaster_constants.MAXCARS+1];
        difference_array = new long[rallymaster_constants.MAXCARS+1];

        tvNumCPs = (TextView) findViewById(R.id.idtvNumCPs);
        tvNumTimedCPs = (TextView) findViewById(R.id.idtvTimedCPs);
        tvEventName = (TextView) findViewById(R.id.idtvEvent);
        tvNumRestartCPs = (TextView) findViewById(R.id.idtvNumRestartCPs);
        tvNumObs = (TextView) findViewById(R.id.idtvNumObs);
        tvTotalDiff = (TextView) findViewById(R.id.idtvTotalDiff);
        tvAverage = (TextView) findViewById(R.id.idtvAverage);
        tvStdDev = (TextView) findViewById(R.id.idtvStdDev);

        btTimeslips = (Button) findViewById(R.id.idbtTimeslips);
        // Tints each button background with the same multiply colour filter.
        btTimeslips.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btAudit = (Button) findViewById(R.id.idbtAudit);
        btAudit.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btReport = (Button) findViewById(R.id.idbtReport);
        btReport.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        tlLegSummary = (TableLayout) findViewById(R.id.Row2AContainer);
        scroll = (ScrollView) findViewById(R.id.Row2ScrollView);

        // Allocated here but filled only when the event document loads; the timeslip listener
        // checks for null because slips can arrive before that.
        cpNumberArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpHWMArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpMissedTCPArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpMissedRestartArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpIssuesArray = new TextView[rallymaster_constants.MAXCARS + 1];
        trArray = new TableRow[rallymaster_constants.MAXCARS + 1];

        team_names_array = new String[rallymaster_constants.MAXCARS + 1];
        device_array = new String[rallymaster_constants.MAXCARS + 1];
        version_array = new String[rallymaster_constants.MAXCARS + 1];
        HWM_array = new long[rallymaster_constants.MAXCARS + 1];

        // Recipient used by the send intent in send_logs_And_11.
        email_address = "support@rally.example";

        // Starts both timeslip listeners; pressing again removes the old listeners and starts new
        // ones.
        btTimeslips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                read_timeslips();
                read_jtimeslips();
            }
        });

        // The three checks need slips and leg types already loaded. find_backup_devices must run
        // before calculate_std_deviation_all, because the statistics pair each car with
        // backup_car_array[car].
        btAudit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                check_for_missing_restarts();
                check_for_missing_timedCPs();
                check_for_issues();
                find_backup_devices();
                calculate_std_deviation_all();

            }
        });

        // The report uses whatever the last Audit computed. Without an Audit no car has a backup,
        // so the per-car statistics table in the file is empty.
        btReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                report();

            }
        });

    }



    /**
     * Rebuilds the per-car table: one row of five cells for every car number 0..MAXCARS, but only
     * rows 1..pv_Ncars are attached. Highest CP shows HWM_array as already collected, or "-" when
     * it is 0; the other three columns show "-" until Audit fills them.
     */
    private void create_tv_arrays() {
        int c;

        // Start with a clean slate
        tlLegSummary.removeAllViews();

        // Add the in memory table
        // For each possible car ... plus there is row 0
        for (c = 0; c <= rallymaster_constants.MAXCARS; c++) {

            trArray[c] = new TableRow(this);
            trArray[c].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            // column 1, Car number
            cpNumberArray[c] = new TextView(this);
            cpNumberArray[c].setText(String.format(" %d", c));
            cpNumberArray[c].setTextSize(18);
            cpNumberArray[c].setGravity(Gravity.LEFT);
            cpNumberArray[c].setTextColor(Color.BLACK);
            cpNumberArray[c].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[c].addView(cpNumberArray[c]);

            // column 2, Highest CP
            cpHWMArray[c] = new TextView(this);
            cpHWMArray[c].setText(HWM_array[c] > 0 ? String.format("%d", HWM_array[c]) : "-");
            cpHWMArray[c].setTextSize(18);
            cpHWMArray[c].setGravity(Gravity.CENTER);
            cpHWMArray[c].setTextColor(Color.BLACK);
            cpHWMArray[c].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[c].addView(cpHWMArray[c]);

            // column 3, Missed timed CPs
            cpMissedTCPArray[c] = new TextView(this);
            cpMissedTCPArray[c].setText("-");
            cpMissedTCPArray[c].setTextSize(18);
            cpMissedTCPArray[c].setGravity(Gravity.CENTER);
            cpMissedTCPArray[c].setTextColor(Color.BLACK);
            cpMissedTCPArray[c].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[c].addView(cpMissedTCPArray[c]);

            // column 4, Missed restart CPs
            cpMissedRestartArray[c] = new TextView(this);
            cpMissedRestartArray[c].setText("-");
            cpMissedRestartArray[c].setTextSize(18);
            cpMissedRestartArray[c].setGravity(Gravity.CENTER);
            cpMissedRestartArray[c].setTextColor(Color.BLACK);
            cpMissedRestartArray[c].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[c].addView(cpMissedRestartArray[c]);

            // column 5, Issues
            cpIssuesArray[c] = new TextView(this);
            cpIssuesArray[c].setText("-");
            cpIssuesArray[c].setTextSize(18);
            cpIssuesArray[c].setGravity(Gravity.CENTER);
            cpIssuesArray[c].setTextColor(Color.BLACK);
            cpIssuesArray[c].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            // The Issues cell gets the car number as its id, the same id its row receives below.
            cpIssuesArray[c].setId(c);
            trArray[c].addView(cpIssuesArray[c]);

            // Tapping a row opens the detail dialog, which reads the car number back from the
            // row's id.
            trArray[c].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    show_details(view);

                }
            });
            // show_details uses this id as the car number, so it must equal the array index.
            trArray[c].setId(c);

            trArray[c].setVisibility(TableRow.VISIBLE);

        }

        // Add the views for the cars in the event
        for (c = 1; c <= pv_Ncars; c++) {

            // Row 0 and rows above pv_Ncars are built but never attached, so they are not shown.
            tlLegSummary.addView(trArray[c],
                    new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        }

    }


    @Override
    public void onResume() {
        // Runs on every return to the screen: it reloads the event, rebuilds the table and
        // restarts the leg listener that onPause removed.
        super.onResume();

        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_CarNumber = settings.getLong("pv_CarNumber", 999);
        pv_Event = settings.getString("pv_Event", "");
        // Names longer than 25 characters show only their first 24; a name of exactly 25
        // characters is shown whole.
        if (pv_Event.length() > 25) {
            tvEventName.setText(" " + pv_Event.substring(0, 24));
        } else {
            tvEventName.setText(" " + pv_Event);
        }

        // Read event would have the number of cps, number of cars, and associate arrays
        if (!pv_Event.equals("")) {
            read_event_document();
            final Handler handler = new Handler();

        }

        setTitle("Scoring Audit");

    }

    //---------------------------------------------------------------------------------
    // Save defaults
    @Override
    public void onPause() {

        // Only the leg listener stops while paused; the timeslip listeners keep updating the
        // arrays until they are re-created or the activity is destroyed.
        super.onPause();
        if (cp_listener != null) cp_listener.remove();
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.putString("pv_Event", pv_Event);
        // commit writes the preferences synchronously before onPause returns.
        editor.commit();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timeslip_listener != null) timeslip_listener.remove();
        if (jtimeslip_listener != null) jtimeslip_listener.remove();
    }

    //---------------------------------------------------------------------------------
    // Get key event information from Firestore
    public void read_event_document() {

        // Fetches the event document once, with no listener, so later changes to its car or leg
        // counts are seen only on the next resume.
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference dr_Event = db.collection("Events").document(pv_Event);

        dr_Event.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Event event;

                        // toObject gives null for a document that does not exist, so event is used
                        // only inside the exists check below.
                        event = documentSnapshot.toObject(Event.class);

                        if (documentSnapshot.exists()) {
                            // tvNumCPs first shows the event's leg count; read_CPs then overwrites
                            // it with the number of leg documents actually reported.
                            pv_Ncp = (int) event.getncp();
                            tvNumCPs.setText(String.format("%d", event.getncp()));
                            pv_Ncars = (int) event.getncars();

                            // The rows show each car's highest CP read so far, and the timeslip
                            // listener writes later ones into cpHWMArray.
                            create_tv_arrays();

                            // Both loads start only after the rows exist, so everything they show
                            // has cells to write into.
                            read_CPs();
                            read_registrations();

                        }
                    }
                });
    }

    //--------------------------------------------------------------------------------------------------
    void read_CPs() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference cr_CPs = db.collection("Events").document(pv_Event).collection("Legs");

        // The new listener reports every leg as added, so the counts start again from 0.
        cp_count = 0;
        restart_count = 0;
        timedCP_count = 0;
        // Only ADDED changes are handled. A leg whose type is edited or removed keeps its old type
        // and its place in the counts until read_CPs runs again.
        cp_listener = cr_CPs.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }

                for (DocumentChange dc : documentSnapshots.getDocumentChanges()) {

                    Checkpoint CP = dc.getDocument().toObject(Checkpoint.class);

                    switch (dc.getType()) {

                        case ADDED:

                            cp_count += 1;
                            tvNumCPs.setText(String.format("%d", cp_count));

                            // Stores the type by leg number, so the audit loops can look up any
                            // leg directly.
                            cp_control_types[(int) CP.getleg()] = CP.getcontrol_type();

                            // Codes 3, 4, 5 and 6 count as restart legs here and in every restart
                            // check below.
                            if (CP.getcontrol_type() == FLYING_START ||
                                    CP.getcontrol_type() == FLYING_START_TRUNCATE ||
                                    CP.getcontrol_type() == FLYING_START_NEXT_MINUTE ||
                                    CP.getcontrol_type() == CZT) {

                                restart_count += 1;
                                tvNumRestartCPs.setText(String.format("%d", restart_count));
                            }

                            // Codes 1 and 2 count as timed legs; they are the only kinds checked
                            // for missed timed CPs and in-time mismatches.
                            if (CP.getcontrol_type() == TIMED_FROM_PREV_CP ||
                                    CP.getcontrol_type() == TIMED_FROM_PREV_START) {

                                timedCP_count += 1;
                                tvNumTimedCPs.setText(String.format("%d", timedCP_count));

                            }

                            break;

                        case MODIFIED:
                            break;

                        case REMOVED:

                            break;
                    }

                }
            }
        });
    }

    //------------------------------------------------------------------------
    private void read_registrations() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference cr_registrations = db.collection("Events").document(pv_Event).collection("Registrations");

        // A one-off read, so registrations added later are not seen until the next resume.
        cr_registrations.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {

                        Registration reg;

                        // A failed read leaves the registration arrays as they were, and the
                        // report then prints "null" for those cars.
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {

                                reg = document.toObject(Registration.class);
                                if (document.exists()) {

                                    int carnum = (int) reg.getcarnumber();
                                    // Only car numbers 1..MAXCARS are stored; others are skipped.
                                    if (carnum > rallymaster_constants.MAXCARS|| carnum <= 0) {
                                    } else {

                                        if (reg.getteam() != null) {
                                            // Commas become "/" so each team name stays a single
                                            // column in the CSV report.
                                            team_names_array[carnum] = reg.getteam().replaceAll(",", "/");
                                        }

                                        // The app version is stored only together with a device
                                        // name.
                                        if (reg.getdevice() != null) {
                                            device_array[carnum] = reg.getdevice();
                                            version_array[carnum] = reg.getappVersion();
                                        }

                                    }
                                }

                            }
                        }
                    }
                });
    }

    //--------------------------------------------------------------------------------------------------
    void read_timeslips() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference cr_timeslips = db.collection("Events").document(pv_Event).collection("Timeslips");

        // The new listener reports every slip as added, so it replaces the old one and counts afresh.
        if (timeslip_listener != null) timeslip_listener.remove();
        Arrays.fill(timeslip_count_array, 0);
        // Timeslips fill the primary arrays, which every audit method and the report read.
        timeslip_listener = cr_timeslips.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }

                for (DocumentChange dc : documentSnapshots.getDocumentChanges()) {

                    Timeslip ts = dc.getDocument().toObject(Timeslip.class);

                    switch (dc.getType()) {

                        case ADDED:

                            // Slips for car numbers above MAXCARS are ignored.
                            if (ts.getcar() <= rallymaster_constants.MAXCARS) {

                                // Each added slip counts once for its leg; a second slip for the
                                // same car and leg counts again and overwrites the stored values.
                                timeslip_count_array[(int) ts.getleg()] += 1;

                                foundCParray[(int) ts.getcar()][(int) ts.getleg()] = true;
                                scorearray[(int) ts.getcar()][(int) ts.getleg()] = (int) ts.getsc();
                                fscorearray[(int) ts.getcar()][(int) ts.getleg()] = ts.getfsc();
                                in_time_array[(int) ts.getcar()][(int) ts.getleg()] = ts.getintime();
                                // Keeps the highest leg seen for this car. Example: slips for legs
                                // 3, 7 and 5 arriving in that order set HWM to 3, then 7, and it
                                // stays 7.
                                if (HWM_array[(int) ts.getcar()] < ts.getleg()) {

                                    HWM_array[(int) ts.getcar()] = ts.getleg();
                                    // Before the event document has loaded there are no rows yet;
                                    // create_tv_arrays shows HWM_array when it builds them.
                                    if (cpHWMArray[(int) ts.getcar()] != null) {
                                        cpHWMArray[(int) ts.getcar()].setText(String.format("%d", HWM_array[(int) ts.getcar()]));
                                    }

                                }

                            }

                            break;


                        case MODIFIED:
                            break;

                        case REMOVED:

                            break;
                    }

                }
            }
        });

    }

    //--------------------------------------------------------------------------------------------------
    void read_jtimeslips() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference cr_timeslips = db.collection("Events").document(pv_Event).collection("J");

        if (jtimeslip_listener != null) jtimeslip_listener.remove();
        // J slips fill only the j-prefixed arrays. They add nothing to the slip counts or HWM and
        // change no cell; only check_for_issues, show_details and the report's issue section read
        // them.
        jtimeslip_listener = cr_timeslips.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot documentSnapshots, FirebaseFirestoreException e) {

                if (e != null) {
                    return;
                }

                for (DocumentChange dc : documentSnapshots.getDocumentChanges()) {

                    Timeslip ts = dc.getDocument().toObject(Timeslip.class);

                    switch (dc.getType()) {

                        case ADDED:

                            if (ts.getcar() <= rallymaster_constants.MAXCARS) {

                                jfoundCParray[(int) ts.getcar()][(int) ts.getleg()] = true;
                                jscorearray[(int) ts.getcar()][(int) ts.getleg()] = (int) ts.getsc();
                                jfscorearray[(int) ts.getcar()][(int) ts.getleg()] = ts.getfsc();
                                jin_time_array[(int) ts.getcar()][(int) ts.getleg()] = ts.getintime();

                            }

                            break;


                        case MODIFIED:
                            break;

                        case REMOVED:

                            break;
                    }

                }
            }
        });

    }

    //--------------------------------------------------------------------------
    void check_for_missing_restarts() {

        // For each car, counts restart legs (codes 3 to 6) from leg 1 up to its highest leg that
        // have no Timeslips slip. Example: HWM 6, leg 2 FLYING_START found and leg 5 CZT missing
        // gives a cell of 1. A car with no slips keeps its earlier cell text, which is "-" after a
        // rebuild.
        i = 0;
        missed_rs_count = 0;
        for (int car = 1; car <= pv_Ncars; car++) {

            missed_rs_count = 0;
            if (HWM_array[car] > 0) {

                // Shows 0 first, so a car with slips and nothing missed reads 0 and not "-".
                cpMissedRestartArray[car].setText(String.format("%d", 0));
            }

            // The loop runs only when HWM is at least 1, so the HWM test inside it always passes.
            for (i = 1; i <= HWM_array[car]; i++) {

                if ((cp_control_types[i] == FLYING_START ||
                        cp_control_types[i] == FLYING_START_TRUNCATE ||
                        cp_control_types[i] == FLYING_START_NEXT_MINUTE ||
                        cp_control_types[i] == CZT) &&
                        !foundCParray[car][i]) {

                    if (HWM_array[car] > 0) {
                        missed_rs_count += 1;
                        cpMissedRestartArray[car].setText(String.format("%d", missed_rs_count));
                    }
                }
            }

            missed_rs_count = 0;
        }
    }

    //--------------------------------------------------------------------------
    void check_for_missing_timedCPs() {

        // Same walk as check_for_missing_restarts, but for timed legs (codes 1 and 2). Example:
        // HWM 4 with leg 2 TIMED_FROM_PREV_CP missing and leg 4 TIMED_FROM_PREV_START found gives
        // a cell of 1.
        i = 0;
        missed_timedcp_count = 0;
        for (int car = 1; car <= pv_Ncars; car++) {

            missed_timedcp_count = 0;
            if (HWM_array[car] > 0) {

                // Shows 0 first, so a car with slips and nothing missed reads 0 rather than "-".
                cpMissedTCPArray[car].setText(String.format("%d", 0));

            }

            for (i = 1; i <= HWM_array[car]; i++) {

                if ((cp_control_types[i] == TIMED_FROM_PREV_CP ||
                        cp_control_types[i] == TIMED_FROM_PREV_START) &&
                        !foundCParray[car][i]) {

                    if (HWM_array[car] > 0) {

                        missed_timedcp_count += 1;
                        cpMissedTCPArray[car].setText(String.format("%d", missed_timedcp_count));
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------
    void find_backup_devices() {

        // This pairs each car with a higher-numbered car whose in-time at some timed or
        // flying-start leg is within 500 ms. Legs are scanned in order and candidates in
        // car-number order, and the first match wins. backup_car_array is never cleared in this
        // class, so on a second Audit run a car paired earlier keeps its backup.
        int car, leg, backup;
        long differential;

        //  Go through the array matrix by car
        for (car = 1; car <= pv_Ncars; car++) {

            // Skip a car that already has a "backup car"
            // (We will only have one backup car)
            if (backup_car_array[car] != 0) continue;

            //  Go through the array matrix by leg
            for (leg = 1; leg <= pv_Ncp; leg++) {


                // If this is a timed leg or the first leg
                if (cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                        cp_control_types[leg] == TIMED_FROM_PREV_START ||
                        cp_control_types[leg] == FLYING_START) {

                    // Compare to the succeeding cars
                    for (backup = 1; backup <= rallymaster_constants.MAXCARS; backup++) {

                        // If we have already found a backup for this car, done
                        if (backup_car_array[car] != 0) break;

                        // If this is the same car, we know it is not a backup
                        if (car == backup) continue;

                        // If we have done this combination, don't do it twice
                        // We assume there is only one backup for each car
                        if (car >= backup) continue;

                        // Only the primary's in-time must be non-zero; the candidate's in-time is
                        // not checked here.
                        if (in_time_array[car][leg] == 0) continue;
                        differential = Math.abs(in_time_array[car][leg] - in_time_array[backup][leg]);

                        // The test is strict. Example: in-times 36000250 and 36000600 differ by
                        // 350 and pair, while a difference of exactly 500 does not.
                        if (differential < 500) {

                            backup_car_array[car] = backup;
                            break;
                        }
                        //  End of "go through the array matrix by car and leg"
                    }
                    //  End of the "if a timed leg"
                }

                // Go to the next leg
            }


        }

        for (car = 1; car <= pv_Ncars; car++) {
            backup = backup_car_array[car];
        }

    }

    //--------------------------------------------------------------------------
    void calculate_std_deviation_all(){

        // The per-car and per-leg totals start from 0, so each Audit click counts afresh.
        int car, leg, backup;

        // The event totals are cleared here too, so a second Audit does not add to the first.
        number_of_observations = 0;
        total_difference = 0;
        for (long[] totals : new long[][] {numObs_array, difference_array, average_array, gt1sd_array,
                gt2sd_array, gt3sd_array, gt5sd_array, gt10sd_array, cp_gt3sd_array}) {
            Arrays.fill(totals, 0);
        }

        // First pass: sums primary-minus-backup in-time differences per car and for the whole
        // event, over timed and FLYING_START legs where both cars have a slip. A car whose backup
        // is 0 is dropped by the car >= backup test.
        for (car = 1; car <= pv_Ncars; car++) {

            // Get the backup car
            // For now only one backup
            backup = backup_car_array[car];

            // Go through the array matrix by leg
            for (leg = 1; leg <= pv_Ncp; leg++) {

                if (cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                        cp_control_types[leg] == TIMED_FROM_PREV_START ||
                        cp_control_types[leg] == FLYING_START) {


                    if (in_time_array[car][leg] == 0 || in_time_array[backup][leg] == 0) continue;
                    if (car >= backup) continue;

                    number_of_observations += 1;
                    numObs_array[car] += 1;
                    total_difference += (in_time_array[car][leg] - in_time_array[backup][leg]);
                    difference_array[car] += (in_time_array[car][leg] - in_time_array[backup][leg]);
                    tvNumObs.setText(String.format("%d", number_of_observations));
                    // The on-screen average is recomputed after every observation using integer
                    // division.
                    tvAverage.setText(String.format("%d", total_difference / number_of_observations));

                }

            }

            if (backup_car_array[car] != 0 && numObs_array[car] != 0) {
                // Integer division truncates toward zero. Example: differences 30, -10 and 45 give
                // 65 / 3 = 21 ms.
                average_array[car] = difference_array[car] / numObs_array[car];
            }
        }
        if (number_of_observations != 0) {
            // With no observations at all, mean keeps the value it had before.
            mean = total_difference / number_of_observations;
        }

        sum_of_squares = 0;


        // Second pass over the same legs and filters: squared deviations about the event mean and
        // about each car's own average.
        for (car = 1; car <= pv_Ncars; car++) {
            backup = backup_car_array[car];
            sos_1_car = 0;
            for (leg = 1; leg <= pv_Ncp; leg++) {
                if (cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                        cp_control_types[leg] == TIMED_FROM_PREV_START ||
                        cp_control_types[leg] == FLYING_START) {
                    if (in_time_array[car][leg] == 0 || in_time_array[backup][leg] == 0) continue;
                    if (car >= backup) continue;
                    sum_of_squares += ((in_time_array[car][leg] - in_time_array[backup][leg] - mean) *
                            (in_time_array[car][leg] - in_time_array[backup][leg] - mean));
                    sos_1_car += ((in_time_array[car][leg] - in_time_array[backup][leg] - average_array[car]) *
                            (in_time_array[car][leg] - in_time_array[backup][leg] - average_array[car]));

                }
            }

            // Population SD per car. A car with no observations divides 0 by 0, giving NaN; every
            // later greater-than test against NaN is false, so its band counts stay 0.
            stddev_array[car] = Math.sqrt((double) sos_1_car / (double) numObs_array[car]);

        }

            // Event-wide SD about the integer mean; with no observations this is NaN and the
            // screen shows "NaN".
            sd = Math.sqrt((double) sum_of_squares / number_of_observations);
            tvStdDev.setText(String.format("%4.1f",sd));
            // Third pass: counts how many of each car's differences lie beyond 1, 2, 3, 5 and 10
            // of its SDs. Example: SD 12.0 and difference 40 counts in the 1, 2 and 3 SD bands but
            // not the 5 SD band (60).
            for (car = 1; car <= pv_Ncars; car++) {
            backup = backup_car_array[car];

            for (leg = 1; leg <= pv_Ncp; leg++) {
                if (cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                        cp_control_types[leg] == TIMED_FROM_PREV_START ||
                        cp_control_types[leg] == FLYING_START) {
                    if (in_time_array[car][leg] == 0 || in_time_array[backup][leg] == 0) continue;
                    if (car >= backup) continue;

                    if( Math.abs(in_time_array[car][leg] - in_time_array[backup][leg]) > stddev_array[car])
                        gt1sd_array[car]++;

                    if( Math.abs(in_time_array[car][leg] - in_time_array[backup][leg]) > stddev_array[car] * 2)
                        gt2sd_array[car]++;

                    if( Math.abs(in_time_array[car][leg] - in_time_array[backup][leg]) > stddev_array[car] * 3) {
                        gt3sd_array[car]++;
                        // Counts per leg across all cars; the report lists legs with a non-zero
                        // count.
                        cp_gt3sd_array[leg]++;
                    }

                    if( Math.abs(in_time_array[car][leg] - in_time_array[backup][leg]) > stddev_array[car] * 5)
                        gt5sd_array[car]++;

                    if( Math.abs(in_time_array[car][leg] - in_time_array[backup][leg]) > stddev_array[car] * 10)
                        gt10sd_array[car]++;
                }
            }
        }

    }

    //--------------------------------------------------------------------------
    void check_for_issues() {

        // For each car, compares the Timeslips in-time with the J in-time on timed legs up to its
        // HWM where a J slip exists, counting differences over 200 ms. Example: 36000000 and
        // 36000250 differ by 250 and count as one issue. When nothing is found the cell is left
        // unchanged.
        i = 0;
        issues_count = 0;
        for (int car = 1; car <= pv_Ncars; car++) {

            issues_count = 0;
            long cp_HWM = HWM_array[car];
            for (i = 1; i <= (int) HWM_array[car]; i++) {

                // Flag in times that differ by more than 200 ms
                if ((cp_control_types[i] == TIMED_FROM_PREV_CP ||
                        cp_control_types[i] == TIMED_FROM_PREV_START)
                        &&
                        (jfoundCParray[car][i]) &&

                        (Math.abs(in_time_array[car][i] - jin_time_array[car][i]) > 200)) {

                    issues_count += 1;
                    // Each mismatch is also logged with its signed delta and both raw in-times.
                    Log.e("Issue", "In time mismatch, car " + car +
                            " Leg " + i +
                            " Delta " + (in_time_array[car][i] - jin_time_array[car][i]) +
                            " " + in_time_array[car][i] +
                            " " + jin_time_array[car][i]);
                    cpIssuesArray[car].setText(String.format("%d", issues_count));

                }


            }

            issues_count = 0;
        }
    }

    //---------------------------------------
    private void report() {

        Uri logs_uri;


        // Sets logFile, which the URI below needs.
        createlogs(this);
        // Form the logfile URI
        logs_uri = FileProvider.getUriForFile(this,
                "com.bridelor.rallymaster.fileprovider",
                logFile);

        send_logs_And_11(logs_uri);

        // Closes the audit screen right after the send intent starts; onPause and onDestroy then
        // remove the listeners.
        finish();

    }

    //--------------------------------------------------------------
    private void send_logs_And_11(Uri logs_uri) {

        // Sends a plain-text message with the report attached as a stream, without a chooser.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] {email_address});
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s Audit Detail File ",pv_Event));
        i.putExtra(android.content.Intent.EXTRA_TEXT, "Audit Detail file: \n\n");
        i.putExtra(android.content.Intent.EXTRA_STREAM, logs_uri);
        startActivity(i);

    }

    //-----------------------------------------------
    private void createlogs(Context context) {

        // Writes the CSV report in sections: summary, per-car statistics, missed restart legs,
        // missed timed legs, slip counts per leg, in-time mismatches, legs beyond 3 SD, per-leg SD
        // bands and the raw paired in-times.
        int car, leg, backup;


        //
        // File stuff
        //
        new_logfilename = create_log_file_name();
        // The logs directory sits under the app's private files directory; mkdirs does nothing
        // when it already exists.
        fileDir = new File(getFilesDir(), "logs");
        fileDir.mkdirs();
        logFile = new File(fileDir, new_logfilename);

        // Open the file and write out the audit report as CSV
        if (fileDir.canWrite()) {
            try {
                FileWriter fw = new FileWriter(logFile);
                PrintWriter pw = new PrintWriter(fw);

                // Summary Section
                pw.format("Audit file detail for %s\n\n",pv_Event);
                pw.format("Statistical Analysis of primary and backup devices\n");
                // The line is built with String.format and then passed to pw.format as the format
                // string.
                pw.format(String.format("Total observations:, %d, Average:, %d, Standard Deviation:, %4.1f \n",number_of_observations, mean, sd));
                pw.format(String.format("Total CPs:, %d, # Restarts:, %d, # Timed CPs:, %d\n\n",cp_count,restart_count, timedCP_count));

                pw.format("Car, Backup Car, Observations, Average (ms), Std Dev, # > 1 SD, # > 2 SD, # > 3 SD, # > 5 SD, # > 10 SD, Primary Device, Backup Device, Team\n");

                // Only cars that have a backup get a statistics row.
                for (car = 1; car <= pv_Ncars; car++) {

                    if (backup_car_array[car] == 0)
                        continue;


                    pw.format(String.format("%d,%d,", car, backup_car_array[car]));
                    pw.format(String.format("%d,", numObs_array[car]));
                    pw.format(String.format("%d,", average_array[car]));
                    pw.format(String.format("%4.1f,", stddev_array[car]));
                    pw.format(String.format("%d,", gt1sd_array[car]));
                    pw.format(String.format("%d,", gt2sd_array[car]));
                    pw.format(String.format("%d,", gt3sd_array[car]));
                    pw.format(String.format("%d,", gt5sd_array[car]));
                    pw.format(String.format("%d,", gt10sd_array[car]));
                    pw.format("%s,", device_array[car]);
                    // Prints the backup car's device in the same row as the primary's.
                    pw.format("%s,", device_array[backup_car_array[car]]);
                    pw.format("%s\n", team_names_array[car]);


                }

                // Missing Restarts section

                pw.format("\n");
                pw.format("Missed Restart CP Report\n");

                // See if there are any
                boolean missed_restarts = false;

                for (car = 1; car <= pv_Ncars; car++) {
                    for (leg = 1; leg <= HWM_array[car]; leg++) {
                        if ((cp_control_types[leg] == FLYING_START ||
                                cp_control_types[leg] == FLYING_START_TRUNCATE ||
                                cp_control_types[leg] == FLYING_START_NEXT_MINUTE ||
                                cp_control_types[leg] == CZT) &&
                                !foundCParray[car][leg]) {

                            if (HWM_array[car] > 0) {
                                missed_restarts = true;
                            }
                        }
                    }
                }

                if (missed_restarts) {

                    // The header has no trailing newline; each car's line starts with "\n" and its
                    // missed leg numbers follow on that line, separated by spaces, e.g.
                    // "4,dev,ver,9, 3 7".
                    pw.format("Car,Device,App Version,Highest CP,Missed Restart CPs");

                    for (car = 1; car <= pv_Ncars; car++) {

                        // Ensures the car's device fields are printed once, before its first
                        // missed leg.
                        boolean print_device = true;

                        for (leg = 1; leg <= HWM_array[car]; leg++) {

                            if ((cp_control_types[leg] == FLYING_START ||
                                    cp_control_types[leg] == FLYING_START_TRUNCATE ||
                                    cp_control_types[leg] == FLYING_START_NEXT_MINUTE ||
                                    cp_control_types[leg] == CZT) &&
                                    !foundCParray[car][leg]) {

                                if (HWM_array[car] > 0) {


                                    if (print_device) {
                                        pw.format("\n%d,%s,%s,%s,", car, device_array[car], version_array[car], HWM_array[car]);
                                        print_device = false;
                                    }

                                    pw.format(String.format(" %d", leg));

                                }
                            }
                        }
                    }

                } else {
                    pw.format(",None\n");
                }

                // Missing Timed CPs section
                boolean missed_timedcp = false;
                pw.format("\n\n");
                pw.format("Missed Timed CP Report\n");

                // Same two-step layout as the restart section, using timed legs (codes 1 and 2).
                for (car = 1; car <= pv_Ncars; car++) {
                    for (leg = 1; leg <= HWM_array[car]; leg++) {
                        if ((cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                                cp_control_types[leg] == TIMED_FROM_PREV_START) &&
                                !foundCParray[car][leg]) {

                            if (HWM_array[car] > 0) {
                                missed_timedcp = true;
                            }
                        }
                    }
                }

                if (missed_timedcp) {

                    pw.format("Car,Device,App Version,Highest CP,Missed Timed CPs");

                    for (car = 1; car <= pv_Ncars; car++) {

                        boolean print_device = true;
                        for (leg = 1; leg <= HWM_array[car]; leg++) {

                            if ((cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                                    cp_control_types[leg] == TIMED_FROM_PREV_START) &&
                                    !foundCParray[car][leg]) {

                                if (HWM_array[car] > 0) {

                                    if (print_device) {
                                        pw.format("\n%d,%s,%s,%s,", car, device_array[car], version_array[car], HWM_array[car]);
                                        print_device = false;
                                    }

                                    pw.format(String.format(" %d", leg));

                                }
                            }
                        }
                    }
                } else {
                    pw.format(",None\n");
                }

                // Timeslip count by CP
                pw.format("\n\n");
                pw.format("Count of timeslips for each CP\n");
                int cp;
                // One line per leg: leg number and number of Timeslips documents received.
                for (cp = 1; cp <= pv_Ncp; cp++) {

                    pw.format(String.format("%d,%d\n", cp, timeslip_count_array[cp]));

                }

                // Compare timeslips to J timeslips

                pw.format("\n\n");

                pw.format("Details of potential issues\n");
                pw.format("Contact Alex Morgan support@rally.example if items show up here. Include this file, please\n");
                // Uses the same test as check_for_issues. The delta is formatted as a duration via
                // GMTcal and the two in-times as local times of day via Incal.
                for (car = 1; car <= pv_Ncars; car++) {

                    for (leg = 1; leg <= (int) HWM_array[car]; leg++) {

                        if ((cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                                cp_control_types[leg] == TIMED_FROM_PREV_START)
                                &&
                                (jfoundCParray[car][leg])) {

                            long delta_in_time = Math.abs(in_time_array[car][leg] - jin_time_array[car][leg]);

                            if (delta_in_time > 200) {

                                pw.format(String.format("%d, %d, %s, %s, %s\n",
                                        car,
                                        leg,
                                        formatElapsedhhmmsst(delta_in_time),
                                        formatTODhhmmssttt(in_time_array[car][leg]),
                                        formatTODhhmmssttt(jin_time_array[car][leg])
                                ));
                            }
                        }
                    }
                }

                // Statistical detail...limit to legs with at least one observation over 3 SD
                pw.format("\n");
                pw.format("Details of statistical analysis\n");
                pw.format("CP, # > 3 SD\n");
                for (cp= 1; cp <= pv_Ncp; cp++) {
                    // cp_gt3sd_array has MAXCARS+1 slots, so legs above MAXCARS are skipped.
                    if (cp > rallymaster_constants.MAXCARS) continue;
                    if (cp_gt3sd_array[cp] == 0) continue;

                    pw.format(String.format("%d,", cp));
                    pw.format(String.format("%d,\n", cp_gt3sd_array[cp]));
                }

                pw.format("\n");
                // Each leg is printed once, in the highest band it exceeds, because each match
                // continues to the next leg. Example: SD 12.0 and difference 70 fails 120, passes
                // 60 and prints "Exceeds 5 sd by, 70"; the value printed is the raw difference,
                // not the excess.
                for (car = 1; car <= pv_Ncars; car++) {

                    backup = backup_car_array[car];
                    long scaled_difference;

                    for (leg = 1; leg <= pv_Ncp; leg++) {
                        if (cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                                cp_control_types[leg] == TIMED_FROM_PREV_START ||
                                cp_control_types[leg] == FLYING_START) {


                            if (in_time_array[car][leg] == 0 || in_time_array[backup][leg] == 0)
                                continue;
                            if (car >= backup) continue;

                            scaled_difference = (in_time_array[car][leg] - in_time_array[backup][leg]);

                            if (Math.abs(scaled_difference) > (stddev_array[car] * 10)) {

                                pw.format(String.format("Car %d, leg %d, Exceeds 10 sd by, %d\n",
                                        car, leg, scaled_difference));
                                continue;
                            }

                            if (Math.abs(scaled_difference) > (stddev_array[car] * 5)) {

                                pw.format(String.format("Car %d, leg %d, Exceeds 5 sd by, %d\n",
                                        car, leg, scaled_difference));
                                continue;
                            }

                            if (Math.abs(scaled_difference) > (stddev_array[car] * 3)) {

                                pw.format(String.format("Car %d, leg %d, Exceeds 3 sd by, %d\n",
                                        car, leg, scaled_difference));
                                continue;
                            }

                            if (Math.abs(scaled_difference) > (stddev_array[car] * 2)) {

                                pw.format(String.format("Car %d, leg %d, Exceeds 2 sd by, %d\n",
                                        car, leg, scaled_difference));
                                continue;
                            }


                        }
                    }
                }

                pw.format("\n");
                pw.format("Leg, Car, In Time Primary, In Time Backup, Delta\n");

                // Raw table of every pair used in the statistics, with the signed difference in
                // ms.
                for (car = 1; car <= pv_Ncars; car++) {

                    backup = backup_car_array[car];

                    for (leg = 1; leg <= pv_Ncp; leg++) {
                        if (cp_control_types[leg] == TIMED_FROM_PREV_CP ||
                                cp_control_types[leg] == TIMED_FROM_PREV_START ||
                                cp_control_types[leg] == FLYING_START) {


                            if (in_time_array[car][leg] == 0 || in_time_array[backup][leg] == 0)
                                continue;
                            if (car >= backup) continue;

                            pw.format(String.format("%d,%d,%d,%d,%d\n",
                                    leg,
                                    car,
                                    in_time_array[car][leg],
                                    in_time_array[backup][leg],
                                    in_time_array[car][leg] - in_time_array[backup][leg])
                            );
                        }
                    }
                }
                // Closing flushes the writer; an IOException before this point only prints a stack
                // trace and may leave a partial file that is still sent.
                pw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }


        } else {
            // When the directory is not writable, logFile is still set but no report is written.
            Log.v("Sendlogs", "Can not write");
        }


    }

    //-----------------------------------------------
    private String create_log_file_name() {

        int year, month, day, hour, min, sec;
        Calendar cal;
        cal = Calendar.getInstance();
        String delimiter = "_";

        // Incal is created here and nowhere else, so formatTODhhmmssttt works only after this
        // method has run.
        Incal = Calendar.getInstance();
        // Calendar.getInstance() here uses the device's default time zone, so the file name stamp
        // is local time. For an event named ABC at 14:05:09 this gives
        // ABC_audit_detail_<yyyy>_<mm>_<dd>_14_05_09.csv.
        cal.setTimeInMillis(filenametimestamp = System.currentTimeMillis());

        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        return (String.format("%s", pv_Event) + "_audit_detail_" + String.format("%04d", year) + delimiter +
                String.format("%02d", month) + delimiter +
                String.format("%02d", day) + delimiter +
                String.format("%02d", hour) + delimiter +
                String.format("%02d", min) + delimiter +
                String.format("%02d", sec) + ".csv");
    }



    //----------------------------------
    void show_details(View view) {

        // Builds a dialog listing one car's missed timed legs, missed restart legs and score
        // mismatches, each as leg numbers followed by commas.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.issues_slip, null));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }

                });
        // Set the title
        builder.setTitle(String.format("Issue list for car %d", view.getId()));


        // This second inflation is the view the dialog shows and the one the message text is
        // written into.
        View issues_slip = inflater.inflate(R.layout.issues_slip, null);
        builder.setView(issues_slip);

        TextView message_tv = issues_slip.findViewById(R.id.tvMessage);

        // The row id is the car number set in create_tv_arrays.
        int car = view.getId();
        message_tv.setText("\n\n Missed Timed CPs: \n");
        for (i = 1; i <= HWM_array[car]; i++) {

            if (HWM_array[car] == 0) continue;

            if ((cp_control_types[i] == TIMED_FROM_PREV_CP ||
                    cp_control_types[i] == TIMED_FROM_PREV_START) &&
                    !foundCParray[car][i]) {

                // Appends by re-reading the current text, so the list grows as " 2, 5," and so on.
                message_tv.setText(String.format("%s %d,", message_tv.getText(), i));
            }


        }

        message_tv.setText(String.format("%s%s", message_tv.getText(), "\n\n Missed Restart CPs: \n"));

        for (i = 1; i <= HWM_array[car]; i++) {

            if (HWM_array[car] == 0) continue;

            if ((cp_control_types[i] == FLYING_START ||
                    cp_control_types[i] == FLYING_START_TRUNCATE ||
                    cp_control_types[i] == FLYING_START_NEXT_MINUTE ||
                    cp_control_types[i] == CZT) &&
                    !foundCParray[car][i]) {

                message_tv.setText(String.format("%s %d,", message_tv.getText(), i));
            }


        }

        message_tv.setText(String.format("%s%s", message_tv.getText(), "\n\n Issues: \n"));

        for (i = 1; i <= HWM_array[car]; i++) {

            // Unlike check_for_issues, which compares in-times, this list flags timed legs whose
            // integer or float scores differ between the Timeslips and J slips.
            if ((cp_control_types[i] == TIMED_FROM_PREV_CP ||
                    cp_control_types[i] == TIMED_FROM_PREV_START)
                    &&
                    (jfoundCParray[car][i])) {

                if (scorearray[car][i] != jscorearray[car][i] ||
                        fscorearray[car][i] != jfscorearray[car][i])
                    message_tv.setText(String.format("%s %d, ", message_tv.getText().toString(), i));
            }
        }

        // Scrolling is enabled so long lists stay readable inside the dialog.
        message_tv.setScroller(new Scroller(this));
        message_tv.setVerticalScrollBarEnabled(true);
        message_tv.setMovementMethod(new ScrollingMovementMethod());

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Formats epoch milliseconds as a time of day in the device's default zone, as " hh:mm:ss.mmm
     * " with padding spaces.
     */
    public String formatTODhhmmssttt(long ms) {

        Incal.setTimeInMillis(ms);

        int h, m, s, ccc;

        h = Incal.get(Calendar.HOUR_OF_DAY);
        m = Incal.get(Calendar.MINUTE);
        s = Incal.get(Calendar.SECOND);
        ccc = Incal.get(Calendar.MILLISECOND);
        return (String.format(" %02d:%02d:%02d.%03d ", h, m, s, ccc));
    }

    /**
     * Formats a millisecond duration via the GMT calendar. Example: 1234 becomes " 00:00:01.234 ".
     * Only HOUR_OF_DAY is read, so 90061001 ms (25 h 1 min 1.001 s) becomes " 01:01:01.001 ".
     */
    public String formatElapsedhhmmsst(long ms) {


        int h, m, s, ccc;

        GMTcal.setTimeInMillis(ms);

        h = GMTcal.get(Calendar.HOUR_OF_DAY);
        m = GMTcal.get(Calendar.MINUTE);
        s = GMTcal.get(Calendar.SECOND);
        ccc = GMTcal.get(Calendar.MILLISECOND);

        return (String.format(" %02d:%02d:%02d.%03d ", h, m, s, ccc));

    }


}

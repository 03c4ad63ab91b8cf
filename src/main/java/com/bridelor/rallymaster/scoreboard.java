/*
 * Loads one rally event's settings, registrations, leg definitions and timeslips from Firestore,
 * builds a CSV scoreboard in app storage, and hands it to an email app. onResume restores the
 * event id and calls read_database; its success callback starts read_legs2, which then calls
 * read_timeslips2_new, and read_registrations. All of these fill shared arrays indexed by car
 * number and leg number from 1, with index 0 unused. The loads are asynchronous, and createlogs,
 * run from the Report button, reads whatever they have filled in by then. A snapshot listener on
 * the Legs collection is added in onResume and removed in onPause.
 */
package com.bridelor.rallymaster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class scoreboard extends AppCompatActivity {
    /**
     * Private preferences file that keeps the current event id between pauses, under the key
     * "pv_Event".
     */
    public static final String PREFS_NAME="BridelorPreferences";

    private Button btReport, btCancel;
    /**
     * Incal reads times in the device's zone for formatTODhhmmsst; GMTcal is fixed to GMT so
     * formatElapsedhhmmsst can read a duration without a zone offset being added.
     */
    private Calendar Incal, GMTcal;

    private TextView tvEvent, tvNumCP, tvNumCars, tvCPsRead, tvTSsRead;
    private CheckBox cbReplace;

    /**
     * Leg count, car count and the penalty for a missing leg, all taken from the event document in
     * read_database. pv_Ncars is later reset from timeslip car numbers.
     */
    int pv_Ncp, pv_Ncars, pv_MaxScore;
    private boolean pv_10Hz = false;
    private String pv_Event = new String();             // Current event number in Firestore database
    /**
     * Picks where read_timeslips2_new reads timeslips: true means the per-leg "Cars"
     * subcollections, false means the event's top-level "Timeslips" collection.
     */
    private boolean pv_use_old_timeslip_collection;

    /**
     * Largest car number seen in any timeslip. createlogs uses it to raise pv_Ncars so no scored
     * car is left off the sheet.
     */
    int highest_car = 0;
    /**
     * Millisecond time used to build the current CSV file name.
     */
    private long filenametimestamp = (long) 0;
    private Calendar cal;

    /**
     * Control type per leg, compared with the codes below to decide which legs get a column and
     * count toward the total.
     */
    private int[] cp_control_types;
    /**
     * Whole-number score per car and leg. -1 means no timeslip was read; the float copy is used
     * when the event is 10 Hz.
     */
    private long[][] cp_scores;
    private long[] cp_total_scores;
    private float[][] cp_fscores;
    private float[] cp_total_fscores;
    /**
     * True for legs marked discarded. Their timeslip scores are forced to 0 and they add no
     * penalty.
     */
    private boolean[] cp_discarded;
    /**
     * Indexed by car number. An entry stays null for a car with no registration, and
     * convert_to_valid_string turns that null into an empty CSV field.
     */
    private String[] team_names_array, class_array;
    String new_logfilename;
    File fileDir;
    File logFile;
    public PrintStream ps;

    /**
     * Control type codes matched against each leg's stored type. PASSED and FLYING_START share the
     * value 4, so a leg with code 4 matches either name; only codes 1, 2, 7 and 8 are scored in
     * the export.
     */
    public int DO_NOT_SCORE = 0;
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
     * Set in onResume and removed in onPause, so it is registered only while the activity is in
     * the foreground.
     */
    ListenerRegistration cp_listener;
    /**
     * Running counts of timeslip and leg documents read, shown on screen as each arrives.
     */
    int TSsRead, CPsRead;
    /**
     * Scorer address from the event document, used as the only recipient of the exported file.
     */
    String email_address;


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        cal = Calendar.getInstance();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Incal = Calendar.getInstance();

        // GMT is used so a duration in milliseconds maps directly to hours, minutes and seconds.
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(timeZone);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        setContentView(R.layout.scoreboard);
        setTitle("Export Scores:");
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Replaced by the "logs" subdirectory when createlogs runs.
        fileDir = getFilesDir();

        btReport = (Button) findViewById(R.id.idbtReport);
        // MULTIPLY with a translucent green tints the Report button's background; the Cancel
        // button gets red the same way.
        btReport.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);
        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvNumCP = (TextView) findViewById(R.id.idtvNumCP);
        tvNumCars = (TextView) findViewById(R.id.idtvNumCars);
        tvCPsRead = (TextView) findViewById(R.id.idtvCPsRead);
        tvTSsRead = (TextView) findViewById(R.id.idtvTSsRead);
        cbReplace = (CheckBox) findViewById(R.id.idcbReplace);

        btReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                report();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Each array is sized MAX + 1 so car and leg numbers can index it directly from 1.
        cp_scores = new long[rallymaster_constants.MAXCARS + 1][rallymaster_constants.MAXCHECKPOINTS + 1];  // Saves the CP scores
        cp_fscores = new float[rallymaster_constants.MAXCARS + 1][rallymaster_constants.MAXCHECKPOINTS + 1];      // Saves the 10Hz CP scores
        cp_total_scores = new long[rallymaster_constants.MAXCARS + 1];      // Saves the sum of CP scores
        cp_total_fscores = new float[rallymaster_constants.MAXCARS + 1];      // Saves the sum of CP scores
        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS + 1];  // stores allowed control types
        cp_discarded = new boolean[rallymaster_constants.MAXCHECKPOINTS + 1];  // stores which CPs are discarded

        team_names_array = new String[rallymaster_constants.MAXCARS+1];
        class_array = new String[rallymaster_constants.MAXCARS+1];

        // Only rows and columns from 1 are set to -1. Totals, control types and discarded flags
        // keep Java's defaults of 0 and false, so a leg that is never read has type 0
        // (DO_NOT_SCORE) and gets no column.
        for (int cp_Number = 1; cp_Number <= rallymaster_constants.MAXCHECKPOINTS; cp_Number++)          // Set scores to N/A (-1)
            for (int Car_Number = 1; Car_Number <= rallymaster_constants.MAXCARS ; Car_Number++) {
                cp_scores[Car_Number][cp_Number] = -1;
                cp_fscores[Car_Number][cp_Number] = -1F;
            }
    }

    /**
     * Writes the CSV first, then turns it into a content URI through the FileProvider with this
     * authority. The authority must match the provider declared for the app and must cover the
     * logs directory, or getUriForFile throws. The activity finishes right after the send intent
     * is started.
     */
    private  void report() {
        createlogs(this);
        Uri logUri = FileProvider.getUriForFile(this,"com.bridelor.rallymaster.fileprovider",logFile);
        send_logs_And_11(logUri);
        finish();
    }

    @Override
    public  void  onPause(){
        super.onPause();
        // onResume always runs before onPause, so the listener has been assigned by this point.
        cp_listener.remove();
        save_state();
    }

    @Override
    public  void  onResume(){
        super.onResume();
        // The event id must be restored before the reads, because every Firestore path is built
        // from pv_Event.
        restore_state();
        read_database();
        start_cp_listener();
    }

    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event", pv_Event);
        // commit writes synchronously, so the id is on disk before the activity can be stopped.
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // With no saved event the id is "DefaultString", and all later Firestore paths use that as
        // the event document key.
        pv_Event= settings.getString("pv_Event","DefaultString");
        tvEvent.setText(pv_Event);
    }

    private void read_database() {
        FirebaseFirestore firestore_db = FirebaseFirestore.getInstance();
        DocumentReference event_doc_ref = firestore_db.collection("Events").document(pv_Event);

        // Firestore delivers this callback on the main thread, so it can update views directly. A
        // failed read has no listener, so nothing is loaded.
        event_doc_ref.get().addOnSuccessListener(
                new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {

                        Event my_event = documentSnapshot.toObject(Event.class);
                        // When the event document is missing, none of the counts are set and
                        // neither the legs nor the registrations are read.
                        if (documentSnapshot.exists()) {
                            pv_Ncp = (int) my_event.getncp();
                            // An event with ncp 0 is treated as having 20 legs, while the
                            // on-screen count still shows the stored 0.
                            if (pv_Ncp == 0)
                                pv_Ncp = 20;
                            email_address = my_event.getscorer_email();
                            tvNumCP.setText(String.format("%d", my_event.getncp()));
                            pv_Ncars = (int) my_event.getncars();
                            tvNumCars.setText(String.format("%d", my_event.getncars()));
                            pv_MaxScore = (int) my_event.getMax_score();
                            pv_10Hz = my_event.getten_hertz();
                            pv_use_old_timeslip_collection = my_event.getuse_old_timeslip_collection();
                            // Legs and then timeslips are read in sequence, while registrations
                            // load in parallel with them.
                            read_legs2();
                            read_registrations();
                        }
                    }
                }
        );
    }

    private void read_registrations() {
        FirebaseFirestore firestore_db = FirebaseFirestore.getInstance();
        final CollectionReference registrations_ref = firestore_db.collection("Events").
                document(pv_Event).collection("Registrations");

        // A failed query leaves the team and class arrays as they were.
        registrations_ref.get().addOnCompleteListener(
                new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Registration registration = document.toObject(Registration.class);
                                if (document.exists()){
                                    int car_number = (int) registration.getcarnumber();
                                    // Car numbers outside 1..MAXCARS are skipped so they cannot
                                    // index past the arrays.
                                    if (car_number <= rallymaster_constants.MAXCARS && car_number > 0) {
                                        if (registration.getteam() != null) {
                                            String new_team = registration.getteam();
                                            // Commas become "/" here, and convert_to_valid_string
                                            // later removes "/". So "A, B" becomes "A/ B" and then
                                            // "A B" in the CSV.
                                            team_names_array[car_number] = new_team.replaceAll(",", "/" );
                                        }
                                        // The class may be null; it is stored as is and turned
                                        // into "" at export time.
                                        class_array[car_number] = registration.getcarclass();
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Resets the leg counter, then loads every leg document to record its control type and
     * discarded flag.
     */
    private  void read_legs2() {
        FirebaseFirestore firestore_db = FirebaseFirestore.getInstance();
        final CollectionReference legs_ref = firestore_db.collection("Events").
                document(pv_Event).collection("Legs");
        tvCPsRead.setText("");
        CPsRead = 0;
        legs_ref.get().addOnCompleteListener(
                new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Checkpoint thisCP = document.toObject(Checkpoint.class);
                                if (document.exists()) {
                                    CPsRead+=1;
                                    tvCPsRead.setText(String.format("%d", CPsRead));
                                    int leg_number = (int) thisCP.getleg();
                                    // Only legs 1 through MAXCHECKPOINTS are stored. CPsRead
                                    // still counts every existing leg document, including ones
                                    // outside that range.
                                    if (leg_number > 0 && leg_number <= rallymaster_constants.MAXCHECKPOINTS) {
                                        cp_control_types[leg_number] = thisCP.getcontrol_type();   // stores allowed control types
                                        cp_discarded[leg_number] = thisCP.getdiscarded();
                                        // Logs each stored leg's discarded flag at error level so
                                        // it shows in a default logcat filter.
                                        Log.e("Discarded", " "+ leg_number+" " + cp_discarded[leg_number]);
                                    }
                                }
                            }
                        }
                        // Timeslips are read once cp_discarded is known, so discarded legs score 0.
                        read_timeslips2_new();
                    }
                }
        );
    }

    /**
     * Issues one document read per leg and car. Each callback runs on its own and can arrive in
     * any order. The stored indexes come from the timeslip's own leg and car fields, not from the
     * loop counters.
     */
    private  void read_timeslips() {
        FirebaseFirestore firestore_db = FirebaseFirestore.getInstance();
        TSsRead = 0;
        tvTSsRead.setText("");

        for (int legNumber = 1; legNumber <= pv_Ncp ; legNumber++) {
            for (int carNumber = 1; carNumber <= pv_Ncars; carNumber++) {
                final DocumentReference timeslip_ref = firestore_db.collection("Events").
                        document(pv_Event).collection("Legs").document(String.format("%d",legNumber)).
                        collection("Cars").document(String.format("%d",carNumber));

                timeslip_ref.get().addOnSuccessListener(
                        new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                Timeslip timeslip = documentSnapshot.toObject(Timeslip.class);
                                if (documentSnapshot.exists()) {

                                    TSsRead += 1;
                                    tvTSsRead.setText(String.format("%d", TSsRead));

                                    int car_number = (int) timeslip.getcar();
                                    if (car_number > highest_car)
                                        highest_car = car_number;
                                    // These locals shadow the loop variables, so the timeslip's
                                    // own leg and car decide where the score goes.
                                    int legNumber = (int) timeslip.getleg();
                                    int carNumber = (int) timeslip.getcar();

                                    if (legNumber > 0 && legNumber < rallymaster_constants.MAXCHECKPOINTS && carNumber > 0 && carNumber < rallymaster_constants.MAXCARS) {
                                        cp_scores[carNumber][legNumber] = timeslip.getsc();
                                        cp_fscores[carNumber][legNumber] = timeslip.getfsc();
                                    }
                                }
                            }
                        }
                );
            }
        }


    }

    /**
     * Runs one query per leg over its "Cars" subcollection and adds each score into the running
     * totals. createlogs zeroes and recomputes those totals for each car before printing.
     */
    private  void read_timeslips2() {
        FirebaseFirestore firestore_db = FirebaseFirestore.getInstance();
        TSsRead = 0;
        tvTSsRead.setText("");
        for (int legNumber = 1; legNumber <= pv_Ncp ; legNumber++) {
            final CollectionReference timeslip_ref = firestore_db.collection("Events").
                    document(pv_Event).collection("Legs").document(String.format("%d",legNumber)).
                    collection("Cars");
                timeslip_ref.get().addOnCompleteListener(
                        new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                                if (task.isSuccessful()) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {
                                        Timeslip timeslip = document.toObject(Timeslip.class);
                                        if (document.exists()) {

                                            TSsRead += 1;
                                            tvTSsRead.setText(String.format("%d", TSsRead));

                                            int car_number = (int) timeslip.getcar();
                                            if (car_number > highest_car)
                                                highest_car = car_number;

                                            int legNumber = (int) timeslip.getleg();
                                            int carNumber = (int) timeslip.getcar();
                                            // Cars outside 1..pv_Ncars are skipped, so their
                                            // timeslips are counted on screen but not scored.
                                            if (carNumber > pv_Ncars || carNumber <= 0)
                                                continue;
                                                cp_scores[carNumber][legNumber] = timeslip.getsc();
                                                cp_total_scores[carNumber] += timeslip.getsc();
                                                cp_fscores[carNumber][legNumber] = timeslip.getfsc();
                                            cp_total_fscores[carNumber] += timeslip.getfsc();
                                        }
                                    }
                                }
                            }
                        }
                );
            }
        }

    /**
     * Resets the timeslip counter and reads timeslips from one of two layouts, chosen by
     * pv_use_old_timeslip_collection. Both layouts store sc and fsc per car and leg and zero any
     * discarded leg.
     */
    private  void read_timeslips2_new() {
        FirebaseFirestore firestore_db = FirebaseFirestore.getInstance();
        TSsRead = 0;
        tvTSsRead.setText("");
        if (!pv_use_old_timeslip_collection) {
            Log.e("loadtimeslips","Using new location");
            final CollectionReference timeslip_ref = firestore_db.collection("Events").
                    document(pv_Event).collection("Timeslips");
            timeslip_ref.get().addOnCompleteListener(
                    new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    Timeslip timeslip = document.toObject(Timeslip.class);
                                    if (document.exists()) {

                                        TSsRead += 1;
                                        tvTSsRead.setText(String.format("%d", TSsRead));

                                        int car_number = (int) timeslip.getcar();
                                        // The highest car is capped at MAXCARS so it can safely
                                        // serve as an array bound.
                                        if (car_number > highest_car) {
                                            highest_car = car_number;
                                            if (highest_car > rallymaster_constants.MAXCARS)
                                                highest_car = rallymaster_constants.MAXCARS;
                                        }
                                        // Here the car count follows the highest car seen so far,
                                        // not the event's ncars. If the event lists 30 cars but
                                        // the largest timeslip car is 12, pv_Ncars ends at 12 and
                                        // the CSV lists cars 1 to 12. Because highest_car is
                                        // raised first, the current car always passes the check
                                        // below unless the cap applied.
                                        pv_Ncars = highest_car;
                                        int legNumber = (int) timeslip.getleg();
                                        int carNumber = (int) timeslip.getcar();

                                        if (carNumber > pv_Ncars || carNumber <= 0)
                                            continue;
                                        cp_scores[carNumber][legNumber] = timeslip.getsc();
                                        cp_fscores[carNumber][legNumber] = timeslip.getfsc();
                                        // A discarded leg keeps a real 0 rather than -1, so at
                                        // export it is neither shown as missing nor penalised.
                                        if (cp_discarded[legNumber]) {
                                            cp_scores[carNumber][legNumber] = 0;
                                            cp_fscores[carNumber][legNumber] = 0;
                                        }

                                    }
                                }
                            }
                        }
                    }
            );
        }else {
            Log.e("loadtimeslips","Using former location");
            // The former layout runs one query per leg up to pv_Ncp, keeps the event's pv_Ncars as
            // the car bound, and only raises highest_car for createlogs to use.
            for (int legNumber = 1; legNumber <= pv_Ncp; legNumber++) {
            final CollectionReference timeslip_ref = firestore_db.collection("Events").
                    document(pv_Event).collection("Legs").document(String.format("%d", legNumber)).
                    collection("Cars");
            timeslip_ref.get().addOnCompleteListener(
                    new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    Timeslip timeslip = document.toObject(Timeslip.class);
                                    if (document.exists()) {

                                        TSsRead += 1;
                                        tvTSsRead.setText(String.format("%d", TSsRead));

                                        int car_number = (int) timeslip.getcar();
                                        if (car_number > highest_car)
                                            highest_car = car_number;

                                        int legNumber = (int) timeslip.getleg();
                                        int carNumber = (int) timeslip.getcar();

                                        if (carNumber > pv_Ncars || carNumber <= 0)
                                            continue;
                                        cp_scores[carNumber][legNumber] = timeslip.getsc();
                                        cp_fscores[carNumber][legNumber] = timeslip.getfsc();
                                        if (cp_discarded[legNumber]) {
                                            cp_scores[carNumber][legNumber] = 0;
                                            cp_fscores[carNumber][legNumber] = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
            );
            }
        }
    }

//================================================================================================================
//Send
//================================================================================================================

    private void send_logs_And_11(android.net.Uri emailuri) {
        // Sends the CSV as a stream attachment through ACTION_SEND with plain-text type, addressed
        // to the event's scorer. The intent is started directly, without a chooser.
        Log.e("And11", "send logs and 11");
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email_address});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Scoreboard File ");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Scoreboard file: \n\n");
        emailIntent.putExtra(Intent.EXTRA_STREAM,emailuri);
        startActivity(emailIntent);
    }

    private  void sendlogs() {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email_address});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Scoreboard File ");
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + logFile.getAbsolutePath()));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Scoreboard file: \n\n");
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser( emailIntent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }

//================================================================================================================
//Create log files
//================================================================================================================

    private  void createlogs(Context context) {
        // Each call gets a new time-stamped name, so earlier exports in the logs directory are
        // kept unless two fall in the same second.
        new_logfilename = create_log_file_name();
        this.fileDir = new File(getFilesDir(), "logs");
        // The mkdirs result is not checked; the canWrite test below decides whether to write.
        this.fileDir.mkdirs();
        this.logFile = new File(this.fileDir, new_logfilename);

        if (fileDir.canWrite()) {

            try {
                FileWriter fw = new FileWriter(logFile);
                PrintWriter pw = new PrintWriter(fw);

                // The header has four fixed columns, then one column per leg whose type is 1, 2, 7
                // or 8, in leg order. The data rows below follow the same order.
                pw.format("Car,Team,Class,Total,");
                for (int legNumber = 1; legNumber <= pv_Ncp; legNumber++) {
                    int cp_type = cp_control_types[legNumber];
                    if (cp_type == TIMED_FROM_PREV_CP || cp_type == TIMED_FROM_PREV_START || cp_type == ON_COURSE || cp_type == OFF_COURSE)
                        pw.format(String.format("%d,", legNumber));
                }
                pw.format("\n");

                // The car count is raised to the highest car seen in a timeslip and then capped at
                // MAXCARS, so the rows cover every scored car without leaving the arrays.
                if (pv_Ncars < highest_car)
                    pv_Ncars = highest_car;
                if (pv_Ncars > rallymaster_constants.MAXCARS)
                    pv_Ncars = rallymaster_constants.MAXCARS;

                for (int carNumber = 1; carNumber <= pv_Ncars; carNumber++) {
                    // The cleaned strings are written back into the arrays, so a second export
                    // starts from text that is already clean.
                    team_names_array[carNumber] = convert_to_valid_string(team_names_array[carNumber]);
                    class_array[carNumber] = convert_to_valid_string(class_array[carNumber]);

                    // The cleaned team and class text is printed as it is, never used as a
                    // format pattern, so a "%" in it is written like any other character.
                    pw.print(String.format("%d,", carNumber)
                            + team_names_array[carNumber] + ","
                            + class_array[carNumber] + ",");

                    // Totals are rebuilt from scratch for each car, so anything added during
                    // loading is not counted twice.
                    cp_total_fscores[carNumber] = 0;
                    cp_total_scores[carNumber] = 0;
                    for (int legNumber = 1; legNumber <= pv_Ncp; legNumber++) {
                        int cp_type = cp_control_types[legNumber];
                        if (cp_type == TIMED_FROM_PREV_CP || cp_type == TIMED_FROM_PREV_START || cp_type == ON_COURSE) {
                            // A scored leg with no timeslip (-1) adds pv_MaxScore to the total
                            // only when Replace is ticked and the leg is not discarded; otherwise
                            // it adds nothing and later prints as "x" (0 when ticked). For example,
                            // scores 12, missing and 5 with pv_MaxScore 300 give a total of 317
                            // when ticked and 17 when not.
                            if (cp_scores[carNumber][legNumber] == -1 && !cbReplace.isChecked()) {
                            }
                            if (cp_scores[carNumber][legNumber] == -1 && cbReplace.isChecked() && !cp_discarded[legNumber]) {
                                cp_total_scores[carNumber] += pv_MaxScore;
                                cp_total_fscores[carNumber] += pv_MaxScore;
                            }
                            if (cp_scores[carNumber][legNumber] != -1) {
                                cp_total_scores[carNumber] += cp_scores[carNumber][legNumber];
                                cp_total_fscores[carNumber] += cp_fscores[carNumber][legNumber];
                            }
                        }
                        // Off-course legs add only scores that were read. A missing off-course leg
                        // adds nothing, whatever the Replace setting.
                        if (cp_control_types[legNumber] == OFF_COURSE) {
                            if (cp_scores[carNumber][legNumber] != -1) {
                                cp_total_scores[carNumber] += cp_scores[carNumber][legNumber];
                                cp_total_fscores[carNumber] += cp_fscores[carNumber][legNumber];
                            }
                        }
                    }

                    // For 10 Hz events the float total is printed to one decimal in a field five
                    // wide; for example, 17.5 prints as " 17.5".
                    if (pv_10Hz)
                        pw.format("%5.1f,", cp_total_fscores[carNumber]);
                    else
                        pw.format("%d,", cp_total_scores[carNumber]);

                    for (int legNumber = 1; legNumber <= pv_Ncp; legNumber++) {

                        int cp_type = cp_control_types[legNumber];
                        if (cp_type == TIMED_FROM_PREV_CP || cp_type == TIMED_FROM_PREV_START || cp_type == ON_COURSE) {
                            if (cp_scores[carNumber][legNumber] == -1 && !cbReplace.isChecked())
                                pw.format("x,");

                            // With Replace ticked, a missing cell shows pv_MaxScore, or 0 for a
                            // discarded leg, matching what was added to the total. It is printed
                            // as a whole number even for 10 Hz events.
                            if (cp_scores[carNumber][legNumber] == -1 && cbReplace.isChecked())
                                pw.format("%d,", cp_discarded[legNumber] ? 0 : pv_MaxScore);
                            if (cp_scores[carNumber][legNumber] != -1 && !pv_10Hz)
                                pw.format("%d,", cp_scores[carNumber][legNumber]);
                            if (cp_scores[carNumber][legNumber] != -1 && pv_10Hz)
                                pw.format("%5.1f,", cp_fscores[carNumber][legNumber]);
                        }
                        if (cp_control_types[legNumber] == OFF_COURSE) {
                            // A missing off-course leg prints 0 rather than "x", since it added
                            // nothing to the total.
                            if (cp_scores[carNumber][legNumber] == -1)
                                pw.format("%d,", 0);
                            else
                                pw.format("%d,", cp_scores[carNumber][legNumber]);
                        }
                    }
                    pw.format("\n");
                }

                // Closing flushes the buffered text to the file. If the FileWriter cannot be
                // opened, the stack trace is printed and report still goes on to share the path.
                pw.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else
            Log.v("Sendlogs", "Can not write");
    }

    /**
     * Builds the name from local time as Scoreboard_YYYY_MM_DD_hh_mm_ss.csv. Calendar.MONTH counts
     * from 0, so 1 is added: month index 0 becomes "01". The time is also kept in
     * filenametimestamp.
     */
    private String create_log_file_name () {
        Calendar c = Calendar.getInstance();
        Incal = Calendar.getInstance();
        filenametimestamp = System.currentTimeMillis();
        c.setTimeInMillis(filenametimestamp);
        return "Scoreboard_" + String.format("%04d", c.get(Calendar.YEAR)) + "_" +
                String.format("%02d", 1 + c.get(Calendar.MONTH)) + "_" +
                String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "_" +
                String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + "_" +
                String.format("%02d", c.get(Calendar.MINUTE)) + "_" +
                String.format("%02d", c.get(Calendar.SECOND)) + ".csv";
    }

    /**
     * Returns "" for null; otherwise it removes commas, which would split a CSV field, along with
     * several punctuation characters. For example, "Red (Team) A/B" becomes "Red Team AB".
     */
    private String convert_to_valid_string(String instring){
        String new_string = new String();
        if (instring == null)
            return "";
        new_string = instring.replace(",", "");
        new_string = new_string.replace("*", "");
        new_string = new_string.replace(":", "");
        new_string = new_string.replace("$", "");
        new_string = new_string.replace("/", "");
        new_string = new_string.replace("<", "");
        new_string = new_string.replace(">", "");
        new_string = new_string.replace("(", "");
        new_string = new_string.replace(")", "");
        new_string = new_string.replace("{", "");
        new_string = new_string.replace("}", "");
        new_string = new_string.replace("[", "");
        new_string = new_string.replace("]", "");
        return new_string;
    }

    /**
     * Formats a duration read in GMT as " hh:mm:ss.mmm ", with a space at each end and three-digit
     * milliseconds. For example, 3,723,456 ms gives " 01:02:03.456 ". Durations of 24 hours or
     * more wrap, because only the hour of day is read.
     */
    public String formatElapsedhhmmsst(long timeInMilli){
        GMTcal.setTimeInMillis(timeInMilli);
        int hour = GMTcal.get(Calendar.HOUR_OF_DAY);
        int min = GMTcal.get(Calendar.MINUTE);
        int sec = GMTcal.get(Calendar.SECOND);
        int millis = GMTcal.get(Calendar.MILLISECOND);

        int tenths = (sec*1000 + millis)/600;
        return String.format(" %02d:%02d:%02d.%03d ", hour, min, sec, millis);
    }

    /**
     * Formats a time of day in the device's zone, using the same " hh:mm:ss.mmm " layout as
     * formatElapsedhhmmsst.
     */
    public String formatTODhhmmsst(long timeInMilli){
        Incal.setTimeInMillis(timeInMilli);
        int hour = Incal.get(Calendar.HOUR_OF_DAY);
        int min = Incal.get(Calendar.MINUTE);
        int sec = Incal.get(Calendar.SECOND);
        int millis = Incal.get(Calendar.MILLISECOND);
        int tenths = (sec*1000 + millis)/600;
        return String.format(" %02d:%02d:%02d.%03d ", hour, min, sec, millis);
    }

//================================================================================================================
//Set up a listener for changes in the Legs collection
//=================================================================================================================
    private void start_cp_listener() {
        CollectionReference cp_coll_ref = FirebaseFirestore.getInstance().
                collection("Events").document(pv_Event).collection("Legs");

        cp_listener = cp_coll_ref.addSnapshotListener(
                new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                        if (e != null)
                            return;
                        for (DocumentChange dc : queryDocumentSnapshots.getDocumentChanges()) {

                            Checkpoint thisCP = dc.getDocument().toObject(Checkpoint.class);
                            switch (dc.getType()) {

                                case ADDED:
                                    break;
                                case MODIFIED:
                                    if (thisCP.getdiscarded())
                                        Log.e("Export Scores", " CP discarded " + thisCP.getleg());
                                    break;
                                case REMOVED:
                                    break;
                            }
                        }
                    }
                });
    }
}

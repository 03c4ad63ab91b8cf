/*
 * Exports each car's checkpoint arrival times for the event named in shared preferences as a CSV
 * file, then hands the file to a mail app. On resume, the event document is read first, and its
 * callback starts the legs, timeslip and registration queries. Those queries fill per-car,
 * per-checkpoint arrays held in fields. A shared reads_pending counter goes up before each counted
 * query and down in its completion callback, and the report button is enabled only when the
 * counter is back at zero. Pressing report writes the CSV into files/logs from those arrays, wraps
 * it in a FileProvider Uri, launches the send intent and closes the activity.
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class export_arrival_times extends AppCompatActivity {

    /**
     * Name of the private preferences file read in restore_state and written in save_state; only
     * the pv_Event key is used here.
     */
    public static final String PREFS_NAME = "BridelorPreferences";

    private Button btReport, btCancel;
    private TextView tvEvent,tvNumCP,tvNumCars,tvCPsRead,tvTSsRead, tvReplace;
    private CheckBox cbReplace;
    /**
     * Grids indexed [car][checkpoint], sized one past the limits so car and checkpoint numbers
     * index directly. A score of -1 marks a cell no timeslip has set; an arrival time of 0 marks a
     * missing arrival, which is exported as x.
     */
    private long cp_scores[][], cp_intimes[][];
    /**
     * Per-car sums of sc over all timeslips read, starting from Java's default zero.
     */
    private long cp_total_scores[];
    /**
     * Float counterparts of the scores, filled from fsc the same way, with per-car float totals.
     */
    private float cp_fscores[][], cp_total_fscores[];
    /**
     * Team and class per car number from registrations; an entry stays null when no registration
     * names that car.
     */
    private String team_names_array[], class_array[];
    /**
     * Largest car number seen on any timeslip, including cars beyond the event's car count;
     * createlogs widens the export to this many rows.
     */
    int highest_car = 0;

    /**
     * Wall-clock milliseconds used for the last export's file name, set in create_log_file_name.
     */
    private long filenametimestamp = 0L;

    /**
     * Control type per leg number as read from the Legs collection, coded like the constants at
     * the end of the class.
     */
    private int cp_control_types[];


    /**
     * Recipient taken from the event document's scorer_email when the event is read.
     */
    String email_address;

    /**
     * Incal is reused by the time-of-day formatters in the device zone, while GMTcal is pinned to
     * GMT so formatElapsedhhmmsst reads a millisecond count as a duration with no zone offset.
     */
    private Calendar cal, Incal, GMTcal;


    /**
     * Sets up views and listeners and allocates the result arrays once. The data itself loads
     * later in onResume, so the arrays already exist when any Firestore callback writes into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cal = Calendar.getInstance();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Incal = Calendar.getInstance();
        TimeZone gmt = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(gmt);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        setContentView(R.layout.export_arrival_times);
        setTitle("Export Arrival Times:");
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        fileDir = getFilesDir();

        btReport = findViewById(R.id.idbtReport);
        //Change button background color, but not outline (text) color
        btReport.getBackground().setColorFilter(0x4400ff00,PorterDuff.Mode.MULTIPLY);
        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44ff0000,PorterDuff.Mode.MULTIPLY);
        tvEvent =  (TextView) findViewById(R.id.idtvEvent);

        tvNumCP =  (TextView) findViewById(R.id.idtvNumCP);
        tvNumCars =  (TextView) findViewById(R.id.idtvNumCars);
        tvCPsRead =  (TextView) findViewById(R.id.idtvCPsRead);
        tvTSsRead =  (TextView) findViewById(R.id.idtvTSsRead);
        tvReplace =  (TextView) findViewById(R.id.idtvReplace);
        cbReplace = (CheckBox) findViewById(R.id.idcbReplace);
        // Nothing else in this class changes these two views, so the replace option stays hidden.
        tvReplace.setVisibility(View.INVISIBLE);
        cbReplace.setVisibility(View.INVISIBLE);


        btReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report();
            }});

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }});


        cp_scores = new long [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        cp_intimes = new long [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        cp_fscores = new float [rallymaster_constants.MAXCARS+1][rallymaster_constants.MAXCHECKPOINTS+1];
        cp_total_scores = new long [rallymaster_constants.MAXCARS+1];
        cp_total_fscores = new float [rallymaster_constants.MAXCARS+1];
        cp_control_types = new int [rallymaster_constants.MAXCHECKPOINTS+1];

        team_names_array = new String [rallymaster_constants.MAXCARS+1];
        class_array = new String [rallymaster_constants.MAXCARS+1];

        // Marks every reachable cell as empty: -1 for scores and 0 for arrival time, the value
        // createlogs exports as x. Index 0 of each dimension is skipped and keeps Java's default
        // zero.
        for( int i = 1; i <= rallymaster_constants.MAXCHECKPOINTS ; i++ ) {
            for (int j = 1; j <= rallymaster_constants.MAXCARS; j++) {
                cp_scores[j][i] = -1;
                cp_fscores[j][i] = -1;
                cp_intimes[j][i] = 0L;
            }
        }

    }

    /**
     * Can run only after all counted reads have finished, since the button is disabled until then.
     * finish runs right after startActivity returns, so the mail app opens over the closing
     * activity while the file stays on disk.
     */
    private void report() {

        createlogs(this);
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // IllegalArgumentException when the file lies outside that provider's configured paths.
        Uri logUri = FileProvider.getUriForFile(this, "com.bridelor.rallymaster.fileprovider", logFile);
        send_logs_And_11(logUri);
        finish();
    }


    /**
     * Saves the event name so restore_state finds the same value when the activity comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        save_state();
    }


    /**
     * Reloads the event each time the activity returns to the foreground, so the export reflects
     * the latest stored data.
     */
    @Override
    public void onResume() {
        super.onResume();

        restore_state();

        // Report is offered once the registrations and timeslips have all been read.
        btReport.setEnabled(false);
        // read_database starts the chain of queries; the last counted completion callback
        // re-enables the button.
        read_database();

    }

    /**
     * commit writes synchronously and blocks until the preferences file is stored.
     */
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= settings.edit();
        editor.putString("pv_Event", pv_Event);
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored name, the literal DefaultString becomes the Firestore document id, and
        // the event lookup then finds nothing unless such a document exists.
        pv_Event = settings.getString("pv_Event","DefaultString");
        tvEvent.setText(pv_Event);



    }

    /**
     * Event settings copied from the event document; pv_Ncars can later be raised by createlogs.
     */
    int pv_Ncp,pv_Ncars, pv_MaxScore;
    private boolean pv_10Hz;
    private boolean pv_use_old_timeslip_collection;
    private String pv_Event=new String();

    /**
     * The remaining reads start only after this document arrives, because they need pv_Ncp,
     * pv_Ncars and the collection flag. If the document is missing, nothing further happens and
     * the report button stays disabled. No failure listener is attached, so a failed read has the
     * same effect.
     */
    private void read_database(){
        FirebaseFirestore database = FirebaseFirestore.getInstance();

        database.collection("Events").document(pv_Event)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // toObject returns null for a missing document, so event is used only
                        // inside the exists check.
                        Event event = documentSnapshot.toObject(Event.class);
                        if (documentSnapshot.exists()) {
                            pv_Ncp = (int) event.getncp();
                            // The on-screen count still shows the event's 0, while the export
                            // loops and CSV header use 20 checkpoints.
                            if (pv_Ncp == 0) pv_Ncp = 20; // Default to 20 checkpoints when none are set
                            email_address = event.getscorer_email();
                            tvNumCP.setText(String.format("%d", event.getncp()));
                            pv_Ncars = (int) event.getncars();
                            tvNumCars.setText(String.format("%d", event.getncars()));
                            pv_MaxScore = (int) event.getMax_score();
                            pv_10Hz = event.getten_hertz();
                            pv_use_old_timeslip_collection = event.getuse_old_timeslip_collection();
                            // Both calls run inside this one main-thread callback.
                            // read_timeslips2_new, called from read_legs2, and read_registrations
                            // therefore raise reads_pending before any completion listener can
                            // lower it, and the counter cannot reach zero early. Example: with the
                            // old collection and pv_Ncp = 12 it climbs to 13, and the button
                            // enables on the 13th completion.
                            read_legs2();
                            read_registrations();
                        }
                    }
                });
    }

    /**
     * Fills team and class per car number. Commas in team names become slashes because CSV fields
     * are split on commas; for example, team "Red, White" is exported as "Red/ White".
     */
    private void read_registrations() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();

        reads_pending++;
        database.collection("Events").document(pv_Event)
                .collection("Registrations")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        int n =0;
                        if (task.isSuccessful()) {

                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Registration theRegistration;
                                theRegistration = document.toObject(Registration.class);

                                if (document.exists()) {
                                    n = (int) theRegistration.getcarnumber();
                                    // Car numbers outside 1..MAXCARS are skipped so they cannot
                                    // index past the arrays. A registration with no team leaves
                                    // that entry null, but its class is still stored.
                                    if (n <= rallymaster_constants.MAXCARS) {
                                        if (n > 0) {
                                            if (theRegistration.getteam() != null) {
                                                team_names_array[n] = theRegistration.getteam().replaceAll(",", "/");
                                            }
                                            class_array[n] = theRegistration.getcarclass();
                                        }
                                    }
                                }
                            }
                        }
                        // Runs after success or failure, so a failed query still counts as
                        // finished and does not keep the button disabled.
                        if (--reads_pending == 0) btReport.setEnabled(true);
                    }
                });
    }

    /**
     * Number of leg documents read so far, shown live as they arrive.
     */
    int CPsRead;
    /**
     * Counts leg documents and stores each leg's control type. This query is not counted in
     * reads_pending, so the button can enable before it completes; createlogs does not read
     * cp_control_types. The timeslip read starts as soon as the legs request is issued, not from
     * its callback, so both queries run at once.
     */
    private void read_legs2() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        tvCPsRead.setText("");
        CPsRead = 0;
        database.collection("Events").document(pv_Event)
                .collection("Legs")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        int n = 0;
                        if (task.isSuccessful()) {

                            for (QueryDocumentSnapshot document : task.getResult()) {

                                Checkpoint checkpoint;
                                checkpoint = document.toObject(Checkpoint.class);

                                if (document.exists()) {
                                    CPsRead++;
                                    tvCPsRead.setText(String.format("%d", CPsRead));

                                    n = (int) checkpoint.getleg();
                                    // Only leg numbers with 0 < n < MAXCHECKPOINTS are stored.
                                    if (n > 0 && n < rallymaster_constants.MAXCHECKPOINTS) {
                                        cp_control_types[n] = checkpoint.getcontrol_type();
                                    }
                                }
                            }

                        }
                    }
                });
        read_timeslips2_new();
    }

    /**
     * Timeslips counted across all query callbacks and shown on screen.
     */
    int TSsRead;
    /**
     * Number of counted queries still outstanding; zero means all results are in the arrays.
     */
    int reads_pending;

    /**
     * Fetches each timeslip as its own document under Legs/{cp}/Cars/{car}, one request per
     * checkpoint-car pair; 20 checkpoints by 50 cars makes 1,000 gets. It stores scores but not
     * arrival times or totals, and it does not touch reads_pending.
     */
    private void read_timeslips() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();

        TSsRead = 0;
        tvTSsRead.setText("");

        for (int cp = 1; cp<=pv_Ncp; cp++) {
            for (int car=1; car<=pv_Ncars; car++) {
                DocumentReference TS = database.collection("Events").document(pv_Event)
                        .collection("Legs")
                        .document( String.format("%d",cp))
                        .collection("Cars")
                        .document( String.format("%d",car));

                TS.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Timeslip timeslip = documentSnapshot.toObject(Timeslip.class);
                        if(documentSnapshot.exists()) {
                            TSsRead ++;
                            tvTSsRead.setText(String.format("%d",TSsRead));
                            int n = (int) timeslip.getcar();
                            if(n> highest_car){
                                highest_car = n;
                            }

                            int nLeg = (int) timeslip.getleg();
                            int nCar = (int) timeslip.getcar();
                            // Both leg and car must be above zero and below their maximum before
                            // they are used as indexes.
                            if(nLeg>0 && nLeg < rallymaster_constants.MAXCHECKPOINTS){
                                if(nCar>0 && nCar< rallymaster_constants.MAXCARS) {
                                    cp_scores[nCar][nLeg] = timeslip.getsc();
                                    cp_fscores[nCar][nLeg] = timeslip.getfsc();
                                }
                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the per-leg layout with one collection query per checkpoint and adds scores into the
     * per-car totals. It records no arrival times and does not take part in reads_pending.
     */
    private void read_timeslips2() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        TSsRead = 0;
        tvTSsRead.setText("");
        for (int cp = 1; cp<=pv_Ncp; cp++){
            CollectionReference TS = database.collection("Events").document(pv_Event)
                    .collection("Legs")
                    .document( String.format("%d",cp))
                    .collection("Cars");

            TS.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    int n = 0;
                    if (task.isSuccessful()) {
                        int nLeg, nCar;
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Timeslip timeslip = document.toObject(Timeslip.class);
                            if (document.exists()) {
                                TSsRead++;
                                tvTSsRead.setText(String.format("%d", TSsRead));
                                n = (int) timeslip.getcar();
                                if (n > highest_car) {
                                    highest_car = n;
                                }

                                nLeg = (int) timeslip.getleg();
                                nCar = (int) timeslip.getcar();
                                if(nCar>pv_Ncars){
                                    // Disregard any timeslips for cars beyond the event's car count
                                }
                                else {
                                    if (nCar > 0) {
                                        cp_scores[nCar][nLeg] = timeslip.getsc();
                                        cp_total_scores[nCar] = cp_total_scores[nCar] + timeslip.getsc();
                                        cp_fscores[nCar][nLeg] = timeslip.getfsc();
                                        cp_total_fscores[nCar] = cp_total_fscores[nCar] + timeslip.getfsc();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads timeslips from one of two layouts, picked by the event's flag. The first is a single
     * Timeslips collection for the whole event; the second is one Cars collection under each leg
     * document from 1 to pv_Ncp. Both branches handle each document the same way and raise
     * reads_pending once per query they issue.
     */
    private void read_timeslips2_new() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        TSsRead = 0;
        tvTSsRead.setText("");
        if(!pv_use_old_timeslip_collection) {
            Log.e("loadtimeslips", "Using new location");
            CollectionReference TS = database.collection("Events").document(pv_Event).collection("Timeslips");
            // Raised before get(), so the counter already covers this query when its listener
            // fires.
            reads_pending++;
            TS.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    int n = 0;
                    if (task.isSuccessful()) {
                        int nLeg, nCar;
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Timeslip timeslip = document.toObject(Timeslip.class);
                            if (document.exists()) {
                                TSsRead++;
                                tvTSsRead.setText(String.format("%d", TSsRead));
                                n = (int) timeslip.getcar();
                                // highest_car is raised even for timeslips skipped below, which is
                                // how createlogs adds rows for car numbers past the event's count.
                                if (n > highest_car) {
                                    highest_car = n;
                                }

                                nLeg = (int) timeslip.getleg();
                                nCar = (int) timeslip.getcar();
                                // Cars beyond pv_Ncars are not stored, so their export rows show x
                                // at every checkpoint.
                                if (nCar > pv_Ncars) {
                                    // Disregard any timeslips for cars beyond the event's car count
                                } else {
                                    if (nCar > 0) {
                                        // A second timeslip for the same car and leg replaces the
                                        // stored score and arrival time, but its score is added to
                                        // the totals again.
                                        cp_scores[nCar][nLeg] = timeslip.getsc();
                                        cp_total_scores[nCar] = cp_total_scores[nCar] + timeslip.getsc();
                                        cp_fscores[nCar][nLeg] = timeslip.getfsc();
                                        cp_total_fscores[nCar] = cp_total_fscores[nCar] + timeslip.getfsc();
                                        // Stored as epoch milliseconds; createlogs formats it as
                                        // local time of day.
                                        cp_intimes[nCar][nLeg] = timeslip.getintime();
                                    }
                                }
                            }
                        }
                    }
                    if (--reads_pending == 0) btReport.setEnabled(true);
                }
            });
        } else {
            Log.e("loadtimeslips", "Using former location");
            // Otherwise use old style timeslip collection
            for (int cp = 1; cp<=pv_Ncp; cp++){
                CollectionReference TS = database.collection("Events").document(pv_Event)
                        .collection("Legs")
                        .document( String.format("%d",cp))
                        .collection("Cars");

                reads_pending++;
                TS.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        int n = 0;
                        if (task.isSuccessful()) {
                            int nLeg, nCar;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Timeslip timeslip = document.toObject(Timeslip.class);
                                if (document.exists()) {
                                    TSsRead++;
                                    tvTSsRead.setText(String.format("%d", TSsRead));
                                    n = (int) timeslip.getcar();
                                    if (n > highest_car) {
                                        highest_car = n;
                                    }

                                    nLeg = (int) timeslip.getleg();
                                    nCar = (int) timeslip.getcar();
                                    if (nCar > pv_Ncars) {
                                        // Disregard any timeslips for cars beyond the event's car count
                                    } else {
                                        if (nCar > 0) {
                                            cp_scores[nCar][nLeg] = timeslip.getsc();
                                            cp_total_scores[nCar] = cp_total_scores[nCar] + timeslip.getsc();
                                            cp_fscores[nCar][nLeg] = timeslip.getfsc();
                                            cp_total_fscores[nCar] = cp_total_fscores[nCar] + timeslip.getfsc();
                                            cp_intimes[nCar][nLeg] = timeslip.getintime();
                                        }
                                    }
                                }
                            }
                        }
                        // Same completion rule as the single-collection branch; failures still
                        // count down.
                        if (--reads_pending == 0) btReport.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * Sends the CSV to the event's scorer address.
     */
    private void send_logs_And_11(Uri log_File_Uri) {
        Intent emailIntent;

        // Prepare the message with the export file
        emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{email_address});
        emailIntent.putExtra(
                android.content.Intent.EXTRA_TEXT, String.format(
                        "\n%s\n\nExport file:\n\n", new_logfilename));
        emailIntent
                .putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "Arrival Times File ");
        // A later putExtra with the same key replaces the earlier value, so the mail app receives
        // this body rather than the one naming the file above.
        emailIntent
                .putExtra(android.content.Intent.EXTRA_TEXT,
                        "Arrival Times file: \n\n");

        // The content Uri from report lets the receiving app open the file through the
        // FileProvider instead of by path.
        emailIntent
                .putExtra(
                        Intent.EXTRA_STREAM,log_File_Uri);
        startActivity(emailIntent);
    }

    public PrintStream ps;

    /**
     * Set by createlogs and read afterwards by report and the send methods, so createlogs must run
     * first.
     */
    File fileDir;
    File logFile;
    String new_logfilename;

    private void sendlogs() {

        // Prepare the message on the logs files
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        // This MIME type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");

        SharedPreferences mypreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Arrival Times File ");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logFile.getAbsolutePath()));
        emailIntent.putExtra(
                android.content.Intent.EXTRA_TEXT,
                "Arrival Times file: \n\n");

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        } catch (ActivityNotFoundException ex) {

        }
    }

    /**
     * Writes the export CSV: a header with Car, Team, Class and checkpoint numbers 1..pv_Ncp, then
     * one row per car. Every field, including the last, is followed by a comma, so each line ends
     * in a trailing comma. Example with pv_Ncp = 3, not 10 Hz: "Car,Team,Class,1,2,3," then
     * "7,Red/ White,A, 09:15:42, 09:47:03,x,".
     */
    private void createlogs(Context context) {

        // Create new log file name
        new_logfilename = create_log_file_name();

        fileDir = getFilesDir();
        fileDir = new File(fileDir, "logs");

        // mkdirs returns false when the directory already exists, so its result does not signal
        // failure; canWrite below decides whether the file is written.
        boolean isCreated = fileDir.mkdirs();
        logFile = new File(fileDir, new_logfilename);

        PrintWriter out;

        if (fileDir.canWrite()) {
            try {

                // FileWriter truncates any existing file of the same name.
                FileWriter logWriter = new FileWriter(logFile);
                out = new PrintWriter(logWriter);

/*
 *
 *    header line
 *
 */

                out.format( "Car,Team,Class," );
                // Header columns are numbered from 1 to match the checkpoint indexes used in each
                // row.
                for( int i = 1; i <= pv_Ncp; i++ )
                    out.format( String.format("%d,", i));
                out.format( "\n" );

/*
 *
 *    Kludge to show the unmatched data
 *
 */
                if(pv_Ncars < highest_car){
                    // Rows run up to the highest car seen on any timeslip; this changes the
                    // pv_Ncars field itself.
                    pv_Ncars = highest_car;
                }
                // Capped at MAXCARS so car indexes stay inside arrays with MAXCARS+1 rows.
                if(pv_Ncars > rallymaster_constants.MAXCARS) pv_Ncars = rallymaster_constants.MAXCARS;
                for( int car = 1; car <= pv_Ncars; car++ ) {
                    // Uses print instead of format, so a percent sign in a team or class name is
                    // written literally rather than read as a format specifier. A missing
                    // registration prints as null.
                    out.print(String.format("%d,", car) + team_names_array[car] + "," + class_array[car] + ",");
                    for( int cp = 1; cp <= pv_Ncp; cp++ ) {
                        // Logs every cell at error level, including empty ones, which format as
                        // the epoch instant in the local zone.
                        Log.e("Export", " time " + formatTODhhmmssttt(cp_intimes[car][cp]));
                        // An arrival time of 0, the initial value, means no arrival and is written
                        // as x.
                        if (cp_intimes[car][cp]!=0) {
                            // 10 Hz events get milliseconds, as in " 14:05:09.250 "; others get "
                            // 14:05:09". Both keep the spaces the formatters add.
                            if (pv_10Hz) {
                                out.format("%s,", formatTODhhmmssttt(cp_intimes[car][cp]));
                            } else {
                                out.format("%s,", formatTODhhmmss(cp_intimes[car][cp]));
                            }
                        }
                        else {
                            out.format("x,");
                        }
                    }
                    out.format("\n");
                }
                // Closing flushes the buffered rows to the file.
                out.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Can not write file
            Log.v("Sendlogs", "Can not write");
        }

    }


    /**
     * Builds Arrival_Times_YYYY_MM_DD_hh_mm_ss.csv from the current local time, zero-padded so
     * names sort by time. Two exports in the same second get the same name, and createlogs then
     * overwrites the first. It also replaces Incal with a fresh calendar, which the formatters
     * reuse later.
     */
    private String create_log_file_name() {

        long now_and_then;

        Calendar Unow;
        Unow = Calendar.getInstance();
        Incal = Calendar.getInstance();

        //   Make the time human readable
        //       using the local time zone

        int year, month, day, hour, min, sec;
        now_and_then = System.currentTimeMillis();
        filenametimestamp = now_and_then;
        Unow.setTimeInMillis(now_and_then);

        year = Unow.get(Calendar.YEAR);
        month = Unow.get(Calendar.MONTH) + 1;   // Correct [0..11] to [1..12]
        day = Unow.get(Calendar.DAY_OF_MONTH);
        hour = Unow.get(Calendar.HOUR_OF_DAY);  // 24 hour clock
        min = Unow.get(Calendar.MINUTE);
        sec = Unow.get(Calendar.SECOND);

        return ("Arrival_Times_"
                + String.format("%04d",year) + "_"
                + String.format("%02d",month) + "_"
                + String.format("%02d",day) + "_"
                + String.format("%02d",hour) + "_"
                + String.format("%02d",min) + "_"
                + String.format("%02d",sec) + ".csv"
        );
    }

    /**
     * Formats a duration in milliseconds as " hh:mm:ss.mmm " using the GMT calendar, so no zone
     * offset is added; 3,723,450 ms gives " 01:02:03.450 ". Hours wrap at 24, so 90,000,000 ms (25
     * h) prints as 01.
     */
    public String formatElapsedhhmmsst(long elapsed) {

        GMTcal.setTimeInMillis(elapsed);

        int hh, mm, sec, msec, tt;

        hh = GMTcal.get(Calendar.HOUR_OF_DAY);  // 24 hour clock

        mm = GMTcal.get(Calendar.MINUTE);
        sec = GMTcal.get(Calendar.SECOND);

        msec = GMTcal.get(Calendar.MILLISECOND);
        tt = (1000 * sec + msec) / 600;

        return String.format(" %02d:%02d:%02d.%03d ", hh, mm, sec, msec);

    }

    /**
     * Local time of day as " hh:mm ", with seconds dropped rather than rounded: 14:05:59 gives "
     * 14:05 ".
     */
    public String formatTODhhmm(long TOD) {

        Incal.setTimeInMillis(TOD);

        int hh, mm, sec, msec, tt;

        hh = Incal.get(Calendar.HOUR_OF_DAY);  // 24 hour clock

        mm = Incal.get(Calendar.MINUTE);
        sec = Incal.get(Calendar.SECOND);

        msec = Incal.get(Calendar.MILLISECOND);
        tt = (1000 * sec + msec) / 600;

        return String.format(" %02d:%02d ", hh, mm);

    }

    /**
     * Local time of day as " hh:mm:ss" with a leading space only; milliseconds are truncated, so
     * 14:05:09.999 gives " 14:05:09".
     */
    public String formatTODhhmmss(long TOD) {

        Incal.setTimeInMillis(TOD);

        int hh, mm, sec, msec, tt;

        hh = Incal.get(Calendar.HOUR_OF_DAY);  // 24 hour clock

        mm = Incal.get(Calendar.MINUTE);
        sec = Incal.get(Calendar.SECOND);

        msec = Incal.get(Calendar.MILLISECOND);
        tt = (1000 * sec + msec) / 600;

        return String.format(" %02d:%02d:%02d", hh, mm, sec);

    }

    /**
     * Local time of day with milliseconds and spaces on both sides. Each formatter resets the
     * shared Incal, so calls must not overlap across threads.
     */
    public String formatTODhhmmssttt(long TOD) {

        Incal.setTimeInMillis(TOD);

        int hh, mm, sec, msec, tt;

        hh = Incal.get(Calendar.HOUR_OF_DAY);  // 24 hour clock

        mm = Incal.get(Calendar.MINUTE);
        sec = Incal.get(Calendar.SECOND);

        msec = Incal.get(Calendar.MILLISECOND);
        tt = (1000 * sec + msec) / 600;

        return String.format(" %02d:%02d:%02d.%03d ", hh, mm, sec, msec);

    }


    /**
     * Control-type codes in the form read into cp_control_types. PASSED and FLYING_START share the
     * value 4, so a stored 4 cannot tell them apart.
     */
    public int DO_NOT_SCORE = 0;            //   0x0000  - do not score this cp!
    public int TIMED_FROM_PREV_CP = 1;      //   0x0001
    public int TIMED_FROM_PREV_START = 2;   //   0x0002
    public int CZT = 3;                     //   0x0003
    public int PASSED = 4;                  //   0x0004
    public int FLYING_START = 4;            //   0x0004
    public int FLYING_START_TRUNCATE = 5;   //   0x0005
    public int FLYING_START_NEXT_MINUTE = 6;//   0x0006
    public int ON_COURSE  = 7;              //   0x0007
    public int OFF_COURSE  = 8;             //   0x0008




}

/*
 * An Android screen that loads one event's settings and checkpoint (leg) records from Firestore,
 * writes each checkpoint's latitude, longitude and optional bearing to a CSV file, and hands that
 * file to a send intent addressed to the event's scorer email. On each resume it restores the
 * event name from preferences, disables Report, and fetches Events/<event>. When that document
 * exists, read_legs2 is called, which fills the per-checkpoint arrays and then enables Report.
 * Report writes the file with createlogs, shares it through a FileProvider URI and closes the
 * screen. Other readers in the class fill per-car score, time, team and class arrays from the same
 * event tree.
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
import java.util.Locale;
import java.util.TimeZone;

public class exportlocs extends AppCompatActivity {

    public PrintStream ps;
    private Calendar cal;
    /**
     * Car count from the event document; it bounds the per-car loop in read_timeslips and the car
     * numbers accepted by the collection readers.
     */
    int pv_Ncars;

    File fileDir;
    File logFile;

    String email_address;

    private Button btReport;
    private Button btCancel;

    /**
     * Calendar pinned to GMT, so formatElapsedhhmmsst renders a millisecond duration with no
     * local-zone offset added.
     */
    private Calendar GMTcal;
    /**
     * Local-zone calendar reused by the formatTOD methods; create_log_file_name replaces it with a
     * fresh instance each time it runs.
     */
    private Calendar Incal;

    /**
     * Largest car number seen in any timeslip read so far; it only grows and is not reset between
     * reads.
     */
    int highest_car = 0;

    /**
     * Indexed by car number from 1 to MAXCARS; slot 0 is allocated but never written by the
     * readers.
     */
    private String[] team_names_array;
    private String[] class_array;

    private TextView tvEvent;
    private TextView tvNumCP;
    private TextView tvNumCars;
    private TextView tvCPsRead;
    private TextView tvTSsRead;

    private TextView tvReplace;
    private CheckBox cbReplace;


    /**
     * Checkpoint count from the event, forced to 20 when the event stores 0; it sets how many CSV
     * rows are written and how many legs the timeslip readers query.
     */
    int pv_Ncp;
    int pv_MaxScore;

    /**
     * Running counts of documents received, shown on screen as each callback lands.
     */
    int CPsRead;
    int TSsRead;

    private boolean pv_10Hz;
    private boolean pv_use_old_timeslip_collection;

    /**
     * Indexed [car][leg] with one extra row and column so 1-based numbers fit; onCreate fills it
     * with -1 to mean no score read.
     */
    private long[][] cp_scores;
    /**
     * Zero means no arrival time was read for that car and leg.
     */
    private long[][] cp_intimes;

    private float[][] cp_fscores;

    private long[]  cp_total_scores;

    private float[] cp_total_fscores;

    /**
     * Indexed by leg number and filled by read_legs2 from each leg's control_type.
     */
    private int[] cp_control_types;

    private double[] cp_latitudes;
    private double[] cp_longitudes;

    /**
     * When true for a checkpoint, its CSV row ends with the bearing; otherwise it ends with "-".
     */
    private boolean[] cp_dscps;
    private double[] cp_bearings;

    private String pv_Event = new String();
    /**
     * Milliseconds of the moment the last export file name was built.
     */
    private long filenametimestamp = 0;
    String new_logfilename;

    /**
     * Preferences file from which restore_state reads pv_Event and to which save_state writes it.
     */
    public static final String PREFS_NAME = "BridelorPreferences";

    /**
     * Control-type codes in the range of values stored in cp_control_types; PASSED and
     * FLYING_START share the value 4.
     */
    public int 	DO_NOT_SCORE		   = 0;
    public int  TIMED_FROM_PREV_CP 	   = 1;
    public int  TIMED_FROM_PREV_START  = 2;
    public int  CZT		   			   = 3;
    public int  PASSED 				   = 4;
    public int  FLYING_START           = 4;
    public int  FLYING_START_TRUNCATE  = 5;
    public int  FLYING_START_NEXT_MINUTE  = 6;
    public int  ON_COURSE              = 7;
    public int  OFF_COURSE             = 8;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        cal = Calendar.getInstance();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Incal = Calendar.getInstance();

        // GMT has no daylight shift, so GMTcal's fields map straight from an elapsed millisecond
        // count.
        TimeZone tz_GMT = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz_GMT);

        // Installs a VM policy built with no checks enabled, replacing whatever VM policy was in
        // force.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        setContentView(R.layout.export_locations);

        setTitle("Export Locations:");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Replaced by the logs subdirectory when createlogs runs.
        fileDir = getFilesDir();

        btReport = findViewById(R.id.idbtReport);

        // MULTIPLY with a translucent green tints the existing button background rather than
        // replacing it.
        btReport.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = findViewById(R.id.cancelButton);

        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = findViewById(R.id.idtvEvent);
        tvNumCP = findViewById(R.id.idtvNumCP);
        tvNumCars = findViewById(R.id.idtvNumCars);
        tvCPsRead = findViewById(R.id.idtvCPsRead);
        tvTSsRead = findViewById(R.id.idtvTSsRead);

        tvReplace = findViewById(R.id.idtvReplace);
        cbReplace = findViewById(R.id.idcbReplace);

        // The replace option is kept hidden on this screen.
        tvReplace.setVisibility(View.INVISIBLE);
        cbReplace.setVisibility(View.INVISIBLE);


        btReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                report();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sized MAXCARS+1 by MAXCHECKPOINTS+1 so car and leg numbers can index directly from 1.
        cp_scores         = new long[rallymaster_constants.MAXCARS	 + 1][rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_intimes        = new long[rallymaster_constants.MAXCARS	 + 1][rallymaster_constants.MAXCHECKPOINTS + 1];

        cp_fscores        = new float[rallymaster_constants.MAXCARS  + 1][rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_total_scores   = new long[rallymaster_constants.MAXCARS + 1];

        cp_total_fscores   = new float[rallymaster_constants.MAXCARS + 1];

        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS + 1];

        cp_latitudes     = new double[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_longitudes    = new double[rallymaster_constants.MAXCHECKPOINTS + 1];

        team_names_array = new String[rallymaster_constants.MAXCARS + 1];
        class_array = new String[rallymaster_constants.MAXCARS + 1];

        cp_dscps     = new boolean[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_bearings  = new double[rallymaster_constants.MAXCHECKPOINTS + 1];

        // Loops start at 1, so row and column 0 keep Java's zero default; the totals arrays also
        // start at zero, which the collection readers rely on when they add to them.
        for (int cp = 1; cp <= rallymaster_constants.MAXCHECKPOINTS; cp++) {
            for (int car = 1; car <= rallymaster_constants.MAXCARS; car++) {
                cp_scores[car][cp] = -1;
                cp_fscores[car][cp] = -1F;
                cp_intimes[car][cp] = 0;
            }
        }
    }

    /**
     * Runs only after Report is enabled, i.e. after read_legs2 has completed. The authority string
     * must match the FileProvider declared for the app and logFile must lie under a path it
     * exposes, or getUriForFile throws IllegalArgumentException. The screen finishes right after
     * the send activity is started.
     */
    private void report(){
        createlogs(this);

        send_logs_And_11(FileProvider.getUriForFile(this, "com.bridelor.rallymaster.fileprovider", logFile));
        finish();
    }

    /**
     * Persists the event name so the next resume, or another screen reading the same preferences
     * file, sees it.
     */
    public void onPause() {
        super.onPause();
        save_state();
    }

    @Override
    public void onResume(){
        super.onResume();
        restore_state();
        // Report is offered once the legs have been read.
        btReport.setEnabled(false);
        read_database();
    }

    /**
     * commit writes synchronously, so the value is on disk before onPause returns.
     */
    private void save_state(){
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();

        editor.putString("pv_Event", pv_Event);

        editor.commit();
    }

    /**
     * With no saved value the event name becomes "DefaultString", and that string is then used as
     * the Firestore document id.
     */
    private void restore_state(){
        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event = settings.getString("pv_Event", "DefaultString");
        tvEvent.setText(pv_Event);
    }

    /**
     * Only a success listener is attached, so a failed fetch or a missing event document leaves
     * Report disabled.
     */
    private void read_database(){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference documentReference = db.collection("Events").document(pv_Event);

        documentReference.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Event e  = documentSnapshot.toObject(Event.class);
                        if (documentSnapshot.exists()){
                            // The checkpoint count is read only when the document exists, so
                            // toObject's result is not touched for a missing event.
                            pv_Ncp     = (int) e.getncp();
                            if(pv_Ncp == 0){
                                pv_Ncp = 20;
                            }
                            email_address = e.getscorer_email();
                            // The screen shows the stored count, so an event with ncp 0 displays 0
                            // while the export still writes 20 rows.
                            tvNumCP.setText(String.format("%d", e.getncp()));

                            pv_Ncars       = (int) e.getncars();
                            tvNumCars.setText(String.format("%d", e.getncars()));

                            pv_MaxScore    = (int) e.getMax_score();
                            pv_10Hz        = e.getten_hertz();
                            pv_use_old_timeslip_collection = e.getuse_old_timeslip_collection();

                            // Chained inside the callback so pv_Event, pv_Ncp and the email
                            // address are set before the legs are read.
                            read_legs2();
                        }
                    }
                });
    }

    /**
     * Fills team names and classes by car number. Commas in team names become "/" so a name cannot
     * add fields to a comma-separated line. Car numbers outside 1..MAXCARS are skipped, and a
     * later registration for the same car overwrites an earlier one.
     */
    private void read_registrations(){

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        final CollectionReference collectionReference = db.collection("Events").document(pv_Event).collection("Registrations");

        collectionReference.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Registration r  = document.toObject(Registration.class);
                        if (document.exists()){
                            int reg_car = (int) r.getcarnumber();

                            if(reg_car <= rallymaster_constants.MAXCARS && reg_car > 0) {
                                if (r.getteam() != null) {
                                    team_names_array[reg_car] = (r.getteam()).replaceAll(",", "/");
                                }

                                class_array[reg_car] = r.getcarclass();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Counter and label are reset before the query, since results arrive later on the callback.
     */
    private void read_legs2(){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference collectionReference = db.collection("Events").document(pv_Event).collection("Legs");

        tvCPsRead.setText("");
        CPsRead = 0;

        collectionReference.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Checkpoint c = document.toObject(Checkpoint.class);
                        if (document.exists()){
                            CPsRead++ ;
                            tvCPsRead.setText(String.format("%d", CPsRead));
                            int leg_number = (int) c.getleg();
                            // Leg numbers must fall in 1..MAXCHECKPOINTS; other legs are still
                            // counted in CPsRead but store nothing.
                            if(leg_number > 0 && leg_number <= rallymaster_constants.MAXCHECKPOINTS) {
                                cp_control_types[leg_number] = c.getcontrol_type();

                                cp_latitudes[leg_number] = c.getlat();
                                cp_longitudes[leg_number] = c.getlongitude();
                                cp_dscps[leg_number] = c.getdscp();

                                cp_bearings[leg_number] = c.getbearing();
                            }
                        }
                    }
                }
                // Runs whether or not the query succeeded, so a failed read still enables Report
                // with whatever the arrays already hold.
                btReport.setEnabled(true);
            }
        });
    }

    /**
     * Issues one document read per leg and car pair; for example 20 legs and 30 cars make 600
     * reads, whose callbacks may land in any order. The stored indexes must be strictly below
     * MAXCHECKPOINTS and MAXCARS, so the top slot of each dimension is never written here.
     */
    private void read_timeslips(){

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        TSsRead = 0;
        tvTSsRead.setText("");

        for(int leg=1; leg<=pv_Ncp; leg++) {
            for (int car = 1; car <= pv_Ncars; car++) {

                DocumentReference documentReference = db.collection("Events").document(pv_Event)
                        .collection("Legs").document(String.format("%d", leg))
                        .collection("Cars").document(String.format("%d", car));

                documentReference.get()
                        .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                            @Override
                            public void onSuccess(DocumentSnapshot documentSnapshot) {
                                Timeslip t = documentSnapshot.toObject(Timeslip.class);

                                if (documentSnapshot.exists()) {
                                    TSsRead++;
                                    tvTSsRead.setText(String.format("%d", TSsRead));
                                    // Inside the callback this car comes from the timeslip itself,
                                    // not from the loop that issued the read.
                                    int car = (int) t.getcar();
                                    if (car > highest_car) {
                                        highest_car = car;
                                    }

                                    int leg = (int) t.getleg();
                                    int icar = (int) t.getcar();

                                    if (leg > 0 && leg < rallymaster_constants.MAXCHECKPOINTS && icar > 0 && icar < rallymaster_constants.MAXCARS) {
                                        cp_scores[icar][leg] = t.getsc();
                                        cp_fscores[icar][leg] = t.getfsc();
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * One query per leg's Cars collection. Only the car number is checked against pv_Ncars; the
     * timeslip's leg is used as an index unchecked and must stay within 0..MAXCHECKPOINTS. Totals
     * are not reset here, so each call adds onto sums left by earlier calls.
     */
    private void read_timeslips2(){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference collectionReference;
        TSsRead = 0;
        tvTSsRead.setText("");

        for(int leg=1; leg<=pv_Ncp; leg++) {
            collectionReference = db.collection("Events").document(pv_Event)
                    .collection("Legs").document(String.format("%d", leg)).collection("Cars");

            collectionReference.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Timeslip t = document.toObject(Timeslip.class);
                            if (document.exists()) {
                                TSsRead++;
                                tvTSsRead.setText(String.format("%d", TSsRead));
                                int car = (int) t.getcar();
                                if (car > highest_car) {
                                    highest_car = car;
                                }

                                int leg = (int) t.getleg();
                                int icar = (int) t.getcar();

                                if (icar <= pv_Ncars && icar > 0) {
                                    cp_scores[icar][leg] = t.getsc();
                                    cp_total_scores[icar] = cp_total_scores[icar] + t.getsc();

                                    cp_fscores[icar][leg] = t.getfsc();
                                    cp_total_fscores[icar] = cp_total_fscores[icar] + t.getfsc();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * pv_use_old_timeslip_collection picks between one query over the event's Timeslips collection
     * and one query per leg under Legs/<leg>/Cars. Both paths also record arrival times and add to
     * the totals without resetting them.
     */
    private void read_timeslips2_new() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference collectionReference;
        TSsRead = 0;
        tvTSsRead.setText("");

        if (!pv_use_old_timeslip_collection) {
            Log.e("loadtimeslips", "Using new location");
            collectionReference = db.collection("Events").document(pv_Event)
                    .collection("Timeslips");

            collectionReference.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Timeslip t = document.toObject(Timeslip.class);
                            if (document.exists()) {
                                TSsRead++;
                                tvTSsRead.setText(String.format("%d", TSsRead));
                                int car = (int) t.getcar();
                                if (car > highest_car) {
                                    highest_car = car;
                                }

                                int leg = (int) t.getleg();
                                int icar = (int) t.getcar();

                                if (icar <= pv_Ncars && icar > 0) {
                                    cp_scores[icar][leg] = t.getsc();
                                    cp_total_scores[icar] = cp_total_scores[icar] + t.getsc();

                                    cp_fscores[icar][leg] = t.getfsc();
                                    cp_total_fscores[icar] = cp_total_fscores[icar] + t.getfsc();

                                    cp_intimes[icar][leg] = t.getintime();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            Log.e("loadtimeslips", "Using former location");

            for (int leg = 1; leg <= pv_Ncp; leg++) {
                collectionReference = db.collection("Events").document(pv_Event)
                        .collection("Legs").document(String.format("%d", leg)).collection("Cars");

                collectionReference.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Timeslip t = document.toObject(Timeslip.class);
                                if (document.exists()) {
                                    TSsRead++;
                                    tvTSsRead.setText(String.format("%d", TSsRead));
                                    int car = (int) t.getcar();
                                    if (car > highest_car) {
                                        highest_car = car;
                                    }

                                    int leg = (int) t.getleg();
                                    int icar = (int) t.getcar();

                                    if (icar <= pv_Ncars && icar > 0) {
                                        cp_scores[icar][leg] = t.getsc();
                                        cp_total_scores[icar] = cp_total_scores[icar] + t.getsc();

                                        cp_fscores[icar][leg] = t.getfsc();
                                        cp_total_fscores[icar] = cp_total_fscores[icar] + t.getfsc();

                                        cp_intimes[icar][leg] = t.getintime();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * ACTION_SEND with a plain-text type and a content URI attachment; without a chooser,
     * startActivity throws ActivityNotFoundException if no app handles it. Putting EXTRA_TEXT
     * twice keeps only the later value in the intent.
     */
    private void send_logs_And_11(Uri out_file){

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");

        i.putExtra(Intent.EXTRA_EMAIL, new String[] { email_address });
        i.putExtra(Intent.EXTRA_TEXT, String.format("\n%s\n\nExport file:\n\n", new_logfilename));
        i.putExtra(Intent.EXTRA_SUBJECT, "Checkpoint Locations File ");
        i.putExtra(Intent.EXTRA_TEXT, "Checkpoint locations file: \n\n");

        i.putExtra(Intent.EXTRA_STREAM, out_file);

        startActivity(i);
    }

    private void sendlogs(){

        String msg = "Arrival Times file: \n\n";

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email_address } );
        intent.putExtra(Intent.EXTRA_SUBJECT, "Arrival Times File ");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logFile.getAbsolutePath() ));

        intent.putExtra(Intent.EXTRA_TEXT, msg);

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
        }
    }

    /**
     * Builds a time-stamped name, creates files/logs if needed and writes a header plus one row
     * per checkpoint. If the directory is not writable, nothing is written and only a log line is
     * emitted. An IOException is printed and the writer is not closed on that path.
     */
    private void createlogs(Context context) {
        new_logfilename = create_log_file_name();
        fileDir = new File( getFilesDir(), "logs");
        fileDir.mkdirs();
        logFile = new File(fileDir, new_logfilename);

        if (fileDir.canWrite()) {
            try {
                FileWriter fw = new FileWriter(logFile);
                PrintWriter pw;
                pw = new PrintWriter(fw);

                pw.format("CP Number,latitude,longitude,Direction\n");

                // Writes what the arrays hold once the legs are read. A checkpoint with no leg
                // document, or one out of range, prints as "CP n,0.000000,0.000000,-". pv_Ncp
                // must not exceed MAXCHECKPOINTS or the array index runs past the end.
                for(int cp = 1; cp <= pv_Ncp; cp++){
                    // Locale.US keeps the decimal separator a dot, so a locale that uses commas
                    // cannot split a coordinate into two CSV fields. A latitude of 45.123456 and a
                    // longitude of -75.5 give "CP 3,45.123456,-75.500000,".
                    pw.format(String.format(Locale.US, "CP %d,%f,%f,", cp, cp_latitudes[cp], cp_longitudes[cp]));
                    if(cp_dscps[cp]) {
                        // %4.1f pads to four characters, so 7.5 prints as " 7.5" and 270.0 prints
                        // as "270.0".
                        pw.format(String.format(Locale.US, "%4.1f\n", cp_bearings[cp]));
                    } else {
                        pw.format(String.format("-\n"));
                    }
                }

                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else{
            Log.v("Sendlogs", "Can not write");
        }
    }

    /**
     * Produces CP_Locations_<event>_YYYY_MM_DD_HH_MM_SS.csv in the device's local time. One is
     * added to Calendar.MONTH because it counts from zero. The event name goes into the file name
     * unchanged.
     */
    private String create_log_file_name(){
        Calendar evc =  Calendar.getInstance();
        long d;
        Incal = Calendar.getInstance();

        d = System.currentTimeMillis();
        evc.setTimeInMillis(d);
        filenametimestamp = d;
        return "CP_Locations_" + String.format("%s_", pv_Event) + String.format("%04d", evc.get(Calendar.YEAR)) + "_" + String.format("%02d", evc.get(Calendar.MONTH) + 1)
                + "_" + String.format("%02d", evc.get(Calendar.DATE)) + "_" + String.format("%02d", evc.get(Calendar.HOUR_OF_DAY)) + "_"
                + String.format("%02d", evc.get(Calendar.MINUTE)) + "_" + String.format("%02d", evc.get(Calendar.SECOND)) +  ".csv";
    }

    /**
     * Treats the value as a duration: 3723456 ms becomes " 01:02:03.456 ". Hours come from
     * HOUR_OF_DAY, so durations of 24 hours or more wrap back to 00.
     */
    public String formatElapsedhhmmsst(long time){
        int tenths;
        int seconds;
        int milliseconds;
        int minutes;
        int hours;

        GMTcal.setTimeInMillis(time);
        hours = GMTcal.get(Calendar.HOUR_OF_DAY);
        minutes = GMTcal.get(Calendar.MINUTE);
        seconds = GMTcal.get(Calendar.SECOND);
        milliseconds =  GMTcal.get(Calendar.MILLISECOND);
        tenths = (seconds * 1000 + milliseconds)/600;
        return String.format(" %02d:%02d:%02d.%03d ", hours, minutes, seconds, milliseconds);
    }

    /**
     * Renders a time of day in the device's zone as " hh:mm ", with a space on each side.
     */
    public String formatTODhhmm(long time){
        int tenths;
        int seconds;
        int milliseconds;
        int minutes;
        int hours;

        Incal.setTimeInMillis(time);
        hours = Incal.get(Calendar.HOUR_OF_DAY);
        minutes = Incal.get(Calendar.MINUTE);
        seconds = Incal.get(Calendar.SECOND);
        milliseconds =  Incal.get(Calendar.MILLISECOND);
        tenths = (seconds * 1000 + milliseconds)/600;
        return String.format(" %02d:%02d ", hours, minutes);
    }

    /**
     * Same as formatTODhhmm but adds seconds, with a leading space and no trailing one.
     */
    public String formatTODhhmmss(long time){
        int tenths;
        int seconds;
        int milliseconds;
        int minutes;
        int hours;

        Incal.setTimeInMillis(time);
        hours = Incal.get(Calendar.HOUR_OF_DAY);
        minutes = Incal.get(Calendar.MINUTE);
        seconds = Incal.get(Calendar.SECOND);
        milliseconds =  Incal.get(Calendar.MILLISECOND);
        tenths = (seconds * 1000 + milliseconds)/600;
        return String.format(" %02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Local time of day to the millisecond, padded with a space on each side like
     * formatElapsedhhmmsst.
     */
    public String formatTODhhmmssttt(long time){
        int tenths;
        int seconds;
        int milliseconds;
        int minutes;
        int hours;

        Incal.setTimeInMillis(time);
        hours = Incal.get(Calendar.HOUR_OF_DAY);
        minutes = Incal.get(Calendar.MINUTE);
        seconds = Incal.get(Calendar.SECOND);
        milliseconds =  Incal.get(Calendar.MILLISECOND);
        tenths = (seconds * 1000 + milliseconds)/600;
        return String.format(" %02d:%02d:%02d.%03d ", hours, minutes, seconds, milliseconds);
    }

}

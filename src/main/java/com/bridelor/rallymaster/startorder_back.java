/*
 * Shows the cars of the current event in a read-only table, each row with the start order stored
 * in the event's Registrations subcollection; tapping a row opens a detail dialog. onCreate builds
 * the rows once with no cars, and onResume gets the event from shared preferences.
 * read_event_document then loads the car count, rebuilds the rows and calls read_registrations,
 * which fills start_order_array and the row labels. report, createlogs and create_log_file_name
 * write a short fixed-text file naming the event and share it through ACTION_SEND.
 */
package com.bridelor.rallymaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class startorder_back extends AppCompatActivity {

    public static final String PREFS_NAME = "BridelorPreferences";

    /**
     * Local-zone calendar that is created only in create_log_file_name; formatTODhhmmssttt reads
     * through it, so that method depends on a file name having been made first.
     */
    private Calendar Incal;
    private ScrollView scroll;
    /**
     * Fixed to GMT, so formatElapsedhhmmsst adds no local zone offset to a millisecond count.
     */
    private Calendar GMTcal;
    private TextView tvEventName;
    /**
     * This array, cpStartOrderArray and trArray are sized MAXCARS + 1 so that an index equals a
     * car number.
     */
    private TextView[] cpNumberArray;

    private TableLayout tlLegSummary;
    private TableRow[] trArray;

    /**
     * Stays 0 until the event document arrives, so the build in onCreate adds no rows to the
     * table.
     */
    private int pv_Ncars;
    private int i=0;

    /**
     * Defaults to 999 when the preference is absent; it is only read here and written back on
     * pause.
     */
    private long pv_CarNumber;
    /**
     * Start order per car number; index 0 and numbers above MAXCARS are never written.
     */
    private int[] start_order_array;
   private TextView[] cpStartOrderArray;


    /**
     * Firestore ID of the event document; empty means no event is chosen.
     */
    String pv_Event = "";

    File fileDir;
    /**
     * Set by createlogs and used by report to build the shared URI.
     */
    File logFile;

    private long filenametimestamp = 0;
    String new_logfilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.startorder);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VmPolicy built with no detections or penalties, which replaces the active
        // one.
        StrictMode.setVmPolicy(builder.build());

        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Raises the music stream to its maximum volume without showing volume UI.
        amanager.setStreamVolume(AudioManager.STREAM_MUSIC,
                amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);


        tvEventName = (TextView) findViewById(R.id.idtvEvent);


        tlLegSummary = (TableLayout) findViewById(R.id.Row2AContainer);
        scroll = (ScrollView) findViewById(R.id.Row2ScrollView);

        cpNumberArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpStartOrderArray = new TextView[rallymaster_constants.MAXCARS + 1];

        trArray = new TableRow[rallymaster_constants.MAXCARS + 1];
        start_order_array = new int[rallymaster_constants.MAXCARS + 1];

        // Rows are built here before the event's car count has been read, and again once it has.
        create_tv_arrays();


    }

    /**
     * Creates a row for every index from 0 to MAXCARS, each with the index label and a "-"
     * placeholder, but adds only rows 1..pv_Ncars to the table. Each call replaces every label, so
     * the values shown return to "-" until read_registrations fills them again.
     */
    private void create_tv_arrays() {
        int i;
        // Clearing first keeps the second build from adding duplicate rows.
        tlLegSummary.removeAllViews();

        for (i = 0; i <= rallymaster_constants.MAXCARS; i++) {

            Log.e ("Create arrays", "i " +i );

            trArray[i] = new TableRow(this);
            trArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            cpNumberArray[i] = new TextView(this);
            cpNumberArray[i].setText(String.format(" %d", i));
            cpNumberArray[i].setTextSize(18);
            cpNumberArray[i].setGravity(Gravity.LEFT);
            cpNumberArray[i].setTextColor(Color.BLACK);
            cpNumberArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[i].addView(cpNumberArray[i]);


            cpStartOrderArray [i] = new TextView (this);
            cpStartOrderArray [i] .setText("-");
            cpStartOrderArray[i].setTextSize(18);
            cpStartOrderArray[i].setGravity(Gravity.CENTER);
            cpStartOrderArray[i].setTextColor(Color.BLACK);
            cpStartOrderArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[i].addView(cpStartOrderArray[i]);


            trArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show_details(v);
                }
            });

            // The id is the car number, which show_details reads back for its title.
            trArray[i].setId(i);
            trArray[i].setVisibility(View.VISIBLE);


        }


        for (int j = 1; j <= pv_Ncars; j++) {
            tlLegSummary.addView((trArray[j]), new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));

        }
    }

    @Override
    public void onResume() {

        super.onResume();

        SharedPreferences prefs = getSharedPreferences("BridelorPreferences", MODE_PRIVATE);
        pv_CarNumber = prefs.getLong("pv_CarNumber", 999);


        pv_Event = prefs.getString("pv_Event", "");

        // Names longer than 25 characters are cut to their first 24 for the header.
        if (pv_Event.length() > 25)
            tvEventName.setText(" " + pv_Event.substring(0, 24));
        else
            tvEventName.setText(" " + pv_Event);

        // With no event chosen, nothing is fetched and the table stays empty.
        if (!pv_Event.equals("")) {
            read_event_document();

        }

        setTitle("Start Order");
    }


    @Override
    public void onPause() {

        super.onPause();

        SharedPreferences settings = getSharedPreferences("BridelorPreferences", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();


        editor.putLong("pv_CarNumber", pv_CarNumber);

        editor.putString("pv_Event", pv_Event);


        // commit writes synchronously, so both values are stored before the pause finishes.
        editor.commit();

    }


    /**
     * Reads the car count first, rebuilds the rows, then loads the registrations. A missing
     * document stops here.
     */
    public void read_event_document() {



        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("Events").document(pv_Event);

        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {

                // toObject gives null for a missing document, so event is only used after the
                // exists check.
                Event event = documentSnapshot.toObject(Event.class);

                //Get the private data out of the document
                if (documentSnapshot.exists()) {

                    pv_Ncars = (int) (event.getncars());

                    create_tv_arrays();
                    read_registrations();


                }
            }

        });

    }


    /**
     * Queries every registration of the event; for each one whose car number is in range, it
     * stores the start order and shows it in that car's row. A failed query changes nothing, and
     * unregistered cars keep "-".
     */
    private void read_registrations() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Log.e ("ST ORDER", "read registrations" );

        db.collection("Events")
                .document(pv_Event)
                .collection("Registrations")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful())
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Registration registration = document.toObject(Registration.class);
                                if (document.exists()) {

                                    int carnumber = (int) registration.getcarnumber();
                                    // Only 1..MAXCARS is accepted, so a car number of 0 or MAXCARS
                                    // + 1 is skipped.
                                    if (carnumber <= rallymaster_constants.MAXCARS && carnumber>0) {
                                        start_order_array [carnumber] = registration.getstart_order();
                                        Log.e ("Read Regs", "car order " + carnumber + " " +registration.getstart_order() );

                                        cpStartOrderArray [carnumber].setText(String.format("%d", registration.getstart_order()));


                                    }


                                }

                            }

                    }
                });

    }


    /**
     * createlogs must run first because it sets logFile, which the URI is built from; the activity
     * closes once the share intent is launched.
     */
    private void report() {


        Uri u1;

        createlogs(this);
        u1 = FileProvider.getUriForFile(
                startorder_back.this,
                "com.bridelor.rallymaster.fileprovider",
                logFile);


        send_logs_And_11(u1);

        finish();
    }

    /**
     * Shares the file as a text/plain ACTION_SEND with a subject naming the event; no recipient is
     * set, so the user picks one in the receiving app.
     */
    private void send_logs_And_11(Uri u) {


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Audit Detail File ",   pv_Event));
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Audit Detail file: " + "\n\n");


        sendIntent.putExtra(Intent.EXTRA_STREAM, u);
        startActivity(sendIntent);

    }


    /**
     * The file holds a heading with the event name, one fixed line and two blank lines, with no
     * per-car data. If the folder can't be written, only a log line is made, but logFile is still
     * set for report.
     */
    private void createlogs(Context context) {


        new_logfilename = create_log_file_name();

        // Files go in a logs folder under the app's internal files directory.
        fileDir = new File(getFilesDir(), "logs");
        fileDir.mkdirs();
        logFile = new File(fileDir, new_logfilename);

        if (fileDir.canWrite()) {


            try {

                FileWriter fw = new FileWriter(logFile);
                PrintWriter pw = new PrintWriter(fw);


                pw.format("Audit file detail for %s\n\n", pv_Event);


                pw.format("Statistical Analysis of primary and backup devices\n");


                pw.format("\n\n");
                // Closing flushes the buffered text to disk.
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.v("Sendlogs", "Can not write");

        }


    }



    /**
     * Builds audit_detail_YYYY_MM_DD_HH_MM_SS.csv from the current local time, with 1 added to
     * Calendar's 0-based month. A second report within the same second reuses the name, and its
     * contents replace the first file.
     */
    private String create_log_file_name() {


        Calendar cal;

        cal = Calendar.getInstance();

        // This is the only place Incal is created, which formatTODhhmmssttt relies on.
        Incal = Calendar.getInstance();

        filenametimestamp = System.currentTimeMillis();
        cal.setTimeInMillis(filenametimestamp);

        return "audit_detail_" + String.format("%04d", cal.get(Calendar.YEAR)) + "_" +
                String.format("%02d", cal.get(Calendar.MONTH) + 1) + "_" +
                String.format("%02d", cal.get(Calendar.DATE)) + "_" +
                String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + "_" +
                String.format("%02d", cal.get(Calendar.MINUTE)) + "_" +
                String.format("%02d", cal.get(Calendar.SECOND)) + ".csv";


    }

    /**
     * Opens a dialog titled with the tapped row's car number, showing the issues_slip layout with
     * its message text left as inflated; OK just closes it.
     */
    void show_details(View v) {
        int  cp_number;


        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater i = getLayoutInflater();


        dialog.setView(i.inflate(R.layout.issues_slip, null));


        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog1, int which) {


                    }
                }

        );

        dialog.setTitle(String.format("Issue list for car %d", v.getId()));
        View layout = i.inflate(R.layout.issues_slip, null);
        // Replaces the view set earlier, so the scroll settings below apply to the layout that is
        // shown.
        dialog.setView(layout);
        TextView message = (TextView) layout.findViewById(R.id.tvMessage);

        cp_number = v.getId();


        //Make the textview scrollable
        message.setScroller(new Scroller(this));
        message.setVerticalScrollBarEnabled(true);
        message.setMovementMethod(new ScrollingMovementMethod());


        dialog.create().show();


    }


    /**
     * Formats an epoch time as local clock time with milliseconds; a time of 14:05:09.250 local
     * gives " 14:05:09.250 ". Incal must already exist, which happens only after
     * create_log_file_name.
     */
    public String formatTODhhmmssttt(long time_of_day) {
        int hour = 0, min = 0, sec = 0, msec = 0, tenths;

        Incal.setTimeInMillis(time_of_day);

        hour = Incal.get(Calendar.HOUR_OF_DAY);
        min = Incal.get(Calendar.MINUTE);
        sec = Incal.get(Calendar.SECOND);
        msec = Incal.get(Calendar.MILLISECOND);
        tenths = (msec + 1000 * sec) / 600;


        return (String.format(" %02d:%02d:%02d.%03d ", hour, min, sec, msec));

    }

    /**
     * Treats the argument as a duration in milliseconds read through the GMT calendar, so 3723456
     * gives " 01:02:03.456 ". Hours wrap past 24.
     */
    public String formatElapsedhhmmsst(long elapsed) {
        int hour = 0, min = 0, sec = 0, msec = 0, tenths;

        GMTcal.setTimeInMillis(elapsed);

        hour = GMTcal.get(Calendar.HOUR_OF_DAY);
        min = GMTcal.get(Calendar.MINUTE);
        sec = GMTcal.get(Calendar.SECOND);
        msec = GMTcal.get(Calendar.MILLISECOND);
        tenths=(msec+1000*sec)/600;

        return (String.format(" %02d:%02d:%02d.%03d ", hour, min, sec, msec));

    } 	/* formatElapsedhhmmsst	  */


}

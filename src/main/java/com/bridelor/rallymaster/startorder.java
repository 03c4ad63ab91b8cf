/*
 * Shows a table with one row per car of the current event, each with its start order read from
 * Firestore. Tapping a row lets the user store a new start order for that car, and the report
 * button emails all orders as a CSV attachment. onResume gets the event from shared preferences,
 * and read_event_document then loads the car count, rebuilds the rows and calls
 * read_registrations, which fills the labels and restart_ararry. A successful write in
 * set_restartorder calls read_registrations again, and report writes restart_ararry to a file
 * before sharing it.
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
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class startorder extends AppCompatActivity {

    public static final String PREFS_NAME = "BridelorPreferences";

    private Calendar Incal;
    private EditText etStartOrder;
    private ScrollView scroll;
    /**
     * Fixed to GMT, so formatElapsedhhmmsst turns a millisecond count into clock fields without
     * adding a local zone offset.
     */
    private Calendar GMTcal;
    private TextView tvEventName;
    /**
     * This array and the next two are sized MAXCARS + 1, so an index equals a car number; slot 0
     * is built but never shown.
     */
    private TextView[] cpNumberArray;
    private TextView[] StartOrderArray;

    private TableLayout tlLegSummary;
    private Button btReport;
    private TableRow[] trArray;

    /**
     * Car count from the event document. It bounds both the table rows and the CSV lines, and it
     * is 0 until that document arrives.
     */
    private int pv_Ncars;
    /**
     * Defaults to 999 when the preference is absent; this class only reads it and writes it back.
     */
    private long pv_CarNumber;
    private double sd;
    private long mean;
    /**
     * Start order per car number, filled by read_registrations and written out by createlogs; a
     * car with no registration stays 0.
     */
    private int[] restart_ararry;
    private int cp_count = 0, restart_count = 0, timedCP_count = 0;


    private long number_of_observations;
    /**
     * Firestore ID of the event document; an empty value means no event is chosen, and then
     * nothing is fetched.
     */
    String pv_Event = "";

    File fileDir;
    /**
     * Set by createlogs and then read by report to build the shared URI.
     */
    File logFile;

    private String email_address;
    /**
     * Wall-clock time used for the most recent file name.
     */
    private long filenametimestamp = 0;
    String new_logfilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.startorder);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the display on for as long as this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);


        // Installs a VmPolicy built with no detections or penalties, which replaces whatever VM
        // policy was active.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Raises the music stream to its maximum volume; flag 0 shows no volume UI.
        AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        amanager.setStreamVolume(AudioManager.STREAM_MUSIC,
                amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);


        tvEventName = (TextView) findViewById(R.id.idtvEvent);


        btReport = (Button) findViewById(R.id.idbtReport);
        // Multiplies the button background by a semi-transparent green.
        btReport.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);


        restart_ararry = new int[rallymaster_constants.MAXCARS + 1];

        // No rows are added here, so the table stays empty until read_event_document has the car
        // count.
        tlLegSummary = (TableLayout) findViewById(R.id.Row2AContainer);
        scroll = (ScrollView) findViewById(R.id.Row2ScrollView);

        cpNumberArray = new TextView[rallymaster_constants.MAXCARS + 1];
        StartOrderArray = new TextView[rallymaster_constants.MAXCARS + 1];

        trArray = new TableRow[rallymaster_constants.MAXCARS + 1];

        // Sole recipient placed in EXTRA_EMAIL by send_logs_And_11.
        email_address = "reports@mail.example";

        btReport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                report();

            }
        });



    }

    /**
     * Builds a row for every index from 0 to MAXCARS, each holding the index label and a "-"
     * placeholder, but adds only rows 1..pv_Ncars to the table, so car n is row n. Each call
     * replaces every label, so orders shown earlier fall back to "-" until read_registrations runs
     * again.
     */
    private void create_tv_arrays() {
        int i, j;
        // Clearing first keeps repeated calls from stacking duplicate rows.
        tlLegSummary.removeAllViews();

        for (i = 0; i <= rallymaster_constants.MAXCARS; i++) {


            trArray[i] = new TableRow(this);
            trArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            cpNumberArray[i] = new TextView(this);
            cpNumberArray[i].setText(String.format(" %d", i));
            cpNumberArray[i].setTextSize(18);
            cpNumberArray[i].setGravity(Gravity.LEFT);
            cpNumberArray[i].setTextColor(Color.BLACK);
            cpNumberArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[i].addView(cpNumberArray[i]);


            StartOrderArray[i] = new TextView(this);
            StartOrderArray[i].setText("-");
            StartOrderArray[i].setTextSize(18);
            StartOrderArray[i].setGravity(Gravity.CENTER);
            StartOrderArray[i].setTextColor(Color.BLACK);
            StartOrderArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            trArray[i].addView(StartOrderArray[i]);

            trArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    set_restartorder(v);
                }
            });

            // The id is the car number; set_restartorder reads it back through v.getId() for both
            // the dialog title and the Firestore document name.
            trArray[i].setId(i);
            trArray[i].setVisibility(View.VISIBLE);


        }


        for (j = 1; j <= pv_Ncars; j++) {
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

        // Without an event nothing is fetched, and the table keeps whatever it showed before.
        if (!pv_Event.equals("")) {
            read_event_document();
            Handler handler = new Handler();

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


        // commit writes synchronously, so both values are stored before onPause returns.
        editor.commit();

    }


    /**
     * Fetches Events/<pv_Event> asynchronously. Only on success, and only if the document exists,
     * does it set pv_Ncars, rebuild the rows and then load registrations, so the rows exist before
     * their labels are written. A failure or a missing document leaves the screen unchanged.
     */
    public void read_event_document() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("Events").document(pv_Event);

        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {

                // toObject gives null for a missing document, which is why event is only used
                // inside the exists check.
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
     * Reads every document in the event's Registrations subcollection and writes each start order
     * into the row label and restart_ararry at that car's number. A failed query changes nothing,
     * and cars without a registration keep their previous values.
     */
    private void read_registrations() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        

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
                                    // Car numbers above MAXCARS are skipped because the arrays end
                                    // at that index.
                                    if (carnumber <= rallymaster_constants.MAXCARS) {

                                        // For example, carnumber 7 with start_order 3 makes row 7
                                        // show "3".
                                        StartOrderArray[carnumber].setText(String.format("%d", registration.getstart_order()));
                                        restart_ararry[carnumber] = registration.getstart_order();


                                    }


                                }

                            }

                    }
                });

    }


    /**
     * The order of steps matters: createlogs must set logFile before the URI is made, and the
     * activity closes right after the share intent is launched.
     */
    private void report() {



        createlogs(this);
        Uri u1 = null;


        // Gives a content URI that the receiving app can read for this private file; the authority
        // string has to match a provider declared for the app.
        u1 = FileProvider.getUriForFile(
                startorder.this,
                "com.bridelor.rallymaster.fileprovider",
                logFile);


        send_logs_And_11(u1);

        finish();
    }

    /**
     * Builds an ACTION_SEND intent of type text/plain with the fixed recipient, a subject naming
     * the event and the file as EXTRA_STREAM. It is started directly, without a chooser.
     */
    private void send_logs_And_11(Uri u) {



        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Restart Order File ", pv_Event));
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Restart Order file: " + "\n\n");


        sendIntent.putExtra(Intent.EXTRA_STREAM, u);
        startActivity(sendIntent);

    }


    /**
     * Writes a heading line, a blank line, a column header, and then one "car,order" line for each
     * car from 1 to pv_Ncars. For example, three cars with orders 2, 1 and 3 give the lines "1,2",
     * "2,1" and "3,3".
     */
    private void createlogs(Context context) {


        int i;

        new_logfilename = create_log_file_name();

        // Files go in a logs folder under the app's internal files directory.
        fileDir = new File(getFilesDir(), "logs");
        fileDir.mkdirs();
        logFile = new File(fileDir, new_logfilename);

        // If the folder can't be written, only a log line is made, but logFile is still set and
        // report goes on to share it.
        if (fileDir.canWrite()) {


            try {

                FileWriter fw = new FileWriter(logFile);
                PrintWriter pw = new PrintWriter(fw);

                pw.format("Start Order for  %s\n\n", pv_Event);


                pw.format(String.format("Car, Restart Order\n"));
                for (i = 1; i <= pv_Ncars; i++) {

                    pw.format("%d,%d\n", i,  restart_ararry[i]);


                }
                // Closing flushes the buffered text to the file.
                pw.close();

            } catch (IOException e) {
                // The error is only printed, and report still shares the file.
                e.printStackTrace();
            }

        } else {
            Log.v("Sendlogs", "Can not write");

        }


    }

    /**
     * Builds restart_order_YYYY_MM_DD_HH_MM_SS.csv from the current local time, adding 1 to
     * Calendar's 0-based month. Two reports within the same second get the same name, and
     * FileWriter replaces the earlier file.
     */
    private String create_log_file_name() {


        Calendar cal;

        cal = Calendar.getInstance();

        Incal = Calendar.getInstance();

        filenametimestamp = System.currentTimeMillis();
        cal.setTimeInMillis(filenametimestamp);

        return "restart_order_" +
                String.format("%04d", cal.get(Calendar.YEAR)) + "_" +
                String.format("%02d", cal.get(Calendar.MONTH) + 1) + "_" +
                String.format("%02d", cal.get(Calendar.DATE)) + "_" +
                String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + "_" +
                String.format("%02d", cal.get(Calendar.MINUTE)) + "_" +
                String.format("%02d", cal.get(Calendar.SECOND)) + ".csv";


    }


    /**
     * Asks for a number for the tapped row's car. On OK it merges carnumber and start_order into
     * Registrations/<car number>, creating that document if it is absent and keeping its other
     * fields. After a successful write, all registrations are reread so the row shows the stored
     * value; a failed write leaves the screen unchanged.
     */
    void set_restartorder(View v) {
        etStartOrder = new EditText(this);
        // The phone input type brings up a numeric-style keyboard.
        etStartOrder.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(this)
                .setTitle(String.format("Set start order for Car %d", v.getId()))
                .setView(etStartOrder)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        FirebaseFirestore db = FirebaseFirestore.getInstance();

                        Map<String, Object> data = new HashMap<>();

                        data.put("carnumber", v.getId());
                        // editFloat returns 0 for empty or unparseable text, and the cast
                        // truncates toward zero, so "4.8" is stored as 4.
                        data.put("start_order", (int) (editFloat(etStartOrder)));


                        db.collection("Events").
                                document(pv_Event).
                                collection("Registrations").
                                document(String.format("%d", v.getId())).
                                set(data, SetOptions.merge()).
                                addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        read_registrations();


                                    }
                                }).
                                addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {


                                    }
                                });

                    }
                }).
                setNegativeButton("Cancel", null).show().show();
    }

    /**
     * Opens a dialog titled with the tapped row's id, whose message holds only a fixed heading,
     * and an OK button that just closes it.
     */
    void show_details(View v) {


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
        // This replaces the view set earlier, so the dialog shows the layout whose tvMessage is
        // filled below.
        dialog.setView(layout);
        TextView message = (TextView) layout.findViewById(R.id.tvMessage);

        message.setText(String.format("\n\n Missed Timed CPs: \n"));


        //Make the textview scrollable
        message.setScroller(new Scroller(this));
        message.setVerticalScrollBarEnabled(true);
        message.setMovementMethod(new ScrollingMovementMethod());


        dialog.create().show();


    }


    /**
     * Reads the count through the GMT calendar, so 3723456 ms gives " 01:02:03.456 ". Only
     * time-of-day fields are read, so hours wrap past 24.
     */
    public String formatElapsedhhmmsst(long elapsed) {
        int hour = 0, min = 0, sec = 0, msec = 0, tenths=0;

        GMTcal.setTimeInMillis(elapsed);

        hour = GMTcal.get(Calendar.HOUR_OF_DAY);
        min = GMTcal.get(Calendar.MINUTE);
        sec = GMTcal.get(Calendar.SECOND);
        msec = GMTcal.get(Calendar.MILLISECOND);
        tenths=(msec+1000*sec)/600;

        return (String.format(" %02d:%02d:%02d.%03d ", hour, min, sec, msec));

    } 	/* formatElapsedhhmmsst	  */




    /**
     * Returns the field's number, or 0 for empty text or text such as "abc" that doesn't parse.
     */
    public float editFloat(EditText e) {
        if (e.getText().toString().length() == 0) {
            return (0.0F);
        } else {
            try {
                return Float.parseFloat(e.getText().toString());

            } catch (NumberFormatException nfe) {
                return (0.0F);
            }
        }
    }




}

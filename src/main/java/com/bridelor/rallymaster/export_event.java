/*
 * Exports one event from Firestore as a CSV file in the app's "logs" directory and hands the file
 * to a mail app addressed to the event's scorer. onResume opens a new file through the shared
 * writer, then read_database fetches the event document. On success it writes the event row and
 * starts the registration, checkpoint and timeslip queries one after another. reads_pending counts
 * the queries still outstanding, and the Report button is enabled once it returns to zero. report
 * wraps the file in a FileProvider URI, closes the writer and sends it, so the read chain must
 * have finished first.
 */
package com.bridelor.rallymaster;

import android.content.ActivityNotFoundException;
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
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class export_event extends AppCompatActivity
{
    public PrintStream ps;
    /**
     * Shared by every Firestore callback below. It is opened in onResume and closed in onPause or
     * just before the file is sent, so rows that arrive after a close are lost.
     */
    PrintWriter writer;

    private Calendar cal;
    /**
     * Reassigned in create_log_file_name but not read in the code shown.
     */
    private Calendar Incal;
    private Calendar GMTcal;
    File fileDir;
    File logFile;
    FileWriter logFileWriter;
    String email_address;
    String new_logfilename;


    public final static String PREFS_NAME = "BridelorPreferences";
    int highest_car = 0;

    int pv_Ncp;
    int pv_Ncars;
    /**
     * Per-collection row counts shown on screen; CPsRead and TSsRead are reset to zero each time
     * their query is started.
     */
    int EventsRead, CPsRead, RegsRead, TSsRead;
    /**
     * Raised once before each query is issued and lowered in that query's completion listener.
     * Firestore listeners run on the main thread by default, and every increment happens
     * synchronously in one call chain, so the count reaches its peak before any decrement and
     * cannot hit zero early.
     */
    int reads_pending;
    private boolean pv_use_old_timeslip_collection;

    /**
     * Firestore document id of the event under "Events", loaded from preferences in restore_state.
     */
    private String pv_Event = new String();
    private String pv_Event_filename = new String();
    /**
     * Milliseconds since the epoch captured when the file name is built; it only feeds
     * get_date_timestamp.
     */
    private long filenametimestamp = 0;

    private boolean pv_10Hz = false;

    private int cp_control_types[];

    private Button btReport;
    private TextView tvEvent, tvNumEvents, tvNumRegs, tvCPsRead, tvTSsRead;
    private CheckBox cbReplace;
    private Button btCancel;

//values of cp_control_types
  public int DO_NOT_SCORE = 0;
  public int TIMED_FROM_PREV_CP = 1;
  public int TIMED_FROM_PREV_START = 2;
  public int CZT = 3;
  public int PASSED = 4;
  public int FLYING_START =  4;
  public int FLYING_START_TRUNCATE = 5;
  public int FLYING_START_NEXT_MINUTE = 6;
  public int ON_COURSE = 7;
  public int OFF_COURSE = 8;
  public int FLEXIBLE_RESTART = 9;

    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        cal = Calendar.getInstance();
        SharedPreferences settings = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);

        Incal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);



        fileDir = this.getFilesDir();

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        setContentView(R.layout.export_event);
        this.setTitle("Export Event:");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btReport = (Button) findViewById(R.id.idbtReport);
        btReport.getBackground().setColorFilter(0x4400ff00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44ff0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvNumEvents = (TextView) findViewById(R.id.idtvEventsRead);
        tvNumRegs = (TextView) findViewById(R.id.idtvRegsRead);
        tvCPsRead = (TextView) findViewById(R.id.idtvCPsRead);
        tvTSsRead = (TextView) findViewById(R.id.idtvTSsRead);
        cbReplace = (CheckBox) findViewById(R.id.idcbReplace);


        btReport.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                report();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });

        // Logs the launching intent's data URI; the export itself never reads it.
        Log.e("Oncreate","URI "+getIntent().getData());



    }



    private void report()
    {
        // logFile is only assigned in onResume. The authority string must match a provider
        // declared in the manifest, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(export_event.this, "com.bridelor.rallymaster.fileprovider", logFile);
        // Closing and sending happen before finish(), so the share intent is started while this
        // activity is still alive.
        send_logs_And_11(uri);
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Commits an editor with no changes, so nothing is stored in preferences here.
        save_state();
        // Closing flushes what was written so far. The next onResume opens a fresh file, so an
        // export interrupted by a pause restarts in a new file.
        if (writer != null) writer.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        restore_state();

        // The name has minute resolution. Two resumes within the same minute give the same name,
        // and FileWriter then truncates the earlier file instead of adding a second one.
        new_logfilename = create_log_file_name();

        fileDir = new File(this.getFilesDir(), "logs");
        fileDir.mkdirs();
        logFile = new File(fileDir,new_logfilename);
        // If the directory is not writable, writer stays null or keeps a previously closed
        // instance, and the later format calls depend on that.
        if (fileDir.canWrite()) {
            try {
                logFileWriter = new FileWriter(logFile);
                writer = new PrintWriter(logFileWriter);
                writer.format("\n");
                // The event, registration, checkpoint and timeslip header lines are all written
                // before the query results come back. The three collections' rows then follow in
                // whatever order their queries complete, and their first-column tags keep them
                // separable.
                writer.format(", Sort by Column A ascending to view header lines\n");
                writer.format("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
        {
            Log.v("Sendlogs","Can not write");
        }

        // Report is offered once the registrations, checkpoints and timeslips have all been read.
        btReport.setEnabled(false);
        // Starts the chain: event document, then registrations, checkpoints and timeslips.
        read_database();


    }

    private void save_state()
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.commit();
    }


    private void restore_state()
    {
        SharedPreferences settings = getSharedPreferences (PREFS_NAME, MODE_PRIVATE);
        // Falls back to the literal "DefaultString" when no event was stored; that value is then
        // used as the document id.
        pv_Event = settings.getString("pv_Event", "DefaultString");

        tvEvent.setText(pv_Event);


    }

    private void read_database()
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference EventRef = db.collection("Events").document(pv_Event);
        // There is only a success listener. If the get fails, or the document does not exist, no
        // further query starts and the Report button stays disabled.
        EventRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>()
        {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot)
            {
                // toObject runs before the exists check and returns null for a missing document;
                // event is only dereferenced inside the exists branch.
                Event event = documentSnapshot.toObject(Event.class);

                if (documentSnapshot.exists())
                  {
                      pv_Ncp = (int) event.getncp();

                      // An event with no checkpoint count is treated as having 20.
                      if (pv_Ncp == 0) pv_Ncp = 20;
                      // Kept for the EXTRA_EMAIL of the share intent.
                      email_address = event.getscorer_email();

                      EventsRead++;
                      tvNumEvents.setText(String.format("%d", EventsRead));

                      writer.format("Event record type, Event Name, Number of CPs, Max Score, Precheck offset, RM password," +
                              "Event open?, Max number of cars, Registration password, Share Timeslips?, Timed to 0.1 second?, " +
                              "Use original timeslip location?, Scorer's email address," +
                              "Max TA, Help Line, Scoreboard password, Hide Map, Min TA, TA Increments\n");


                      // Writes one row whose 19 fields line up with the header above, each
                      // followed by a comma. Free-text fields go through csv_text so that embedded
                      // commas or quotes do not shift columns. Booleans and numbers are printed
                      // with their default string forms.
                      writer.print("Event1," +
                              String.format("%s,", csv_text(pv_Event)) +
                              String.format("%d,", event.getncp()) +
                              String.format("%d,", event.getMax_score()) +
                              String.format("%d,", event.getprecheck_offset()) +
                              String.format("%s,", csv_text(event.getpw())) +
                              String.format("%s,", event.getopen()) +
                              String.format("%d,", event.getncars()) +
                              String.format("%s,", csv_text(event.getreg_password())) +
                              String.format("%s,", event.getshare_timeslips()) +
                              String.format("%s,", event.getten_hertz()) +
                              String.format("%s,", event.getuse_old_timeslip_collection()) +
                              String.format("%s,", csv_text(event.getscorer_email())) +
                              String.format("%d,", event.getmax_ta()) +
                              String.format("%s,", csv_text(event.getHelp_line())) +
                              String.format("%s,", csv_text(event.getscorer_password())) +
                              String.format("%s,", event.gethide_map()) +
                              String.format("%d,", event.getmin_ta()) +
                              String.format("%d,", event.getta_increments()) + "\n");

                      // Only called after the event row is written, so that row comes before every
                      // other data row in the file.
                      read_registrations();

                  }

            }

        });

    }

    private void read_registrations()
    {
        writer.format("Registration record type, Car number, Password, Team Name, Email, Class, Ready,Device, App Version, Phone\n");
        FirebaseFirestore db2 = FirebaseFirestore.getInstance();
        // Incremented before the query so the completion listener's decrement is matched even when
        // the query fails.
        reads_pending++;
        db2.collection("Events").document(pv_Event).collection("Registrations")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                    {
                        if (task.isSuccessful())
                        {
                            for (DocumentSnapshot document : task.getResult())
                            {
                                Registration regn = document.toObject(Registration.class);
                                if (document.exists())
                                {
                                    int car = (int) regn.getcarnumber();
                                    // Car numbers outside 1..MAXCARS are skipped and not counted.
                                    // For example, a registration with car 0 writes no row and
                                    // leaves RegsRead unchanged.
                                    if (car <= rallymaster_constants.MAXCARS && car > 0)
                                    {
                                        RegsRead++;
                                        tvNumRegs.setText(String.format("%d", RegsRead));

                                        writer.print("Registration1," +
                                                String.format("%d,", regn.getcarnumber()) +
                                                String.format("%s,", csv_text(regn.getpassword())) +
                                                String.format("%s,", csv_text(regn.getteam())) +
                                                String.format("%s,", csv_text(regn.getemail())) +
                                                String.format("%s,", csv_text(regn.getcarclass())) +
                                                String.format("%s,", regn.getready()) +
                                                String.format("%s,", csv_text(regn.getdevice())) +
                                                String.format("%s,", csv_text(regn.getappVersion())) +
                                                String.format("%s,", csv_text(regn.getPhone())) +
                                                "\n");
                                    }
                                }
                            }
                        }
                        // Runs whether or not the task succeeded, so a failed query still counts
                        // as finished and Report can become enabled with that section missing.
                        if (--reads_pending == 0) btReport.setEnabled(true);
                    }
                });

        // Issued while the registration query is still pending, so the queries run concurrently.
        read_legs2();
    }

    private void read_legs2()
    {

        FirebaseFirestore db3 = FirebaseFirestore.getInstance();

        tvCPsRead.setText("");
        CPsRead = 0;

        writer.format("Checkpoint, Leg number, Latitude, Longitude, Ideal Leg Time, TOD for CZT Restart," +
                "Checkpoint type, Scoring type (not used), Critique, Open Time, Close Time, DSCP?, Heading, CP-specific Maximum Score\n");


        CollectionReference legRef = db3.collection("Events").document(pv_Event).collection("Legs");
        reads_pending++;
        // Ordering by "leg" makes the checkpoint rows come out in leg order inside their section.
        legRef.orderBy("leg").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
        {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task)
            {
                if (task.isSuccessful())
                {
                    for (DocumentSnapshot document : task.getResult())
                    {
                        Checkpoint cp = document.toObject(Checkpoint.class);

                        if (document.exists())
                        {
                            CPsRead++;
                            tvCPsRead.setText(String.format("%d", CPsRead));
                            Log.e("EXPORT", " " + cp.getleg());
                            // Locale.US forces a '.' decimal separator. A locale that uses ','
                            // would split the number into two CSV fields. Width 11 pads with
                            // spaces, so a leg of 3 prints as "   3.000000".
                            writer.format("Checkpoint1," +
                                            String.format(Locale.US, "%11.6f,", cp.getleg())+
                                            String.format(Locale.US, "%11.6f,", cp.getlat()) +
                                            String.format(Locale.US, "%11.6f,", cp.getlongitude()) +
                                            String.format("%d,", cp.getideal()) +
                                            String.format("%d,", cp.gettod()) +
                                            String.format("%d,", cp.getcontrol_type())+
                                            String.format("%d,", cp.getScoring_type()));

                            // A missing critique still writes its separator, so the later columns
                            // keep their positions.
                            if (cp.getCritique() == null)
                             {
                                  writer.format(",");
                             }
                             else
                             {
                                 // The replacements run in order, so a comma first becomes '-' and
                                 // then 'X'. For example, "a,b-c" → "a-b-c" → "aXbXc". '%' is
                                 // replaced before the text is used as a format string on the next
                                 // line, so it cannot be read as a conversion.
                                 String str = cp.getCritique().toString().replace(",", "-").replace("^", "X")
                                         .replace("&", "X").replace("-", "X").replace("%", "X");
                                 writer.format(String.format("%s,", str));
                             }



                             // dscp and bearing are printed with %s, so they appear as their
                             // object string forms, or "null" when absent.
                             writer.format(String.format("%d,", cp.getopen_time()) +
                                     String.format("%d,", cp.getclose_time()) +
                                     String.format("%s,", cp.getdscp()) +
                                     String.format("%s,", cp.getbearing()) +
                                     String.format("%d,", cp.getcp_max_score()) +
                                     "\n");

                     }

                    }

                }
                if (--reads_pending == 0) btReport.setEnabled(true);

            }

        });

        // Started while the checkpoint query is still pending, and it adds the third pending read.
        read_timeslips2_new();
    }

    private void read_timeslips2_new()
    {

        FirebaseFirestore db4 = FirebaseFirestore.getInstance();

        TSsRead = 0;
        tvTSsRead.setText("");

        // The flag is never assigned here, so it keeps its default of false and the "Timeslips"
        // subcollection is read. When the flag is true, no timeslip header or query is issued and
        // reads_pending gets no third increment.
        if (!pv_use_old_timeslip_collection)
        {
            Log.e("loadtimeslips", "Using new location");
            writer.format("Timeslip record type, Leg number, Car Number, In Time, Out Time, Due Time, Ideal Time," +
                    " Delta Time, TA, Score (int), Score (float), Early/Late, Early/Late (depr)\n");
            CollectionReference timeslipRef = db4.collection("Events").document(pv_Event).collection("Timeslips");

            reads_pending++;
            timeslipRef.get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task)
                        {
                            if (task.isSuccessful())
                            {
                                for (DocumentSnapshot document : task.getResult())
                                {
                                    Timeslip ts = document.toObject(Timeslip.class);

                                    if (document.exists())
                                    {
                                        TSsRead++;
                                        tvTSsRead.setText(String.format("%d", TSsRead));

                                        // Prefers earlyLate2 and falls back to earlylate when it
                                        // is null or empty. For example, earlyLate2 "" and
                                        // earlylate "E" export as "E", and both null export as
                                        // "null".
                                        String early_late_pl = ts.getearlyLate2();
                                        if (early_late_pl == null) early_late_pl = ts.getearlylate();
                                        if (early_late_pl != null && early_late_pl.equals(""))
                                            early_late_pl = ts.getearlylate();
                                        // The early/late value is written into both of the last
                                        // two columns. fsc uses Locale.US with three decimals, so
                                        // 12.5 prints as "     12.500".
                                        writer.format("Timeslip1," +
                                                String.format("%d,", ts.getleg()) +
                                                String.format("%d,", ts.getcar()) +
                                                String.format("%d,", ts.getintime()) +
                                                String.format("%d,", ts.getouttime()) +
                                                String.format("%d,", ts.getdue()) +
                                                String.format("%d,", ts.getideal()) +
                                                String.format("%d,", ts.getdelta()) +
                                                String.format("%d,", ts.getta()) +
                                                String.format("%d,", ts.getsc()) +
                                                String.format(Locale.US, "%11.3f,", ts.getfsc()) +
                                                String.format("%s,", early_late_pl) +
                                                String.format("%s,", early_late_pl) +
                                                "\n");
                                    }
                                }

                            }
                            if (--reads_pending == 0) btReport.setEnabled(true);

                        }

                    });
                }

    }


    private void send_logs_And_11(Uri URI)
    {
        // Closing flushes buffered rows to the file before another app reads it through the URI.
        writer.close();

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");

        // The recipient is the scorer email read from the event document.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        intent.putExtra(Intent.EXTRA_TEXT, String.format("\n%s\n\nExport file:\n\n",new_logfilename));
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Export File", pv_Event));
        intent.putExtra(Intent.EXTRA_STREAM, URI);

        // Sent without a chooser, so the system resolves the ACTION_SEND intent directly. Android
        // throws ActivityNotFoundException from startActivity when nothing can handle the intent.
        startActivity(intent);
    }

    private void sendlogs()
    {
        writer.close();

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s Export File", pv_Event));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logFile.getAbsolutePath()));
        intent.putExtra(Intent.EXTRA_TEXT, String.format("\n%s\n\nExport file:\n\n",new_logfilename));

        try
        {
            // A chooser lets the user pick the mail app; when no handler exists, the exception is
            // caught and nothing else happens.
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }


    /**
     * A text field as the CSV holds it: quoted, with its quotes doubled, when it has a comma or a
     * quote, so that import_event reads it back whole.
     */
    private static String csv_text(String text)
    {
        // Null and text without a comma or quote are returned unchanged, and String.format prints
        // null as "null". For example, a,b becomes "a,b", and say "hi" becomes "say ""hi""".
        if (text == null || !(text.contains(",") || text.contains("\""))) return text;
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private String create_log_file_name()
    {
        Calendar cal = Calendar.getInstance();
        Incal = Calendar.getInstance();

        filenametimestamp = System.currentTimeMillis();

        cal.setTimeInMillis(filenametimestamp);

        // Strips every '?' from the event id before it goes into the file name. For example,
        // "Rally?" becomes "Rally", giving "Rally_Export_<timestamp>.csv".
        pv_Event_filename = pv_Event.replace("?","");

        return String.format("%s", pv_Event_filename) + "_Export_"+ String.format("%s", get_date_timestamp(filenametimestamp)) + ".csv";
    }

    public String get_date_timestamp (long l)
    {
        Calendar cal = Calendar.getInstance();

        String[] month =
                {
                        "January", "February", "March", "April", "May", "June",
                        "July" , "August", "September", "October", "November", "December"
                };

        cal.setTimeInMillis(l);

        // Calendar.MONTH is zero-based, which matches the array index. The hour is on a 24-hour
        // clock and zero-padded, so 9:05 in the device's default time zone prints as "09_05" after
        // day, month name and year.
        return String.format("%d_%s_%d_%02d_%02d", cal.get(Calendar.DAY_OF_MONTH), month[cal.get(Calendar.MONTH)], cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

    }

}

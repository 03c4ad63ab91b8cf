/*
 * Imports a rally event from a CSV file, opened through the launching intent's data URI, into
 * Firestore under Events/<event name>. onResume restores the last event name, opens a new log
 * file, then runs a first pass over the file that stops at the first Event1 row to learn the event
 * name. read_database looks that event up and either imports at once or shows a password prompt,
 * which check_password checks before the second pass starts. The second pass hands every row to
 * process_row, which picks a per-type method that merges one Firestore document per row and bumps
 * an on-screen counter. pv_Event is shared by every step and names the event document each write
 * goes under; the export methods read the same collections back into the log writer opened in
 * onResume.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class import_event extends AppCompatActivity {

    /**
     * Data URI of the launching intent; each pass opens its own stream from it, so the file is
     * read from the start both times.
     */
    Uri uri;
    /**
     * Preferences file shared by save_state and restore_state, which keep pv_Event across pauses.
     */
    public static final String PREFS_NAME = "BridelorPreferences";

    private Calendar cal;
    private TextView tvMessage;
    private TextView tvRecordsRead;
    private TextView tvPWLabel;
    private TextView tvEvent;
    private TextView tvTSsRead;
    private TextView tvNumEvents;
    private TextView tvNumRegs;
    private TextView tvCPsRead;
    /**
     * Password read from an existing event document by read_database; check_password compares the
     * typed text against it.
     */
    String pw;

    private Button btCancel;
    private Button btCheckPassword;
    File fileDir;
    private CheckBox cbReplace;

    /**
     * Log file name and its writer, recreated on every onResume; writer is the target of all the
     * export methods and of sendlogs.
     */
    String new_logfilename;
    String email_address;
    FileWriter logFileWriter;
    BufferedReader br;
    /**
     * Lines read in the current pass; open_csv_phaseII resets it to 0 before the second pass.
     */
    int records_read;
    /**
     * Per-record-type counters shown on screen; process_row increments them on import, and the
     * export readers increment them as documents come back.
     */
    int CPsRead;
    int RegsRead;
    int EventsRead;
    int TSsRead;

    File logFile;
    File logDirPath;
    PrintWriter writer;
    private EditText etPassword;
    private Calendar Incal;


    private String pv_Event = new String();
    int pv_Ncp;
    private int[] cp_control_types;
    private long filenametimestamp = 0;
    private Calendar GMTcal;

    public PrintStream ps;

    /**
     * Integer codes named for checkpoint control and scoring types, held as public instance
     * fields.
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
    public int FLEXIBLE_RESTART = 9;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Only sets up views and listeners; reading the file waits for onResume, which runs next.
        super.onCreate(savedInstanceState);
        fileDir = getFilesDir();
        cal = Calendar.getInstance();
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Incal = Calendar.getInstance();
        // A calendar pinned to GMT, kept beside the local-time calendars.
        TimeZone GMTtimezone = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(GMTtimezone);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        setContentView(R.layout.import_event);

        this.setTitle("Import Event:");
        Toolbar tb = (Toolbar)findViewById(R.id.toolbar);
        this.setSupportActionBar(tb);

        btCancel = (Button)findViewById(R.id.cancelButton);
        // Multiply filters with alpha 0x44 tint the buttons light red (cancel) and light blue
        // (check password).
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);
        btCheckPassword = (Button)findViewById(R.id.idbtCheckPassword);
        btCheckPassword.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvNumEvents = (TextView) findViewById(R.id.idtvEventsRead);
        tvNumRegs = (TextView) findViewById(R.id.idtvRegsRead);
        tvCPsRead = (TextView) findViewById(R.id.idtvCPsRead);
        tvTSsRead = (TextView) findViewById(R.id.idtvTSsRead);
        tvPWLabel = (TextView) findViewById(R.id.idtvPWLabel);

        tvMessage = (TextView) findViewById(R.id.idtvMessage);
        tvRecordsRead = (TextView) findViewById(R.id.idtvRecordsRead);
        etPassword = (EditText) findViewById(R.id.idetPassword);
        cbReplace = (CheckBox) findViewById(R.id.idcbReplace);

        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
                finish();
            }
        });
        // The check-password button is visible only after read_database finds a non-empty password
        // on an existing event.
        btCheckPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click

                check_password();
            }
        });

        Intent intent = getIntent();
        // Null when the activity is started without data; open_csv_phaseI catches the resulting
        // NullPointerException and shows a message.
        uri = intent.getData();

        Log.e("Oncreate", "URI " + uri);

    }


    /**
     * Closes the log, offers it for sending by email, then ends the activity.
     */
    private void report() {
        sendlogs();
        finish();
    }
    /**
     * Closing the writer here pairs with onResume opening a new one, so each resume writes a
     * separate log file.
     */
    public void onPause() {
        super.onPause();
        save_state();
        if (writer != null) writer.close();
    }

    public void onResume() {
        super.onResume();

        // Must run before create_log_file_name, because the file name embeds the restored
        // pv_Event.
        restore_state();

        // Set up log file name and open file
        new_logfilename = create_log_file_name();
        logDirPath = new File(this.getFilesDir(), "logs");
        logDirPath.mkdirs();
        logFile = new File(logDirPath, new_logfilename);

        // When the logs directory cannot be written, writer is not reassigned and keeps its
        // earlier value.
        if (logDirPath.canWrite()) {
            try {
                logFileWriter = new FileWriter(logFile);
                writer = new PrintWriter(logFileWriter);
                // Header lines begin with a comma, leaving column A empty so an ascending sort on
                // column A brings them to the top.
                writer.format("\n");
                writer.format(", Sort by Column A ascending to view header lines\n");
                writer.format("\n");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else
        {
            Log.v("Sendlogs", "Can not write");
        }

        // The password controls stay hidden until read_database decides a password is needed.
        btCheckPassword.setVisibility(View.INVISIBLE);
        etPassword.setVisibility(View.INVISIBLE);
        tvPWLabel.setVisibility(View.INVISIBLE);

        // The whole import restarts on every resume, including after the activity returns from the
        // background.
        open_csv_phaseI();
    }

    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event", pv_Event);

        // Apply the edits!
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String tempString;

        // Restore preferences
        tempString = settings.getString("pv_Event", "DefaultString");
        // When nothing was saved yet the placeholder "DefaultString" becomes the event name and is
        // shown on screen.
        pv_Event = tempString;
        tvEvent.setText(tempString);
    }

    private void open_csv_phaseI () {

        String line = null;

        try {
            br = new BufferedReader(
                    new InputStreamReader(getContentResolver().openInputStream(uri), "UTF-8"));
        } catch (IOException | NullPointerException e) {
            // No file was given (uri is null), or it could not be opened.
            e.printStackTrace();
            tvMessage.setText("Can not open the file");
            return;
        }
        try {
            String[] row;

            while ((line = br.readLine()) != null) {
                Log.e("Phase I", "Reading line " + line);

                records_read++;
                tvRecordsRead.setText(String.format("%d", records_read));

                row = split_csv(line);

                // Rows with fewer than two fields cannot carry an event name, so they are skipped
                // in this pass.
                if (row.length < 2)
                    continue;
                // Only the first Event1 row matters here; if no row starts with Event1, the loop
                // reaches the end of the file and no lookup or import begins.
                if (row[0].equals("Event1")) {
                    pv_Event = row[1];

                    // The reader is closed before the lookup because phase II opens a new one from
                    // the start of the file.
                    br.close();
                    // The lookup is asynchronous; phase II starts later from its callback or from
                    // check_password.
                    read_database();
                    break;
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void open_csv_phaseII() {

        String line = null;

        records_read = 0;

        tvMessage.setText("Importing event, wait til numbers stop changing.");
        try {
            br = new BufferedReader(
                    new InputStreamReader(getContentResolver().openInputStream(uri), "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            tvMessage.setText("Can not open the file");
            return;
        }
        try {
            String[] row;

            while ((line = br.readLine()) != null) {
                records_read++;
                tvRecordsRead.setText(String.format("%d", records_read));

                row = split_csv(line);
                // Every line goes through process_row, which ignores unknown record types.
                process_row(row);

            }

            br.close();
            // Set once all lines are read; the Firestore writes they queued finish asynchronously,
            // and failures show up later as toasts or log entries.
            tvMessage.setText("Complete!");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on an exact, case-sensitive match of the first field; header lines and unknown
     * types are counted in records_read only. split_csv returns at least one field, an empty line
     * giving [""], which matches no type.
     */
    private void process_row(String[] row) {

        if (row.length < 1)
            return;

        if (row[0].equals("Event1")) {
            EventsRead++;
            tvNumEvents.setText(String.format("%d", EventsRead));
            Log.e("Process_Row", "Event");
            process_Event(row);
        }
        if (row[0].equals("Checkpoint1")) {
            CPsRead++;
            tvCPsRead.setText(String.format("%d", CPsRead));
            Log.e("Process_Row", "Checkpoint");
            process_Checkpoint(row);
        }

        if (row[0].equals("Registration1")) {
            RegsRead++;
            tvNumRegs.setText(String.format("%d",RegsRead));
            Log.e("Process_Row", "Registration");
            process_Registration(row);
        }

        if (row[0].equals("Timeslip1")) {
            TSsRead++;
            tvTSsRead.setText(String.format("%d", TSsRead));
            Log.e("Process_Row", "Timeslip");
            process_Timeslip(row);
        }
    }

    /**
     * Columns 1 to 18 of an Event1 row map to the event fields; missing trailing columns become
     * null, 0 or false through the get helpers. For "Event1,Rally,12,..." the document
     * Events/Rally gets ncp 12.
     */
    private void process_Event(String[] row) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Updating pv_Event here means every later row in the file is written under this event,
        // and under the last Event1 row if the file has several.
        pv_Event = getString(row,1);
        pv_Ncp = getInteger(row, 2);
        long max_score = getInteger(row,3);
        long precheck_offset = getInteger(row,4);
        // A local pw, separate from the field pw that read_database fills.
        String pw = getString(row,5);
        // getBoolean yields true only for the text "true" in any case, so "1" or "yes" store
        // false.
        boolean open = getBoolean(row, 6);
        long ncars = getInteger(row,7);
        String reg_password = getString(row,8);
        boolean share_timeslips = getBoolean(row, 9);
        boolean ten_hertz = getBoolean(row, 10);
        boolean use_old_timeslip_collection = getBoolean(row, 11);
        String scorer_email = getString(row,12);
        // Columns read through getInteger must fit an int, while getLong columns take the full
        // long range.
        long max_ta = getLong(row,13);
        String help_line = getString(row,14);
        String scorer_password = getString(row,15);
        boolean hide_map = getBoolean(row,16);
        long min_ta = getLong(row,17);
        int ta_increments = getInteger(row,18);

        Map<String, Object> event = new HashMap<>();
        event.put("ncp", pv_Ncp);
        event.put("ncars", ncars);
        event.put("max_score", max_score);
        event.put("precheck_offset", precheck_offset);
        event.put("pw", pw);
        event.put("open", open);
        event.put("reg_password", reg_password);
        event.put("share_timeslips", share_timeslips);
        event.put("ten_hertz", ten_hertz);
        event.put("use_old_timeslip_collection", use_old_timeslip_collection);
        event.put("scorer_email", scorer_email);
        event.put("max_ta", max_ta);
        event.put("help_line", help_line);
        event.put("scorer_password", scorer_password);
        event.put("hide_map", hide_map);
        event.put("min_ta", min_ta);
        event.put("ta_increments", ta_increments);

        // A merge set overwrites the listed fields and keeps any other fields already in the event
        // document.
        db.collection("Events").document(pv_Event)
                .set(event, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), "Event update failed", Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Columns 1 to 9 of a Registration1 row map to the registration fields, stored in
     * Registrations under the decimal car number; "Registration1,7,..." writes Registrations/7,
     * and an empty car-number column writes document "0".
     */
    private void process_Registration(String[] row) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        int carnumber = getInteger(row, 1);
        String password = getString(row,2);
        String team = getString(row,3);
        String email = getString(row,4);
        String carclass = getString(row,5);
        boolean ready = getBoolean(row, 6);
        String device = getString(row,7);
        String appVersion = getString(row,8);
        String phone = getString(row, 9);

        Map<String, Object> registration = new HashMap<>();
        registration.put("carnumber", carnumber);
        registration.put("password", password);
        registration.put("team", team);
        registration.put("email", email);
        registration.put("carclass", carclass);
        registration.put("ready", ready);
        registration.put("device", device);
        registration.put("appVersion", appVersion);
        registration.put("phone", phone);

        // Merging leaves fields that this row does not set unchanged on an existing registration.
        db.collection("Events").document(pv_Event).collection("Registrations")
                .document(String.format("%d",carnumber))
                .set(registration, SetOptions.merge() /*merge to overwrite or add attributes*/)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }

                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), "Registration failed", Toast.LENGTH_LONG).show();
                    }

                });

    }

    /**
     * Columns 1 to 12 of a Timeslip1 row map to the timeslip fields; the document id joins leg and
     * car with a dash, so leg 3 and car 12 write Timeslips/3-12.
     */
    private void process_Timeslip(String[] row) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Reads column 7 directly rather than through getString, so the row must have at least
        // eight fields for this log line.
        Log.e("DATA", " " + row[7]);

        int leg = getInteger(row,1);
        int car = getInteger(row, 2);
        long intime = getLong(row,3);
        long outtime = getLong(row, 4);
        long due = getLong(row, 5);
        long ideal = getLong(row,6);
        long delta = getLong(row,7);
        long ta = getLong(row,8);
        int sc = getInteger(row,9);
        double fsc = getDouble(row,10);
        // Column 11 is stored under key earlyLate and column 12 under earlylate; the two keys
        // differ only in letter case.
        String earlyLate2 = getString(row,11);
        String earlylate = getString(row,12);

        Map<String, Object> timeslip = new HashMap<>();
        timeslip.put("leg",leg);
        timeslip.put("car",car);
        timeslip.put("sc",sc);
        timeslip.put("fsc",fsc);
        timeslip.put("outtime",outtime);
        timeslip.put("delta",delta);
        timeslip.put("ideal",ideal);
        timeslip.put("due",due);
        timeslip.put("earlylate", earlylate);
        timeslip.put("earlyLate", earlyLate2);
        timeslip.put("intime",intime);
        timeslip.put("ta",ta);

        db.collection("Events").document(pv_Event).collection("Timeslips").document(String.format("%d-%d", leg,car))
                .set(timeslip, SetOptions.merge() /*merge to overwrite or add attributes*/)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                    }
                });

    }

    /**
     * Columns 1 to 13 of a Checkpoint1 row map to the leg fields, stored in Legs under the leg
     * number.
     */
    private void process_Checkpoint(String[] row) {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // The leg is parsed as a double and cast to int, so text such as "   3.000000", the form
        // read_legs2 writes, still gives leg 3; the cast drops any fraction.
        int leg = (int)getDouble(row,1);
        Log.e("Import", "CP " + leg);

        double lat = getDouble(row, 2);
        double longitude = getDouble(row, 3);
        long ideal = getLong(row,4);
        long tod = getLong(row,5);
        int control_type = getInteger(row,6);
        int scoreing_type = getInteger(row,7);
        String critique = getString(row,8);
        long open_time = getLong(row,9);
        long close_time = getLong(row,10);
        boolean dscp = getBoolean(row,11);
        double bearing = getDouble(row,12);
        int cp_max_score = getInteger(row,13);

        Map<String, Object> checkpoint = new HashMap<>();
        checkpoint.put("leg",leg);
        checkpoint.put("lat",lat);
        checkpoint.put("longitude",longitude);
        checkpoint.put("ideal",ideal);
        checkpoint.put("tod",tod);
        checkpoint.put("control_type",control_type);
        checkpoint.put("scoring_type",scoreing_type);
        checkpoint.put("critique",critique);
        checkpoint.put("open_time",open_time);
        checkpoint.put("close_time",close_time);
        checkpoint.put("dscp",dscp);
        checkpoint.put("bearing",bearing);
        checkpoint.put("cp_max_score", cp_max_score);

        db.collection("Events").document(pv_Event).collection("Legs").document(String.format("%d",leg))
                .set(checkpoint, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Unlike the other record types, a failed checkpoint write is only logged,
                        // with no toast.
                        Log.e("DB ADD", "Error writing document", e);
                    }
                });
    }

    // <editor-fold defaultstate="collapsed" desc=" CSV Specialised Parsers ">
    // Splits a line at the commas outside quotes; a field that starts with a quote is read up to
    // its closing quote, with "" standing for one quote. Trailing empty fields are dropped, as
    // String.split drops them.
    private String[] split_csv(String line) {
        // Worked example: a,"b,""c""",, gives a, then b,"c" with its comma and doubled quotes
        // resolved, then two empty fields that the trimming loop removes.
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c != '"') field.append(c);
                else if (i + 1 < line.length() && line.charAt(i + 1) == '"') field.append(line.charAt(++i));
                else quoted = false;
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        while (fields.size() > 1 && fields.get(fields.size() - 1).isEmpty()) fields.remove(fields.size() - 1);
        return fields.toArray(new String[0]);
    }

    /**
     * Returns null for a missing column but the empty string for a present, blank one.
     */
    private String getString(String[] row, int offset) {
        if (row.length < offset + 1) {
            return null;
        } else {
            return row[offset];
        }
    }

    private int getInteger(String[] row, int offset) {
        Log.e("getInteger", "offset " + offset);
        // Missing or blank columns give 0; other text that is not a plain integer, such as "3.0"
        // or one with spaces, makes Integer.parseInt throw NumberFormatException, and no caller in
        // this class catches it.
        if (row.length < offset + 1 || row[offset].isEmpty()) {
            return 0;
        } else {
            return Integer.parseInt(row[offset]);
        }
    }

    private long getLong(String[] row, int offset) {
        // Same rule as getInteger, with Long.parseLong for values outside the int range.
        if (row.length < offset + 1 || row[offset].isEmpty()) {
            return 0L;
        } else {
            return Long.parseLong(row[offset]);
        }
    }

    private double getDouble(String[] row, int offset) {
        // Double.parseDouble trims surrounding whitespace, so space-padded numbers such as the
        // %11.6f output parse here.
        if (row.length < offset + 1 || row[offset].isEmpty()){
            return 0.0;
        } else {
            return Double.parseDouble(row[offset]);
        }
    }

    private boolean getBoolean(String[] row, int offset) {
        // A missing column gives false; a blank one also gives false through Boolean.parseBoolean.
        if (row.length < offset + 1){
            return false;
        } else {
            return Boolean.parseBoolean((row[offset]));
        }
    }

    //</editor-fold>

    private void read_database() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The lookup is asynchronous and its listener runs on the main thread, so it can change
        // views directly.
        db.collection("Events").document(pv_Event)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // toObject returns null for a missing document, which is why e1 is used
                        // only inside the exists branch.
                        Event e1 = documentSnapshot.toObject(Event.class);
                        if (documentSnapshot.exists()) {
                            pw = e1.getpw();
                            Log.e("READDB", "PW read");
                            Log.e("READDB", "Event found");
                            // "".equals(pw) is false when pw is null, so an event document without
                            // a pw field takes the prompt branch.
                            if("".equals(pw)) {
                                open_csv_phaseII();
                                Log.e("READDB", "PW is null");
                            }
                            else {
                                tvMessage.setText("Enter event's rallymaster password and press Check Password button");
                                btCheckPassword.setVisibility(View.VISIBLE);
                                tvPWLabel.setVisibility(View.VISIBLE);
                                etPassword.setVisibility(View.VISIBLE);
                                Log.e("READDB", "PW NOT null");
                            }

                        } else {
                            // A new event has no stored password, so the import proceeds straight
                            // away.
                            Log.e("READDB", "Event NOT found");
                            open_csv_phaseII();
                        }
                    }
                });

    }

    private void check_password() {
        Log.e("PWCheck", "Checking password");
        // Exact, case-sensitive comparison; on a mismatch the controls stay visible so the user
        // can try again.
        if(etPassword.getText().toString().equals(pw)) {
            tvMessage.setText("Password matched, importing event");
            btCheckPassword.setVisibility(View.INVISIBLE);
            etPassword.setVisibility(View.INVISIBLE);
            tvPWLabel.setVisibility(View.INVISIBLE);
            open_csv_phaseII();
        }
        else{
            tvMessage.setText("Password not matched");
        }
    }

//<editor-fold defaultstate="collapsed" desc=" Export Function ">
    private void read_registrations() {

        // Writes the registration header, then queries the registrations; column order matches
        // what process_Registration reads back, apart from the phone column that import also
        // accepts.
        writer.format("Registration record type, Car number, Password, Team Name, Email, Class, Ready,Device, App Version, \n");

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("Events").document(pv_Event).collection("Registrations")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {
                                Registration r = document.toObject(Registration.class);

                                if (document.exists()) {
                                    int car_number = (int)r.getcarnumber();

                                    // Cars numbered outside 1 to MAXCARS are skipped and not
                                    // counted.
                                    if((car_number > rallymaster_constants.MAXCARS) || (car_number <= 0))
                                        continue;

                                    RegsRead++;
                                    tvNumRegs.setText(String.format("%d", RegsRead));

                                    // Fields are written without quotes, so a comma inside a value
                                    // would split into extra columns when re-imported.
                                    writer.format("Registration1,"
                                            + String.format("%d,", r.getcarnumber())
                                            + String.format("%s,", r.getpassword())
                                            + String.format("%s,", r.getteam())
                                            + String.format("%s,", r.getemail())
                                            + String.format("%s,", r.getcarclass())
                                            + String.format("%s,", r.getready())
                                            + String.format("%s,", r.getdevice())
                                            + String.format("%s,", r.getappVersion())
                                            + "\n");
                                }
                            }
                        }
                    }
                });
                // Called right after the query is issued, not from its callback, so the three
                // exports run concurrently and their rows reach the log in whatever order the
                // queries complete.
                read_legs2();
    }

    private void read_legs2() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        tvCPsRead.setText("");
        // Resets the checkpoint counter so it counts exported legs rather than imported ones.
        CPsRead = 0;

        // ready now, deal with legs
        writer.format("Checkpoint Checkpoint record type, Leg number, Latitude, Longitude, Ideal Leg Time, TOD for CZT Restart,Checkpoint type, Scoreing type (not used), Critique, Open Time, Close Time, \n");

        CollectionReference cp_ref = db.collection("Events").document(pv_Event).collection("Legs");
        cp_ref.orderBy("leg");

        cp_ref.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {

                                Checkpoint c2 = document.toObject(Checkpoint.class);
                                if (document.exists()) {

                                    CPsRead++;
                                    tvCPsRead.setText(String.format("%d", CPsRead));

                                    // Column order matches columns 1 to 10 of process_Checkpoint;
                                    // the critique is wrapped in quotes so commas inside it
                                    // survive split_csv.
                                    writer.format("Checkpoint1,"
                                            + String.format("%11.6f,", c2.getleg())
                                            + String.format("%11.6f,", c2.getlat())
                                            + String.format("%11.6f,", c2.getlongitude())
                                            + String.format("%d,", c2.getideal())
                                            + String.format("%d,", c2.gettod())
                                            + String.format("%d,", c2.getcontrol_type())
                                            + String.format("%d,", c2.getScoring_type())
                                            + String.format("\"%s\",", c2.getCritique())
                                            + String.format("%d,", c2.getopen_time())
                                            + String.format("%d,", c2.getclose_time())
                                            + "\n");

                                }
                            }
                        }
                    }
                });

        read_timeslips2_new();
    }

    private void read_timeslips2_new() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        tvTSsRead.setText("");
        // Resets the timeslip counter so it counts exported timeslips only.
        TSsRead = 0;

        Log.e("loadtimeslips", "Using new location");

        // ready now, deal with timeslips
        writer.format("Timeslip record type, Leg number, Car Number, In Time, Out Time, Due Time, Ideal Time, Delta Time, TA, Score (int), Score (float), Early/Late, Early/Late (depr)\n");

        CollectionReference ts_ref = db.collection("Events").document(pv_Event).collection("Timeslips");

        ts_ref.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {
                                Timeslip t = document.toObject(Timeslip.class);
                                if (document.exists()) {
                                    TSsRead++;
                                    tvTSsRead.setText(String.format("%d", TSsRead));

                                    // Column order matches columns 1 to 12 of process_Timeslip,
                                    // with earlyLate2 before earlylate, so the file can be
                                    // imported again.
                                    writer.format("Timeslip1,"
                                            + String.format("%d,", t.getleg())
                                            + String.format("%d,", t.getcar())
                                            + String.format("%d,", t.getintime())
                                            + String.format("%d,", t.getouttime())
                                            + String.format("%d,", t.getdue())
                                            + String.format("%d,", t.getideal())
                                            + String.format("%d,", t.getdelta())
                                            + String.format("%d,", t.getta())
                                            + String.format("%d,", t.getsc())
                                            + String.format("%11.3f,", t.getfsc())
                                            + String.format("%s,", t.getearlyLate2())
                                            + String.format("%s,", t.getearlylate())
                                            + "\n");
                                }
                            }
                        }
                    }
                });
    }
//</editor-fold>

//<editor-fold defaultstate=collapsed desc=" Sendlogs ">
private void sendlogs() {

    // Closing flushes the buffered writer so the attached file holds everything written so far.
    writer.close();

    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    // The rfc822 type limits the chooser to apps that handle email.
    emailIntent.setType("message/rfc822");

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,  new String[]{email_address});

    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s Export File", pv_Event));
    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+ logFile.getAbsolutePath()));
    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("\n%s\n\nExport file:\n\n", new_logfilename));
    try {
        // With no app able to send mail, the empty catch leaves the activity as it is and shows
        // nothing.
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    } catch (ActivityNotFoundException ex) {
    }
}

    /**
     * Builds Export_<event>_ <day>_<month name>_<year>_<HH>:<mm>.csv from pv_Event and the current
     * time; the space after the second underscore comes from get_date_timestamp.
     */
    private String create_log_file_name() {
        Calendar startdate;

        startdate = Calendar.getInstance();
        Incal = Calendar.getInstance();
        // The timestamp is kept in filenametimestamp as well as used for the name.
        filenametimestamp = System.currentTimeMillis();
        startdate.setTimeInMillis(filenametimestamp);

        return "Export_" + String.format("%s", pv_Event) + "_" + String.format("%s", get_date_timestamp(filenametimestamp)) + ".csv";
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc=" General Functions ">

    public String get_date_timestamp (long mytimestamp) {

        Calendar myCal;
        // Uses the default time zone, not GMTcal, so the name shows local time.
        myCal = Calendar.getInstance();
        String[] months = { "January", "February", "March",
                "April", "May", "June", "July", "August", "September",
                "October", "November", "December" };

        // Calendar.MONTH is zero-based, which matches the months array indexed from January at 0;
        // hour and minute are zero-padded to two digits while the day is not.
        myCal.setTimeInMillis(mytimestamp);
        return (String.format(" %d_%s_%d_%02d:%02d"
                ,myCal.get(Calendar.DAY_OF_MONTH)
                ,months[myCal.get(Calendar.MONTH)]
                ,myCal.get(Calendar.YEAR)
                ,myCal.get(Calendar.HOUR_OF_DAY)
                ,myCal.get(Calendar.MINUTE)
        ));
    }

//</editor-fold>

}

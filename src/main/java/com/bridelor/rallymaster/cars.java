/*
 * Shows a live table of the cars registered for the event stored in shared preferences, with one
 * row per car number from 1 to the event's car count. onResume loads the event name, then
 * read_event_document fetches the event from Firestore, builds the rows through create_tv_arrays,
 * and only after that subscribes through read_registrations_2. That subscription's handler fills
 * rows as registration documents are added, changed or removed. Values sit in parallel arrays
 * indexed by car number, alongside the TextViews that display them. onPause drops the subscription
 * and saves the event and selected car number, and tapping a row records its car number and opens
 * the registration screen.
 */
package com.bridelor.rallymaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;


public class cars extends AppCompatActivity {

    /**
     * Car number of the last tapped row; loaded in onResume with 999 as the fallback and written
     * back in onPause.
     */
    private long pv_CarNumber;
    /**
     * Firestore id of the event document; when it is empty, onResume reads nothing and the table
     * stays empty.
     */
    String pv_Event = "";
    /**
     * Checkpoint count from the event, replaced by 20 when the event stores 0; the on-screen label
     * shows the raw stored value instead.
     */
    private long pv_Ncp;
    /**
     * Number of car rows; every per-car write checks the range 1..pv_Ncars before indexing, and
     * the value must not exceed MAXCARS because the arrays hold MAXCARS + 1 slots.
     */
    private int pv_Ncars;
    private TextView tvNumCPs;
    private TextView tvNumCars;
    private TextView tvEventName;
    private TableLayout tlLegSummary;
    /**
     * The per-car views and values below all share one index, the car number; slot 0 is built but
     * never shown.
     */
    private TextView[] cpNumberArray;
    private TextView[] cpReadyArray;
    private TextView[] cpTeamArray;
    private TextView[] cpVerArray;
    private TextView[] cpClassArray;
    private String[] class_array;
    private String[] team_names_array;
    private boolean[] ready_array;
    private String[] version_array;
    private TableRow[] trArray;
    private ScrollView scroll;
    /**
     * Largest car number seen by read_registrations; the live listener path does not update it.
     */
    private int highest_car = 0;
    /**
     * Registration time stamps in milliseconds, used for the one-hour freshness test; a removed
     * car gets 0, which always counts as stale.
     */
    private long[] lastKnownTime_array;
    public static final String PREFS_NAME = "BridelorPreferences";
    EditText etpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cars);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Installs a VM policy built with no checks enabled, replacing whatever VM policy was set
        // before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // this is to reset the sound to max value.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to its maximum; flags of 0 mean no volume panel is shown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        tvNumCPs = findViewById(R.id.idtvNumCPs);
        tvNumCars = findViewById(R.id.idtvNumCars);
        tvEventName = findViewById(R.id.idtvEvent);
        tlLegSummary = findViewById(R.id.Row2AContainer);
        scroll = findViewById(R.id.Row2ScrollView);

        // Arrays get MAXCARS + 1 slots so that 1-based car numbers can index them directly.
        class_array = new String[rallymaster_constants.MAXCARS + 1];
        team_names_array = new String[rallymaster_constants.MAXCARS + 1];
        ready_array = new boolean[rallymaster_constants.MAXCARS + 1];
        version_array = new String[rallymaster_constants.MAXCARS + 1];
        cpNumberArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpClassArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpTeamArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpReadyArray = new TextView[rallymaster_constants.MAXCARS + 1];
        cpVerArray = new TextView[rallymaster_constants.MAXCARS + 1];

        trArray = new TableRow[rallymaster_constants.MAXCARS + 1];
        team_names_array = new String[rallymaster_constants.MAXCARS + 1];
        class_array = new String[rallymaster_constants.MAXCARS + 1];
        lastKnownTime_array = new long[rallymaster_constants.MAXCARS + 1];
    }

    /**
     * Rebuilds the table from scratch for pv_Ncars cars, so it must run after pv_Ncars is read and
     * before any registration data arrives. Each row gets five cells in the order number, class,
     * team, version and status, and all but the number show "-" until data fills them.
     */
    private void create_tv_arrays() {
        // Clearing first stops rows from stacking up, since onResume rebuilds the table on every
        // return to this screen.
        tlLegSummary.removeAllViews();
        for (int i = 0; i <= pv_Ncars; i++) {

            trArray[i] = new TableRow(this);
            trArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            cpNumberArray[i] = new TextView(this);
            cpNumberArray[i].setText(String.format(" %d", i));
            cpNumberArray[i].setTextSize(18);
            cpNumberArray[i].setGravity(Gravity.LEFT);
            cpNumberArray[i].setTextColor(Color.BLACK);
            cpNumberArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            trArray[i].addView(cpNumberArray[i]);

            cpClassArray[i] = new TextView(this);
            cpClassArray[i].setText("-");
            cpClassArray[i].setTextSize(18);
            cpClassArray[i].setGravity(Gravity.CENTER);
            cpClassArray[i].setTextColor(Color.BLACK);
            cpClassArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            trArray[i].addView(cpClassArray[i]);

            cpTeamArray[i] = new TextView(this);
            cpTeamArray[i].setText("-");
            cpTeamArray[i].setTextSize(18);
            cpTeamArray[i].setGravity(Gravity.CENTER);
            cpTeamArray[i].setTextColor(Color.BLACK);
            cpTeamArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            trArray[i].addView(cpTeamArray[i]);

            cpVerArray[i] = new TextView(this);
            cpVerArray[i].setText("-");
            cpVerArray[i].setTextSize(18);
            cpVerArray[i].setGravity(Gravity.CENTER);
            cpVerArray[i].setTextColor(Color.BLACK);
            cpVerArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));

            trArray[i].addView(cpVerArray[i]);

            cpReadyArray[i] = new TextView(this);
            cpReadyArray[i].setText("-");
            cpReadyArray[i].setTextSize(18);
            cpReadyArray[i].setGravity(Gravity.CENTER);
            cpReadyArray[i].setTextColor(Color.BLACK);
            cpReadyArray[i].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT));
            // The status cell and the row both take the car number as their view id;
            // launch_registration reads the row id back as the car number.
            cpReadyArray[i].setId(i);
            trArray[i].addView(cpReadyArray[i]);

            // add an onclick listener to each row of the cars screen to call launch_registration
            trArray[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launch_registration(v);
                }
            });
            trArray[i].setId(i);
            trArray[i].setVisibility(View.VISIBLE);
        }

        // Rows are attached from car 1 upward, so row 0 is created above but never added to the
        // table.
        for (int track = 1; track <= pv_Ncars; track++) {
            tlLegSummary.addView(trArray[track], new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Runs on every return to this screen, so the table is rebuilt and a fresh subscription made
     * each time, matching the removal in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        // restore from Shared Preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        pv_CarNumber = settings.getLong("pv_CarNumber", 999L);
        pv_Event = settings.getString("pv_Event", "");
        // Names longer than 25 characters show only their first 24, e.g. a 30-character name shows
        // characters 0 to 23; a name of exactly 25 characters is shown whole.
        if (pv_Event.length() > 25) {
            tvEventName.setText(" " + pv_Event.substring(0, 24));
        } else {
            tvEventName.setText(" " + pv_Event);
        }

        if (!pv_Event.equals("")) {
            read_event_document();

            Handler handler = new Handler();
        }

        setTitle("Cars");
    }


    @Override
    public void onPause() {
        super.onPause();
        // onResume subscribes again when it reads the event.
        if (registration_listener != null) {
            registration_listener.remove();
        }

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.putString("pv_Event", pv_Event);
        // commit writes synchronously, so both values are stored before onPause returns.
        editor.commit();
    }


    /**
     * Fetches the event once; everything else depends on its success, because without it pv_Ncars
     * and the rows are not set and no subscription is made. No failure listener is attached, so on
     * failure the labels keep their previous text.
     */
    public void read_event_document() {
        FirebaseFirestore.getInstance().collection("Events").document(this.pv_Event).
                get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                Event pv_event_object = documentSnapshot.toObject(Event.class);

                // toObject above yields null for a missing document, so the object is used only
                // inside this exists check.
                if (documentSnapshot.exists()) {
                    pv_Ncp = (int) pv_event_object.getncp();
                    if (pv_Ncp == 0) {   // if ncp is not set
                        pv_Ncp = 20;
                    }
                    tvNumCPs.setText(String.format("%d", pv_event_object.getncp()));  // shows on rallymaster screen
                    // The car count sets both the number of rows and the range of car numbers
                    // accepted from registrations.
                    pv_Ncars = (int) pv_event_object.getncars();

                    tvNumCars.setText(String.format("%d", pv_event_object.getncars()));  // shows on rallymaster screen
                    // Rows must exist before the subscription starts, because its handler writes
                    // into the row views by car number.
                    create_tv_arrays();

                    //look for updates in the registrations collection
                    read_registrations_2();
                }

            }
        });
    }


    /*
    ** Check for any updates in the registrations collection.
     */
    public void refresh_all_data() {
        read_registrations();
    }


    /*
    ** Read all registrations once and show them in the table
     */
    private void read_registrations() {

        FirebaseFirestore.getInstance().collection("Events").document(pv_Event).
                collection("Registrations").get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {

                                Registration regn = document.toObject(Registration.class);

                                if (document.exists()) {

                                    int i = (int) regn.getcarnumber();  // get the car number
                                    // Documents whose car number is 0, negative or above the
                                    // event's car count are skipped, so they never index past the
                                    // built rows.
                                    if (i <= pv_Ncars && i > 0) {

                                        // A missing team becomes a single space, so the length
                                        // check below always has a string.
                                        if (regn.getteam()==null) {
                                            team_names_array[i] = " ";
                                        }else {
                                            team_names_array[i] = regn.getteam();
                                        }
                                        class_array[i] = regn.getcarclass();

                                        // Class is upper-cased and cut to three letters, e.g.
                                        // "expert" becomes "EXP"; a null class stays null and the
                                        // cell shows empty text.
                                        if (class_array[i] != null) {
                                            class_array[i] = class_array[i].toUpperCase();
                                            if (class_array[i].length() > 3) {
                                                class_array[i] = class_array[i].substring(0, 3);
                                            } else {
                                                class_array[i] = class_array[i];
                                            }
                                        }

                                        ready_array[i] = regn.getready();
                                        version_array[i] = regn.getappVersion();
                                        lastKnownTime_array[i] = regn.getLastKnownTime();

                                        cpNumberArray[i].setText(String.format(" %d", i));  // car
                                        // Team names over 20 characters show their first 19, e.g.
                                        // a 25-character name shows characters 0 to 18.
                                        if (team_names_array[i].length() > 20) {
                                            cpTeamArray[i].setText(team_names_array[i].substring(0, 19));  // team name
                                        } else {
                                            cpTeamArray[i].setText(team_names_array[i]);
                                        }


                                        if (ready_array[i]) {
                                            cpReadyArray[i].setText("Ready");

                                        } else {
                                            cpReadyArray[i].setText(" Not Ready"); // car status
                                        }

                                        // 60 * 60 * 1000 is one hour in milliseconds; a time stamp
                                        // newer than that turns the status cell green, and this
                                        // method never clears that colour.
                                        if (System.currentTimeMillis() - lastKnownTime_array[i] < 60 * 60 * 1000) { // last update
                                            cpReadyArray[i].setBackgroundColor(Color.GREEN);
                                        }

                                        cpVerArray[i].setText(version_array[i]);  //car version
                                        cpClassArray[i].setText(class_array[i]); // car class


                                        if (regn.getcarnumber() > highest_car) {
                                            highest_car = (int) regn.getcarnumber();
                                        }
                                    }
                                }
                            }
                        }
                    }

                });
    }


    /*
      ** Subscribe to any updates of registrations.
      */
    ListenerRegistration registration_listener;

    /**
     * Subscribes to the event's Registrations collection and keeps the handle in
     * registration_listener for onPause. Firestore first delivers every existing document as
     * ADDED, so that case fills the table at start and the later cases apply single changes.
     */
    void read_registrations_2() {

        registration_listener = FirebaseFirestore.getInstance().collection("Events").document(pv_Event).
                collection("Registrations")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots,
                                        FirebaseFirestoreException e) {
                        // On a listener error no snapshot data comes with the call, so the handler
                        // returns without touching the table.
                        if (e != null) {
                            return;
                        }


                        // Only the documents that changed since the last snapshot are walked, so
                        // rows for untouched cars keep their current text.
                        for (DocumentChange dc : snapshots.getDocumentChanges()) {

                            Registration doc = dc.getDocument().toObject(Registration.class);
                            switch (dc.getType()) {
                                case ADDED:
                                    int i = (int) doc.getcarnumber();  // get the car number
                                    // Same range check as the one-shot read: only car numbers from
                                    // 1 to pv_Ncars reach the arrays.
                                    if (i <= pv_Ncars && i > 0) {
                                        class_array[i] = doc.getcarclass();
                                        ready_array[i] = doc.getready();
                                        version_array[i] = doc.getappVersion();
                                        lastKnownTime_array[i] = doc.getLastKnownTime();

                                        if (doc.getteam()==null) {
                                            team_names_array[i] = " ";
                                        }else {
                                            team_names_array[i] = doc.getteam();
                                        }

                                        cpNumberArray[i].setText(String.format(" %d", i));  // car
                                        if (team_names_array[i].length() > 20) {
                                            cpTeamArray[i].setText(team_names_array[i].substring(0, 19));  // team name
                                        } else {
                                            cpTeamArray[i].setText(team_names_array[i]);
                                        }


                                        if (ready_array[i]) {
                                            cpReadyArray[i].setText("Ready");  //car status
                                        } else {
                                            cpReadyArray[i].setText(" Not Ready");  //car status
                                        }

                                        if (class_array[i] != null) {
                                            class_array[i] = class_array[i].toUpperCase();
                                            if (class_array[i].length() > 3) {
                                                class_array[i] = class_array[i].substring(0, 3);
                                            } else {
                                                class_array[i] = class_array[i];
                                            }
                                        }
                                        cpClassArray[i].setText(class_array[i]); // car class
                                        cpVerArray[i].setText(version_array[i]); // car version


                                        // Status comes from the ready flag and one-hour freshness:
                                        // ready and fresh shows "Ready" on transparent green, and
                                        // ready but stale shows "GPS" on transparent red. Not
                                        // ready and fresh keeps " Not Ready" with whatever
                                        // background the cell already had.
                                        if (ready_array[i] && (System.currentTimeMillis() - lastKnownTime_array[i] < 60 * 60 * 1000)) {
                                            cpReadyArray[i].setText("Ready");
                                            cpReadyArray[i].setBackgroundColor(Color.parseColor("#4400ff00")); // Transparent green
                                        }

                                        if (ready_array[i] && (System.currentTimeMillis() - lastKnownTime_array[i] >= 60 * 60 * 1000)) {
                                            cpReadyArray[i].setText("GPS");
                                            cpReadyArray[i].setBackgroundColor(Color.parseColor("#44ff0000")); // Transparent red
                                        }

                                        // This block and the next share the same test, so a stale
                                        // car that is not ready ends up labelled "CPs GPS" on
                                        // transparent red.
                                        if (!ready_array[i] && (System.currentTimeMillis() - lastKnownTime_array[i] >= 60 * 60 * 1000)) {
                                            cpReadyArray[i].setText("CPs");
                                            cpReadyArray[i].setBackgroundColor(Color.parseColor("#44ff0000")); // Transparent red
                                        }

                                        if (!ready_array[i] && (System.currentTimeMillis() - lastKnownTime_array[i] >= 60 * 60 * 1000)) {
                                            cpReadyArray[i].setText("CPs GPS");
                                            cpReadyArray[i].setBackgroundColor(Color.parseColor("#44ff0000")); // Transparent red
                                        }

                                        // Repeats the class normalisation; text that is already
                                        // upper case and at most three letters passes through
                                        // unchanged.
                                        if (class_array[i] != null) {
                                            class_array[i] = class_array[i].toUpperCase();
                                            if (class_array[i].length() > 3) {
                                                class_array[i] = class_array[i].substring(0, 3);
                                            } else {
                                                class_array[i] = class_array[i];
                                            }
                                        }
                                        cpClassArray[i].setText(class_array[i]); // car class
                                        cpVerArray[i].setText(version_array[i]); //car version
                                    }
                                    break;

                                // Changes update an existing row in place; unlike the ADDED case,
                                // a car that is not ready is first reset to a white background, so
                                // an earlier green or red does not linger.
                                case MODIFIED:
                                    int modCarNumber = (int) doc.getcarnumber();
                                    if (modCarNumber <= pv_Ncars && modCarNumber > 0) {
                                        class_array[modCarNumber] = doc.getcarclass();
                                        ready_array[modCarNumber] = doc.getready();
                                        version_array[modCarNumber] = doc.getappVersion();
                                        lastKnownTime_array[modCarNumber] = doc.getLastKnownTime();

                                        if (doc.getteam()==null) {
                                            team_names_array[modCarNumber] = " ";
                                        }else {
                                            team_names_array[modCarNumber] = doc.getteam();
                                        }

                                        cpNumberArray[modCarNumber].setText(String.format(" %d", modCarNumber));  // car
                                        if (team_names_array[modCarNumber].length() > 20) {
                                            cpTeamArray[modCarNumber].setText(team_names_array[modCarNumber].substring(0, 19));  // team name
                                        } else {
                                            cpTeamArray[modCarNumber].setText(team_names_array[modCarNumber]);
                                        }

                                        if (ready_array[modCarNumber]) {
                                            cpReadyArray[modCarNumber].setText("Ready");  //car status
                                        } else {
                                            cpReadyArray[modCarNumber].setText(" Not Ready");  //car status
                                            cpReadyArray[modCarNumber].setBackgroundColor(Color.WHITE);
                                        }


                                        // The same one-hour rules as in ADDED then override the
                                        // plain ready text and colour set just above.
                                        if (ready_array[modCarNumber] && (System.currentTimeMillis() - lastKnownTime_array[modCarNumber] < 60 * 60 * 1000)) {
                                            cpReadyArray[modCarNumber].setText("Ready");
                                            cpReadyArray[modCarNumber].setBackgroundColor(Color.parseColor("#4400ff00")); // Transparent green
                                        }

                                        if (ready_array[modCarNumber] && (System.currentTimeMillis() - lastKnownTime_array[modCarNumber] >= 60 * 60 * 1000)) {
                                            cpReadyArray[modCarNumber].setText("GPS");
                                            cpReadyArray[modCarNumber].setBackgroundColor(Color.parseColor("#44ff0000")); // Transparent red
                                        }

                                        if (!ready_array[modCarNumber] && (System.currentTimeMillis() - lastKnownTime_array[modCarNumber] >= 60 * 60 * 1000)) {
                                            cpReadyArray[modCarNumber].setText("CPs");
                                            cpReadyArray[modCarNumber].setBackgroundColor(Color.parseColor("#44ff0000")); // Transparent red
                                        }

                                        if (!ready_array[modCarNumber] && (System.currentTimeMillis() - lastKnownTime_array[modCarNumber] >= 60 * 60 * 1000)) {
                                            cpReadyArray[modCarNumber].setText("CPs GPS");
                                            cpReadyArray[modCarNumber].setBackgroundColor(Color.parseColor("#44ff0000")); // Transparent red
                                        }

                                        if (class_array[modCarNumber] != null) {
                                            class_array[modCarNumber] = class_array[modCarNumber].toUpperCase();
                                            if (class_array[modCarNumber].length() > 3) {
                                                class_array[modCarNumber] = class_array[modCarNumber].substring(0, 3);
                                            } else {
                                                class_array[modCarNumber] = class_array[modCarNumber];
                                            }
                                        }
                                        cpClassArray[modCarNumber].setText(class_array[modCarNumber]); // car class
                                        cpVerArray[modCarNumber].setText(version_array[modCarNumber]); //car version

                                    }
                                    break;


                                // A removed registration clears that car's stored values and
                                // resets its cells to "-" on white; the car number cell stays as
                                // it was.
                                case REMOVED:
                                    int delCarNumber = (int) doc.getcarnumber();
                                    if (delCarNumber <= pv_Ncars && delCarNumber > 0) {
                                        class_array[delCarNumber] = "";
                                        team_names_array[delCarNumber] = "";
                                        ready_array[delCarNumber] = false;
                                        version_array[delCarNumber] = "";
                                        lastKnownTime_array[delCarNumber] = (long) 0;

                                        cpClassArray[delCarNumber].setText("-");
                                        cpTeamArray[delCarNumber].setText("-");
                                        cpVerArray[delCarNumber].setText("-");

                                        cpReadyArray[delCarNumber].setText("-");
                                        cpReadyArray[delCarNumber].setBackgroundColor(Color.WHITE);
                                    }

                                    break;


                                default:
                                    break;   // do nothing
                            }
                        }

                    }
                });
    }


    /**
     * Handles a row tap: the row's id, set to its car number in create_tv_arrays, becomes
     * pv_CarNumber. The Intent carries no extras; the number reaches preferences when onPause runs
     * as the registration screen takes over.
     */
    void launch_registration(View v) {

        pv_CarNumber = v.getId();

        Intent screen = new Intent(this, RegisterCarV2.class);
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(screen);
    }

}

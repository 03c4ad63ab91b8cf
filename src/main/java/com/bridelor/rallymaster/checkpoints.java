/*
 * Shows the checkpoints (legs) of the event named in shared preferences as a table with one row
 * per checkpoint. On each resume it reads the event name from preferences and fetches that event's
 * document from the Firestore "Events" collection to get the checkpoint and car counts. It then
 * rebuilds the rows and fills each row's type and time from the documents of the event's "Legs"
 * subcollection. Tapping a cell stores the row number in pv_CPNumber and opens an editing screen.
 * onPause then writes that number and the event name back to the same preferences.
 */
package com.bridelor.rallymaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Calendar;
import java.util.TimeZone;

//------------------------------------------------------------------------------------
public class checkpoints extends AppCompatActivity {
    /**
     * Name of the shared preferences file that holds pv_Event and pv_CPNumber. onResume reads it
     * and onPause writes it.
     */
    public static final String PREFS_NAME = "BridelorPreferences";

    private TextView tvNumCPs, tvNumCars;
    /**
     * Cells indexed by checkpoint number, 0 to MAXCHECKPOINTS. Each cell's view id equals that
     * number, so the click handlers get the checkpoint back from v.getId().
     */
    private TextView[] cpNumberArray, cpTimeArray, cpTypeArray, cpReadyArray, cpVerArray;
    private TableRow[] trArray;
    private  TableLayout tlLegSummary;
    private ScrollView scroll;
    /**
     * Incal uses the device's default time zone and formats times of day. GMTcal is fixed to GMT,
     * so a duration in milliseconds formats with no zone offset added.
     */
    private Calendar Incal, GMTcal;
    private TextView tvEventName;

    /**
     * Car count from the event document, shown in tvNumCars.
     */
    private int pv_Ncars, pv_CPNumber;
    /**
     * Number of checkpoint rows put into the table. Only rows 1 to pv_Ncp are added.
     */
    private long pv_Ncp;
    private boolean[] ready_array;
    private String[] class_array, team_names_array, version_array;
    /**
     * Per-checkpoint times from the Legs documents, indexed by leg number. cp_czttimes holds the
     * tod value, shown as a time of day. cp_idealtimes holds the ideal value, shown as an elapsed
     * duration.
     */
    private long[] cp_czttimes, cp_idealtimes;
    private int highest_car = 0;

    /**
     * Set from the event's ten_hertz flag. When true, times show milliseconds (hh:mm:ss.ttt);
     * otherwise they show hh:mm:ss.
     */
    private boolean pv_10Hz= false;

    // checkpoint types
    //define constants for each checkpoint type
    public int DO_NOT_SCORE = 0, TIME_CHECK = 0, TIMED_FROM_PREV_CP = 1, TIMED_FROM_PREV_START = 2, CZT = 3,
            PASSED=4, FLYING_START=4,
            FLYING_START_TRUNCATE=5, FLYING_START_NEXT_MINUTE=6, ON_COURSE=7,  OFF_COURSE=8, FLYING_START_NEAREST_MINUTE=9;
    /**
     * Firestore document name of the current event. When it is empty, no event is selected and
     * nothing is read from Firestore.
     */
    String pv_Event = "";


    public int cp_control_type;


    //------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkpoints);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Checkpoints");

        // Keeps the display on while this screen is visible.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Installs a VM policy built with no checks enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Sets the music stream to its maximum volume each time the screen is created, with flags
        // 0 so no volume UI is shown.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max_v = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max_v, 0);

        // Both calendars are reused by the format methods. Each call overwrites their time, so
        // they carry no state from one call to the next.
        Incal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);
        //--------------------------------------------------------------------

        // initialise and attach widgets
        tvNumCPs = findViewById(R.id.idtvNumCPs);
        tvNumCars = findViewById(R.id.idtvNumCars);
        tvEventName = findViewById(R.id.idtvEvent);

        // table rows for each checkpoint
        tlLegSummary = (TableLayout) findViewById(R.id.Row2AContainer);
        scroll = (ScrollView) findViewById(R.id.Row2ScrollView);

        // arrays to keep track of checkpoints
        class_array = new String[rallymaster_constants.MAXCHECKPOINTS + 1];
        team_names_array = new String[rallymaster_constants.MAXCHECKPOINTS + 1];
        ready_array = new boolean[rallymaster_constants.MAXCHECKPOINTS + 1];
        version_array = new String[rallymaster_constants.MAXCHECKPOINTS + 1];

        cpNumberArray = new TextView[rallymaster_constants.MAXCHECKPOINTS + 1];
        cpTypeArray = new TextView[rallymaster_constants.MAXCHECKPOINTS + 1];
        cpTimeArray = new TextView[rallymaster_constants.MAXCHECKPOINTS + 1];
        cpReadyArray = new TextView[rallymaster_constants.MAXCHECKPOINTS + 1];
        cpVerArray = new TextView[rallymaster_constants.MAXCHECKPOINTS + 1];
        trArray = new TableRow[rallymaster_constants.MAXCHECKPOINTS + 1];

        cp_idealtimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_czttimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        team_names_array = new String[rallymaster_constants.MAXCHECKPOINTS + 1];
        class_array = new String[rallymaster_constants.MAXCHECKPOINTS + 1];


    }
    //------------------------------------------------------------------------------------
    private void create_tv_arrays() {
        // Rebuilds every row from nothing. Old rows are removed first so repeated resumes do not
        // stack duplicate rows. New TextViews are then made for every index, 0 to MAXCHECKPOINTS.
        // This must run before read_checkpoints, which writes into these TextViews.
        int ix;

        tlLegSummary.removeAllViews();

        //------------------------------------------------------------------------------------
        // arrays of textviews to enable clickable cells in table rows
        for (ix = 0; ix <= rallymaster_constants.MAXCHECKPOINTS; ix++) {

            // set up row
            trArray[ix] = new TableRow(this);
            trArray[ix].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            //cp  number textviews
            cpNumberArray[ix] = new TextView(this);
            // The number cell starts with its own index. read_checkpoints rewrites it with the
            // same text for each leg it finds.
            cpNumberArray[ix].setText(String.format(" %d", ix));
            cpNumberArray[ix].setTextSize(18);
            cpNumberArray[ix].setGravity(Gravity.LEFT);
            cpNumberArray[ix].setTextColor(Color.BLACK);
            cpNumberArray[ix].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            // The id equals the checkpoint number. launch_change_cp reads it back from the clicked
            // view.
            cpNumberArray[ix].setId(ix);

            // Tapping the number cell opens the checkpoint editor. Tapping the type or time cell
            // opens the checkpoint time editor instead.
            cpNumberArray[ix].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("SCOREBOARD", "CPs touched " + v.getId());
                    launch_change_cp(v);
                }

            });

            trArray[ix].addView(cpNumberArray[ix]);

            // cp  type textviews
            cpTypeArray[ix] = new TextView(this);
            // "-" stays as the label if no Legs document exists for this number.
            cpTypeArray[ix].setText("-");
            cpTypeArray[ix].setTextSize(18);
            cpTypeArray[ix].setGravity(Gravity.CENTER);
            cpTypeArray[ix].setTextColor(Color.BLACK);
            cpTypeArray[ix].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            cpTypeArray[ix].setId(ix);

            cpTypeArray[ix].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("SCOREBOARD", "CPs touched " + v.getId());
                    launch_change_cp_time(v);
                }

            });

            trArray[ix].addView(cpTypeArray[ix]);

            // cp  time textviews
            cpTimeArray[ix] = new TextView(this);
            // The time cell keeps "-" unless the checkpoint's type is 1, 2 or 3.
            cpTimeArray[ix].setText("-");
            cpTimeArray[ix].setTextSize(18);
            cpTimeArray[ix].setGravity(Gravity.CENTER);
            cpTimeArray[ix].setTextColor(Color.BLACK);
            cpTimeArray[ix].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            cpTimeArray[ix].setId(ix);

            cpTimeArray[ix].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("SCOREBOARD", "CPs touched " + v.getId());
                    launch_change_cp_time(v);
                }

            });

            trArray[ix].addView(cpTimeArray[ix]);

            // Rows are built for every index, but the loop that follows adds only rows 1 to
            // pv_Ncp. With pv_Ncp = 12, row 0 and rows 13 upward stay outside the table, so their
            // text is never seen.
            trArray[ix].setId(ix);
            trArray[ix].setVisibility(android.view.View.VISIBLE);

        }   // for ix

        //-------------------------------------------------------------------
        // add table row to leg summary table for each leg
        for (ix = 1; ix <= pv_Ncp; ix++)
            tlLegSummary.addView(trArray[ix], new TableLayout.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

    }


    //-----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();

        // The event name comes from the same preferences file that onPause writes.
        SharedPreferences settings1 = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event = settings1.getString("pv_Event", "");

        // Names longer than 25 characters are cut to their first 24. A 30-character name shows
        // characters 0 to 23, while a 25-character name is shown in full.
        if (pv_Event.length() > 25 ) {
            tvEventName.setText(" " + pv_Event.substring(0,24));
        }
        else  tvEventName.setText(" " + pv_Event);

        // With no event chosen, no Firestore read is made and the table stays as it is.
        if(pv_Event.equals("")) {
            return;
        }
        else {
            // The reads run on every resume, so coming back from an editor screen reloads the
            // event and its checkpoints.
            read_event_document();
        }
    }



    //-----------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writes pv_CPNumber and pv_Event each time the activity is paused, including when one of
        // the launch methods starts another screen on top of it.
        SharedPreferences.Editor editor = settings.edit();

        // Set the values
        editor.putInt("pv_CPNumber", pv_CPNumber);
        // pv_CPNumber holds the id of the last tapped cell. Starting an editor pauses this
        // activity, so that number is stored here right after the tap.
        editor.putString("pv_Event", pv_Event);

        // Commit the edits!
        editor.commit();


    }
    //-----------------------------------------------------------------------------------------------
    public void read_event_document() {

        // Fetches Events/<pv_Event> once. Only a success listener is attached, so a failed read
        // leaves the screen unchanged.
        DocumentReference docRef1 = FirebaseFirestore.getInstance()
                .collection("Events")
                .document(pv_Event);
        docRef1.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {

                        Event obj = snapshot.toObject(Event.class);
                        // A missing document leaves the counts and rows as they were.
                        if (snapshot.exists()) {

                            // A stored count of 0 is replaced with 20 rows. tvNumCPs still shows
                            // the value from the document, so it shows 0 while 20 rows are built.
                            pv_Ncp = (int) obj.getncp();
                            if (pv_Ncp == 0) pv_Ncp = 20;      //must have some legs!
                            pv_10Hz = obj.getten_hertz();
                            tvNumCPs.setText(String.format("%d", obj.getncp())); // number of checkpoints

                            pv_Ncars = (int) obj.getncars();
                            tvNumCars.setText(String.format("%d", obj.getncars())); // number of cars

                            // Rows must exist before read_checkpoints writes into them, so the
                            // Legs read is started only from here, after they are built.
                            create_tv_arrays();

                            read_checkpoints();
                        }
                    }
                });

    }

    /**
     * Reloads only the Legs data into the existing rows. It relies on read_event_document having
     * built them and set pv_Event.
     */
    public  void refresh_all_data() {
        read_checkpoints();
    }


    //--------------------------------------------------------------------------------
    // read all checkpoints of the event and fill in the table
    private void read_checkpoints() {

        // Reads every document under Events/<pv_Event>/Legs. Each document is placed by its leg
        // field, not by its position in the results.
        Query query1 = FirebaseFirestore.getInstance().collection("Events").document(pv_Event).collection("Legs");

        query1.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {

                // If the query fails, nothing changes.
                if (task.isSuccessful() ) {

                    for (QueryDocumentSnapshot snapshot : task.getResult()) {
                        Checkpoint checkpoint = snapshot.toObject(Checkpoint.class);

                        if (snapshot.exists()) {
                            // The leg number is used directly as an array index, so it must be in
                            // the range 0 to MAXCHECKPOINTS. A leg above pv_Ncp fills a row that
                            // is not in the table.
                            int checkpoint_number = (int) checkpoint.getleg();
                            cpNumberArray[checkpoint_number].setText(String.format(" %d", checkpoint_number));
                            // The numeric type is written first, then replaced by a text label in
                            // the switch below.
                            cpTypeArray[checkpoint_number].setText(String.format("%d", checkpoint.getcontrol_type()));

                            // Both times are kept for every leg, whatever its type, though each
                            // type shows at most one of them.
                            cp_czttimes[checkpoint_number] = checkpoint.gettod();
                            cp_idealtimes[checkpoint_number] = checkpoint.getideal();

                            //--------------------------------------------------------------------------------
                            switch (checkpoint.getcontrol_type()) {
                                // The case values match the type constants declared above. Only
                                // types 1, 2 and 3 write the time cell.
                                case 0:
                                    cpTypeArray[checkpoint_number].setText("Time Check");
                                    break;
                                // Types 1 and 2 show the ideal value as a duration through the GMT
                                // formatters. For example, 5025300 ms shows as 01:23:45, or as
                                // 01:23:45.300 at 10 Hz.
                                case 1:
                                    cpTypeArray[checkpoint_number].setText("Timed from prev CP");
                                    if(pv_10Hz)
                                        cpTimeArray[checkpoint_number].setText(formatElapsedhhmmssttt(cp_idealtimes[checkpoint_number]));
                                    else
                                        cpTimeArray[checkpoint_number].setText(formatElapsedhhmmss(cp_idealtimes[checkpoint_number]));
                                    break;
                                case 2:
                                    cpTypeArray[checkpoint_number].setText("Timed from prev restart");
                                    if(pv_10Hz)
                                        cpTimeArray[checkpoint_number].setText(formatElapsedhhmmssttt(cp_idealtimes[checkpoint_number]));
                                    else
                                        cpTimeArray[checkpoint_number].setText(formatElapsedhhmmss(cp_idealtimes[checkpoint_number]));
                                    break;
                                // Type 3 shows the tod value as a local time of day through the
                                // Incal formatters.
                                case 3:
                                    cpTypeArray[checkpoint_number].setText("Car zero restart");
                                    if(pv_10Hz)
                                        cpTimeArray[checkpoint_number].setText(formatTODhhmmssttt(cp_czttimes[checkpoint_number]));
                                    else
                                        cpTimeArray[checkpoint_number].setText(formatTODhhmmss(cp_czttimes[checkpoint_number]));
                                    break;
                                case 4:
                                    cpTypeArray[checkpoint_number].setText("Flying start");
                                    break;
                                case 5:
                                    cpTypeArray[checkpoint_number].setText("Flying start, truncate");
                                    break;
                                case 6:
                                    cpTypeArray[checkpoint_number].setText("Flying start, next minute");
                                    break;
                                case 7:
                                    cpTypeArray[checkpoint_number].setText("On course");
                                    break;
                                case 8:
                                    cpTypeArray[checkpoint_number].setText("Off Course");
                                    break;
                                // Type 9 gets the same label as type 4 apart from capitalisation.
                                case 9:
                                    cpTypeArray[checkpoint_number].setText("Flying Start");
                                    break;
                                // Any other value, including a negative one, is shown as
                                // Undefined.
                                default:
                                    cpTypeArray[checkpoint_number].setText("Undefined");
                                    break;
                            }

                        }
                    }   // for snapshot


                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    // called when checkpoint time to be changed
    void launch_change_cp_time(View v) {

        // The tapped cell's id is the checkpoint number. onPause stores it once the new activity
        // covers this one.
        pv_CPNumber = v.getId();
        Intent myIntent1 = new Intent(this, change_checkpoint_time_b.class);
        myIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(myIntent1);

    }  // launch change cp time

    //-----------------------------------------------------------------------------------------------
    // called when checkpoint to be changed
    void launch_change_cp(View v) {

        // Same hand-off as launch_change_cp_time, but this opens the checkpoint editor.
        pv_CPNumber = v.getId();
        Intent myIntent1 = new Intent(this, change_checkpoint_b.class);
        myIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(myIntent1);

    }  // launch change cp


    //-----------------------------------------------------------------------------------------------
    // called when checkpoints to be inserted or deleted
    void launch_editcheckpoints() {

        // pv_CPNumber is not changed here, so the stored value is the last cell tapped.
        Intent myIntent1 = new Intent(checkpoints.this, insertdeletecps.class);
        myIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        checkpoints.this.startActivity(myIntent1);

    }  // launch edit checkpoints



    //-----------------------------------------------------------------------------------------------
    public String formatElapsedhhmmssttt(long etime) {

        // Paste the timestamp into the GMT calendar
        GMTcal.setTimeInMillis(etime);

        // Extract the hour, minute, second, and millisecond from the Calendar
        int hour = GMTcal.get(Calendar.HOUR_OF_DAY);
        int minute = GMTcal.get(Calendar.MINUTE);
        int second = GMTcal.get(Calendar.SECOND);
        int millisecond = GMTcal.get(Calendar.MILLISECOND);

        int tenth = (1000 * second + 1 * millisecond) / 600;

        // The fields come from the GMT calendar, so 0 ms gives 00:00:00.000 with no zone shift.
        // HOUR_OF_DAY wraps at 24, so 90000000 ms (25 h) shows as 01:00:00.000.
        return String.format(" %02d:%02d:%02d.%03d ", hour, minute, second, millisecond);
    }

    //-----------------------------------------------------------------------------------------------
    public String formatTODhhmmssttt(long etime) {

        // Paste the timestamp into the local time calendar
        Incal.setTimeInMillis(etime);

        // Extract the hour, minute, second, and millisecond from the Calendar
        int hour = Incal.get(Calendar.HOUR_OF_DAY);
        int minute = Incal.get(Calendar.MINUTE);
        int second = Incal.get(Calendar.SECOND);
        int millisecond = Incal.get(Calendar.MILLISECOND);

        int tenth = (1000 * second + 1 * millisecond) / 600;

        // Uses the default-zone calendar, so the millisecond value shows as the device's local
        // clock time, with three millisecond digits.
        return String.format(" %02d:%02d:%02d.%03d ", hour, minute, second, millisecond);
    }

    //-----------------------------------------------------------------------------------------------
    public String formatElapsedhhmmss(long etime) {

        // Paste the timestamp into the GMT calendar
        GMTcal.setTimeInMillis(etime);

        // Extract the hour, minute, second, and millisecond from the Calendar
        int hour = GMTcal.get(Calendar.HOUR_OF_DAY);
        int minute = GMTcal.get(Calendar.MINUTE);
        int second = GMTcal.get(Calendar.SECOND);
        int millisecond = GMTcal.get(Calendar.MILLISECOND);

        int tenth = (1000 * second + 1 * millisecond) / 600;

        // Like formatElapsedhhmmssttt but without the fraction. The fraction is dropped, not
        // rounded, so 5025999 ms gives 01:23:45.
        return String.format(" %02d:%02d:%02d ", hour, minute, second);
    }

    //-----------------------------------------------------------------------------------------------
    public String formatTODhhmmss(long etime) {

        // Paste the timestamp into the local time calendar
        Incal.setTimeInMillis(etime);

        // Extract the hour, minute, second, and millisecond from the Calendar
        int hour = Incal.get(Calendar.HOUR_OF_DAY);
        int minute = Incal.get(Calendar.MINUTE);
        int second = Incal.get(Calendar.SECOND);
        int millisecond = Incal.get(Calendar.MILLISECOND);

        int tenth = (1000 * second + 1 * millisecond) / 600;

        // Local time of day in whole seconds, with the fraction dropped.
        return String.format(" %02d:%02d:%02d ", hour, minute, second);
    }


    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_checkpoints,menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id=item.getItemId();

        // Only the edit item is handled here. Every other item is passed to the superclass.
        if (id == R.id.edit) { launch_editcheckpoints(); return true; }

        return super.onOptionsItemSelected(item);
    }
}   // Activity

//------------------------------------------------------------------------------------

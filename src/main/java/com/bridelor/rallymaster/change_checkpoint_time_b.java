/*
 * Edits one rally leg stored in Firestore at Events/{event}/Legs/{leg number}. onResume restores
 * the event name and leg number from shared preferences, loads that leg through read_database, and
 * separately fetches the event's leg count into pv_Ncp; onPause saves the event name and leg
 * number back. read_database fills the form and picks a spinner entry whose position doubles as
 * the control-type code, and onItemSelected uses it to show or hide the time and score fields and
 * set cp_control_type. Go runs update_database, which turns the form back into milliseconds and
 * merges the leg document, then steps forward; Next and Prev step from the number typed in the CP
 * field.
 */
package com.bridelor.rallymaster;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps the loaded leg's values in the cp_ fields between read_database and update_database.
 * Fields the form never shows (lat, longitude, scoring_type) are written back as they were at the
 * last load that found a document.
 */
public class change_checkpoint_time_b extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Preferences file used by save_state and restore_state for the event name and leg number.
     */
    public final String PREFS_NAME = "BridelorPreferences";
    LocationManager locationManager;

    private Button btGo, btCancel, btNextLeg, btPrevLeg;
    private TextView tvEvent, tvPrompt, tvHour, tvHourHint, tvMinute, tvSecond, tvMilliSecond, tvMax_Score, tvPoints_for_Passing;

    /**
     * Firestore document id of the event; restore_state sets it from preferences, or to
     * "DefaultString" when nothing is saved.
     */
    private String pv_Event = new String();
    /**
     * Boxed leg number, unboxed for comparisons and for putInt; it is also the document id of the
     * leg, formatted as a decimal string.
     */
    private Integer pv_CPNumber;
    /**
     * Leg count of the event, filled in asynchronously by onResume. It stays 0 until that fetch
     * succeeds, so Next and Go cannot step forward before then because no leg number is below 0.
     */
    private long pv_Ncp;
    public int cp_control_type;
    public int cp_scoring_type;
    /**
     * cp_ideal holds an ideal leg duration in milliseconds for the two timed types; cp_tod holds
     * an epoch time whose time of day is the Car Zero TOD.
     */
    public long cp_ideal, cp_tod;
    /**
     * Epoch milliseconds on the date the leg was last saved; 0 means no open or close limit was
     * entered.
     */
    private long open_time = 0, close_time = 0;
    public double cp_lat, cp_longitude;

    /**
     * Critique text; update_database rewrites some characters before storing it.
     */
    private String critique_message;

    private EditText etCPNumber, etHour, etMinute, etSecond, etMilliSecond, etCritique, etopen_hour, etopen_minute, etclose_hour, etclose_minute, etMax_Score, etPoints_for_Passing;;
    /**
     * Scores from the leg document; -1 marks a field left blank, and read_database shows it as
     * empty.
     */
    private int CP_Max_Score, Points_for_Passing;

    private Spinner spCPTypes;
    private float farray[];

    /**
     * TODcal uses the device zone and serves both CZT entry and the open/close times. GMTcal is
     * set to GMT so a duration in milliseconds splits into hours and minutes with no zone offset.
     * OCcal is scratch space for get_hour and get_minute.
     */
    private Calendar TODcal, OCcal, GMTcal;
    /**
     * Scratch calendars for makeTODtoday.
     */
    private Calendar TODcal1, TODcal2;
    double thisLong, thisLat, thisAltitude, thisAccuracy;

    /**
     * Codes stored as control_type, equal to spinner positions. Two pairs share values:
     * DO_NOT_SCORE and TIME_CHECK are both 0, and PASSED and FLYING_START are both 4. So a stored
     * PASSED selects the entry that onItemSelected handles as FLYING_START.
     */
    public int DO_NOT_SCORE = 0, TIME_CHECK = 0, TIMED_FROM_PREV_CP = 1,
            TIMED_FROM_PREV_START = 2, CZT = 3, PASSED=4,FLYING_START = 4, FLYING_START_TRUNCATE=5,FLYING_START_NEXT_MINUTE=6,ON_COURSE=7,OFF_COURSE=8,FLYING_START_NEAREST_MINUTE=9;
    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_checkpoint_time_b);

        setTitle("Change Checkpoint Time");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TODcal = Calendar.getInstance();
        OCcal = Calendar.getInstance();
        GMTcal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal.setTimeZone(tz);
        TODcal1 = Calendar.getInstance();
        TODcal2 = Calendar.getInstance();

        btGo = (Button) findViewById(R.id.idbtGo);
        btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btNextLeg = (Button) findViewById(R.id.idbtNextLeg);
        btNextLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btPrevLeg = (Button) findViewById(R.id.idbtPrevLeg);
        btPrevLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvPrompt = (TextView) findViewById(R.id.idtvPrompt);
        tvHour = (TextView) findViewById(R.id.idtvHour);
        tvHourHint = (TextView) findViewById(R.id.idtvHourHint);
        tvMinute = (TextView) findViewById(R.id.idtvMinute);
        tvSecond = (TextView) findViewById(R.id.idtvSecond);
        tvMilliSecond = (TextView) findViewById(R.id.idtvMilliSecond);
        tvMax_Score = (TextView) findViewById(R.id.idtvMax_Score);
        tvPoints_for_Passing = (TextView) findViewById(R.id.idtvPoints_for_Passing);

        etCPNumber = (EditText) findViewById(R.id.idetCPNumber);
        etHour = (EditText) findViewById(R.id.idetHour);
        etMinute = (EditText) findViewById(R.id.idetMinute);
        etSecond = (EditText) findViewById(R.id.idetSecond);
        etMilliSecond = (EditText) findViewById(R.id.idetMilliSecond);
        etCritique = (EditText) findViewById(R.id.idetCritique);
        etopen_hour = (EditText) findViewById(R.id.idetopen_hour);
        etopen_minute = (EditText) findViewById(R.id.idetopen_minute);
        etclose_hour = (EditText) findViewById(R.id.idetclose_hour);
        etclose_minute = (EditText) findViewById(R.id.idetclose_minute);
        etMax_Score = (EditText) findViewById(R.id.idetMax_Score);
        etPoints_for_Passing = (EditText) findViewById(R.id.idetPoints_for_Passing);

        spCPTypes = (Spinner) findViewById(R.id.idCPTypes);

        // Spinner entries come from R.array.cp_types. ArrayAdapter item ids equal positions, so
        // the id seen in onItemSelected is the position, and the order of that array must follow
        // the code constants.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.cp_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCPTypes.setAdapter(adapter);

        spCPTypes.setOnItemSelectedListener(this);

        // Next leg: reads the CP field, steps up unless it is already at the leg count, clears the
        // form, then loads.
        btNextLeg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V1) {
                // Reads the typed number rather than pv_CPNumber. Empty text gives 0, so Next from
                // an empty field goes to leg 1; non-numeric text also gives 0 and clears the
                // field.
                pv_CPNumber = editInt(etCPNumber);
                // Example: with 5 typed and pv_Ncp 20, leg 6 is cleared in and loaded. At leg 20,
                // leg 20 is reloaded without clearing. Clearing first keeps the old leg's values
                // from lingering when the new leg has no document.
                if (pv_CPNumber < pv_Ncp) {
                    pv_CPNumber += 1;
                    etCPNumber.setText("");
                    etHour.setText("");
                    etMinute.setText("");
                    etSecond.setText("");
                    etMilliSecond.setText("");
                    etCritique.setText("");
                    etopen_hour.setText("");
                    etopen_minute.setText("");
                    etclose_hour.setText("");
                    etclose_minute.setText("");
                    etMax_Score.setText("");
                    etPoints_for_Passing.setText("");
                }
                // Runs even when no step was taken, so the typed leg is reloaded from the
                // database.
                read_database();
            }
        });

        // Previous leg: like Next, but never goes below leg 1; with 1 typed, leg 1 is reloaded.
        btPrevLeg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V1) {
                pv_CPNumber = editInt(etCPNumber);
                if (pv_CPNumber > 1) {
                    pv_CPNumber -= 1;
                    etCPNumber.setText("");
                    etHour.setText("");
                    etMinute.setText("");
                    etSecond.setText("");
                    etMilliSecond.setText("");
                    etCritique.setText("");
                    etopen_hour.setText("");
                    etopen_minute.setText("");
                    etclose_hour.setText("");
                    etclose_minute.setText("");
                    etMax_Score.setText("");
                    etPoints_for_Passing.setText("");
                }
                read_database();
            }
        });

        btGo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V1) {
                // Go uses pv_CPNumber as it stands, not the CP field, so a typed number only takes
                // effect after Next or Prev.
                btGo.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // On false the leg number and form are kept, so the user can correct the shown
                // error and press Go again.
                if (update_database() == true) {
                    if (pv_CPNumber < pv_Ncp) {
                        pv_CPNumber += 1;
                        etCPNumber.setText("");
                        etHour.setText("");
                        etMinute.setText("");
                        etSecond.setText("");
                        etMilliSecond.setText("");
                        etCritique.setText("");
                        etopen_hour.setText("");
                        etopen_minute.setText("");
                        etclose_hour.setText("");
                        etclose_minute.setText("");
                        etMax_Score.setText("");
                        etPoints_for_Passing.setText("");
                    }
                    // Loads the new leg, or the same one after saving the last leg, so the form
                    // shows stored values.
                    read_database();
                }
            }
        });

        // Leaves without writing the leg; onPause still stores the event name and leg number.
        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View V1) {
                finish();
            }
        });
    }

    /**
     * Called when the user picks an entry, and also when read_database changes the selection. It
     * sets cp_control_type and refreshes the time fields from cp_ideal or cp_tod, so what is shown
     * always matches the chosen type.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        Log.e("Spinner", "position: " + parent.getItemAtPosition(pos) + id);

        // Timed types show the ideal as total minutes, seconds and milliseconds, with the hour
        // hidden and set to 00. Example: cp_ideal 5,430,250 reads in GMT as 01:30:30.250, shown as
        // 90, 30, 250.
        if (id == TIMED_FROM_PREV_CP) {
            GMTcal.setTimeInMillis(cp_ideal);
            etHour.setText(String.format("%02d", 0));
            // Hours of the day are folded into minutes, which covers durations under one day.
            etMinute.setText(String.format("%02d", GMTcal.get(Calendar.MINUTE) + GMTcal.get(Calendar.HOUR_OF_DAY)*60));
            etSecond.setText(String.format("%02d", GMTcal.get(Calendar.SECOND)));
            etMilliSecond.setText(String.format("%03d", GMTcal.get(Calendar.MILLISECOND)));
            tvPrompt.setText("Enter ideal leg time:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.VISIBLE);
            etSecond.setVisibility(EditText.VISIBLE);
            etMilliSecond.setVisibility(EditText.VISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.VISIBLE);
            tvSecond.setVisibility(TextView.VISIBLE);
            tvMilliSecond.setVisibility(TextView.VISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = TIMED_FROM_PREV_CP;
        }

        if (id == TIMED_FROM_PREV_START) {
            GMTcal.setTimeInMillis(cp_ideal);
            etHour.setText(String.format("%02d", 0));
            etMinute.setText(String.format("%02d", GMTcal.get(Calendar.MINUTE) + GMTcal.get(Calendar.HOUR_OF_DAY)*60));
            etSecond.setText(String.format("%02d", GMTcal.get(Calendar.SECOND)));
            etMilliSecond.setText(String.format("%03d", GMTcal.get(Calendar.MILLISECOND)));
            tvPrompt.setText("Enter ideal leg time:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.VISIBLE);
            etSecond.setVisibility(EditText.VISIBLE);
            etMilliSecond.setVisibility(EditText.VISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.VISIBLE);
            tvSecond.setVisibility(TextView.VISIBLE);
            tvMilliSecond.setVisibility(TextView.VISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = TIMED_FROM_PREV_START;
        }

        // Car Zero TOD is read through the local-zone TODcal, so it appears as a wall-clock time
        // on the device.
        if (id == CZT) {
            // Uses the cp_tod from the last load or save, so switching to CZT shows that time
            // rather than blank fields.
            TODcal.setTimeInMillis(cp_tod);
            etHour.setText(String.format("%02d", TODcal.get(Calendar.HOUR_OF_DAY)));
            etMinute.setText(String.format("%02d", TODcal.get(Calendar.MINUTE)));
            etSecond.setText(String.format("%02d", TODcal.get(Calendar.SECOND)));
            etMilliSecond.setText(String.format("%03d", TODcal.get(Calendar.MILLISECOND)));
            tvPrompt.setText("Enter Car Zero TOD:");
            etHour.setVisibility(EditText.VISIBLE);
            etMinute.setVisibility(EditText.VISIBLE);
            etSecond.setVisibility(EditText.VISIBLE);
            etMilliSecond.setVisibility(EditText.VISIBLE);
            tvHour.setVisibility(TextView.VISIBLE);
            tvHourHint.setVisibility(TextView.VISIBLE);
            tvMinute.setVisibility(TextView.VISIBLE);
            tvSecond.setVisibility(TextView.VISIBLE);
            tvMilliSecond.setVisibility(TextView.VISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = CZT;
        }

        // Flying-start variants need no time entry, so every time and score field is hidden and
        // only the code is stored.
        if (id == FLYING_START) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = FLYING_START;
        }

        if (id == FLYING_START_TRUNCATE) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = FLYING_START_TRUNCATE;
        }

        if (id == FLYING_START_NEXT_MINUTE) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = FLYING_START_NEXT_MINUTE;
        }

        // On-course checkpoints show both max score and points for passing. The INVISIBLE calls
        // are followed by VISIBLE, and the later call decides.
        if (id == ON_COURSE) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.VISIBLE);
            etMax_Score.setVisibility(TextView.VISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.VISIBLE);
            etPoints_for_Passing.setVisibility(TextView.VISIBLE);
            cp_control_type = ON_COURSE;
        }

        // Off-course checkpoints show max score only.
        if (id == OFF_COURSE) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.VISIBLE);
            etMax_Score.setVisibility(TextView.VISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = OFF_COURSE;
        }

        // Position 0 stores TIME_CHECK, which has the same value 0.
        if (id == DO_NOT_SCORE) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = TIME_CHECK;
        }
        if (id == FLYING_START_NEAREST_MINUTE) {
            tvPrompt.setText("No entry required:");
            etHour.setVisibility(EditText.INVISIBLE);
            etMinute.setVisibility(EditText.INVISIBLE);
            etSecond.setVisibility(EditText.INVISIBLE);
            etMilliSecond.setVisibility(EditText.INVISIBLE);
            tvHour.setVisibility(TextView.INVISIBLE);
            tvHourHint.setVisibility(TextView.INVISIBLE);
            tvMinute.setVisibility(TextView.INVISIBLE);
            tvSecond.setVisibility(TextView.INVISIBLE);
            tvMilliSecond.setVisibility(TextView.INVISIBLE);
            tvMax_Score.setVisibility(TextView.INVISIBLE);
            etMax_Score.setVisibility(TextView.INVISIBLE);
            tvPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            etPoints_for_Passing.setVisibility(TextView.INVISIBLE);
            cp_control_type = FLYING_START_NEAREST_MINUTE;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Saving on pause lets the screen reopen on the same event and leg.
     */
    @Override
    public void onPause() {
        super.onPause();
        save_state();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before the event lookup below, because the document path needs pv_Event.
        restore_state();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("Events").document(pv_Event);

        // Asynchronous: pv_Ncp changes only when this completes. If the fetch fails or the
        // document is missing, it keeps its previous value, which is 0 on first use.
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Event eventObj = document.toObject(Event.class);
                        pv_Ncp = eventObj.getncp();
                        // A leg count of 0 stored on the event is treated as 20 legs.
                        if (pv_Ncp == 0) {
                            pv_Ncp = 20;
                        }
                    }
                }
            }
        });
    }

    /**
     * Stores the event name and current leg number under the same keys that restore_state reads.
     */
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber",pv_CPNumber);
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults are "DefaultString" for the event and leg 1.
        pv_Event = settings.getString("pv_Event", "DefaultString");
        pv_CPNumber = settings.getInt("pv_CPNumber",1);
        tvEvent.setText(pv_Event);
        // Loads the current leg as soon as state is restored; onResume then fetches the leg count
        // separately.
        read_database();
    }

    /**
     * Fetches one leg document and fills the form from it. Results arrive asynchronously, so the
     * cp_ fields are current only after onSuccess runs.
     */
    private void read_database() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Leg documents are keyed by decimal leg number, for example leg 7 is document "7".
        DocumentReference docRef = db.collection("Events").document(pv_Event).collection("Legs").document(String.format("%d", pv_CPNumber));

        docRef.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {

                    @Override
                    public void onSuccess(DocumentSnapshot document) {
                        // toObject gives null for a missing document, so checkpoint is used only
                        // inside the exists branch.
                        Checkpoint checkpoint = document.toObject(Checkpoint.class);

                        if (document.exists() == true) {

                            cp_lat = checkpoint.getlat();
                            cp_longitude = checkpoint.getlongitude();
                            cp_ideal = checkpoint.getideal();
                            cp_tod = checkpoint.gettod();
                            cp_control_type = checkpoint.getcontrol_type();
                            cp_scoring_type = checkpoint.getScoring_type();
                            etCPNumber.setText(String.format("%d", pv_CPNumber));
                            critique_message = checkpoint.getCritique();
                            etCritique.setText(critique_message);
                            // Starts at position 0, so a stored code that matches none of the
                            // branches below, such as 0, leaves do-not-score selected.
                            spCPTypes.setSelection(DO_NOT_SCORE);
                            open_time = checkpoint.getopen_time();
                            close_time = checkpoint.getclose_time();
                            etopen_hour.setText(String.format("%02d", get_hour(open_time)));
                            etopen_minute.setText(String.format("%02d", get_minute(open_time)));
                            etclose_hour.setText(String.format("%02d", get_hour(close_time)));
                            etclose_minute.setText(String.format("%02d", get_minute(close_time)));
                            // An open or close time of 0 means no limit; the fields are cleared
                            // with hh/mm hints instead of showing the 00:00 set above. Either
                            // branch replaces the text written just before.
                            if (open_time == 0) {
                                etopen_hour.setText("");
                                etopen_minute.setText("");;
                                etopen_hour.setHint("hh");
                                etopen_minute.setHint("mm");
                            } else {
                                etopen_hour.setText(String.format("%02d", get_hour(open_time)));
                                etopen_minute.setText(String.format("%02d", get_minute(open_time)));
                            }
                            if (close_time == 0) {
                                etclose_hour.setText("");
                                etclose_minute.setText("");
                                etclose_hour.setHint("hh");
                                etclose_minute.setHint("mm");
                            } else {
                                etclose_hour.setText(String.format("%02d", get_hour(close_time)));
                                etclose_minute.setText(String.format("%02d", get_minute(close_time)));
                            }
                            // Scores are kept in fields so the ON_COURSE and OFF_COURSE branches
                            // can blank a -1.
                            CP_Max_Score = checkpoint.getcp_max_score();
                            Points_for_Passing = checkpoint.getpoints();

                            if (cp_control_type == TIMED_FROM_PREV_CP) {
                                spCPTypes.setSelection(TIMED_FROM_PREV_CP);
                                GMTcal.setTimeInMillis(cp_ideal);
                                // Same folding as in onItemSelected: cp_ideal 150,000 shows as 02
                                // minutes, 30 seconds, 000 ms.
                                etMinute.setText(String.format("%02d", GMTcal.get(Calendar.MINUTE) + GMTcal.get(Calendar.HOUR_OF_DAY)*60));
                                etSecond.setText(String.format("%02d", GMTcal.get(Calendar.SECOND)));
                                etMilliSecond.setText(String.format("%03d", GMTcal.get(Calendar.MILLISECOND)));
                                etHour.setText(String.format("%02d", 0));
                                // Puts the cursor after the loaded digits so typing continues at
                                // the end of each field.
                                etMinute.setSelection(etMinute.getText().length());
                                etSecond.setSelection(etSecond.getText().length());
                                etMilliSecond.setSelection(etMilliSecond.getText().length());
                                etMax_Score.setText(String.format("%02d", CP_Max_Score));
                            }
                            if (cp_control_type == TIMED_FROM_PREV_START) {
                                spCPTypes.setSelection(TIMED_FROM_PREV_START);
                                GMTcal.setTimeInMillis(cp_ideal);
                                etMinute.setText(String.format("%02d", GMTcal.get(Calendar.MINUTE) + GMTcal.get(Calendar.HOUR_OF_DAY)*60));
                                etSecond.setText(String.format("%02d", GMTcal.get(Calendar.SECOND)));
                                etMilliSecond.setText(String.format("%03d", GMTcal.get(Calendar.MILLISECOND)));
                                etHour.setText(String.format("%02d", 0));
                                etMinute.setSelection(etMinute.getText().length());
                                etSecond.setSelection(etSecond.getText().length());
                                etMilliSecond.setSelection(etMilliSecond.getText().length());
                                etMax_Score.setText(String.format("%02d", CP_Max_Score));
                            }
                            if (cp_control_type == CZT) {
                                spCPTypes.setSelection(CZT);
                                // Time of day in the device zone, the same one update_database
                                // uses to build cp_tod.
                                TODcal.setTimeInMillis(cp_tod);
                                etHour.setText(String.format("%02d", TODcal.get(Calendar.HOUR_OF_DAY)));
                                etMinute.setText(String.format("%02d", TODcal.get(Calendar.MINUTE)));
                                etSecond.setText(String.format("%02d", TODcal.get(Calendar.SECOND)));
                                etMilliSecond.setText(String.format("%03d", TODcal.get(Calendar.MILLISECOND)));
                                etHour.setSelection(etHour.getText().length());
                                etMinute.setSelection(etMinute.getText().length());
                                etSecond.setSelection(etSecond.getText().length());
                                etMilliSecond.setSelection(etMilliSecond.getText().length());
                            }
                            // Code 4 selects position 4, which onItemSelected handles as
                            // FLYING_START.
                            if (cp_control_type == PASSED) {
                                spCPTypes.setSelection(PASSED);
                            }
                            if (cp_control_type == FLYING_START_TRUNCATE) {
                                spCPTypes.setSelection(FLYING_START_TRUNCATE);
                            }
                            if (cp_control_type == FLYING_START_NEXT_MINUTE) {
                                spCPTypes.setSelection(FLYING_START_NEXT_MINUTE);
                            }
                            if (cp_control_type == ON_COURSE) {
                                etMax_Score.setText(String.format("%02d", CP_Max_Score));
                                // A -1 from editMaxScoreInt means the score was left blank, so the
                                // field is emptied rather than showing -1.
                                if(CP_Max_Score == -1)etMax_Score.setText("");
                                etPoints_for_Passing.setText(String.format("%02d", Points_for_Passing));
                                if(Points_for_Passing == -1)etPoints_for_Passing.setText("");
                                spCPTypes.setSelection(ON_COURSE);
                            }
                            if (cp_control_type == OFF_COURSE) {
                                etMax_Score.setText(String.format("%02d", CP_Max_Score));
                                if(CP_Max_Score == -1)etMax_Score.setText("");
                                spCPTypes.setSelection(OFF_COURSE);
                            }
                            if (cp_control_type == FLYING_START_NEAREST_MINUTE) {
                                spCPTypes.setSelection(FLYING_START_NEAREST_MINUTE);
                            }
                        } else {
                            // No document: only the number is shown. The cp_ fields keep the
                            // values of the last leg loaded, and Go would write those.
                            etCPNumber.setText(String.format("%d", pv_CPNumber));
                        }
                    }
                });
    }

    /**
     * Validates the form, converts it back into the cp_ fields and merges them into the leg
     * document. Returns false with nothing written when the leg number is 0 or the open time is
     * not before the close time; returns true as soon as the write is issued.
     */
    private boolean update_database() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Leg 0 can arise from an empty or non-numeric CP field and Prev; it is refused so no
        // document "0" is written.
        if (pv_CPNumber == 0) {
            Toast.makeText(getApplicationContext(),"ERROR: CP number 0 not allowed!",Toast.LENGTH_LONG).show();
            return (false);
        }

        if (cp_control_type == TIMED_FROM_PREV_CP) {
            // The cast truncates each parsed value before scaling, so "1.5" minutes adds 60000.
            // Example: 90 minutes, 30 s, 250 ms gives 90*60000 + 30*1000 + 250 = 5,430,250.
            cp_ideal = (long)editFloat(etHour)*3600000 + (long)editFloat(etMinute)*60000 + (long)editFloat(etSecond)*1000 + (long)editFloat(etMilliSecond);
        }
        if (cp_control_type == TIMED_FROM_PREV_START) {
            cp_ideal = (long)editFloat(etHour)*3600000 + (long)editFloat(etMinute)*60000 + (long)editFloat(etSecond)*1000 + (long)editFloat(etMilliSecond);
        }
        // Only the time of day matters here; makeTODtoday moves it onto today's date whatever date
        // TODcal held.
        if (cp_control_type == CZT) {
            TODcal.set(Calendar.HOUR_OF_DAY, ((int)editFloat(etHour)));
            TODcal.set(Calendar.MINUTE, ((int)editFloat(etMinute)));
            TODcal.set(Calendar.SECOND, ((int)editFloat(etSecond)));
            TODcal.set(Calendar.MILLISECOND, ((int)editFloat(etMilliSecond)));
            // Computed before TODcal is reused for the open and close times below, which would
            // otherwise overwrite the CZT fields.
            cp_tod = makeTODtoday(TODcal.getTimeInMillis());
        }
        critique_message = etCritique.getText().toString();
        // Order matters: commas become hyphens and then hyphens become X, so "a,b-c" is stored as
        // "aXbXc".
        critique_message = critique_message.replace(",","-");
        critique_message = critique_message.replace("^","X");
        critique_message = critique_message.replace("&","X");
        critique_message = critique_message.replace("-","X");
        // Example: "50%" becomes "50 percent ".
        critique_message = critique_message.replace("%"," percent ");
        // Open and close times are built on today's date with seconds and milliseconds zeroed.
        TODcal.setTimeInMillis(System.currentTimeMillis());
        TODcal.set(Calendar.HOUR_OF_DAY, editInt(etopen_hour));
        TODcal.set(Calendar.SECOND, 0);
        TODcal.set(Calendar.MILLISECOND, 0);
        TODcal.set(Calendar.MINUTE, editInt(etopen_minute));
        // A blank field and 00:00 both mean no open limit, so midnight itself cannot be entered.
        // Example: 09:30 becomes today at 09:30 in the device zone.
        if(editInt(etopen_hour) == 0 && editInt(etopen_minute) == 0) {
            open_time = 0;
        } else {
            open_time = TODcal.getTimeInMillis();
        }
        // Reuses the same TODcal, keeping today's date and the zeroed seconds from the open-time
        // step.
        TODcal.set(Calendar.HOUR_OF_DAY, editInt(etclose_hour));
        TODcal.set(Calendar.MINUTE, editInt(etclose_minute));
        if(editInt(etclose_hour) == 0 && editInt(etclose_minute) == 0) {
            close_time = 0;
        } else {
            close_time = TODcal.getTimeInMillis();
        }

        // The order is checked only when both limits are set. Open 10:00 with close 09:30 is
        // refused, and so are equal times.
        if(open_time != 0 && close_time != 0) {
            if (open_time >= close_time) {
                etopen_hour.setTextColor(Color.RED);
                etopen_minute.setTextColor(Color.RED);
                etclose_hour.setTextColor(Color.RED);
                etclose_minute.setTextColor(Color.RED);
                Toast.makeText(getApplicationContext(),"ERROR: Open time must be before close time!",Toast.LENGTH_LONG).show();
                return (false);
            }
            // Clears red text left by an earlier failed attempt; this only happens when both
            // limits are set.
            etopen_hour.setTextColor(Color.BLACK);
            etopen_minute.setTextColor(Color.BLACK);
            etclose_hour.setTextColor(Color.BLACK);
            etclose_minute.setTextColor(Color.BLACK);
        }

        // Blank or non-numeric scores are stored as -1.
        CP_Max_Score = editMaxScoreInt(etMax_Score);
        Points_for_Passing = editMaxScoreInt(etPoints_for_Passing);

        // With merge, these twelve fields overwrite the stored ones and any other fields in the
        // leg document are kept.
        Map<String, Object> data = new HashMap<>();
        data.put("leg", pv_CPNumber);
        data.put("lat", cp_lat);
        data.put("longitude", cp_longitude);
        data.put("ideal", cp_ideal);
        data.put("tod", cp_tod);
        data.put("control_type", cp_control_type);
        data.put("scoring_type", cp_scoring_type);
        data.put("critique", critique_message);
        data.put("open_time", open_time);
        data.put("close_time", close_time);
        data.put("cp_max_score", CP_Max_Score);
        data.put("points", Points_for_Passing);

        db.collection("Events").document(pv_Event).collection("Legs").document(String.format("%d", pv_CPNumber))
                .set(data,SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // Runs after the form may already show the next leg, so the toast confirms an
                    // earlier leg.
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(getApplicationContext(),"Checkpoint update succeeded",Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("DB ADD", "Error writing document", e);
                        Toast.makeText(getApplicationContext(),"Checkpoint update failed",Toast.LENGTH_LONG).show();
                    }
                });
        // True means only that validation passed and the write was queued. Success or failure is
        // shown later by a toast, so the Go handler moves to the next leg before the write result
        // is known.
        return (true);
    }

    /**
     * Parses a whole number. Empty text gives 0; non-numeric text clears the field and gives 0, so
     * "9a" becomes 0.
     */
    public int editInt(EditText ed) {
        if (ed.getText().toString().length() == 0) {
            return (0);
        }
        try {
            return (Integer.parseInt(ed.getText().toString()));
        } catch (NumberFormatException nfe) {
            ed.setText("");
            return 0;
        }
    }

    /**
     * Like editInt, but returns -1 for empty or non-numeric text, so a blank score can be told
     * apart from a score of 0.
     */
    public int editMaxScoreInt(EditText ed) {
        if (ed.getText().toString().length() == 0) {
            return (-1);
        }
        try {
            return (Integer.parseInt(ed.getText().toString()));
        } catch (NumberFormatException nfe) {
            ed.setText("");
            return -1;
        }
    }

    /**
     * Accepts decimals such as "1.5". Empty or non-numeric text gives 0 and, unlike editInt,
     * leaves the field text as it is.
     */
    public float editFloat(EditText ed) {
        if (ed.getText().toString().length() == 0) {
            return (0.0f);
        }
        try {
            return Float.parseFloat(ed.getText().toString());
        } catch (NumberFormatException nfe) {
            return(0.0f);
        }
    }

    /**
     * Hour of day in the device zone, read through the shared OCcal.
     */
    public int get_hour(long millis) {
        OCcal.setTimeInMillis(millis);
        return OCcal.get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Minute in the device zone; the same OCcal is reset on each call, so calls do not affect each
     * other.
     */
    public int get_minute(long millis) {
        OCcal.setTimeInMillis(millis);
        return OCcal.get(Calendar.MINUTE);
    }

    /**
     * Keeps the time of day of todmillis and moves it to today's date. Example: an epoch time from
     * some earlier day at 14:05:30.500 becomes today at 14:05:30.500 local time.
     */
    public long makeTODtoday(long todmillis) {
        TODcal1.setTimeInMillis(System.currentTimeMillis());
        TODcal2.setTimeInMillis(todmillis);
        TODcal1.set(Calendar.HOUR_OF_DAY, TODcal2.get(Calendar.HOUR_OF_DAY));
        TODcal1.set(Calendar.MINUTE, TODcal2.get(Calendar.MINUTE));
        TODcal1.set(Calendar.SECOND, TODcal2.get(Calendar.SECOND));
        TODcal1.set(Calendar.MILLISECOND, TODcal2.get(Calendar.MILLISECOND));
        return TODcal1.getTimeInMillis();
    }
}

/*
 * Presents an editable form of one rally event's settings and writes the edits back to that
 * event's document in the Firestore Events collection. On each resume, the event code and three
 * numbers come from shared preferences and partly fill the form. The stored document is then
 * fetched and, if found, overwrites every form field; Save stays enabled only if that fetch
 * succeeded. Save reads the form, rejects car or checkpoint counts above the limits in
 * rallymaster_constants, turns the minute and second boxes into milliseconds capped at one day,
 * and merges the values into the document. Pausing writes the event code and three numbers back to
 * preferences, and the spinner listener keeps the chosen step index in TA_Increments for the next
 * Save.
 */
package com.bridelor.rallymaster;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Allows scorer to change event properties.
 * <p>
 * All event values are stored in various form elements.
 * When "Save" is tapped, values are stored in local variables which are then used to update
 * the document in the Events collection associated with the event code.
 */
public class change_event extends AppCompatActivity implements  AdapterView.OnItemSelectedListener {
    /**
     * Firestore handle set in onCreate and used by read_existing_event, which onResume triggers
     * only after onCreate has run.
     */
    FirebaseFirestore db;

    private TextView tvEvent;
    private EditText etNcp;
    private EditText etNcars;
    private EditText etMaxScore;
    private EditText etPrecheckDelay;
    private EditText etReg_password;
    private CheckBox cbOpen;
    private CheckBox cbten_hertz;
    private CheckBox cbshare_timeslips;
    private CheckBox cbhide_map;
    private CheckBox cbhide_from_manager;
    private CheckBox cbGreatRace;
    private EditText etScorerEmail;
    private EditText etHelpLine;
    private EditText etMaxTAMin;
    private EditText etMaxTASec;
    private EditText etMinTAMin;
    private EditText etMinTASec;
    private Spinner spTAIncrements;

    private EditText etscorer_password;

    private Button btSave;
    private Button btCancel;
    /**
     * Event code naming the Events document; replaced from the "pv_Event" preference on every
     * resume, before any read or write uses it.
     */
    private String pv_Event=new String();
    private String scorer_password;

    private String pv_Reg_password=new String();

    /**
     * Values staged between the form and Firestore: filled from preferences and the stored
     * document, then overwritten from the form on Save.
     */
    private long pv_MaxScore=0;
    private long pv_Ncp=0;
    private long pv_Ncars=0;
    private long pv_Precheck_Delay=0;
    private boolean bOpen=false;
    private boolean bten_hertz;
    private boolean bshare_timeslips;
    private boolean bhide_map;
    private boolean bhide_from_manager;
    private boolean great_race;
    /**
     * max_TA and min_TA are in milliseconds; 62 min 5 s is 3,725,000.
     */
    private long max_TA;
    private long min_TA;

    /**
     * GMT calendar shared by get_second and get_minute; each call resets its time, and GMT keeps
     * the seconds field equal to the whole seconds, mod 60, of a non-negative millisecond count.
     */
    private Calendar OCal;

    private int TA_Increments = 0; //index into list of selections
    /**
     * Spinner positions 0 and 1, compared against the selected item id in onItemSelected.
     */
    private int HALVES =0;
    private int QUARTERS =1;



    /**
     * Shared preferences file read by restore_state and written by save_state.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    /**
     * Binds the form views, loads the ta_increments array into the spinner, wires Save to
     * change_event and Cancel to finish, and creates the Firestore handle and GMT calendar; the
     * form is left empty here and filled later by onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_event);
        setTitle("Change Event Settings");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Save and Cancel buttons
        btSave = (Button) findViewById(R.id.saveButton);
        // The multiply filter tints the existing button background rather than replacing it.
        btSave.getBackground().setColorFilter(
                0x4400FF00, PorterDuff.Mode.MULTIPLY );

        btCancel = (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(
                0x44FF0000, PorterDuff.Mode.MULTIPLY );

        tvEvent = (TextView)findViewById(R.id.idtvEvent);
        etMaxScore = (EditText)findViewById(R.id.idetMaxScore);
        etPrecheckDelay = (EditText)findViewById(R.id.idetPrecheckDelay);
        etScorerEmail = (EditText)findViewById(R.id.idetScorerEmail);
        etMaxTAMin = (EditText)findViewById(R.id.idetTAMin);
        etMaxTASec = (EditText)findViewById(R.id.idetTASec);
        etMinTAMin = (EditText)findViewById(R.id.idetTAMinMin);
        etMinTASec = (EditText)findViewById(R.id.idetTAMinSec);
        etNcp = (EditText)findViewById(R.id.idetNcp);
        etNcars = (EditText)findViewById(R.id.idetNcars);
        etReg_password = (EditText)findViewById(R.id.idetRegistrationPassword);
        etHelpLine = (EditText)findViewById(R.id.idetHelpLine);
        etscorer_password = (EditText)findViewById(R.id.idetScorerPassword);
        cbOpen=(CheckBox)findViewById(R.id.idcbOpen);
        cbten_hertz=(CheckBox)findViewById(R.id.idcb10Hz);
        cbshare_timeslips=(CheckBox)findViewById(R.id.idcbShareTimeslips);
        cbhide_map=(CheckBox)findViewById(R.id.idcbhide_map);
        cbhide_from_manager=(CheckBox)findViewById(R.id.idcbhide_from_manager);
        cbGreatRace=(CheckBox)findViewById(R.id.idcbgreat_race);
        spTAIncrements = (Spinner) findViewById(R.id.idTAIncrements);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.ta_increments, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTAIncrements.setAdapter(adapter);
        // Registering the activity as listener means spinner selections, including ones made by
        // read_existing_event through setSelection, update TA_Increments.
        spTAIncrements.setOnItemSelectedListener(this);


        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                change_event();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the screen without writing to Firestore; onPause still saves the
                // staged values to preferences.
                finish();
            }
        });


        db= FirebaseFirestore.getInstance();

        // GMT is set so get_second reads the seconds of a duration rather than of a local clock
        // time.
        OCal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        OCal.setTimeZone(tz);

    }

    /**
     * Validates the form and writes it to the Events document named by pv_Event. A car or
     * checkpoint count above its limit shows a toast and returns before anything is written,
     * though the staged pv_ fields already hold the new numbers. The write is a merge, so document
     * fields not listed in the map are kept, and the outcome is only reported by toast; the screen
     * stays open.
     */
    private void change_event(){
        FirebaseFirestore db;
        db= FirebaseFirestore.getInstance();

        // Numbers are parsed as float and truncated toward zero: "12.9" becomes 12, blank or "abc"
        // becomes 0, and a negative entry stays negative.
        pv_Ncp=(long)editFloat(etNcp);
        pv_Ncars=(long)editFloat(etNcars);
        pv_MaxScore=(long)editFloat(etMaxScore);
        pv_Precheck_Delay=(long)editFloat(etPrecheckDelay);

        // A count equal to the limit is accepted; only a larger count is rejected.
        if(pv_Ncars >rallymaster_constants.MAXCARS){
            Toast t = Toast.makeText(getApplicationContext(),
                    String.format("Number of cars can not exceed %s. Event NOT updated!", rallymaster_constants.MAXCARS),
                    Toast.LENGTH_LONG);
            t.show();
            return;
        }

        if(pv_Ncp >rallymaster_constants.MAXCHECKPOINTS){
            Toast t = Toast.makeText(getApplicationContext(),
                    String.format("Number of checkpoints can not exceed %s. Event NOT updated!", rallymaster_constants.MAXCHECKPOINTS),
                    Toast.LENGTH_LONG);
            t.show();
            return;
        }
        // Checkbox states are copied into the staged flags that go into the map below.
        if(cbOpen.isChecked()){
            bOpen=true;
        } else{
            bOpen=false;
        }
        if(cbten_hertz.isChecked()){
            bten_hertz=true;
        } else{
            bten_hertz=false;
        }
        if(cbshare_timeslips.isChecked()){
            bshare_timeslips=true;
        } else{
            bshare_timeslips=false;
        }
        if(cbhide_map.isChecked()){
            bhide_map=true;
        } else{
            bhide_map=false;
        }
        if(cbhide_from_manager.isChecked()){
            bhide_from_manager=true;
        } else{
            bhide_from_manager=false;
        }
        if(cbGreatRace.isChecked()){
            great_race=true;
        } else{
            great_race=false;
        }

        // minutes and seconds are truncated separately, then combined into milliseconds
        max_TA = (long)editFloat(etMaxTAMin) * 60000L + (long)editFloat(etMaxTASec) * 1000L;
        // Example: 1500 min 0 s gives 90,000,000 ms, so it is capped and the boxes are rewritten
        // as 1440 and 0 by get_minute and get_second; 2.7 min is first truncated to 2, giving
        // 120,000 ms.
        if (max_TA >= 86400000L) {
            max_TA = 86400000L;
            etMaxTAMin.setText(String.format("%d", get_minute(max_TA)));
            etMaxTASec.setText(String.format("%d", get_second(max_TA)));
        }
        // min_TA uses the same conversion and one-day cap as max_TA.
        min_TA = (long)editFloat(etMinTAMin) * 60000L + (long)editFloat(etMinTASec) * 1000L;
        if (min_TA >= 86400000L) {
            min_TA = 86400000L; // capped at one day
            etMinTAMin.setText(String.format("%d", get_minute(min_TA)));
            etMinTASec.setText(String.format("%d", get_second(min_TA)));
        }

        //Create map of new values and
        //store in event document
        Map<String, Object> event = new HashMap<>();
        // Text fields are stored as typed, including empty strings; ta_increments is the spinner
        // index held in TA_Increments.
        event.put("ncp", pv_Ncp);
        event.put("ncars", pv_Ncars);
        event.put("max_score", pv_MaxScore);
        event.put("precheck_offset", pv_Precheck_Delay);
        event.put("open", bOpen);
        event.put("reg_password", etReg_password.getText().toString());
        event.put("share_timeslips", bshare_timeslips);
        event.put("ten_hertz", bten_hertz);
        event.put("scorer_email", etScorerEmail.getText().toString());
        event.put("max_ta", max_TA);
        event.put("min_ta", min_TA);
        event.put("help_line", etHelpLine.getText().toString());
        event.put("hide_map", bhide_map);
        event.put("scorer_password", etscorer_password.getText().toString());
        event.put("hide_from_manager", bhide_from_manager);
        event.put("ta_increments", TA_Increments);
        event.put("great_race", great_race);

        // Set with merge updates only these keys, leaving any other fields of the document as they
        // were; both listeners run asynchronously after Firestore reports the outcome.
        db.collection("Events").document(pv_Event)
                .set(event, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast t = Toast.makeText(getApplicationContext(),"Event update succeeded", Toast.LENGTH_LONG);
                        t.show();
                    }
                })

                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast t = Toast.makeText(getApplicationContext(),"Event update failed", Toast.LENGTH_LONG);
                        t.show();
                    }
                });

    }


    /**
     * Persists the staged numbers and event code each time the screen leaves the foreground,
     * including after Cancel.
     */
    public void onPause() {
        // Should save instance variables that are persistent between restarts here
        // and then restore them in onResume
        super.onPause();
        save_state();
    }


    /**
     * Runs after onCreate and on every return, so the form is refilled from preferences and then
     * from Firestore each time the screen is shown, overwriting unsaved edits in those fields.
     */
    public void onResume() {
        super.onResume();
        restore_state();
    }

    /**
     * commit writes synchronously before onPause returns; only these four values are kept, as the
     * rest of the form is reloaded from Firestore.
     */
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pv_MaxScore",pv_MaxScore);
        editor.putLong("pv_Ncp",pv_Ncp);
        editor.putLong("pv_Precheck_Delay",pv_Precheck_Delay);
        editor.putString("pv_Event",pv_Event);
        editor.commit();
    }

    /**
     * Restores the event code and three numbers and shows them as a first fill, then starts the
     * Firestore read that replaces them; pv_Ncars and the other fields are not stored in
     * preferences.
     */
    private void restore_state(){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event = settings.getString("pv_Event", "");

        pv_MaxScore=settings.getLong("pv_MaxScore",0);
        pv_Ncp=settings.getLong("pv_Ncp",0);
        pv_Precheck_Delay=settings.getLong("pv_Precheck_Delay",0);
        tvEvent.setText(pv_Event);

        etNcp.setText(String.format("%d",pv_Ncp));
        etMaxScore.setText(String.format("%d",pv_MaxScore));
        etPrecheckDelay.setText(String.format("%d",pv_Precheck_Delay));

        read_existing_event();
    }


    /**
     * Fetches the event document once; if it exists, every staged value and form control is
     * replaced by the stored one. If the read fails, Save is disabled; if it succeeds but the
     * document is missing, Save stays enabled and the form keeps the preference values.
     */
    private void read_existing_event() {
        db.collection("Events").document(pv_Event)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        // Without the stored settings, Save would merge the form's blanks over them.
                        btSave.setEnabled(task.isSuccessful());
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();

                            if (document.exists()) {
                                // toObject maps the document's fields onto an Event, whose getters
                                // supply the values below.
                                Event oEvent = document.toObject(Event.class);
                                pv_MaxScore=oEvent.getMax_score();
                                pv_Ncp=oEvent.getncp();
                                pv_Precheck_Delay=oEvent.getprecheck_offset();
                                pv_Ncars=oEvent.getncars();
                                pv_Reg_password=oEvent.getreg_password();
                                max_TA=oEvent.getmax_ta();
                                min_TA=oEvent.getmin_ta();

                                etNcp.setText(String.format("%d",pv_Ncp));
                                etNcars.setText(String.format("%d",pv_Ncars));
                                etMaxScore.setText(String.format("%d",pv_MaxScore));
                                etPrecheckDelay.setText(String.format("%d",pv_Precheck_Delay));
                                etReg_password.setText(pv_Reg_password);
                                etscorer_password.setText(oEvent.getscorer_password());
                                etScorerEmail.setText(oEvent.getscorer_email());
                                // Durations are split for display: 3,725,000 ms shows as 62
                                // minutes and 5 seconds.
                                etMaxTAMin.setText(String.format("%d", get_minute(max_TA)));
                                etMaxTASec.setText(String.format("%d", get_second(max_TA)));
                                etMinTAMin.setText(String.format("%d", get_minute(min_TA)));
                                etMinTASec.setText(String.format("%d", get_second(min_TA)));
                                // The spinner reports this position through onItemSelected, which
                                // is how TA_Increments takes the stored value.
                                spTAIncrements.setSelection(oEvent.getta_increments());
                                bOpen=oEvent.getopen();
                                etHelpLine.setText(oEvent.getHelp_line());

                                // Each staged flag is mirrored into its checkbox; Save reads the
                                // checkboxes, not these flags.
                                if(bOpen){
                                    cbOpen.setChecked(true);
                                } else{
                                    cbOpen.setChecked(false);
                                }

                                bten_hertz=oEvent.getten_hertz();
                                if(bten_hertz){
                                    cbten_hertz.setChecked(true);
                                } else{
                                    cbten_hertz.setChecked(false);
                                }

                                bshare_timeslips=oEvent.getshare_timeslips();
                                if(bshare_timeslips){
                                    cbshare_timeslips.setChecked(true);
                                } else{
                                    cbshare_timeslips.setChecked(false);
                                }

                                bhide_map=oEvent.gethide_map();
                                if(bhide_map){
                                    cbhide_map.setChecked(true);
                                } else{
                                    cbhide_map.setChecked(false);
                                }

                                bhide_from_manager=oEvent.gethide_from_manager();
                                if(bhide_from_manager){
                                    cbhide_from_manager.setChecked(true);
                                } else{
                                    cbhide_from_manager.setChecked(false);
                                }

                                great_race=oEvent.getgreat_race();
                                if(great_race){
                                    cbGreatRace.setChecked(true);
                                } else{
                                    cbGreatRace.setChecked(false);
                                }

                            }
                        }
                    }
                });

    }

    /**
     * Helper function to read a number from an EditText field.
     * @param oet field to read
     * @return the parsed value, or 0 when the field is empty or not a number
     */
    public float editFloat(EditText oet){
        // The length check returns 0 for a blank field before parsing; anything Float.parseFloat
        // rejects, such as "12a", also yields 0, so callers cannot tell bad input from zero.
        if (oet.getText().toString().length() == 0) {
            return 0.0f;
        } else {
            try {
                return Float.parseFloat(oet.getText().toString());
            } catch (NumberFormatException nfe) {
                return 0.0f;
            }
        }
    }

    /**
     * Returns the seconds part of a duration by placing it on the GMT calendar: 90,500 ms gives
     * 30, and fractions of a second are dropped.
     */
    public int get_second(long millis) {
        OCal.setTimeInMillis(millis);
        return OCal.get(Calendar.SECOND);
    }

    /**
     * Returns whole minutes of the duration, not minutes within an hour: 3,725,000 ms gives 62 and
     * 86,400,000 gives 1440, matching the one-day cap in change_event. The calendar update here
     * does not affect the result.
     */
    public int get_minute(long millis) {
        OCal.setTimeInMillis(millis);
        long m = millis / (1000 * 60);
        if (m >= 86400000L) {
            return 1440;
        } else {
            return (int)m;
        }
    }

    /**
     * Uses the item id, which for an ArrayAdapter equals the position; only ids 0 and 1 change
     * TA_Increments, so any other position leaves the previous choice in place.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        if(id== QUARTERS){
            TA_Increments = QUARTERS;
        }
        if(id==HALVES){
            TA_Increments = HALVES;
        }
    }

    /**
     * No selection leaves TA_Increments unchanged.
     */
    public void onNothingSelected(AdapterView<?> parent) {
        // Just to implement the interfaces.
    }

}

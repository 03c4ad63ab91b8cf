/*
 * Lets an operator recompute the stored score of one car's timeslip for one leg of an event kept
 * in Firestore. onResume restores the event id from shared preferences, then loads event settings
 * and per-leg checkpoint data into fields and into arrays indexed by leg number. The Rescore
 * button checks the input, asks for confirmation, then runs a chain of asynchronous reads:
 * rescore_leg_1 fetches the car's timeslip, rescore_leg_2 either scores a restart or special leg
 * at once or searches back for the restart leg and fetches that timeslip, and rescore_leg_3 works
 * out the due time and penalty. update_score or update_CZT_timeslip merges the result back, and a
 * shared counter reports successful writes, while the event's pv_use_old_timeslip_collection flag
 * picks one of two document layouts for every timeslip read and write.
 */
package com.bridelor.rallymaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

// Rescores one leg for one car:
//     read the timeslip of this car for this leg
//     search back for the last restart before this leg
//     get intime of this restart
//     recalculate due time and score, then save
public class rescore_1_car extends AppCompatActivity {

    Button btRescore, btCancel;
    TextView tvEvent, tvMessage;
    EditText etCarNumber, etLegNumber;

    /**
     * Event document id restored from shared preferences; every Firestore path in this screen
     * starts from it.
     */
    private String pv_Event = new String();
    private Integer pv_CarNumber, pv_CPNumber;
    /**
     * pv_Ncp bounds the leg number that may be entered; pv_MaxScore is in seconds and is
     * multiplied by 1000 to compare with millisecond deltas, and 0 means no cap.
     */
    private long pv_LegNumber, pv_MaxScore, pv_Ncp;
    private long new_intime;
    /**
     * Number of timeslip merges that succeeded since the last Rescore press; only the success
     * listeners raise it.
     */
    private int count = 0;

    private Calendar TODcal;

    /**
     * Name of the shared preferences file that save_state and restore_state use.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    // control types
    public int
            DO_NOT_SCORE = 0,
            TIMED_FROM_PREV_CP = 1,
            TIMED_FROM_PREV_START = 2,
            CZT = 3,
            PASSED = 4,
            FLYING_START = 4,
            FLYING_START_TRUNCATE = 5,
            FLYING_START_NEXT_MINUTE = 6,
            ON_COURSE = 7,
            OFF_COURSE = 8,
            FLYING_START_NEAREST_MINUTE = 9;

    // arrays for later use when checking times
    private int[] cp_control_types;
    /**
     * Filled by load_locations and indexed directly by leg number, so slot 0 stays unused and the
     * restart search stops before reaching it.
     */
    private long[] cp_intimes, cp_idealtimes, cp_cztimes, cp_outtimes;
    /**
     * Minutes; converted to milliseconds when a controlled-zero-time intime is worked out.
     */
    private long pv_Precheck_offset = 0;

    /**
     * Copied from the event document; when true, timeslips live under Legs/{leg}/Cars/{car},
     * otherwise under Timeslips/{leg}-{car}.
     */
    private boolean pv_use_old_timeslip_collection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rescore_1_car);

        setTitle("Rescore 1 Car: ");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        btRescore = findViewById(R.id.idbtRescore);
        // Multiplies a translucent colour over each button's background to tint Rescore and Cancel
        // differently.
        btRescore.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = findViewById(R.id.idtvEvent);
        tvMessage = findViewById(R.id.idtvMessage);
        etLegNumber = findViewById(R.id.idetLeg);
        etCarNumber = findViewById(R.id.idetCarNumber);

        // The counter and message are reset before each run, so the text counts only the writes
        // from this rescore.
        btRescore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                count = 0;
                tvMessage.setText(String.format(" %d timeslips reset", count));
                tvMessage.setTextColor(Color.BLACK);
                rescore();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Sized MAXCHECKPOINTS + 1 so legs 1 to MAXCHECKPOINTS index straight in; a leg document
        // numbered higher than that would throw when load_locations stores it.
        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_intimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_idealtimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_cztimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_outtimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];

        TODcal = Calendar.getInstance();

    }

    /**
     * Reads both inputs, checks the leg range, then hands off to rescore_leg_1 only after the
     * operator confirms.
     */
    void rescore() {
        pv_LegNumber = editInt(etLegNumber);
        pv_CarNumber = editInt(etCarNumber);
        // pv_Ncp stays 0 until the event document has loaded, so every leg is rejected until then;
        // an empty or unparsable leg field gives 0 and fails the lower bound. The car number is
        // not range-checked here.
        if (pv_LegNumber < 1 || pv_LegNumber > pv_Ncp) {
            tvMessage.setText("Leg number out of range");
            tvMessage.setTextColor(Color.RED);
            return;
        }
        // Answering No closes the whole screen, not only the dialog.
        new AlertDialog.Builder(this)
                .setMessage(String.format(" Are you sure you want to rescore car %d, leg %d?",
                                editInt(etCarNumber), editInt(etLegNumber)))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        rescore_leg_1();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_LONG).show();
                        finish();
                    }
                })
                .show();
    }

    /**
     * Starts the asynchronous chain by fetching the timeslip for the entered leg and car from
     * whichever layout the event uses.
     */
    void rescore_leg_1() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Close the soft keyboard
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the message line stays visible while the result arrives.
        inputManager.hideSoftInputFromWindow(etLegNumber.getWindowToken(), 0);

        if (!pv_use_old_timeslip_collection) {
            Log.e("rescore_1_leg", "Using new location");
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips").document(String.format("%d-%d", pv_LegNumber, pv_CarNumber))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                // A failed read or a missing timeslip ends the chain here without
                                // any message to the operator.
                                if (document.exists()) {
                                    Timeslip T1 = document.toObject(Timeslip.class);
                                    // Leg and car passed on come from the stored timeslip, not
                                    // from the input fields.
                                    int leg_no = (int) T1.getleg();
                                    int car_no = (int) T1.getcar();
                                    long intime = T1.getintime();
                                    long ta = T1.getta();
                                    rescore_leg_2(leg_no,car_no,intime,ta);
                                }
                            }
                        }
                    });
        } else {
            Log.e("rescore_1_leg", "Using old location");
            db.collection("Events").document(pv_Event)
                    .collection("Legs").document(String.format("%d", pv_LegNumber))
                    .collection("Cars").document(String.format("%d", pv_CarNumber))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    Timeslip T1 = document.toObject(Timeslip.class);
                                    int leg_no = (int) T1.getleg();
                                    int car_no = (int) T1.getcar();
                                    long intime = T1.getintime();
                                    long ta = T1.getta();
                                    rescore_leg_2(leg_no,car_no,intime,ta);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Uses the control type of this leg to choose between scoring directly and looking up the
     * restart leg's intime for a timed leg.
     */
    void rescore_leg_2(int leg,int car,long intime, long ta){
        // We have intime & ta from this leg.
        // Restart types are scored directly.
        // Otherwise search back to find the restart leg and read its intime.

        int restart_leg = 0;
        // Example: car 5 with a precheck offset of 2 gets intime = zone time + 5 × 60000 + 2 ×
        // 60000, that is seven minutes after the zone time, and a score of 0.
        if (cp_control_types[leg] == CZT) {
            long cz_offset = cp_cztimes[leg] + (60 * 1000 * car) + (pv_Precheck_offset * 60 * 1000);
            new_intime = cz_offset;
            update_CZT_timeslip(leg,car,0,0,0,0,"Restart",cz_offset);
            return;
        } else if (cp_control_types[leg] == PASSED) {
            update_score(leg,car,0,0,0,0,"Restart");
            return;
        } else if (cp_control_types[leg] == FLYING_START_TRUNCATE ||
                cp_control_types[leg] == FLYING_START_NEXT_MINUTE ||
                cp_control_types[leg] == FLYING_START_NEAREST_MINUTE) {
            update_score(leg,car,0,0,0,0,"Restart");
            return;
        } else if (cp_control_types[leg] == ON_COURSE) {
            update_score(leg,car,0,0,0,0,"On course");
            return;
        } else if (cp_control_types[leg] == OFF_COURSE) {
            // Off course takes the full penalty; with pv_MaxScore 0 that penalty is 0.
            update_score(leg,car,pv_MaxScore * 1000,0,0,0,"Off course");
            return;
        } else if (cp_control_types[leg] == DO_NOT_SCORE) {
            update_score(leg,car,0,0,0,0,"Time Chk");
            return;
        }
        // Walks back from the previous leg. A type 1 leg may restart from an earlier type 1 or 2
        // leg; either timed type also stops on any restart type. Example: types 3, 2, 2, 1 for
        // legs 1 to 4 make leg 4 restart from leg 3, while leg 3 skips leg 2 and restarts from leg
        // 1.
        for (restart_leg = leg - 1; restart_leg > 0; restart_leg--) {
            if (cp_control_types[leg] == TIMED_FROM_PREV_CP) {
                // we can restart on type 1 or type 2
                if (cp_control_types[restart_leg] == TIMED_FROM_PREV_CP ||
                        cp_control_types[restart_leg] == TIMED_FROM_PREV_START)
                    break;
            }
            if (cp_control_types[restart_leg] == CZT ||
                    cp_control_types[restart_leg] == PASSED ||
                    cp_control_types[restart_leg] == FLYING_START_TRUNCATE ||
                    cp_control_types[restart_leg] == FLYING_START_NEXT_MINUTE ||
                    cp_control_types[restart_leg] == FLYING_START_NEAREST_MINUTE)
                break;
        }
        // The loop ends at 0 only when no earlier leg qualifies, as for a timed first leg, and
        // then nothing is written.
        if (restart_leg == 0){
            Log.e("RESCORE","No restart found");// shouldnt happen
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        if (!pv_use_old_timeslip_collection) {
            Log.e("rescore_leg_2", "Using new location");
            // Copied into a final local so the anonymous listener can capture it.
            int final_restart_leg = restart_leg;
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips").document(String.format("%d-%d", final_restart_leg, car))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    Timeslip T1 = document.toObject(Timeslip.class);
                                    // Only the restart leg's intime is needed; its score and other
                                    // fields are ignored.
                                    long restart_intime = T1.getintime();
                                    rescore_leg_3(leg, car, intime, ta, restart_intime);
                                }
                            }
                        }
                    });
        } else {
            Log.e("rescore_leg_2", "Using old location");
            int final_restart_leg = restart_leg;
            db.collection("Events").document(pv_Event)
                    .collection("Legs").document(String.format("%d", final_restart_leg))
                    .collection("Cars").document(String.format("%d", car))
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    Timeslip T1 = document.toObject(Timeslip.class);
                                    long restart_intime = T1.getintime();
                                    rescore_leg_3(leg, car, intime, ta, restart_intime);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Due time is the restart intime plus this leg's ideal time plus ta. Example: restart intime
     * R, ideal 600000 and ta 30000 give due R + 630000; an intime of R + 642345 is Late by 12345
     * ms, so sc is 12345, or 60000 if pv_MaxScore is 60.
     */
    private void rescore_leg_3(int leg, int car, long intime, long ta, long restart_intime) {
        long ideal = cp_idealtimes[leg];
        long due = restart_intime + ideal + ta;
        long sc = 0, delta = 0;
        String earlyLate = "";

        // Late and Early use the same capping rule: a delta at or above the maximum, in
        // milliseconds, is scored as the maximum.
        if (intime > due) {
            delta = intime - due;
            earlyLate = "Late";
            if (pv_MaxScore != 0 && delta >= (pv_MaxScore * 1000))
                sc = (pv_MaxScore * 1000);
            else
                sc = delta;
        }
        if (intime < due) {
            delta = due - intime;
            earlyLate = "Early";
            if (pv_MaxScore != 0 && delta >= pv_MaxScore * 1000)
                sc = (pv_MaxScore * 1000);
            else
                sc = delta;
        }
        // Exactly on time gives a delta of 0, and with a positive maximum the score is 0.
        if (intime == due) {
            delta = due - intime;
            earlyLate = "Zero";
            if (pv_MaxScore != 0 && delta >= pv_MaxScore * 1000)
                sc = (pv_MaxScore * 1000);
            else
                sc = delta;
        }
        // The restart intime is stored as this leg's outtime.
        update_score(leg, car, sc, restart_intime, delta, due, earlyLate);
    }

    /**
     * Builds the score fields in three forms and merges them into the timeslip, leaving intime and
     * any other stored fields unchanged.
     */
    void update_score(int leg, int car,
                      long sc, long outtime, long delta, long due,
                      String earlyLate){
        // sc is stored as a long in milliseconds
        // calculate the score in seconds, truncated to one decimal place
        BigDecimal sc_string_BD =
                BigDecimal.valueOf(sc).divide(new BigDecimal(1000).setScale(1, RoundingMode.DOWN)).
                        setScale(1, RoundingMode.DOWN);
        // Dividing by 1000 always terminates, so the exact divide cannot throw. Example: sc 12345
        // gives 12.345, truncated to 12.3, so fsc is 12.3 and ssc is "12.3".
        float sc_float = sc_string_BD.floatValue();
        Map<String, Object> data = new HashMap<>();
        // Long division keeps whole seconds only: 12345 becomes 12.
        data.put("sc", sc / 1000);
        data.put("fsc", sc_float);
        data.put("ssc", sc_string_BD.toString());
        data.put("outtime", outtime);
        data.put("delta", delta);
        data.put("ideal", cp_idealtimes[leg]);
        data.put("due", due);
        data.put("earlylate", earlyLate);
        // The same value is written under both key spellings, so readers using either key see it.
        data.put("earlyLate", earlyLate);

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        if (!pv_use_old_timeslip_collection) {
            Log.e("update_score", "Using new location");
            // SetOptions.merge updates only the keys in data and creates the document if it is
            // absent.
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips")
                    .document(String.format("%d-%d", leg, car))
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            // Runs on the main thread, so updating the counter and TextView here
                            // needs no locking.
                            count++;
                            tvMessage.setText(String.format(" %d timeslips reset", count));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
            // Shown as soon as the write is issued, before its outcome is known, so a failure
            // toast may follow it.
            Toast.makeText(getApplicationContext(), "Leg rescored.", Toast.LENGTH_LONG).show();
        } else {
            Log.e("update_score", "Using old location");
            db.collection("Events").document(pv_Event)
                    .collection("Legs")
                    .document(String.format("%d", leg))
                    .collection("Cars")
                    .document(String.format("%d", car))
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            count++;
                            tvMessage.setText(String.format(" %d timeslips reset", count));

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
            Toast.makeText(getApplicationContext(), "Leg rescored.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as update_score, but also writes the computed intime, which a controlled-zero-time leg
     * sets instead of reading.
     */
    void update_CZT_timeslip(int leg, int car,
                      long sc, long outtime, long delta, long due,
                      String earlyLate, long intime){
        // sc is stored as a long in milliseconds
        // calculate the score in seconds, truncated to one decimal place
        BigDecimal sc_string_BD =
                BigDecimal.valueOf(sc).divide(new BigDecimal(1000).setScale(1, RoundingMode.DOWN)).
                        setScale(1, RoundingMode.DOWN);
        float sc_float = sc_string_BD.floatValue();
        Map<String, Object> data = new HashMap<>();
        data.put("sc", sc / 1000);
        data.put("fsc", sc_float);
        data.put("ssc", sc_string_BD.toString());
        data.put("outtime", outtime);
        data.put("delta", delta);
        data.put("ideal", cp_idealtimes[leg]);
        data.put("due", due);
        data.put("earlylate", earlyLate);
        data.put("earlyLate", earlyLate);
        // The zone-based intime replaces the recorded one, so later legs restarting here take it
        // as their restart time.
        data.put("intime", intime);

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        if (!pv_use_old_timeslip_collection) {
            Log.e("update_CZT_timeslip", "Using new location");
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips")
                    .document(String.format("%d-%d", leg, car))
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            count++;
                            tvMessage.setText(String.format(" %d timeslips reset", count));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
            Toast.makeText(getApplicationContext(), "Leg rescored.", Toast.LENGTH_LONG).show();
        } else {
            Log.e("update_CZT_timeslip", "Using new location");
            db.collection("Events").document(pv_Event)
                    .collection("Legs")
                    .document(String.format("%d", leg))
                    .collection("Cars")
                    .document(String.format("%d", car))
                    .set(data, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            count++;
                            tvMessage.setText(String.format(" %d timeslips reset", count));

                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
            Toast.makeText(getApplicationContext(), "Leg rescored.", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause lets the event id survive leaving this screen.
        save_state(); // save state to shared prefs
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must run before load_locations, which builds its paths from the restored pv_Event.
        restore_state(); // get state from shared prefs
        load_locations();
    }

    /**
     * Issues two independent reads, event settings and all leg documents, whose results land in
     * fields whenever each completes; a rescore begun before both finish uses whatever values are
     * already there.
     */
    public void load_locations() {

        // Get event settings and checkpoint data
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("Events").document(pv_Event)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Event E = document.toObject(Event.class);
                                // These values gate leg input, cap scores, offset zone times and
                                // choose the timeslip layout for every later call.
                                pv_Ncp = E.getncp();
                                pv_MaxScore = E.getMax_score();
                                pv_Precheck_offset = E.getprecheck_offset();
                                pv_use_old_timeslip_collection = E.getuse_old_timeslip_collection();

                            }
                        }
                    }
                });

        db.collection("Events").document(pv_Event)
                .collection("Legs")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Each Legs document is one checkpoint and fills the array slots for
                            // its own leg number.
                            for (DocumentSnapshot document : task.getResult()) {
                                // store into arrays by leg number
                                Checkpoint C = document.toObject(Checkpoint.class);
                                if (document.exists()) {
                                    int leg = (int) C.getleg();
                                    cp_control_types[leg] = C.getcontrol_type();
                                    cp_idealtimes[leg] = C.getideal();
                                    // Only the time of day of the stored zone time is kept, moved
                                    // onto today's date.
                                    cp_cztimes[leg] = makeTODtoday(C.gettod());
                                }
                            }
                        }
                    }
                });
    }

    private void save_state() { // Event number to shared_prefs
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // commit writes synchronously, so the values are on disk before the screen pauses.
        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.commit();
    }

    private void restore_state() { // get Event number from shared_prefs
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to "DefaultString" when no event id has been saved, and every Firestore read
        // then uses that as the event document id.
        pv_Event = sharedPref.getString("pv_Event", "DefaultString");
        pv_CPNumber = sharedPref.getInt("pv_CPNumber", 0);
        tvEvent.setText(pv_Event);
    }

    /**
     * Keeps today's date from the system clock and copies hour, minute, second and millisecond
     * from inTod, both in the default time zone. Example: an inTod that reads 09:15:30.250 returns
     * today at 09:15:30.250.
     */
    public long makeTODtoday(long inTod) {
        Calendar sysTime = Calendar.getInstance();
        Calendar inTime = Calendar.getInstance();
        sysTime.setTimeInMillis(System.currentTimeMillis());
        inTime.setTimeInMillis(inTod);
        // insert time from tod into systime
        sysTime.set(Calendar.HOUR_OF_DAY, inTime.get(Calendar.HOUR_OF_DAY));
        sysTime.set(Calendar.MINUTE, inTime.get(Calendar.MINUTE));
        sysTime.set(Calendar.SECOND, inTime.get(Calendar.SECOND));
        sysTime.set(Calendar.MILLISECOND, inTime.get(Calendar.MILLISECOND));
        return sysTime.getTimeInMillis();
    }

    // Callers send an EditText view,
    // Return its int value, 0 if empty or invalid
    public int editInt(EditText edit) {
        // Empty text returns 0 without touching the field.
        if (edit.getText().toString().length() == 0)
            return 0;
        try {
            return Integer.parseInt(edit.getText().toString());
        } catch (NumberFormatException e) {
            // Clearing the field on bad input, such as "12a", shows the operator that the value
            // was dropped and 0 used instead.
            edit.setText(""); // zap the bad value
        }
        return 0;
    }
}

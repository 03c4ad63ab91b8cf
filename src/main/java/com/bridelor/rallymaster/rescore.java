/*
 * Rescores every car's timeslip for one leg of a rally event kept in Firestore, after a leg number
 * is entered and the user confirms. onResume restores the event id from shared preferences, then
 * load_locations reads the event settings and fills per-leg checkpoint tables indexed by leg
 * number. The Rescore button checks the leg against the loaded checkpoint count and shows a
 * confirmation dialog. rescore_leg_1 then clears the leg's discarded flag and reads its timeslips,
 * passing each one to rescore_leg_2, which either writes a fixed status or fetches the car's
 * restart time and lets rescore_leg_3 compute an early/late score. Every write goes to either the
 * flat Timeslips collection or the per-leg Cars subcollection, as chosen by the event's flag, and
 * each successful write raises the shared count shown on screen.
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
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity whose fields are shared by the asynchronous chain rescore, rescore_leg_1,
 * rescore_leg_2, rescore_leg_3 and update_score; the tables must be filled by load_locations
 * before a rescore gives sensible results.
 */
public class rescore extends AppCompatActivity {
    /**
     * Reset to 0 by the Rescore button and raised only in write success callbacks, so the message
     * counts documents actually written in this run.
     */
    private int count = 0; // count of timeslips reset
    private Button btRescore, btCancel;
    private EditText etLegNumber;   //  leg whose timeslips are to be reset
    private TextView tvEvent, tvMessage;    // controls

    /**
     * Firestore document id of the current event, restored from shared preferences in onResume;
     * every read and write path starts from it.
     */
    private String pv_Event = new String();
    /**
     * Only round-tripped through shared preferences here; save_state unboxes it, so it must have
     * been set by restore_state first.
     */
    private Integer pv_CPNumber;
    /**
     * Event-wide score cap in seconds; scores are compared in milliseconds against pv_MaxScore *
     * 1000, and 0 disables the cap.
     */
    private long pv_MaxScore;
    /**
     * Number of checkpoints in the event; stays 0 until the event read in load_locations
     * completes, and while it is 0 every leg number is rejected as out of range.
     */
    private long pv_Ncp;
    private long pv_LegNumber;

    /**
     * Per-leg checkpoint tables, indexed directly by leg number 1..MAXCHECKPOINTS; index 0 stays
     * unused because the restart search treats leg 0 as "none found".
     */
    private int[] cp_control_types;
    private long[] cp_intimes;
    private long[] cp_idealtimes;
    /**
     * Checkpoint time of day for controlled-time-zone legs, already moved onto today's date by
     * makeTODtoday.
     */
    private long[] cp_cztimes;
    private long[] cp_outtimes;
    /**
     * Per-checkpoint cap in seconds; -1 means fall back to the event-wide pv_MaxScore.
     */
    private int[] cp_max_scores;
    /**
     * Restart in-time most recently computed for a CZT leg, passed on to update_CZT_timeslip.
     */
    private long new_intime;
    /**
     * When true, timeslips live under Legs/{leg}/Cars/{car}; when false, under
     * Timeslips/{leg}-{car}. Set from the event document and read before every Firestore access.
     */
    private boolean pv_use_old_timeslip_collection;

    // load flags matching types of checkpoint in leg containg the timeslip
    public  final String PREFS_NAME = "BridelorPreferences";
    /**
     * Control-type codes compared against each checkpoint's stored control_type; the numbers must
     * match what is stored in the Legs documents.
     */
    public int DO_NOT_SCORE = 0;
    public int TIMED_FROM_PREV_CP = 1;
    public int TIMED_FROM_PREV_START = 2;
    public int CZT = 3;
    /**
     * PASSED and FLYING_START share the value 4, so every test for PASSED also matches a plain
     * flying start.
     */
    public int PASSED = 4;  // also used for flying start
    public int FLYING_START = 4;
    public int FLYING_START_TRUNCATE = 5;
    public int FLYING_START_NEXT_MINUTE = 6;
    public int ON_COURSE = 7;
    public int OFF_COURSE = 8;
    public int FLYING_START_NEAREST_MINUTE = 9;
    /**
     * Precheck offset in minutes; it is multiplied by 60000 when a CZT restart time is built.
     */
    private long pv_Precheck_offset = 0;
    private Calendar TODcal;    // for time of day calculations

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rescore);
        setTitle("Rescore Leg: (all cars)");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);  // initiate function of toolbar menu
        setSupportActionBar(toolbar);   // initiate function of toolbar menu
        btRescore = (Button) findViewById(R.id.idbtRescore);
        // ARGB colour with alpha 0x44; MULTIPLY blending tints the button background green without
        // replacing it.
        int btieslip_colour = 0x4400FF00;
        btRescore.getBackground().setColorFilter(btieslip_colour, PorterDuff.Mode.MULTIPLY);
        btCancel = (Button) findViewById(R.id.cancelButton);
        // Same translucent multiply, tinting the cancel button red.
        int button_colour = 0x44FF0000;
        btCancel.getBackground().setColorFilter(button_colour, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvMessage = (TextView) findViewById(R.id.idtvMessage);
        etLegNumber = (EditText) findViewById(R.id.idetLeg);

        btRescore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the counter before each run so the message shows only the writes from
                // this press.
                count = 0;
                tvMessage.setText(String.format(" %d timeslips reset", count));
                tvMessage.setTextColor(Color.BLACK);
                rescore();
            }
        });
        // Cancel closes the activity and returns to the screen that started it.
        btCancel.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();   // return to parent
            }
        }));

        // Arrays are sized MAXCHECKPOINTS+1 so a leg number can be used as the index directly; a
        // stored leg above MAXCHECKPOINTS would index past the end.
        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS+1];
        cp_idealtimes = new long[rallymaster_constants.MAXCHECKPOINTS+1];
        cp_intimes = new long[rallymaster_constants.MAXCHECKPOINTS+1];
        cp_cztimes = new long[rallymaster_constants.MAXCHECKPOINTS+1];
        cp_outtimes = new long[rallymaster_constants.MAXCHECKPOINTS+1];
        cp_max_scores = new int[rallymaster_constants.MAXCHECKPOINTS+1];
        TODcal = Calendar.getInstance();    // for time of day calculations

    }   // end of onCreate
    void rescore(){
        // editInt returns 0 for an empty or non-numeric field, and 0 always fails the range check
        // below.
        pv_LegNumber = editInt(etLegNumber);

        // Valid legs are 1..pv_Ncp; for example with 12 checkpoints, leg 13 or leg 0 shows the red
        // error and nothing is written.
        if (pv_LegNumber < 1 || pv_LegNumber > pv_Ncp){
            tvMessage.setText("Leg number out of range");
            tvMessage.setTextColor(Color.RED);
        }
        else
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog text parses the field again instead of using pv_LegNumber, so it shows
            // the same value only if the field is unchanged.
            builder.setMessage(String.format(" Are you sure you want to rescore leg %d?", editInt(etLegNumber)))
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            rescore_leg_1();// User confirmed
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            Toast.makeText(getApplicationContext(), "Cancelled", Toast.LENGTH_LONG).show();
                            // Declining closes the whole activity, not only the dialog.
                            finish();
                        }
                    });
            builder.show();

        }
    }   // end rescore
    void rescore_leg_1(){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Hides the soft keyboard left open from typing the leg number.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etLegNumber.getWindowToken(), 0);

        // set leg's discarded flag false
        Map<String, Object> nleg = new HashMap<>();
        // Merge keeps the leg's other fields and only sets discarded to false.
        nleg.put("discarded", false);
        // This write is not awaited; the timeslip read below starts at once, whatever the write's
        // outcome.
        db.collection("Events").document(pv_Event)
                .collection("Legs").document(String.format("%d",editInt(etLegNumber)))
                .set(nleg, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                    }
                });

        if(!pv_use_old_timeslip_collection) {
            Log.e( "rescore_1_leg", "Using new location");
            // Selects timeslips whose leg field equals the chosen leg; the number is compared as a
            // long against the stored value.
            db.collection("Events").document(pv_Event)
                .collection("Timeslips").whereEqualTo("leg", pv_LegNumber)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Each timeslip is rescored on its own; its leg, car, recorded intime
                            // and ta (running-time adjustment) are all rescore_leg_2 needs.
                            for (DocumentSnapshot document : task.getResult()) {
                                if (document.exists()) {
                                    Timeslip tslip = document.toObject(Timeslip.class);
                                    int leg = (int) tslip.getleg();
                                    int car = (int) tslip.getcar();
                                    long intime = tslip.getintime();
                                    long ta = tslip.getta();
                                    rescore_leg_2(leg, car, intime, ta);
                                }
                            }
                        } else {
                            tvMessage.setText("Timeslips read failed");
                            tvMessage.setTextColor(Color.RED);
                        }
                    }
                });
        }else{
            Log.e( "rescore_1_leg", "Using old location");
            // In the older layout every document under this leg's Cars subcollection is one car's
            // timeslip for the leg.
            db.collection("Events").document(pv_Event)                                  // old location
                    .collection("Legs").document(String.format("%d",pv_LegNumber))
                    .collection("Cars")
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            if (task.isSuccessful()) {
                                for (DocumentSnapshot document : task.getResult()) {
                                    Timeslip tslip = document.toObject(Timeslip.class);
                                    if (document.exists()) {
                                        int leg = (int) tslip.getleg();
                                        int car = (int) tslip.getcar();
                                        long intime = tslip.getintime();
                                        long ta = tslip.getta();
                                        rescore_leg_2(leg, car, intime, ta);

                                    }
                                }
                            } else {
                                tvMessage.setText("Timeslips read failed");
                                tvMessage.setTextColor(Color.RED);
                            }
                        }
                    });
        }
    } // end rescore_leg
    /**
     * Picks a result from the leg's control type: CZT, passed or flying-start, on-course,
     * off-course and timing-check legs get fixed results, and only the remaining timed types are
     * scored against a restart time.
     */
    void rescore_leg_2(int leg, int car, long intime, long ta){     // given time has been retrieved
        long outtime, ideal, delta;
        ideal = delta = outtime = 0;
        if (cp_control_types[leg] == CZT){  // don't rescore czt, set it to restart from current time
            // Restart in-time is the CZT time plus one minute per car number plus the precheck
            // offset; for example a 10:00:00 CZT, car 3 and offset 2 give 10:00:00 + 180000 +
            // 120000 ms = 10:05:00.
            new_intime = cp_cztimes[leg] + (car * 60000) + (pv_Precheck_offset * 60000);    // adjust for precheck time offset and car interval
            // ideal is still 0 here and fills both the score and due arguments, so the slip gets
            // score 0, delta 0, due 0 and caption Restart together with the new intime.
            update_CZT_timeslip(leg, car, ideal, outtime, delta, ideal, "Restart", new_intime);// make past czt
        }else{
            // Because PASSED equals FLYING_START, plain flying-start legs also land here and are
            // written as a zero-score Restart.
            if (cp_control_types[leg] == PASSED) {   // don't rescore passed, set it to restart
                update_score(leg, car, 0, 0, 0, 0, "Restart");
            } else {
                if (cp_control_types[leg] == FLYING_START_TRUNCATE || cp_control_types[leg] == FLYING_START_NEXT_MINUTE
                        || cp_control_types[leg] == FLYING_START_NEAREST_MINUTE) {   // don't rescore fs, set it to restart
                    update_score(leg, car, 0, 0, 0, 0, "Restart");
                } else {
                    if (cp_control_types[leg] == ON_COURSE) {   // don't rescore on_course, mark it on course
                        update_score(leg, car, 0, 0, 0, 0, "On Course");
                    } else {
                        if (cp_control_types[leg] == OFF_COURSE) {   // don't rescore off_course, give it the maximum score
                            // Off-course scores are in milliseconds: a cap of 300 seconds is
                            // written as 300000, which update_score stores as sc 300.
                            if (cp_max_scores[leg] == -1)
                                update_score(leg, car, pv_MaxScore * 1000, 0, 0, 0, "Off Course");  // but on limit
                            else
                                update_score(leg, car, cp_max_scores[leg] * 1000, 0, 0, 0, "Off Course");   // but include max score for this cp
                        }
                        else {//       // don't rescore timing checks
                            // Timing-check legs are written with score 0 and caption Time Chk.
                            if (cp_control_types[leg] == DO_NOT_SCORE) {
                                update_score(leg, car, 0, 0, 0, 0, "Time Chk");
                            } else{
                                // Only timed types reach here, TIMED_FROM_PREV_CP,
                                // TIMED_FROM_PREV_START and any code not matched above; they need
                                // the restart leg whose intime starts the timing.
                                int restart_leg;    // find restart point
                                // For example with leg 1 CZT, leg 2 TIMED_FROM_PREV_CP and leg 3
                                // being rescored: a TIMED_FROM_PREV_CP leg 3 stops at 2, while a
                                // TIMED_FROM_PREV_START leg 3 passes over 2 and stops at 1.
                                for (restart_leg = leg-1; restart_leg > 0; restart_leg --){

                                    // For a TIMED_FROM_PREV_CP leg the walk back stops at the
                                    // nearest earlier timed leg. For every other timed leg it
                                    // passes over timed legs and stops only at a CZT,
                                    // PASSED/flying start, truncate, next-minute or nearest-minute
                                    // control.
                                    if ( (cp_control_types[leg] == TIMED_FROM_PREV_CP) &&
                                            ( cp_control_types[restart_leg] == TIMED_FROM_PREV_CP
                                                    || cp_control_types[restart_leg] == TIMED_FROM_PREV_START ) )
                                        break;
                                    if (cp_control_types[restart_leg] == CZT
                                            || cp_control_types[restart_leg] == PASSED
                                            || cp_control_types[restart_leg] == FLYING_START_TRUNCATE
                                            || cp_control_types[restart_leg] == FLYING_START_NEXT_MINUTE
                                            || cp_control_types[restart_leg] == FLYING_START_NEAREST_MINUTE)
                                        break;
                                }
                                // The loop ends at 0 only when no earlier leg qualified; that
                                // timeslip is left unchanged and not counted.
                                if (restart_leg == 0){
                                    Log.e("RESCORE","No restart found");
                                    return;
                                }
                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                if(!pv_use_old_timeslip_collection) {
                                    Log.e( "rescore_leg_2", "Using new location");
                                    // Reads the same car's timeslip on the restart leg; if it is
                                    // missing or the read fails, nothing is written for this car
                                    // and no message is shown.
                                    db.collection("Events").document(pv_Event) // get restart intime
                                            .collection("Timeslips").document(String.format("%d-%d",restart_leg, car))
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) { // already started
                                                            Timeslip tslip = document.toObject(Timeslip.class);
                                                            long restart_intime = tslip.getintime();
                                                            rescore_leg_3(leg, car, intime, ta, restart_intime);
                                                        }
                                                    }

                                                }
                                            });
                                }else{
                                    Log.e( "rescore_leg_2", "Using old location");
                                    // Same lookup in the older per-leg Cars layout, keyed by the
                                    // car number alone.
                                    db.collection("Events").document(pv_Event)
                                            .collection("Legs").document(String.format("%d",restart_leg))
                                            .collection("Cars").document(String.format("%d",car))
                                            .get()
                                            .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                                @Override
                                                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                                                    if (task.isSuccessful()) {
                                                        DocumentSnapshot document = task.getResult();
                                                        if (document.exists()) { // already started
                                                            Timeslip tslip = document.toObject(Timeslip.class);
                                                            long restart_intime = tslip.getintime();
                                                            rescore_leg_3(leg, car, intime, ta, restart_intime);
                                                        }
                                                    }

                                                }
                                            });
                                }
                            }
                        } //end else ( cp_control_types[leg] == DO_NOT_SCORE )
                    }   //end if ( cp_control_types[leg] == ON_COURSE )
                } // end else ((cp_control_types[leg] == FLYING_START)
            } // end else (cp_control_types[leg] == PASSED)
        }   // end if ( cp_control_types[leg] == CZT)
    }   // end rescore_leg_2
    /**
     * Scores one timeslip in milliseconds against the time it was due: restart intime plus the
     * leg's ideal time plus the car's running-time adjustment.
     */
    private void rescore_leg_3(int leg, int car, long intime, long ta, long restart_intime){
        long ideal = 0;
        long delta = 0;
        String caption = "";
        long score = 0;
        // Both times are moved onto today's date so that only time of day is compared, even if
        // they were recorded on different dates.
        long tod_outrestart = makeTODtoday(restart_intime);
        long tod_outtime = makeTODtoday(intime);
        ideal = cp_idealtimes[leg];             // - get ideal time from checkpoint
        // For example a restart at 10:00:00, ideal 600000 ms and ta 0 give due 10:10:00.
        long due = tod_outrestart + ideal + ta; // - add running time adjustment
        // due evaluated

        // apply penalties if late or early
        if (tod_outtime > due) {         // late
                // Arriving at 10:10:25 against a 10:10:00 due time gives delta 25000 ms; with
                // pv_MaxScore 20 the score is capped at 20000, otherwise it is 25000.
                delta = tod_outtime - due;
                caption = "Late";
                if (pv_MaxScore != 0 && delta >= pv_MaxScore * 1000)
                    score = pv_MaxScore * 1000;
                else
                    score = delta;
        }
        if (tod_outtime < due) {           // early
            // Early arrivals are penalised by the same amount as late ones, so 10:09:35 also gives
            // 25000 ms.
            delta = due - tod_outtime;
                caption = "Early";
                if (pv_MaxScore != 0 && delta >= pv_MaxScore * 1000)
                    score = pv_MaxScore * 1000;
                else
                    score = delta;
        }

        if (tod_outtime == due){        // Zero
            // An exact match leaves delta and score at 0 with caption Zero.
            delta = due - tod_outtime;
            caption = "Zero";
            if (pv_MaxScore != 0 && delta >= pv_MaxScore * 1000)
                score = pv_MaxScore * 1000;
            else
                score = delta;
        }

        // The outtime argument receives the restart time of day, not the car's arrival time.
        update_score(leg, car, score, tod_outrestart, delta, due, caption);  // score in ms
    }
    /**
     * Writes a score given in milliseconds, plus the timing details, into the car's timeslip for
     * this leg, keeping all other fields by merge.
     */
    void update_score(int leg, int car, long score, long outtime, long delta, long due, String early_late){
        BigDecimal total = new BigDecimal(score);
        // Dividing by 1000.0 always terminates, so the unrounded divide cannot throw; the result
        // is then cut to one decimal without rounding up.
        BigDecimal factor = new BigDecimal(1000).setScale(1, BigDecimal.ROUND_DOWN);
        // For example 25437 ms becomes 25.437, cut to 25.4; sc below is 25 by integer division.
        BigDecimal fscore = total.divide(factor).setScale(1, BigDecimal.ROUND_DOWN);
        float fsecs = fscore.floatValue();

        Map<String, Object> nslip = new HashMap<>();
        nslip.put("sc", score/1000);
        // The same score is stored three ways: whole seconds (sc), float seconds (fsc) and a
        // one-decimal string (ssc).
        nslip.put("fsc", fsecs);
        nslip.put("ssc", fscore.toString());
        nslip.put("outtime", outtime);
        nslip.put("delta", delta);
        // The ideal time is always taken from the loaded checkpoint table, not from the arguments.
        nslip.put("ideal", cp_idealtimes[leg]);
        nslip.put("due", due);
        nslip.put("earlylate", early_late);     // Field name must (?) match field in dB
        nslip.put("earlyLate", early_late);     // both for compatibility with old version

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if(!pv_use_old_timeslip_collection){
            Log.e( "update_score", "Using new location");
            // New layout: document id is leg and car joined by a hyphen, for example "3-12" for
            // leg 3, car 12.
            db.collection("Events").document(pv_Event)
                .collection("Timeslips").document(String.format("%d-%d", leg, car)
                ).set(nslip, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Success callbacks run one per completed write, so the on-screen count
                        // grows as writes land.
                        count += 1;
                        tvMessage.setText(String.format(" %d timeslips reset", count));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                    }
                });
        }else{
            Log.e( "update_score", "Using old location");
            // Older layout: Legs/{leg}/Cars/{car}, with the same merged fields.
            db.collection("Events").document(pv_Event) // updating old location
                    .collection("Legs").document(String.format("%d", leg))
                    .collection("Cars").document(String.format("%d", car))
                    .set(nslip, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            count += 1;
                            tvMessage.setText(String.format(" %d timeslips reset", count));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }   // end update_score
    /**
     * Same write as update_score plus the new intime, used for CZT legs so the car restarts from
     * the computed time.
     */
    void update_CZT_timeslip(int leg, int car, long score, long outtime, long delta, long due, String early_late, long intime){
        BigDecimal total = new BigDecimal(score);
        BigDecimal factor = new BigDecimal(1000).setScale(1, BigDecimal.ROUND_DOWN);
        // Same one-decimal cut as update_score; CZT calls pass score 0, giving 0.0.
        BigDecimal fscore = total.divide(factor).setScale(1, BigDecimal.ROUND_DOWN);
        float fsecs = fscore.floatValue();

        Map<String, Object> nslip = new HashMap<>();
        nslip.put("sc", score/1000);
        nslip.put("fsc", fsecs);
        nslip.put("ssc", fscore.toString());
        nslip.put("outtime", outtime);
        nslip.put("delta", delta);
        nslip.put("ideal", cp_idealtimes[leg]);
        nslip.put("due", due);
        nslip.put("earlylate", early_late);     // Field name must (?) match field in dB
        nslip.put("earlyLate", early_late);     // both for compatibility with old version
        // Unlike update_score, this also replaces the recorded intime with the computed restart
        // time.
        nslip.put("intime", intime);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if(!pv_use_old_timeslip_collection) {
            Log.e( "update_CZT_timeslip", "Using new location");
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips").document(String.format("%d-%d", leg, car)
                    ).set(nslip, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            count += 1;
                            tvMessage.setText(String.format(" %d timeslips reset", count));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
            // Shown once for each CZT timeslip, straight after the write is issued and before it
            // completes.
            Toast.makeText(getApplicationContext(), "Leg rescored.", Toast.LENGTH_LONG).show();
        }else{
            Log.e( "update_CZT_timeslip", "Using old location");
            db.collection("Events").document(pv_Event) // updating old location
                    .collection("Legs").document(String.format("%d", leg))
                    .collection("Cars").document(String.format("%d", car))
                    .set(nslip, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            count += 1;
                            tvMessage.setText(String.format(" %d timeslips reset", count));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Toast.makeText(getApplicationContext(), "Update failed!", Toast.LENGTH_LONG).show();
                        }
                    });
            // Same toast for the older layout, likewise shown before the write completes.
            Toast.makeText(getApplicationContext(), "Leg rescored.", Toast.LENGTH_LONG).show();
        }
    }   // end update_CZT_timeslip

    @Override
    public void onPause(){
        // Saves the event id and checkpoint number so the next onResume of this or another screen
        // restores them.
        super.onPause();    //------------------------------------------ save current rally identity ------------------------------------------
        save_state();
    }
    @Override
    public void onResume(){
        super.onResume();    //------------------------------------------- restore rally parameters --------------------------------------------
        // Must run before load_locations, because both reads below are built from pv_Event.
        restore_state();    // restore globals
        load_locations();
    }

    /**
     * Starts two independent asynchronous reads with no ordering between them: the event settings
     * and every leg's checkpoint data.
     */
    public void load_locations(){      // Read event and checkpoints from cloud
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("Events").document(pv_Event)
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Event thisEvent = document.toObject(Event.class);
                                // The checkpoint count set here is the upper bound used by the leg
                                // range check.
                                pv_Ncp = thisEvent.getncp();
                                pv_MaxScore = thisEvent.getMax_score();
                                pv_Precheck_offset = thisEvent.getprecheck_offset();
                                // This flag decides which collection layout every later read and
                                // write uses.
                                pv_use_old_timeslip_collection = thisEvent.getuse_old_timeslip_collection();

                            }
                        }
                    }
                });

        db.collection("Events").document(pv_Event)  // read checkpoints
                .collection("Legs")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            // Each Legs document fills the table slots at its own leg number; legs
                            // with no document keep their earlier values, 0 after onCreate.
                            for (DocumentSnapshot document : task.getResult()) {
                                Checkpoint checkpoint = document.toObject(Checkpoint.class);
                                if (document.exists()) {
                                    int leg = (int) checkpoint.getleg();
                                    cp_control_types[leg] = checkpoint.getcontrol_type();
                                    cp_idealtimes[leg] = checkpoint.getideal();
                                    // CZT times are moved onto today's date here, so rescore_leg_2
                                    // can add car and offset minutes directly.
                                    cp_cztimes[leg] = makeTODtoday(checkpoint.gettod());
                                    cp_max_scores[leg] = checkpoint.getcp_max_score();
                                }
                            }
                        }
                    }
                });
    }   // end load_locations
    private void save_state(){
        // commit writes synchronously before onPause returns.
        SharedPreferences state_prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor state_editor = state_prefs.edit();
        state_editor.putString("pv_Event", pv_Event);
        state_editor.putInt("pv_CPNumber", pv_CPNumber);
        state_editor.commit();
    }
    private void restore_state(){
        SharedPreferences state_prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // "DefaultString" is the fallback when no event has ever been saved.
        pv_Event = state_prefs.getString("pv_Event", "DefaultString");
        pv_CPNumber = state_prefs.getInt("pv_CPNumber", 0);
        tvEvent.setText(pv_Event);
    }
    // -------------------------------------------------------------------------------
    public long makeTODtoday(long oldtime){     // set oldtime to today
        // Keeps the hour, minute, second and millisecond of oldtime in the default time zone but
        // takes today's date, so 09:15:30.250 on any day becomes 09:15:30.250 today.
        Calendar cal = Calendar.getInstance();  // today
        Calendar tod = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());   // Current date/time
        tod.setTimeInMillis(oldtime);
        cal.set(Calendar.HOUR_OF_DAY, tod.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, tod.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, tod.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, tod.get(Calendar.MILLISECOND));
        return cal.getTimeInMillis();
    }   // end makeTODtoday

    // -------------------------------------------------------------------------------
    public int editInt(EditText et){      //return integer from text box or zero if null or crash
        // Returns 0 for an empty field or text that is not a valid int, so callers treat 0 as "no
        // leg".
        if (et.getText().toString().length() == 0){
            return(0);}
        try{
            return Integer.parseInt(et.getText().toString());}
        catch (NumberFormatException ex){
            // Clears rejected input, so the user can see it was not accepted.
            et.setText("");
            return 0; }
    }   // end editInt
}

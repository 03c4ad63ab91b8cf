/*
 * Shows the stored timeslip for one checkpoint and one car of a rally event, read from Firestore,
 * and lets the user step through checkpoints and cars. On resume, the event, checkpoint and car
 * are restored from shared preferences, and the event document is read for its checkpoint count,
 * tenth-second flag and collection layout. After that, read_CP_types loads each checkpoint's
 * control type into cp_control_types and then calls read_database, which fetches the timeslip
 * document and fills the text views. The reads are chained in that order because read_database
 * depends on the collection flag and the control types set by the earlier asynchronous reads. The
 * current event, checkpoint and car are written back to preferences on pause.
 */
package com.bridelor.rallymaster;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Calendar;
import java.util.TimeZone;


/**
 * The activity keeps its selection in the pv_ fields and its display in the text views; every load
 * path clears the views first and lets read_database fill them when its asynchronous read returns.
 */
public class timeslip_b extends AppCompatActivity {

    private Button btGo;
    private Button btCancel;
    private Button btNextCar;
    private Button btPrevCar;
    private Button btNextLeg;
    private Button btPrevLeg;
    private TextView tvEvent;
    private TextView tvInTime;
    private TextView tvOutTime;
    private TextView tvDueTime;
    private TextView tvIdealTime;
    private TextView tvDiffTime;
    private TextView tvPenalty;
    private TextView tvCPType;
    private TextView tvTATime;
    private EditText etCPNumber;
    private EditText etCarNumber;


    /**
     * Document id of the event under the Events collection; it comes from preferences, with
     * "DefaultString" when nothing was saved.
     */
    private String pv_Event = new String();
    /**
     * Checkpoint (leg) number being shown; save_state unboxes it with putInt.
     */
    private Integer pv_CPNumber;
    private long pv_CarNumber;
    /**
     * Upper bound for the Next Leg button, taken from the event's checkpoint count, with 0
     * replaced by 20. It stays 0 until the event read returns, so during that window a positive
     * checkpoint number fails the pv_CPNumber < pv_Ncp test and Next Leg only re-reads.
     */
    private long pv_Ncp;
    /**
     * When true, the penalty shown is the float fsc with one decimal; otherwise it is the
     * whole-number sc.
     */
    private boolean pv_10Hz = false;
    /**
     * Chooses between the flat Timeslips collection and the nested Legs/Cars layout in
     * read_database; it is false until the event document has been read.
     */
    private boolean pv_use_old_timeslip_collection;

    private long w_intime;
    private long w_outtime;
    private long w_idealtime;
    private long w_difference;
    private long w_elapsed;
    private long w_penalty;

    /**
     * Control-type codes compared against cp_control_types in read_database; each code that
     * matches sets the label text and which timing fields stay visible.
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
    public int FLYING_START_NEAREST_MINUTE = 9;


    /**
     * Default-time-zone calendar used to render times of day (in, out, due) from epoch
     * milliseconds.
     */
    private Calendar Incal;
    /**
     * Calendar fixed to GMT so that a duration in milliseconds splits into hours, minutes and
     * seconds without any local offset.
     */
    private Calendar GMTcal;
    /**
     * Control type per leg, indexed by leg number. Java zero-fills it, so a leg whose type was
     * never loaded reads as DO_NOT_SCORE.
     */
    private int[] cp_control_types;

    /**
     * Name of the shared-preferences file that holds the pv_Event, pv_CPNumber and pv_CarNumber
     * keys.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    /**
     * Binds the views, builds the calendars and wires the buttons; no data is read here, because
     * loading starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timeslip_b);

        setTitle("Timeslips: ");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Incal = Calendar.getInstance();
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(timeZone);

        // Sized MAXCHECKPOINTS+1 so that a leg number equal to MAXCHECKPOINTS is a valid index.
        cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS+1];

        btGo = (Button) findViewById(R.id.idbtGo);
        btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btNextLeg = (Button) findViewById(R.id.idbtNextLeg);
        btNextLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btPrevLeg = (Button) findViewById(R.id.idbtPrevLeg);
        btPrevLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btNextCar = (Button) findViewById(R.id.idbtNextCar);
        btNextCar.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btPrevCar = (Button) findViewById(R.id.idbtPrevCar);
        btPrevCar.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvInTime = (TextView) findViewById(R.id.idtvInTime);
        tvOutTime = (TextView) findViewById(R.id.idtvOutTime);
        tvDueTime = (TextView) findViewById(R.id.idtvDueTime);
        tvIdealTime = (TextView) findViewById(R.id.idtvIdealTime);
        tvDiffTime = (TextView) findViewById(R.id.idtvDiffTime);
        tvPenalty = (TextView) findViewById(R.id.idtvPenalty);
        tvCPType = (TextView) findViewById(R.id.idtvCPType);
        tvTATime = (TextView) findViewById(R.id.idtvTATime);

        // Loading is driven by the leg and car buttons and follows the leg-type read, so Go stays
        // hidden. It is hidden again on each resume.
        btGo.setVisibility(View.GONE);

        etCPNumber = (EditText) findViewById(R.id.idetCPNumber);
        etCarNumber = (EditText) findViewById(R.id.idetCarNumber);
        // Takes both numbers exactly as typed, so a blank or unparsable field becomes 0 through
        // editInt before the read.
        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvInTime.setText("");
                tvOutTime.setText("");
                tvTATime.setText("");
                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                tvPenalty.setText("");
                tvCPType.setText("");
                pv_CPNumber = editInt(etCPNumber);
                pv_CarNumber = editInt(etCarNumber);
                read_database();
            }
        });

        btNextLeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parses the checkpoint field first, so a typed value is the base for stepping.
                // For example, with pv_Ncp at 20, a field of 19 becomes 20, while a field of 20
                // stays 20; either way the timeslip is re-read.
                tvInTime.setText("");
                tvInTime.setText("");
                tvOutTime.setText("");
                tvTATime.setText("");
                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                tvPenalty.setText("");
                tvCPType.setText("");
                pv_CPNumber = editInt(etCPNumber);
                if (pv_CPNumber < pv_Ncp) {
                    pv_CPNumber++;
                    etCPNumber.setText(String.format("%d", pv_CPNumber));
                }
                read_database();
            }
        });

        btPrevLeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvInTime.setText("");
                tvOutTime.setText("");
                tvTATime.setText("");
                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                tvPenalty.setText("");
                tvCPType.setText("");
                // The lower bound is checked against the checkpoint number in the field.
                pv_CPNumber = editInt(etCPNumber);
                // At checkpoint 1 or below, the number is left unchanged but read_database still
                // runs, so the same timeslip is reloaded.
                if (pv_CPNumber > 1) {
                    pv_CPNumber--;
                    etCPNumber.setText(String.format("%d", pv_CPNumber));
                }
                read_database();
            }
        });

        btNextCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvInTime.setText("");
                tvOutTime.setText("");
                tvTATime.setText("");
                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                tvPenalty.setText("");
                tvCPType.setText("");
                // The guard tests pv_CarNumber as last stored, before the field is parsed; the new
                // number is the field's value plus one (a field of 7 gives car 8). There is no
                // upper bound, and when the guard fails nothing is re-read.
                if (pv_CarNumber >= 0) {
                    pv_CarNumber = editInt(etCarNumber);
                    pv_CarNumber++;
                    etCarNumber.setText(String.format("%d", pv_CarNumber));
                    read_database();
                }
            }
        });

        btPrevCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvInTime.setText("");
                tvOutTime.setText("");
                tvTATime.setText("");
                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                tvPenalty.setText("");
                tvCPType.setText("");
                // The guard uses the previously stored pv_CarNumber, not the field, so with a
                // stored value of 1 the number is left as is even if the field holds a larger
                // number. The re-read below happens in both cases.
                if (pv_CarNumber > 1) {
                    pv_CarNumber = editInt(etCarNumber);
                    pv_CarNumber--;
                    etCarNumber.setText(String.format("%d", pv_CarNumber));
                }
                read_database();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the activity; onPause then saves the current selection.
                finish();
            }
        });

    }

    /**
     * Saving here means the next onResume, including after a restart of the app, returns to the
     * same event, checkpoint and car.
     */
    @Override
    public void onPause() {
        super.onPause();
        save_state();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the event and the numbers before anything is read, because the Firestore paths
        // below are built from pv_Event.
        restore_state();
        btGo.setVisibility(View.GONE);
        // Read the event
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("Events").document(pv_Event);
        // The read is asynchronous; the field resets after this call run at once, before the
        // callback fills anything.
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // If the event document is missing, the flags and the checkpoint count keep
                    // their earlier values, and read_CP_types is still called.
                    if (document.exists()) {
                        Event w_Event = document.toObject(Event.class);
                        pv_10Hz = w_Event.getten_hertz();
                        pv_Ncp = w_Event.getncp();
                        pv_use_old_timeslip_collection = w_Event.getuse_old_timeslip_collection();
                        if (pv_Ncp == 0) pv_Ncp = 20;

                    }
                    // Starts the chain of types followed by timeslip; if the event read itself
                    // fails, nothing further is loaded and the views stay blank.
                    read_CP_types();
                }
            }
        });

        tvInTime.setText("");
        // Re-parses the field that restore_state just filled, so pv_CPNumber and the displayed
        // text agree.
        pv_CPNumber = editInt(etCPNumber);
        etCPNumber.setText(String.format("%d", pv_CPNumber));
        etCarNumber.setText(String.format("%d", pv_CarNumber));
        tvInTime.setText("");
        tvOutTime.setText("");
        tvTATime.setText("");
        tvDueTime.setText("");
        tvIdealTime.setText("");
        tvDiffTime.setText("");
        tvPenalty.setText("");
        tvCPType.setText("");
    }

    /**
     * Writes the selection with commit, which writes synchronously before onPause returns.
     */
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.commit();
    }

    /**
     * Loads the saved selection into the fields and views; defaults are the event "DefaultString",
     * checkpoint 1 and car 1.
     */
    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event = settings.getString("pv_Event", "DefaultString");
        pv_CPNumber = settings.getInt("pv_CPNumber", 1);
        pv_CarNumber = settings.getLong("pv_CarNumber", 1);

        tvEvent.setText(pv_Event);
        etCPNumber.setText(String.format("%d", pv_CPNumber));
        etCarNumber.setText(String.format("%d", pv_CarNumber));

    } // restore_state

    /**
     * Fetches the timeslip for pv_CPNumber and pv_CarNumber and fills the views in the success
     * callback. No failure listener is attached, so a failed read leaves the fields as the caller
     * cleared them. The path depends on pv_use_old_timeslip_collection: checkpoint 3 and car 12
     * give the document id "3-12" in Timeslips, or Legs/3/Cars/12 in the nested layout.
     */
    private void read_database() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        if (!pv_use_old_timeslip_collection) {
            Log.e("read_database","Using new location");
            // Read the Leg/Car
            DocumentReference docRef = db.collection("Events")
                .document(pv_Event)
                .collection("Timeslips")
                .document(String.format("%d-%d",pv_CPNumber,pv_CarNumber));
            docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    // toObject runs before the exists check; the timeslip is only used inside the
                    // check, because a missing document yields no object.
                    Timeslip w_Timeslip = documentSnapshot.toObject(Timeslip.class);
                    if (documentSnapshot.exists()) {

                        // The control type is looked up by the leg stored in the timeslip, not by
                        // pv_CPNumber, so that leg must lie within 0..MAXCHECKPOINTS to index the
                        // array. The tests have no else, so a code that matches none leaves the
                        // label empty and the visibility as the previous read set it, since
                        // clearing the text never resets visibility.
                        if (cp_control_types[(int) w_Timeslip.getleg()] == DO_NOT_SCORE) {
                            tvCPType.setText("Time Check");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == TIMED_FROM_PREV_CP) {
                            tvCPType.setText("Timed from previous checkpoint");
                            set_visible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == TIMED_FROM_PREV_START) {
                            tvCPType.setText("Timed from previous restart");
                            set_visible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == CZT) {
                            tvCPType.setText("CZT Restart");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START) {
                            tvCPType.setText("Flying Restart");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START_TRUNCATE) {
                            tvCPType.setText("Flying Restart, Truncate");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START_NEXT_MINUTE) {
                            tvCPType.setText("Flying Restart Next Minute");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START_NEAREST_MINUTE) {
                            tvCPType.setText("Flying Restart Nearest Minute");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == ON_COURSE) {
                            tvCPType.setText("On Course");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == OFF_COURSE) {
                            tvCPType.setText("Off Course");
                            set_invisible();
                        }

                        // In, out and due are times of day in the local zone; ideal, difference
                        // and TA below are durations rendered in GMT.
                        tvInTime.setText(formatTODhhmmsst(w_Timeslip.getintime()));
                        tvOutTime.setText(formatTODhhmmsst(w_Timeslip.getouttime()));
                        tvDueTime.setText(formatTODhhmmsst(w_Timeslip.getdue()));
                        tvIdealTime.setText(formatElapsedhhmmsst(w_Timeslip.getideal()));
                        tvDiffTime.setText(formatElapsedhhmmsst(w_Timeslip.getdelta()));
                        // The earlyLate2 text is preferred; earlylate is used only when earlyLate2
                        // is null.
                        String w_EarlyLate = w_Timeslip.getearlyLate2();
                        if (w_EarlyLate == null) {
                            w_EarlyLate = w_Timeslip.getearlylate();
                        }

                        // Example: with tenth-second timing, an fsc of 2.5 prints as "  2.5"
                        // followed by a space and the early/late text; otherwise an sc of 3 prints
                        // as "3" and the same text.
                        if (pv_10Hz) {
                            float w_penalty_float = w_Timeslip.getfsc();
                            tvPenalty.setText(String.format("%5.1f %s", w_penalty_float, w_EarlyLate));
                        } else {
                            long w_penalty = w_Timeslip.getsc();
                            tvPenalty.setText(String.format("%d %s", w_penalty, w_EarlyLate));
                        }
                        tvTATime.setText(formatElapsedhhmmsst(w_Timeslip.getta()));
                    }
                }
            });
        } else {
            // Nested layout: one document per car under its leg; the display logic below matches
            // the branch above line for line.
            Log.e("read_database","Using former location");
            // Read the Leg/Car
            DocumentReference docRef = db.collection("Events")
                    .document(pv_Event)
                    .collection("Legs")
                    .document(String.format("%d",pv_CPNumber))
                    .collection("Cars")
                    .document(String.format("%d",pv_CarNumber));
            docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    Timeslip w_Timeslip = documentSnapshot.toObject(Timeslip.class);
                    if (documentSnapshot.exists()) {

                        if (cp_control_types[(int) w_Timeslip.getleg()] == DO_NOT_SCORE) {
                            tvCPType.setText("Time Check");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == TIMED_FROM_PREV_CP) {
                            tvCPType.setText("Timed from previous checkpoint");
                            set_visible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == TIMED_FROM_PREV_START) {
                            tvCPType.setText("Timed from previous restart");
                            set_visible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == CZT) {
                            tvCPType.setText("CZT Restart");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START) {
                            tvCPType.setText("Flying Restart");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START_TRUNCATE) {
                            tvCPType.setText("Flying Restart, Truncate");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START_NEXT_MINUTE) {
                            tvCPType.setText("Flying Restart Next Minute");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == FLYING_START_NEAREST_MINUTE) {
                            tvCPType.setText("Flying Restart Nearest Minute");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == ON_COURSE) {
                            tvCPType.setText("On Course");
                            set_invisible();
                        }
                        if (cp_control_types[(int) w_Timeslip.getleg()] == OFF_COURSE) {
                            tvCPType.setText("Off Course");
                            set_invisible();
                        }

                        tvInTime.setText(formatTODhhmmsst(w_Timeslip.getintime()));
                        tvOutTime.setText(formatTODhhmmsst(w_Timeslip.getouttime()));
                        tvDueTime.setText(formatTODhhmmsst(w_Timeslip.getdue()));
                        tvIdealTime.setText(formatElapsedhhmmsst(w_Timeslip.getideal()));
                        tvDiffTime.setText(formatElapsedhhmmsst(w_Timeslip.getdelta()));
                        String w_EarlyLate = w_Timeslip.getearlyLate2();
                        if (w_EarlyLate == null) {
                            w_EarlyLate = w_Timeslip.getearlylate();
                        }

                        if (pv_10Hz) {
                            float w_penalty_float = w_Timeslip.getfsc();
                            tvPenalty.setText(String.format("%5.1f %s", w_penalty_float, w_EarlyLate));
                        } else {
                            long w_penalty = w_Timeslip.getsc();
                            tvPenalty.setText(String.format("%d %s", w_penalty, w_EarlyLate));
                        }
                        tvTATime.setText(formatElapsedhhmmsst(w_Timeslip.getta()));
                    }
                }
            });
        }
    }

    /**
     * Reads only the nested Legs/Cars layout, whatever the collection flag says, and fills the
     * views the same way as read_database.
     */
    private void read_database_old() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Read the Leg/Car
        DocumentReference docRef = db.collection("Events")
                .document(pv_Event)
                .collection("Legs")
                .document(String.format("%d",pv_CPNumber))
                .collection("Cars")
                .document(String.format("%d",pv_CarNumber));
        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                Timeslip w_Timeslip = documentSnapshot.toObject(Timeslip.class);
                if (documentSnapshot.exists()) {

                if (cp_control_types[(int)w_Timeslip.getleg()] == DO_NOT_SCORE) {
                    tvCPType.setText("Time Check");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == TIMED_FROM_PREV_CP) {
                    tvCPType.setText("Timed from previous checkpoint");
                    set_visible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == TIMED_FROM_PREV_START) {
                    tvCPType.setText("Timed from previous restart");
                    set_visible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == CZT) {
                    tvCPType.setText("CZT Restart");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == FLYING_START) {
                    tvCPType.setText("Flying Restart");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == FLYING_START_TRUNCATE) {
                    tvCPType.setText("Flying Restart, Truncate");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == FLYING_START_NEXT_MINUTE) {
                    tvCPType.setText("Flying Restart Next Minute");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == FLYING_START_NEAREST_MINUTE) {
                    tvCPType.setText("Flying Restart Nearest Minute");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == ON_COURSE) {
                    tvCPType.setText("On Course");
                    set_invisible();
                }
                if (cp_control_types[(int)w_Timeslip.getleg()] == OFF_COURSE) {
                    tvCPType.setText("Off Course");
                    set_invisible();
                }

                    tvInTime.setText(formatTODhhmmsst(w_Timeslip.getintime()));
                    tvOutTime.setText(formatTODhhmmsst(w_Timeslip.getouttime()));
                    tvDueTime.setText(formatTODhhmmsst(w_Timeslip.getdue()));
                    tvIdealTime.setText(formatElapsedhhmmsst(w_Timeslip.getideal()));
                    tvDiffTime.setText(formatElapsedhhmmsst(w_Timeslip.getdelta()));
                    String w_EarlyLate = w_Timeslip.getearlyLate2();
                    if (w_EarlyLate == null) {
                        w_EarlyLate = w_Timeslip.getearlylate();
                    }

                    if (pv_10Hz) {
                        float w_penalty_float = w_Timeslip.getfsc();
                        tvPenalty.setText(String.format("%5.1f %s", w_penalty_float, w_EarlyLate));
                    } else {
                        long w_penalty = w_Timeslip.getsc();
                        tvPenalty.setText(String.format("%d %s", w_penalty, w_EarlyLate));
                    }
                    tvTATime.setText(formatElapsedhhmmsst(w_Timeslip.getta()));
                }
            }
        });

    }

    /**
     * Shows all seven timing views, including in time and penalty, which set_invisible leaves
     * alone.
     */
    private void set_visible() {
        tvInTime.setVisibility(View.VISIBLE);
        tvOutTime.setVisibility(View.VISIBLE);
        tvTATime.setVisibility(View.VISIBLE);
        tvDueTime.setVisibility(View.VISIBLE);
        tvIdealTime.setVisibility(View.VISIBLE);
        tvDiffTime.setVisibility(View.VISIBLE);
        tvPenalty.setVisibility(View.VISIBLE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the layout keeps its spacing; the in time and the
     * penalty stay shown for checkpoints whose type is not timed.
     */
    private void set_invisible() {
        tvOutTime.setVisibility(View.INVISIBLE);
        tvTATime.setVisibility(View.INVISIBLE);
        tvDueTime.setVisibility(View.INVISIBLE);
        tvIdealTime.setVisibility(View.INVISIBLE);
        tvDiffTime.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads every document in the event's Legs collection to fill cp_control_types, then always
     * chains to read_database, so the timeslip is drawn only after the type table has been
     * updated.
     */
    private void read_CP_types() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference leg_collectionref;
        leg_collectionref = db.collection("Events").document(pv_Event).collection("Legs");
            leg_collectionref.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        int w_cpnumber;

                        // Each checkpoint's control type is stored at the index of its leg number,
                        // so a leg outside 0..MAXCHECKPOINTS is skipped. Entries are only ever
                        // overwritten, so a leg missing from this collection keeps whatever value
                        // it already held, which starts as 0.
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Checkpoint w_Checkpoint = document.toObject(Checkpoint.class);
                            if (document.exists()) {
                                w_cpnumber = (int) w_Checkpoint.getleg();
                                if (w_cpnumber < 0 || w_cpnumber > rallymaster_constants.MAXCHECKPOINTS) continue;
                                cp_control_types[w_cpnumber] = w_Checkpoint.getcontrol_type();
                            }
                        }
                    }
                    // Show the timeslip once the checkpoint types have loaded, whether or not the
                    // query succeeded.
                    read_database();
                }
            });

    }

    /**
     * Returns the field as an int, with 0 when it is empty. Text that does not parse, such as
     * "12a", a value beyond int range, or text with spaces, clears the field and also yields 0. A
     * leading minus parses, so "-3" returns -3.
     */
    public int editInt(EditText editText) {
        int i = 0;
        if (editText.getText().toString().length() != 0) {
            try {
                i = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException nfe) {
                editText.setText("");
            }
        }
        return i;
    }

    /**
     * Treats t as a duration from zero in GMT. For example, 5025300 ms gives " 01:23:45.300 ".
     * Only HOUR_OF_DAY is read, so 25 hours shows as 01:00:00.000, and a negative value wraps back
     * from midnight, so -1500 ms shows as 23:59:58.500. The result has a leading and a trailing
     * space and three-digit milliseconds.
     */
    public String formatElapsedhhmmsst(long t) {
        GMTcal.setTimeInMillis(t);
        int hour24hrs = GMTcal.get(Calendar.HOUR_OF_DAY);
        int minutes = GMTcal.get(Calendar.MINUTE);
        int sec =  GMTcal.get(Calendar.SECOND);
        int millis = GMTcal.get(Calendar.MILLISECOND);
        int tenths = ((sec * 1000) + millis)/600;
        return String.format(" %02d:%02d:%02d.%03d ", hour24hrs, minutes, sec, millis);
    }

    /**
     * Renders epoch milliseconds as a clock time in the device's time zone through Incal, in the
     * same padded hh:mm:ss.mmm form as formatElapsedhhmmsst.
     */
    public String formatTODhhmmsst(long t) {
        Incal.setTimeInMillis(t);
        int hour24hrs = Incal.get(Calendar.HOUR_OF_DAY);
        int minutes = Incal.get(Calendar.MINUTE);
        int sec =  Incal.get(Calendar.SECOND);
        int millis = Incal.get(Calendar.MILLISECOND);
        int tenths = ((sec*1000) + millis)/600;
        return String.format(" %02d:%02d:%02d.%03d ", hour24hrs, minutes, sec, millis);
    }
}

/*
 * Shows one rally timeslip, keyed by leg (checkpoint) and car number, lets the user edit its times
 * and penalty, rescores it on the device and merges it back into Cloud Firestore. On resume the
 * saved event, leg and car come back from SharedPreferences. The event document then sets the 10
 * Hz flag, leg count, maximum score and timeslip layout, read_CP_types fills the per-leg control
 * types and ideal times, and only after that does read_database load the slip. Rescore rebuilds
 * the in, out and TA times from the boxes, derives the due time, difference and penalty from the
 * leg's control type, and shows Save; Save reads the penalty box back and writes every value.
 * Shared Calendar fields and the intime, outtime, duetime, difftime and tatime members carry state
 * between these steps.
 */
package com.bridelor.rallymaster;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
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
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Activity whose fields hold both the view references and the working values of the slip being
 * edited. Its work runs on the main thread, through click handlers and Firestore listeners that
 * have no executor.
 */
public class edit_timeslip_b extends AppCompatActivity {

    /**
     * When true, the penalty box shows the fractional score with one decimal; otherwise it shows
     * the whole-second score. It is set from the event document in onResume.
     */
    private boolean pv_10Hz = false;
    /**
     * Chooses the timeslip layout. False uses Events/{event}/Timeslips/{leg-car} and true uses
     * Events/{event}/Legs/{leg}/Cars/{car}. Reads and writes both branch on it, so it must be
     * loaded before either runs.
     */
    private boolean pv_use_old_timeslip_collection;

    /**
     * Control type codes, compared with the values that read_CP_types copies from each leg
     * document into cp_control_types. Leg slots that were never filled stay 0, so they match
     * DO_NOT_SCORE.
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

    private EditText etCPNumber;
    private EditText etCarNumber;
    private EditText etInTime_hh;
    private EditText etInTime_mm;
    private EditText etInTime_ss;
    private EditText etInTime_ttt;
    private EditText etOutTime_hh;
    private EditText etOutTime_mm;
    private EditText etOutTime_ss;
    private EditText etOutTime_ttt;
    private EditText etTaTime_hh;
    private EditText etTaTime_mm;
    private EditText etTaTime_ss;
    private EditText etTaTime_ttt;
    private EditText etPenalty;

    private Button btGo;
    private Button btSave;
    private Button btCancel;
    private Button btNextLeg;
    private Button btPrevLeg;
    private Button btNextCar;
    private Button btPrevCar;
    private Button btInPlus1;
    private Button btInMinus1;
    private Button btOutPlus1;
    private Button btOutMinus1;
    private Button btOutToday;

    private Button btRescore;

    private TextView tvEvent;
    private TextView tvMessage;

    private TextView tvOutDate;
    private TextView tvInDate;
    private TextView tvInTime_p1;
    private TextView tvInTime_p2;
    private TextView tvInTime_p3;
    private TextView tvOutTime_p1;
    private TextView tvOutTime_p2;
    private TextView tvOutTime_p3;
    private TextView tvTATime_p1;
    private TextView tvTATime_p2;
    private TextView tvTATime_p3;

    private TextView tvDueTime;
    private TextView tvIdealTime;
    private TextView tvDiffTime;
    private TextView tvEarlyLate;

    private TextView tvCPType;

    /**
     * Current leg and car. They key every read and write and are kept by save_state and
     * restore_state. pv_CPNumber also indexes cp_control_types and cp_ideal_times, so it must stay
     * within 0..MAXCHECKPOINTS or those lookups throw ArrayIndexOutOfBoundsException.
     */
    private Integer pv_CPNumber;
    private long   pv_CarNumber;
    /**
     * Result label set by rescore and passed on by update_database. read_database does not set it,
     * so it holds the label from the last rescore.
     */
    public  String earlyLate = "";
    private long w_elapsed;
    private long w_difference;
    private long w_idealtime;
    private long w_outtime;
    private long w_intime;
    private long w_penalty;

    /**
     * Working values of the slip, all in ms. score and difftime are durations; duetime, intime and
     * outtime are epoch instants; tatime is a duration built in GMT, so it holds hours, minutes,
     * seconds and ms with no date part.
     */
    public  long score;
    public  long duetime;
    public  long idealtime;
    public  long difftime;
    /**
     * Starts at the instant the activity is created. Until a slip sets it, rescore places a typed
     * in time on that day's date; outtime below starts the same way.
     */
    public  long intime = System.currentTimeMillis();
    public  long tatime;
    public  long outtime = System.currentTimeMillis();
    /**
     * Maximum penalty in seconds. rescore caps score at pv_MaxScore*1000 ms and gives an
     * off-course leg exactly that value. pv_Ncp below is the leg count that the leg buttons clamp
     * to.
     */
    private long pv_MaxScore;
    private long pv_Ncp;


    /**
     * Incal formats local times of day and GMTcal builds and formats durations. TODcal1 and
     * TODcal2 are scratch calendars. Each helper overwrites the calendar it uses, so a caller must
     * read its value out before it calls the next helper.
     */
    private Calendar Incal;
    private Calendar GMTcal;
    private Calendar TODcal1;
    private Calendar TODcal2;

    /**
     * SharedPreferences file that holds the current event, leg and car between pauses.
     */
    public  final String PREFS_NAME = "BridelorPreferences";
    private String pv_Event = new String();

    /**
     * Per-leg ideal time in ms and per-leg control type, both indexed directly by leg number.
     * onCreate sizes them MAXCHECKPOINTS+1, so leg MAXCHECKPOINTS is itself a valid index.
     */
    private long [] cp_ideal_times;
    private int [] cp_control_types;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_timeslip_b);
        this.setTitle("Edit Timeslips: ");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Incal keeps the device zone for times of day. GMTcal is switched to GMT so that a
        // duration such as 150500 ms reads back as 00:02:30.500 with no zone offset added.
        Incal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(tz);
        TODcal1 = Calendar.getInstance();
        TODcal2 = Calendar.getInstance();

        // Allocated before any Firestore read starts, so read_CP_types and read_database can index
        // them at once. Every slot starts at 0.
        cp_control_types = new int [rallymaster_constants.MAXCHECKPOINTS+1];
        cp_ideal_times = new long [rallymaster_constants.MAXCHECKPOINTS+1];

        btGo = findViewById(R.id.idbtGo);
        // Each button background is tinted by multiplying it with a translucent colour: green for
        // Go and Save, red for Cancel and blue for the rest.
        btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btNextLeg = findViewById(R.id.idbtNextLeg);
        btNextLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btPrevLeg = findViewById(R.id.idbtPrevLeg);
        btPrevLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btNextCar = findViewById(R.id.idbtNextCar);
        btNextCar.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btPrevCar = findViewById(R.id.idbtPrevCar);
        btPrevCar.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btSave = findViewById(R.id.idbtSave);
        btSave.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btRescore = findViewById(R.id.idbtRescore);
        btRescore.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btOutPlus1 = findViewById(R.id.idbtOutPlus1);
        btOutPlus1.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btOutMinus1 = findViewById(R.id.idbtOutMinus1);
        btOutMinus1.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btOutToday = findViewById(R.id.idbtOutToday);
        btOutToday.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btInPlus1 = findViewById(R.id.idbtInPlus1);
        btInPlus1.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btInMinus1 = findViewById(R.id.idbtInMinus1);
        btInMinus1.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        tvEvent = findViewById(R.id.idtvEvent);
        tvInTime_p1 = findViewById(R.id.idtvInTime_p1);
        tvInTime_p2 = findViewById(R.id.idtvInTime_p2);
        tvInTime_p3 = findViewById(R.id.idtvInTime_p3);
        etInTime_hh = findViewById(R.id.idetInTime_hh);
        etInTime_mm = findViewById(R.id.idetInTime_mm);
        etInTime_ss = findViewById(R.id.idetInTime_ss);
        etInTime_ttt = findViewById(R.id.idetInTime_ttt);

        tvOutTime_p1 = findViewById(R.id.idtvOutTime_p1);
        tvOutTime_p2 = findViewById(R.id.idtvOutTime_p2);
        tvOutTime_p3 = findViewById(R.id.idtvOutTime_p3);
        etOutTime_hh = findViewById(R.id.idetOutTime_hh);
        etOutTime_mm = findViewById(R.id.idetOutTime_mm);
        etOutTime_ss = findViewById(R.id.idetOutTime_ss);
        etOutTime_ttt = findViewById(R.id.idetOutTime_ttt);

        tvDueTime = findViewById(R.id.idtvDueTime);
        tvIdealTime = findViewById(R.id.idtvIdealTime);
        tvDiffTime = findViewById(R.id.idtvDiffTime);
        tvEarlyLate = findViewById(R.id.idtvEarlyLate);
        tvCPType = findViewById(R.id.idtvCPType);
        tvMessage = findViewById(R.id.idtvMessage);

        tvTATime_p1 = findViewById(R.id.idtvTATime_p1);
        tvTATime_p2 = findViewById(R.id.idtvTATime_p2);
        tvTATime_p3 = findViewById(R.id.idtvTATime_p3);
        tvOutDate = findViewById(R.id.idtvOutDate);
        tvInDate = findViewById(R.id.idtvInDate);
        etTaTime_hh = findViewById(R.id.idetTATime_hh);
        etTaTime_mm = findViewById(R.id.idetTATime_mm);
        etTaTime_ss = findViewById(R.id.idetTATime_ss);
        etTaTime_ttt = findViewById(R.id.idetTATime_ttt);
        etPenalty = findViewById(R.id.idetPenalty);

        // Go is hidden here and hidden again in onResume.
        btGo.setVisibility(View.GONE);

        etCPNumber = findViewById(R.id.idetCPNumber);
        etCarNumber = findViewById(R.id.idetCarNumber);

        // Hides Save and clears every box so that an old slip does not show while the read is
        // pending. It then takes leg and car from the boxes and reloads; a blank or unparseable
        // box gives 0.
        btGo.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                btSave.setVisibility(View.INVISIBLE);

                etInTime_hh.setText("");
                etInTime_mm.setText("");
                etInTime_ss.setText("");
                etInTime_ttt.setText("");

                etOutTime_hh.setText("");
                etOutTime_mm.setText("");
                etOutTime_ss.setText("");
                etOutTime_ttt.setText("");

                etTaTime_hh.setText("");
                etTaTime_mm.setText("");
                etTaTime_ss.setText("");
                etTaTime_ttt.setText("");

                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                etPenalty.setText("");
                tvEarlyLate.setText("");
                tvCPType.setText("");

                // editInt clears a box it cannot parse, so a bad entry is both read as 0 and
                // erased from the screen.
                pv_CPNumber = editInt(etCPNumber);
                pv_CarNumber = editInt(etCarNumber);

                read_database();
            }});

        // Same clearing as Go, plus both date labels. It then steps the leg up by one and reloads.
        btNextLeg.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                btSave.setVisibility(View.INVISIBLE);

                etInTime_hh.setText("");
                etInTime_mm.setText("");
                etInTime_ss.setText("");
                etInTime_ttt.setText("");

                etOutTime_hh.setText("");
                etOutTime_mm.setText("");
                etOutTime_ss.setText("");
                etOutTime_ttt.setText("");

                etTaTime_hh.setText("");
                etTaTime_mm.setText("");
                etTaTime_ss.setText("");
                etTaTime_ttt.setText("");

                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                etPenalty.setText("");
                tvEarlyLate.setText("");
                tvCPType.setText("");

                tvOutDate.setText("");
                tvInDate.setText("");

                // The leg number cannot go past pv_Ncp, even when a higher one is typed. At the
                // limit the same leg is read again.
                pv_CPNumber = Math.min(editInt(etCPNumber), (int) pv_Ncp);
                // Example with pv_Ncp 20: a typed 5 becomes 6. A typed 20 and a typed 25 both
                // clamp to 20 and stay there, so leg 20 is reloaded.
                if(pv_CPNumber < pv_Ncp) {
                    pv_CPNumber++;
                }
                // The box is rewritten so that it shows the leg actually read.
                etCPNumber.setText(String.format("%d", pv_CPNumber));

                read_database();
            }});

        btPrevLeg.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                btSave.setVisibility(View.INVISIBLE);

                etInTime_hh.setText("");
                etInTime_mm.setText("");
                etInTime_ss.setText("");
                etInTime_ttt.setText("");

                etOutTime_hh.setText("");
                etOutTime_mm.setText("");
                etOutTime_ss.setText("");
                etOutTime_ttt.setText("");

                etTaTime_hh.setText("");
                etTaTime_mm.setText("");
                etTaTime_ss.setText("");
                etTaTime_ttt.setText("");

                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                etPenalty.setText("");
                tvEarlyLate.setText("");
                tvCPType.setText("");

                tvOutDate.setText("");
                tvInDate.setText("");

                // The leg number is taken from the CP field and steps down, to leg 1 at the lowest
                // and to pv_Ncp at the highest.
                pv_CPNumber = Math.min(editInt(etCPNumber), (int) pv_Ncp + 1);
                // Clamping to pv_Ncp+1 lets an out-of-range entry land on the last leg: with
                // pv_Ncp 20, a typed 25 becomes 21 and then 20. A typed 0 is not raised, so leg 0
                // is read.
                if(pv_CPNumber > 1) {
                    pv_CPNumber--;
                }
                etCPNumber.setText(String.format("%d", pv_CPNumber));

                read_database();
            }});

        // Steps the car up by one from the car box, with no upper limit, and reloads. A blank box
        // gives 0, so the car becomes 1.
        btNextCar.setOnClickListener(new View.OnClickListener() { // Inner class 'listener'
            @Override
            public void onClick(View v) {
                btSave.setVisibility(View.INVISIBLE);

                etInTime_hh.setText("");
                etInTime_mm.setText("");
                etInTime_ss.setText("");
                etInTime_ttt.setText("");

                etOutTime_hh.setText("");
                etOutTime_mm.setText("");
                etOutTime_ss.setText("");
                etOutTime_ttt.setText("");

                etTaTime_hh.setText("");
                etTaTime_mm.setText("");
                etTaTime_ss.setText("");
                etTaTime_ttt.setText("");

                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                etPenalty.setText("");
                tvEarlyLate.setText("");
                tvCPType.setText("");

                tvOutDate.setText("");
                tvInDate.setText("");

                // The test is on the car number held from the last read or restore, not on the
                // box. While that number is negative, nothing changes and nothing is read.
                if(pv_CarNumber >= 0) {
                    pv_CarNumber = editInt(etCarNumber);
                    pv_CarNumber++;
                    etCarNumber.setText(String.format("%d", pv_CarNumber));
                    read_database();
                }
            }});

        btPrevCar.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                btSave.setVisibility(View.INVISIBLE);

                etInTime_hh.setText("");
                etInTime_mm.setText("");
                etInTime_ss.setText("");
                etInTime_ttt.setText("");

                etOutTime_hh.setText("");
                etOutTime_mm.setText("");
                etOutTime_ss.setText("");
                etOutTime_ttt.setText("");

                etTaTime_hh.setText("");
                etTaTime_mm.setText("");
                etTaTime_ss.setText("");
                etTaTime_ttt.setText("");

                tvDueTime.setText("");
                tvIdealTime.setText("");
                tvDiffTime.setText("");
                etPenalty.setText("");
                tvEarlyLate.setText("");
                tvCPType.setText("");

                tvOutDate.setText("");
                tvInDate.setText("");

                // Only when the held car number is above 1 is the box value taken and reduced; for
                // example, held 5 and box 5 give 4. Otherwise pv_CarNumber and the box keep their
                // values and the same car is read again.
                if(pv_CarNumber > 1) {
                    pv_CarNumber = editInt(etCarNumber);
                    pv_CarNumber--;
                    etCarNumber.setText(String.format("%d", pv_CarNumber));
                }

                // Runs whether or not the number changed, so the cleared boxes are always refilled
                // from the store.
                read_database();
            }
        });

        // Closing the activity runs onPause, which saves the event, leg and car.
        btCancel.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                finish();
            }

        });

        // Save is made visible only by rescore, so it writes values that a rescore has just
        // computed.
        btSave.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                update_database();
            }

        });

        // Recomputes due time, difference and penalty from the boxes and the leg's control type,
        // without writing anything.
        btRescore.setOnClickListener(new View.OnClickListener(){ // Inner class 'listener'
            @Override
            public void onClick(View v) {
                rescore();
            }
        });

        // The date buttons shift intime or outtime by whole days, or move outtime to today. The
        // time-of-day boxes are untouched, and the next rescore applies them to the new date.
        btOutPlus1.setOnClickListener(new View.OnClickListener() { // Inner class 'listener'
            @Override
            public void onClick(View v) {
                OutPlus1();
            }
        });

        btOutMinus1.setOnClickListener(new View.OnClickListener() { // Inner class 'listener'
            @Override
            public void onClick(View v) {
                OutMinus1();
            }
        });

        btOutToday.setOnClickListener(new View.OnClickListener() { // Inner class 'listener'
            @Override
            public void onClick(View v) {
                OutToday();
            }
        });

        btInPlus1.setOnClickListener(new View.OnClickListener() { // Inner class 'listener'
            @Override
            public void onClick(View v) {
                InPlus1();
            }
        });

        btInMinus1.setOnClickListener(new View.OnClickListener() { // Inner class 'listener'
            @Override
            public void onClick(View v) {
                InMinus1();
            }
        });

    }

    @Override
    public void onPause() {
        // Persists event, leg and car so that the next onResume restores the same slip.
        super.onPause();
        save_state();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Restores the event, leg and car first, because the Firestore paths below are built from
        // pv_Event.
        restore_state();

        btGo.setVisibility(View.GONE);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Loads the event document to set the 10 Hz flag, leg count, maximum score and layout
        // before any slip is read. The get is asynchronous, so the box clearing further down runs
        // before these listeners fire.
        DocumentReference docRef = db.collection("Events").document(pv_Event);
        docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    // If the event document is missing, these fields keep their earlier values and
                    // the leg and slip reads still go ahead. If the get fails, read_CP_types is
                    // not called and nothing is loaded.
                    if (document.exists()) {
                       Event event = document.toObject(Event.class);
                        pv_10Hz = event.getten_hertz();
                        pv_Ncp = event.getncp();
                        pv_MaxScore = event.getMax_score();
                        pv_use_old_timeslip_collection = event.getuse_old_timeslip_collection();
                        // A stored leg count of 0 is treated as 20, so the leg buttons still have
                        // a range to step through.
                        if(pv_Ncp == 0) pv_Ncp = 20;
                    }
                    // Chained inside the listener so that the layout flag is known before
                    // read_database chooses a path.
                    read_CP_types();
                }
            }
        });

        etInTime_hh.setText("");
        etInTime_mm.setText("");
        etInTime_ss.setText("");
        etInTime_ttt.setText("");
        // Round trip through the box that restore_state has just filled; text that cannot be
        // parsed becomes 0.
        pv_CPNumber = editInt(etCPNumber);
        etCPNumber.setText(String.format("%d", pv_CPNumber));
        etCarNumber.setText(String.format("%d", pv_CarNumber));

        etOutTime_hh.setText("");
        etOutTime_mm.setText("");
        etOutTime_ss.setText("");
        etOutTime_ttt.setText("");

        etTaTime_hh.setText("");
        etTaTime_mm.setText("");
        etTaTime_ss.setText("");
        etTaTime_ttt.setText("");

        tvDueTime.setText("");
        tvIdealTime.setText("");
        tvDiffTime.setText("");
        etPenalty.setText("");
        tvEarlyLate.setText("");
        tvCPType.setText("");

        // Save stays hidden until rescore runs for this slip.
        btSave.setVisibility(View.INVISIBLE);
    }

    private void save_state(){
        // commit writes synchronously, so the three values are stored before onPause returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.commit();
    }

    private void restore_state(){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The defaults apply only when nothing was saved: leg 1, car 1 and a default event name
        // that is used as a document id as it stands.
        pv_Event = prefs.getString("pv_Event", "DefaultString");
        pv_CPNumber = prefs.getInt("pv_CPNumber", 1);
        pv_CarNumber = prefs.getLong("pv_CarNumber", 1);

        // The boxes are filled here because onResume and the navigation handlers read leg and car
        // back out of them.
        tvEvent.setText(pv_Event);
        etCPNumber.setText(String.format("%d", pv_CPNumber));
        etCarNumber.setText(String.format("%d", pv_CarNumber));
    }

    private void read_database(){
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The two layouts, chosen by the event flag: a flat Timeslips collection with ids such as
        // "3-12" for leg 3, car 12, or a nested Legs/3/Cars/12 document.
        if(!pv_use_old_timeslip_collection) {
            DocumentReference docRef = db.collection("Events").document(pv_Event).
                    collection("Timeslips").document(String.format("%d-%d", pv_CPNumber, pv_CarNumber));
            // Only a success listener is attached, so a failed read leaves the boxes as the caller
            // cleared them.
            docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot document) {

                    // toObject gives null for a missing document, so timeslip is used only inside
                    // the exists branch.
                    Timeslip timeslip = document.toObject(Timeslip.class);

                    if (document.exists()) {
                        // cp_control_types must already be filled by read_CP_types; a leg with no
                        // document reads 0 and shows as a time check. Only the two timed types
                        // show the out, TA and result fields. Every other type hides them with
                        // set_invisible, while the in time and penalty stay visible.
                        if (cp_control_types[pv_CPNumber] == DO_NOT_SCORE) {
                            tvCPType.setText("Time Check");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == TIMED_FROM_PREV_CP) {
                            tvCPType.setText("Timed from previous checkpoint");
                            set_visible();
                        }
                        if (cp_control_types[pv_CPNumber] == TIMED_FROM_PREV_START) {
                            tvCPType.setText("Timed from previous restart");
                            set_visible();
                        }
                        if (cp_control_types[pv_CPNumber] == CZT) {
                            tvCPType.setText("CZT Restart");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START) {
                            tvCPType.setText("Flying Restart");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_TRUNCATE) {
                            tvCPType.setText("Flying Restart, Truncate");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_NEXT_MINUTE) {
                            tvCPType.setText("Flying Restart Next Minute");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_NEAREST_MINUTE) {
                            tvCPType.setText("Flying Restart Nearest Minute");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == ON_COURSE) {
                            tvCPType.setText("On Course");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == OFF_COURSE) {
                            tvCPType.setText("Off Course");
                            set_invisible();
                        }

                        // Each box gets one part of the local time of day. For example, an in time
                        // of 10:15:07.300 local fills 10, 15, 07 and 300.
                        etInTime_hh.setText(formatTOD_hh(timeslip.getintime()));
                        etInTime_mm.setText(formatTOD_mm(timeslip.getintime()));
                        etInTime_ss.setText(formatTOD_ss(timeslip.getintime()));
                        etInTime_ttt.setText(formatTOD_ttt(timeslip.getintime()));
                        // Only this layout stores intime and outtime back into the working fields,
                        // so a later rescore places the typed times on the loaded slip's dates.
                        intime = timeslip.getintime();
                        tvInDate.setText(get_date_timestamp(intime));

                        etOutTime_hh.setText(formatTOD_hh(timeslip.getouttime()));
                        etOutTime_mm.setText(formatTOD_mm(timeslip.getouttime()));
                        etOutTime_ss.setText(formatTOD_ss(timeslip.getouttime()));
                        etOutTime_ttt.setText(formatTOD_ttt(timeslip.getouttime()));
                        outtime = timeslip.getouttime();
                        tvOutDate.setText(get_date_timestamp(outtime));

                        // The due time is an instant shown as a local time of day, while ideal and
                        // difference are durations formatted in GMT. All three are also copied
                        // into the working fields.
                        tvDueTime.setText(formatTODhhmmsst(timeslip.getdue()));
                            duetime = timeslip.getdue();
                        tvIdealTime.setText(formatElapsedhhmmsst(timeslip.getideal()));
                            idealtime = timeslip.getideal();
                        tvDiffTime.setText(formatElapsedhhmmsst(timeslip.getdelta()));
                            difftime = timeslip.getdelta();
                        // The label comes from earlyLate2 and falls back to earlylate when that is
                        // null; if both are null, String.format shows the text null.
                        String w_late2 = timeslip.getearlyLate2();
                        if (w_late2 == null) w_late2 = timeslip.getearlylate();
                        // In 10 Hz mode the fractional score is shown with one decimal, for
                        // example 7.3; otherwise the whole-second score is shown, for example 7.
                        if(pv_10Hz){
                            etPenalty.setText(String.format("%5.1f", timeslip.getfsc()));
                            tvEarlyLate.setText(String.format("%s", w_late2));
                        }
                        else{
                            etPenalty.setText(String.format("%d", timeslip.getsc()));
                            tvEarlyLate.setText(String.format("%s", w_late2));
                        }

                        // TA is a duration, so it is split with the GMT helpers: 150500 ms gives
                        // 00, 02, 30 and 500.
                        etTaTime_hh.setText(formatElapsed_hh(timeslip.getta()));
                        etTaTime_mm.setText(formatElapsed_mm(timeslip.getta()));
                        etTaTime_ss.setText(formatElapsed_ss(timeslip.getta()));
                        etTaTime_ttt.setText(formatElapsed_ttt(timeslip.getta()));
                        tvMessage.setText("");
                    } else {
                        // The boxes stay as the caller cleared them and only the message and leg
                        // type label are set, so the user can type a new slip and rescore it.
                        tvMessage.setText("Timeslip does not exist");
                        if (cp_control_types[pv_CPNumber] == DO_NOT_SCORE) {
                            tvCPType.setText("Time Check");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == TIMED_FROM_PREV_CP) {
                            tvCPType.setText("Timed from previous checkpoint");
                            set_visible();
                        }
                        if (cp_control_types[pv_CPNumber] == TIMED_FROM_PREV_START) {
                            tvCPType.setText("Timed from previous restart");
                            set_visible();
                        }
                        if (cp_control_types[pv_CPNumber] == CZT) {
                            tvCPType.setText("CZT Restart");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START) {
                            tvCPType.setText("Flying Restart");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_TRUNCATE) {
                            tvCPType.setText("Flying Restart, Truncate");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_NEXT_MINUTE) {
                            tvCPType.setText("Flying Restart Next Minute");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_NEAREST_MINUTE) {
                            tvCPType.setText("Flying Restart Nearest Minute");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == ON_COURSE) {
                            tvCPType.setText("On Course");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == OFF_COURSE) {
                            tvCPType.setText("Off Course");
                            set_invisible();
                        }
                    }

                }
            });
        }
        else{
            // Nested layout: one document per car under the leg's document.
            DocumentReference docRef = db.collection("Events").document(pv_Event).
                    collection("Legs").document(String.format("%d", pv_CPNumber)).
                    collection("Cars").document(String.format("%d", pv_CarNumber));
            docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot document) {

                    // Most checks in this branch look up the control type by the leg stored in the
                    // slip, which must also fall within 0..MAXCHECKPOINTS.
                    Timeslip timeslip = document.toObject(Timeslip.class);

                    if (document.exists()) {
                        if (cp_control_types[(int) timeslip.getleg()] == DO_NOT_SCORE) {
                            tvCPType.setText("Time Check");
                            set_invisible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == TIMED_FROM_PREV_CP) {
                            tvCPType.setText("Timed from previous checkpoint");
                            set_visible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == TIMED_FROM_PREV_START) {
                            tvCPType.setText("Timed from previous restart");
                            set_visible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == CZT) {
                            tvCPType.setText("CZT Restart");
                            set_invisible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == FLYING_START) {
                            tvCPType.setText("Flying Restart");
                            set_invisible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == FLYING_START_TRUNCATE) {
                            tvCPType.setText("Flying Restart, Truncate");
                            set_invisible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == FLYING_START_NEXT_MINUTE) {
                            tvCPType.setText("Flying Restart Next Minute");
                            set_invisible();
                        }
                        if (cp_control_types[pv_CPNumber] == FLYING_START_NEAREST_MINUTE) {
                            tvCPType.setText("Flying Restart Nearest Minute");
                            set_invisible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == ON_COURSE) {
                            tvCPType.setText("On Course");
                            set_invisible();
                        }
                        if (cp_control_types[(int) timeslip.getleg()] == OFF_COURSE) {
                            tvCPType.setText("Off Course");
                            set_invisible();
                        }

                        // Only the boxes are filled in this layout. intime, outtime and the other
                        // working fields keep their earlier values, and tvMessage is not changed.
                        etInTime_hh.setText(formatTOD_hh(timeslip.getintime()));
                        etInTime_mm.setText(formatTOD_mm(timeslip.getintime()));
                        etInTime_ss.setText(formatTOD_ss(timeslip.getintime()));
                        etInTime_ttt.setText(formatTOD_ttt(timeslip.getintime()));

                        etOutTime_hh.setText(formatTOD_hh(timeslip.getouttime()));
                        etOutTime_mm.setText(formatTOD_mm(timeslip.getouttime()));
                        etOutTime_ss.setText(formatTOD_ss(timeslip.getouttime()));
                        etOutTime_ttt.setText(formatTOD_ttt(timeslip.getouttime()));

                        tvDueTime.setText(formatTODhhmmsst(timeslip.getdue()));
                        tvIdealTime.setText(formatElapsedhhmmsst(timeslip.getideal()));
                        tvDiffTime.setText(formatElapsedhhmmsst(timeslip.getdelta()));
                        String w_late2 = timeslip.getearlyLate2();
                        if (w_late2 == null) w_late2 = timeslip.getearlylate();

                        if(pv_10Hz){
                            etPenalty.setText(String.format("%5.1f", timeslip.getfsc()));
                            tvEarlyLate.setText(String.format("%s", w_late2));
                        }
                        else{
                            etPenalty.setText(String.format("%d", timeslip.getsc()));
                            tvEarlyLate.setText(String.format("%s", w_late2));
                        }

                        etTaTime_hh.setText(formatElapsed_hh(timeslip.getta()));
                        etTaTime_mm.setText(formatElapsed_mm(timeslip.getta()));
                        etTaTime_ss.setText(formatElapsed_ss(timeslip.getta()));
                        etTaTime_ttt.setText(formatElapsed_ttt(timeslip.getta()));

                    }

                }
            });
        }
    }

    private void set_visible()
    {
        // Reverses set_invisible, and also shows the in time boxes and the penalty box, which
        // set_invisible leaves alone.
        etInTime_hh.setVisibility(View.VISIBLE);
        etInTime_mm.setVisibility(View.VISIBLE);
        etInTime_ss.setVisibility(View.VISIBLE);
        etInTime_ttt.setVisibility(View.VISIBLE);
        etOutTime_hh.setVisibility(View.VISIBLE);
        etOutTime_mm.setVisibility(View.VISIBLE);
        etOutTime_ss.setVisibility(View.VISIBLE);
        etOutTime_ttt.setVisibility(View.VISIBLE);
        tvOutTime_p1.setVisibility(View.VISIBLE);
        tvOutTime_p2.setVisibility(View.VISIBLE);
        tvOutTime_p3.setVisibility(View.VISIBLE);
        etTaTime_hh.setVisibility(View.VISIBLE);
        etTaTime_mm.setVisibility(View.VISIBLE);
        etTaTime_ss.setVisibility(View.VISIBLE);
        etTaTime_ttt.setVisibility(View.VISIBLE);
        tvTATime_p1.setVisibility(View.VISIBLE);
        tvTATime_p2.setVisibility(View.VISIBLE);
        tvTATime_p3.setVisibility(View.VISIBLE);
        tvDueTime.setVisibility(View.VISIBLE);
        tvIdealTime.setVisibility(View.VISIBLE);
        tvDiffTime.setVisibility(View.VISIBLE);
        etPenalty.setVisibility(View.VISIBLE);
    }

    private void set_invisible()
    {
        // The in time boxes and the penalty box are not hidden, so those stay editable for every
        // control type.
        etOutTime_hh.setVisibility(View.INVISIBLE);
        etOutTime_mm.setVisibility(View.INVISIBLE);
        etOutTime_ss.setVisibility(View.INVISIBLE);
        etOutTime_ttt.setVisibility(View.INVISIBLE);
        tvOutTime_p1.setVisibility(View.INVISIBLE);
        tvOutTime_p2.setVisibility(View.INVISIBLE);
        tvOutTime_p3.setVisibility(View.INVISIBLE);
        etTaTime_hh.setVisibility(View.INVISIBLE);
        etTaTime_mm.setVisibility(View.INVISIBLE);
        etTaTime_ss.setVisibility(View.INVISIBLE);
        etTaTime_ttt.setVisibility(View.INVISIBLE);
        tvTATime_p1.setVisibility(View.INVISIBLE);
        tvTATime_p2.setVisibility(View.INVISIBLE);
        tvTATime_p3.setVisibility(View.INVISIBLE);
        tvDueTime.setVisibility(View.INVISIBLE);
        tvIdealTime.setVisibility(View.INVISIBLE);
        tvDiffTime.setVisibility(View.INVISIBLE);
    }

    private void read_CP_types() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Reads every leg document of the event in one query.
        CollectionReference collectionReference = db.collection("Events").document(pv_Event).
                collection("Legs");

        collectionReference.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // When the query fails, the arrays keep their current contents and the
                        // slip is still loaded below.
                        if (task.isSuccessful()) {
                            // Query results hold only existing documents, so the exists check
                            // passes for each one. A later document with the same leg number
                            // overwrites an earlier one.
                            for (DocumentSnapshot document : task.getResult()) {
                                Checkpoint chk = document.toObject(Checkpoint.class);
                                if (document.exists()) {
                                    int leg = (int)chk.getleg();
                                    // The leg number is used directly as the array index, so a leg
                                    // outside 0..MAXCHECKPOINTS is skipped. Legs missing from the
                                    // collection keep 0, which is DO_NOT_SCORE.
                                    if (leg < 0 || leg > rallymaster_constants.MAXCHECKPOINTS) continue;
                                    // Ideal times are durations in ms; rescore adds them to the
                                    // out time to get the due time.
                                    cp_control_types[leg] = chk.getcontrol_type();
                                    cp_ideal_times[leg] = chk.getideal();
                                   }
                            }
                        }
                        // Load the timeslip once the checkpoint read has finished
                        read_database();
                    }
                });

    }

    public void rescore(){

        // Showing Save here makes rescore a required step before any write.
        btSave.setVisibility(View.VISIBLE);

        // Get the timeslip times and convert to epoch time
        GMTcal.setTimeInMillis(0);
        // GMTcal is reset to 0 in GMT so the four TA boxes add up to a plain duration: 00, 02, 30
        // and 500 give 150500 ms. The ttt box is taken as ms, so a typed 5 means 5 ms, not 500.
        // Calendar is lenient, so a minute of 75 carries into the hour.
        GMTcal.set(Calendar.HOUR_OF_DAY, editInt(etTaTime_hh));
        GMTcal.set(Calendar.MINUTE, editInt(etTaTime_mm));
        GMTcal.set(Calendar.SECOND, editInt(etTaTime_ss));
        GMTcal.set(Calendar.MILLISECOND, editInt(etTaTime_ttt));
        tatime = GMTcal.getTimeInMillis();

        // Out and in times are built in the device zone, unlike TA, and each keeps the date its
        // working field already holds.
        TODcal1.setTimeInMillis(outtime);
        TODcal1.set(Calendar.HOUR_OF_DAY, editInt(etOutTime_hh));
        TODcal1.set(Calendar.MINUTE, editInt(etOutTime_mm));
        TODcal1.set(Calendar.SECOND, editInt(etOutTime_ss));
        TODcal1.set(Calendar.MILLISECOND, editInt(etOutTime_ttt));
        // The typed time of day stays on the date that outtime holds: the loaded slip's, today's
        // or the one chosen with the Out +1/-1 and Today buttons; intime keeps its date the same way.
        outtime = TODcal1.getTimeInMillis();

        // intime is rebuilt only after outtime has been read out of TODcal1, because both use the
        // same calendar.
        TODcal1.setTimeInMillis(intime);
        TODcal1.set(Calendar.HOUR_OF_DAY, editInt(etInTime_hh));
        TODcal1.set(Calendar.MINUTE, editInt(etInTime_mm));
        TODcal1.set(Calendar.SECOND, editInt(etInTime_ss));
        TODcal1.set(Calendar.MILLISECOND, editInt(etInTime_ttt));
        intime = TODcal1.getTimeInMillis();


        // Worked example: an out time of 10:00:00.000, an ideal of 900000 ms (15 min) and a TA of
        // 0 give a due time of 10:15:00.000. A nonzero TA delays the due time by its full length.
        duetime = outtime + cp_ideal_times[pv_CPNumber] + tatime;
        tvDueTime.setText(formatTODhhmmsst(duetime));

        // Set up ideal time here
        tvIdealTime.setText(formatElapsedhhmmsst(cp_ideal_times[pv_CPNumber]));

        // Refresh the input boxes that are based on the number entered
        etInTime_hh.setText(formatTOD_hh(intime));
        // Writing the boxes back normalises them, so a carried entry such as minute 75 now shows
        // as the corrected hour and minute.
        etInTime_mm.setText(formatTOD_mm(intime));
        etInTime_ss.setText(formatTOD_ss(intime));
        etInTime_ttt.setText(formatTOD_ttt(intime));
        etOutTime_hh.setText(formatTOD_hh(outtime));
        etOutTime_mm.setText(formatTOD_mm(outtime));
        etOutTime_ss.setText(formatTOD_ss(outtime));
        etOutTime_ttt.setText(formatTOD_ttt(outtime));
        etTaTime_hh.setText(formatElapsed_hh(tatime));
        etTaTime_mm.setText(formatElapsed_mm(tatime));
        etTaTime_ss.setText(formatElapsed_ss(tatime));
        etTaTime_ttt.setText(formatElapsed_ttt(tatime));

        // Calculate the score
        if(intime < duetime){
            // With a due time of 10:15:00.000 and an in time of 10:14:58.000, the car is early by
            // 2000 ms. A gap under 100 ms is labelled Zero, but difftime and the score keep the
            // small value; 80 ms becomes 0.0 after the truncation below.
            earlyLate = "Early";
            difftime = duetime - intime;
            if(difftime < 100) earlyLate = "Zero";
        }
        if(intime > duetime){
            // For example, an in time of 10:15:07.350 is late by 7350 ms.
            earlyLate = "Late";
            difftime = intime - duetime;
            if(difftime < 100) earlyLate = "Zero";
        }
        if(intime == duetime) {
            earlyLate = "Zero";
            difftime = 0;
        }
        // The penalty is capped at pv_MaxScore seconds: with pv_MaxScore 300, any gap over 300000
        // ms scores 300000.
        score = difftime;
        if(score > pv_MaxScore*1000)score = pv_MaxScore*1000;
        // The difference shown is the uncapped gap, even when the score is capped here or zeroed
        // below.
        tvDiffTime.setText(formatElapsedhhmmsst(difftime));

        // The control type then overrides the label and score. Restart types and on-course score
        // 0; a time check scores 0 but keeps the field visibility; off course takes the maximum.
        // Any other code leaves the timed result in place.
        if(cp_control_types[pv_CPNumber] == CZT || cp_control_types[pv_CPNumber] == FLYING_START ||
                cp_control_types[pv_CPNumber] == FLYING_START_TRUNCATE ||
                cp_control_types[pv_CPNumber] == FLYING_START_NEXT_MINUTE ||
                cp_control_types[pv_CPNumber] == FLYING_START_NEAREST_MINUTE){
            set_invisible();
            earlyLate = "Restart";
            score = 0;
        }
        if(cp_control_types[pv_CPNumber] == TIMED_FROM_PREV_CP || cp_control_types[pv_CPNumber] == TIMED_FROM_PREV_START){
            set_visible();
        }
        if(cp_control_types[pv_CPNumber] == DO_NOT_SCORE){
            earlyLate = "Time Check";
            score = 0;
        }
        if(cp_control_types[pv_CPNumber] == ON_COURSE){
            set_invisible();
            earlyLate = "On Course";
            score = 0;
        }
        if(cp_control_types[pv_CPNumber] == OFF_COURSE){
            set_invisible();
            earlyLate = "Off Course";
            score = pv_MaxScore*1000;
        }

        // Converts ms to seconds and truncates to one decimal: 7350 becomes 7.35 and then 7.3.
        // Dividing by 1000 always ends in a finite decimal, so the exact divide does not throw.
        BigDecimal score_secs = BigDecimal.valueOf(score).divide(new BigDecimal(1000).setScale(1, RoundingMode.DOWN)).setScale(1, RoundingMode.DOWN);
        float fscore = score_secs.floatValue();
        etPenalty.setText(String.format("%3.1f", fscore));
        tvEarlyLate.setText(String.format("%s", earlyLate));
}

    public void update_database() {

        // Save stays hidden until the next rescore.
        btSave.setVisibility(View.INVISIBLE);

        float pscore = editFloat(etPenalty);
        // The penalty box is read back in seconds and stored as ms, rounded to the nearest ms, so
        // "16.3" gives 16300. An empty or unparseable box gives 0.
        score = Math.round(pscore*1000);

        // Every value except the penalty comes from the working fields as the last rescore left
        // them. A time box edited after rescore is not saved until rescore runs again.
        update_any_timeslip(
                pv_CPNumber,
                (int) pv_CarNumber,
                score,
                outtime,
                difftime,
                duetime,
                earlyLate,
                intime,
                tatime
        );
    }

    /**
     * Writes one slip with a merge, so fields not in the map are kept. pscore is in ms and is
     * stored three ways: sc in whole seconds by integer division, fsc as seconds truncated to one
     * decimal and ssc as that decimal's text. For example, 7300 gives 7, 7.3 and "7.3".
     */
    void update_any_timeslip(int cp, int car, long pscore, long outtime, long difftime, long duetime, String eral, long intime, long tatime){
        BigDecimal score_secs = BigDecimal.valueOf(pscore).divide(new BigDecimal(1000).setScale(1, RoundingMode.DOWN)).setScale(1, RoundingMode.DOWN);
        float fscore = score_secs.floatValue();
        String str = score_secs.toString();

        Map<String, Object> note = new HashMap<>();
        // Integer division drops the fraction, so 7999 ms gives 7, not 8.
        note.put("sc", pscore/1000 );
        note.put("fsc", fscore );
        note.put("ssc", str );
        note.put("outtime", outtime );
        note.put("delta", difftime );
        // The ideal stored is the leg's current value from cp_ideal_times, so cp must lie within
        // that array.
        note.put("ideal", cp_ideal_times[cp] );
        note.put("due", duetime );
        note.put("earlylate", eral );
        note.put("earlyLate", eral );
        note.put("car", car );
        note.put("leg", cp );
        note.put("intime", intime );
        note.put("ta", tatime );

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        if(!pv_use_old_timeslip_collection) {
            DocumentReference docRef = db.collection("Events").document(pv_Event).
                    collection("Timeslips").document(String.format("%d-%d", cp, car));
            // The success and failure toasts come from these listeners once the write settles. The
            // "Leg rescored." toast below shows at once, before the outcome is known.
            docRef.set(note, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(getApplicationContext(), "Timeslip updated!", Toast.LENGTH_LONG).show();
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
        else {
            // The nested layout writes the same map; only the path and the success text differ.
            DocumentReference docRef = db.collection("Events").document(pv_Event).
                    collection("Legs").document(String.format("%d", cp)).
                    collection("Cars").document(String.format("%d", car));
            docRef.set(note, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Toast.makeText(getApplicationContext(), "Score updated!", Toast.LENGTH_LONG).show();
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
     * Returns today's date at the local time of day held in ttt. It overwrites TODcal1, so callers
     * must read any value they need from TODcal1 before calling.
     */
    public long makeTODtoday(long ttt){
        TODcal1.setTimeInMillis(System.currentTimeMillis());
        TODcal2.setTimeInMillis(ttt);
        // Example: a ttt whose local time is 14:05:30.250 on any date returns today at
        // 14:05:30.250 local.
        TODcal1.set(Calendar.HOUR_OF_DAY, TODcal2.get(Calendar.HOUR_OF_DAY));
        TODcal1.set(Calendar.MINUTE, TODcal2.get(Calendar.MINUTE));
        TODcal1.set(Calendar.SECOND, TODcal2.get(Calendar.SECOND));
        TODcal1.set(Calendar.MILLISECOND, TODcal2.get(Calendar.MILLISECOND));
        return(TODcal1.getTimeInMillis());
    }

    // This function reads the EditText box eb and returns an integer
    public int editInt(EditText eb){
        // A blank box gives 0. Text that does not parse, such as "12a", " 5" or a value beyond int
        // range, gives 0 and clears the box. A leading sign is accepted, so "-3" gives -3.
        int ei;

        String va = eb.getText().toString();
        if(va.length() == 0) ei = 0;
        else {
            try {
                ei = Integer.parseInt(eb.getText().toString());
            } catch (NumberFormatException e) {
                ei = 0;
                eb.setText("");
            }
        }
        return ei;
    }

    // This function reads the EditText box eb and returns a float
    public float editFloat(EditText eb){
        // Blank or unparseable text gives 0, but unlike editInt the box is left as typed.
        // Float.parseFloat trims surrounding whitespace and accepts forms such as "7.3" or "1e1".
        float ef;
        String va = eb.getText().toString();
        if(va.length() == 0) ef = (float) 0.0;
        else {
            try {
                ef = Float.parseFloat(eb.getText().toString());
            } catch (NumberFormatException e) {
                ef = (float) 0.0;
            }
        }
        return ef;
    }

    public String get_date_timestamp(long dateTimestamp){
        String[] month = {"Jan", "Feb", "Mar", "Apr", "May", "June", "July", "Aug", "Sep", "Oct", "Nov", "Dec"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so slot 0 is filler. MONTH runs from 0 to 11 and
        // indexes month directly.
        String[] day = {"sno", "Sun", "Mon", "Tue", "Wed", "Thr", "Fri", "Sat"};
        // Uses TODcal1, so it overwrites any value a caller left there. The result is a leading
        // space, then the weekday, day of month, month name and year.
        TODcal1.setTimeInMillis(dateTimestamp);
        return(String.format(" %s %d %s %d",
                day[TODcal1.get(Calendar.DAY_OF_WEEK)],
                TODcal1.get(Calendar.DAY_OF_MONTH),
                month[TODcal1.get(Calendar.MONTH)],
                TODcal1.get(Calendar.YEAR)));
    }

    //===========================================
    // Format this time for fixed size positions
    //===========================================
    public String formatElapsedhhmmsst(long ttt)
    {
        // Reads the duration through GMTcal so no zone offset is added: 150500 gives "
        // 00:02:30.500 ", with a space on each side. A duration of a day or more wraps, so
        // 90000000 ms (25 h) shows an hour of 01.
        GMTcal.setTimeInMillis(ttt);
        int hh = GMTcal.get(Calendar.HOUR_OF_DAY);
        int mm = GMTcal.get(Calendar.MINUTE);
        int ss = GMTcal.get(Calendar.SECOND);

        int ms = GMTcal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        return(String.format(" %02d:%02d:%02d.%03d ", hh, mm, ss, ms));
    }

    public String formatElapsed_hh(long ttt)
    {
        // Each split helper resets GMTcal from ttt, so the four calls made for one value give
        // matching parts.
        GMTcal.setTimeInMillis(ttt);
        int hh = GMTcal.get(Calendar.HOUR_OF_DAY);
        int mm = GMTcal.get(Calendar.MINUTE);
        int ss = GMTcal.get(Calendar.SECOND);
        int ms = GMTcal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Two digits with a leading zero; for example, 2 h shows 02.
        return(String.format("%02d", hh));
    }

    public String formatElapsed_mm(long ttt)
    {
        GMTcal.setTimeInMillis(ttt);
        int hh = GMTcal.get(Calendar.HOUR_OF_DAY);
        int mm = GMTcal.get(Calendar.MINUTE);
        int ss = GMTcal.get(Calendar.SECOND);
        int ms = GMTcal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Minutes of the duration, 00 to 59.
        return(String.format("%02d", mm));
    }

    public String formatElapsed_ss(long ttt)
    {
        GMTcal.setTimeInMillis(ttt);
        int hh = GMTcal.get(Calendar.HOUR_OF_DAY);
        int mm = GMTcal.get(Calendar.MINUTE);
        int ss = GMTcal.get(Calendar.SECOND);
        int ms = GMTcal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Seconds of the duration, 00 to 59.
        return(String.format("%02d", ss));
    }

    public String formatElapsed_ttt(long ttt)
    {
        GMTcal.setTimeInMillis(ttt);
        int hh = GMTcal.get(Calendar.HOUR_OF_DAY);
        int mm = GMTcal.get(Calendar.MINUTE);
        int ss = GMTcal.get(Calendar.SECOND);
        int ms = GMTcal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Three digits, so 5 ms shows 005 and reads back from the box as 5 ms.
        return(String.format("%03d", ms));
    }

    public String formatTODhhmmsst(long ttt)
    {
        // Same layout as formatElapsedhhmmsst but in the device zone, so an epoch instant shows
        // its local time of day and the date is dropped.
        Incal.setTimeInMillis(ttt);
        int hh = Incal.get(Calendar.HOUR_OF_DAY);
        int mm = Incal.get(Calendar.MINUTE);
        int ss = Incal.get(Calendar.SECOND);

        int ms = Incal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        return(String.format(" %02d:%02d:%02d.%03d ", hh, mm, ss, ms));
    }

    public String formatTOD_hh(long ttt)
    {
        // Local hour, 00 to 23; the date is ignored.
        Incal.setTimeInMillis(ttt);
        int hh = Incal.get(Calendar.HOUR_OF_DAY);
        int mm = Incal.get(Calendar.MINUTE);
        int ss = Incal.get(Calendar.SECOND);
        int ms = Incal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        return(String.format("%02d", hh));
    }

    public String formatTOD_mm(long ttt)
    {
        Incal.setTimeInMillis(ttt);
        int hh = Incal.get(Calendar.HOUR_OF_DAY);
        int mm = Incal.get(Calendar.MINUTE);
        int ss = Incal.get(Calendar.SECOND);
        int ms = Incal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Local minute, two digits.
        return(String.format("%02d", mm));
    }

    public String formatTOD_ss(long ttt)
    {
        Incal.setTimeInMillis(ttt);
        int hh = Incal.get(Calendar.HOUR_OF_DAY);
        int mm = Incal.get(Calendar.MINUTE);
        int ss = Incal.get(Calendar.SECOND);
        int ms = Incal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Local second, two digits.
        return(String.format("%02d", ss));
    }

    public String formatTOD_ttt(long ttt)
    {
        Incal.setTimeInMillis(ttt);
        int hh = Incal.get(Calendar.HOUR_OF_DAY);
        int mm = Incal.get(Calendar.MINUTE);
        int ss = Incal.get(Calendar.SECOND);
        int ms = Incal.get(Calendar.MILLISECOND);
        int ts = (ss*1000 + ms);
        int te = ts / 600;

        // Milliseconds of the local time, three digits, as rescore reads them back.
        return(String.format("%03d", ms));
    }


    private void OutPlus1(){
        // 86400000 ms is 24 hours. Only the date label is refreshed; the out time boxes keep their
        // digits, and rescore sets them onto the new date.
        outtime = outtime + 86400000;
        tvOutDate.setText(get_date_timestamp(outtime));
    }

    private void OutMinus1(){
        // Moves the out time back 24 hours. As with the forward step, the boxes are untouched
        // until rescore.
        outtime = outtime - 86400000;
        tvOutDate.setText(get_date_timestamp(outtime));
    }

    private void OutToday(){
        // Keeps the out time of day and moves it to the current date via makeTODtoday, which also
        // overwrites TODcal1.
        outtime = makeTODtoday(outtime);
        tvOutDate.setText(get_date_timestamp(outtime));
    }

    private void InPlus1(){
        // Shifts intime forward 24 hours. Rescore later applies the in time boxes to this new
        // date.
        intime = intime + 86400000;
        tvInDate.setText(get_date_timestamp(intime));
    }

    private void InMinus1(){
        // Shifts intime back 24 hours and refreshes only the in date label.
        intime = intime - 86400000;
        tvInDate.setText(get_date_timestamp(intime));
    }
}

/*
 * Shows which car numbers of the current event are marked ready and which are not. Refresh runs
 * read_event, which loads the event's car count and then calls refresh. refresh reads every
 * registration of the event and marks each ready car numbered 1 to that count in ready_array.
 * update_ready_list turns the array into the two lists. The event id is loaded from the shared
 * preferences on each resume, and both Firestore reads report back on listener callbacks after the
 * click returns.
 */
package com.bridelor.rallymaster;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

public class whosnotready  extends AppCompatActivity {

    private Button btRefresh;
    private Button btCancel;

    private TextView tvEvent;
    private TextView tvReady;
    private TextView tvNotReady;
    private TextView tvMessage;

    private String pv_Event = new String();
    private long pv_MaxScore = 0;
    private long pv_Ncp = 0;
    private long pv_Ncars = 0;
    private long pv_CarNumber;
    private long pv_Precheck_Delay = 0;

    private boolean bOpen = false;
    public final String PREFS_NAME = "BridelorPreferences";

    /**
     * Counts only ready registrations whose car number is in range, not every document fetched.
     */
    private int registrations_read = 0;
    /**
     * Indexed directly by car number; true marks a car as ready.
     */
    private boolean[] ready_array;
    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whosnotready);
        setTitle("Who's not ready?");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btRefresh = (Button)findViewById(R.id.idbtRefresh);
        btRefresh.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button)findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvReady = (TextView) findViewById(R.id.idtvReady);
        tvNotReady = (TextView) findViewById(R.id.idtvNotReady);
        tvMessage = (TextView) findViewById(R.id.idtvMessage);

        btRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                read_event();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // One slot more than MAXCARS, so car numbers up to MAXCARS can be used as indexes and slot
        // 0 stays unused.
        ready_array = new boolean[rallymaster_constants.MAXCARS+1];
        // A new Java boolean array already holds false in every slot, so the array is all false
        // before any refresh.
        for (int i = 1; i < rallymaster_constants.MAXCARS; i++) ready_array[i] = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        save_state();
    }

    @Override
    public void onResume() {
        super.onResume();
        restore_state();
        // The lists are not reloaded on resume; this prompt asks the user to press Refresh.
        tvMessage.setText("Press \"Refresh\" to update.");
    }

    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event", pv_Event);
        editor.putLong("pv_CarNumber", pv_CarNumber);

        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // An empty default makes read_event show "No event selected" instead of reading.
        pv_Event = settings.getString("pv_Event", "");
        tvEvent.setText(pv_Event);
    }

    /**
     * ncars is read first because refresh uses it as the valid car range and update_ready_list
     * uses it as the list length. That length must not exceed MAXCARS, since update_ready_list
     * indexes ready_array up to pv_Ncars. Registrations are only read when the event document
     * exists; with no event stored, nothing is read.
     */
    private void read_event() {
        if (pv_Event.isEmpty()) {
            tvMessage.setText("No event selected");
            return;
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("Events").document(pv_Event);
        docRef.get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Event event = documentSnapshot.toObject(Event.class);
                        if (documentSnapshot.exists()) {
                            // Stored before refresh is called, so its range check and
                            // update_ready_list both use this event's count.
                            pv_Ncars = (int) event.getncars();
                            refresh();
                        }
                    }
                });
    }

    private void refresh() {
        FirebaseFirestore db;
        db = FirebaseFirestore.getInstance();

        tvMessage.setText("Reading Registrations");
        registrations_read = 0;
        // Clearing every slot drops marks left by an earlier refresh or a different event before
        // the new registrations are applied.
        java.util.Arrays.fill(ready_array, false);
        tvMessage.setText(String.format("%d registrations read", registrations_read));

        db.collection("Events").document(pv_Event).collection("Registrations")
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Registration registration = document.toObject(Registration.class);
                                if (document.exists()) {
                                    int carnumber = (int) registration.getcarnumber();
                                    if (registration.getready()) {
                                        // Example: with 20 cars, a ready registration for car 0 or
                                        // car 21 is skipped entirely and does not even update the
                                        // message.
                                        if ((carnumber <= pv_Ncars) && (carnumber > 0)){
                                            registrations_read += 1;
                                            ready_array[carnumber] = true;
                                            tvMessage.setText(String.format("%d registrations read", registrations_read));
                                            // The lists are rebuilt after each document, so they
                                            // are complete after the last one; if the query
                                            // returns no documents, both lists keep their earlier
                                            // text.
                                            update_ready_list();
                                        }
                                    } else {
                                        tvMessage.setText(String.format("%d registrations read", registrations_read));
                                        update_ready_list();
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Rebuilds both lists from scratch by walking cars 1 to pv_Ncars, so a car with no
     * registration document is listed as not ready. Example: with pv_Ncars 3 and cars 1 and 3
     * ready, tvReady becomes " 1,  3, " and tvNotReady becomes " 2, ".
     */
    private void update_ready_list () {
        tvReady.setText("");
        tvNotReady.setText("");

        for (int i = 1; i <= pv_Ncars; i++) {
            if (ready_array[i]) {
                tvReady.setText(tvReady.getText() + " " + String.format("%d, ", i));
            } else {
                tvNotReady.setText(tvNotReady.getText() + " " + String.format("%d, ", i));
            }
        }
    }

    /**
     * Returns 0 for empty text and for text Float.parseFloat rejects; the field's text is left as
     * it is.
     */
    public float editFloat(EditText et) {
        float result;

        if (et.getText().toString().length() == 0) {
            result = 0;
        } else {
            try {
                result = Float.parseFloat(et.getText().toString());
            } catch (NumberFormatException e) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Empty text gives 0. Text Integer.parseInt rejects also clears the field and gives 0.
     * Otherwise it returns the parsed value.
     */
    public int editInt(EditText et) {
        int result;

        if (et.getText().toString().length() == 0) {
            result = 0;
        } else {
            try {
                result = Integer.parseInt(et.getText().toString());
            } catch (NumberFormatException e) {
                et.setText("");
                result = 0;
            }
        }
        return result;
    }
}

/*
 * Discards one leg of the current event. It marks the leg document as discarded and sets sc and
 * fsc to zero for that leg's timeslips, both in the Cars subcollection under the leg and in the
 * event-level Timeslips collection. The Drop button opens a confirmation, and Yes reads the event
 * for its ncp. drop_leg_2 checks the number against 1..ncp, then starts three asynchronous
 * Firestore operations that do not wait for each other. Each Cars document found goes to
 * drop_scores, and each matching Timeslips document goes to drop_scores_new_location, which counts
 * successful resets on screen. All writes use merge, so only the named fields change.
 */
package com.bridelor.rallymaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class dropleg extends AppCompatActivity
{
    /**
     * Event id restored from preferences on each resume; every Firestore path here starts at
     * Events/<pv_Event>.
     */
    private String  pv_Event = new String();
    private TextView tvEvent, tvMessage;
    private Button btDrop, btCancel;
    /**
     * This value is only carried through preferences: restore_state loads it and save_state writes
     * it back.
     */
    private Integer pv_CPNumber;
    private EditText etLegNumber;
    /**
     * pv_Ncp is the event's ncp, read in drop_leg_1 and used as the upper bound in drop_leg_2;
     * pv_LegNumber is the parsed leg being dropped.
     */
    private long pv_LegNumber, pv_Ncp;
    /**
     * Counts successful Timeslips resets. Nothing here sets it back to 0, so it keeps adding up
     * over repeated drops in the same activity instance.
     */
    private int count = 0;
    private boolean pv_use_old_timeslip_collection;

    public final String PREFS_NAME;

    // *********************************************************************************************
    public dropleg()
    {
        super();
        PREFS_NAME = "BridelorPreferences";
    }

    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dropleg);

        setTitle("Discard Leg: ");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btDrop = findViewById(R.id.idbtDrop);
        btDrop.getBackground().setColorFilter(0x4400ff00, PorterDuff.Mode.MULTIPLY);

        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44ff0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = findViewById(R.id.idtvEvent);
        tvMessage = findViewById(R.id.idtvMessage);

        etLegNumber = findViewById(R.id.idetLeg);

        btDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                drop_leg();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

    }

    // Confirm, then reset the scores for that leg

    void drop_leg()
    {
        // The number in this message is parsed now, but drop_leg_2 parses the field again after
        // the event read and checks that value.
        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setMessage(String.format(" Are you sure you want to reset scores for leg %d?",editInt(etLegNumber)))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        drop_leg_1();
                    } } )
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Toast.makeText(getApplicationContext(),"Cancelled",Toast.LENGTH_LONG).show();
                        // No both cancels the drop and closes the screen.
                        finish();

                    }
                }).show();
    }

    void drop_leg_1()
    {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        // The event is read first because its ncp is the upper bound for the leg number. A failed
        // read or a missing event stops the drop with a message.
        db.collection("Events").document(pv_Event).
                get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Event event = document.toObject(Event.class);

                        pv_Ncp = event.getncp();
                        pv_use_old_timeslip_collection = event.getuse_old_timeslip_collection();;
                        // This return means the "Event not read" message below is shown only for a
                        // failed read or a missing event.
                        drop_leg_2();
                        return;
                    }
                }
                tvMessage.setText("Event not read");
            }
        });
    }


    void drop_leg_2()
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // Empty or non-numeric input parses to 0, so the range check below rejects it.
        pv_LegNumber = editInt(etLegNumber);

        // Valid legs run from 1 to ncp inclusive; with ncp 5, entries 0 and 6 are rejected and
        // nothing is written.
        if (pv_LegNumber < 1 || pv_LegNumber > pv_Ncp)
        {
            tvMessage.setText("Leg number out of range");
            return;
        }

        // hide keyboard
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etLegNumber.getWindowToken(), 0);


        // Mark leg as discarded

        Map<String, Object> update = new HashMap<>();
        // With SetOptions.merge only the discarded flag is written and the rest of the leg
        // document is kept; without merge, set would replace the document with this single field.
        update.put("discarded", true);

        // The flag write, the Cars read and the Timeslips query are all started here and may
        // complete in any order.
        db.collection("Events").document(pv_Event).collection("Legs").
                document(String.format("%d",pv_LegNumber)).
                set(update, SetOptions.merge()).
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(),"Update failed!",Toast.LENGTH_LONG).show();
                    }
                });
            // We still need to drop the scores from the Timeslips and Cars collections
            db.collection("Events").document(pv_Event).collection("Legs").
                    document(String.format("%d", pv_LegNumber)).collection("Cars").
                    get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(Task<QuerySnapshot> task) {
                    // A failed read of the Cars documents under this leg resets nothing. On
                    // success, each document's car and leg fields, not its id, choose the
                    // documents drop_scores rewrites.
                    if (task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult()) {
                            Timeslip timeslip = document.toObject(Timeslip.class);
                            if (document.exists()) {
                                int car_to_store = (int) timeslip.getcar();
                                int leg_to_store = (int) timeslip.getleg();

                                Log.e("DROPLEG", "Resetting (leg, car) " + car_to_store + " " + leg_to_store);
                                // drop_scores also writes the leg's discarded flag, so that merge
                                // runs once more for every car found.
                                drop_scores(leg_to_store, car_to_store);
                            }
                        }
                    }
                }
            });

        // --------------------------------------------------------------------------------------------------------------------
        // Timeslips -- documents keyed leg-car
        // --------------------------------------------------------------------------------------------------------------------


        db.collection("Events").document(pv_Event).collection("Timeslips").
                whereEqualTo("leg", pv_LegNumber).get().
                addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        // This handles the Timeslips documents whose leg field equals the dropped
                        // leg. They are reset even when no Cars document exists for that car.
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {
                                if (document.exists()) {

                                    Timeslip timeslip= document.toObject(Timeslip.class);

                                    int car_to_store = (int) timeslip.getcar();
                                    int leg_to_store = (int) timeslip.getleg();

                                    // Reset score in Timeslips collection
                                    drop_scores_new_location(leg_to_store,car_to_store);
                                }
                            }
                        }
                    }
                });
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Drop scores in the Legs/Cars collection
    // ---------------------------------------------------------------------------------------------------------------------

    void drop_scores(int leg_to_store, int car_to_store)
    {
        // sc is written as the integer 0 and fsc as 0.0, so each keeps its numeric kind; every
        // other field of the car document is left as it was.
        Map<String, Object> update = new HashMap<>();
        update.put("sc", 0);
        update.put("fsc", 0.0);

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // With leg 3 and car 12 this writes Events/<event>/Legs/3/Cars/12. A merge set creates the
        // document if it does not exist.
        db.collection("Events").document(pv_Event).collection("Legs").
                document(String.format("%d", leg_to_store)).collection("Cars").
                document(String.format("%d", car_to_store)).
                set(update, SetOptions.merge()).
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(),"Update failed!",Toast.LENGTH_LONG).show();
                    }
                });

        // Mark the leg as discarded (also done above)
        Map<String, Object> update2 = new HashMap<>();
        update2.put("discarded", true);

        db.collection("Events").document(pv_Event).collection("Legs").
                document(String.format("%d", leg_to_store)).
                set(update2, SetOptions.merge()).
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(),"Update failed!",Toast.LENGTH_LONG).show();
                    }
                });
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // Drop scores in the Timeslips collection
    // ---------------------------------------------------------------------------------------------------------------------


    void drop_scores_new_location(int leg_to_store, int car_to_store)
    {
        // This is the same reset as drop_scores, applied to the flat Timeslips collection instead
        // of the per-leg Cars subcollection.
        Map<String, Object> update = new HashMap<>();
        update.put("sc", 0);
        update.put("fsc", 0.0);

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // The id joins leg and car with a hyphen, so leg 3 and car 12 target document "3-12"; the
        // merge set creates it if absent.
        db.collection("Events").document(pv_Event).collection("Timeslips").
                document(String.format("%d-%d", leg_to_store,car_to_store)).
                set(update, SetOptions.merge()).
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Only Timeslips resets are counted; the writes under Legs/Cars do not
                        // change the displayed number.
                        count++;
                        tvMessage.setText(String.format(" %d timeslips reset",count));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getApplicationContext(),"Update failed!",Toast.LENGTH_LONG).show();
                    }
                });
     }

    // *********************************************************************************************
    // Save and restore state when leaving and returning to activity (on pause and resume)
    // *********************************************************************************************

    @Override
    public void onPause()
    {
        super.onPause();  // Always call the superclass method first

        save_state();

    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        restore_state();

    }

    private void save_state()
    {
        SharedPreferences someData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = someData.edit();
        editor.putString("pv_Event", pv_Event);
        // onResume always runs before onPause, so restore_state has set pv_CPNumber before this
        // line unboxes it.
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.commit();
    }

    private void restore_state()
    {
        // Restore preferences
        SharedPreferences someData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // "DefaultString" is used when no event was saved, and the Firestore reads then address a
        // document with that id.
        pv_Event = someData.getString("pv_Event", "DefaultString");
        pv_CPNumber = someData.getInt("pv_CPNumber",0);
        tvEvent.setText(pv_Event);

    }

    // General utility routine with exception handling

    public int editInt(EditText  editText)
    {
        // "4" gives 4, an empty field gives 0, and "4b" clears the field and gives 0.
        if (editText.getText().toString().length() == 0)  return 0;
        try {
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException ex) { // handle your exception
            editText.setText("");
            return 0;
        }

    }


}

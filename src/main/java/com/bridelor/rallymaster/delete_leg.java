/*
 * Shows which leg numbers exist in the current event and deletes one leg document. List Legs reads
 * the event, then refresh reads the whole Legs collection and marks each document's leg value in
 * leg_array; update_ready_list turns those marks into the on-screen list. Delete accepts only a
 * leg already marked, so List Legs must run first. After confirmation it deletes
 * Events/<event>/Legs/<leg> and clears that mark. Deleting a Firestore document leaves its
 * subcollections in place, so the Cars documents under that leg remain.
 */
package com.bridelor.rallymaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

public class delete_leg extends AppCompatActivity
{
    private String  pv_Event = new String();
    private EditText etLegToDelete;
    private Button btDelete, btCancel, btListLegs;
    private TextView tvNotReady, tvLegs, tvMessage, tvEvent;
    private long    pv_MaxScore = 0, pv_Ncp = 0;
    private long pv_CarNumber, pv_Precheck_Delay = 0;
    private boolean bOpen = false;
    /**
     * leg_array[n] becomes true once a Legs document whose leg field is n has been read. Its size
     * of MAXCHECKPOINTS + 1 makes indexes 0 through MAXCHECKPOINTS valid.
     */
    private boolean leg_array[];
    /**
     * Counts the documents marked in the current refresh; the count is shown as progress text.
     */
    private int legs_read = 0;
    FirebaseFirestore db;


    // Fields used for disk
    public final String PREFS_NAME;

    // Constructor - init stuff
    public delete_leg() {
        super();
        PREFS_NAME = "BridelorPreferences";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.delete_leg);
        setTitle("Delete Leg");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btListLegs = (Button) findViewById(R.id.idbtListLegs);
        btListLegs.getBackground().setColorFilter(0x4400ff00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44ff0000, PorterDuff.Mode.MULTIPLY);

        btDelete = (Button) findViewById(R.id.idbtDelete);
        btDelete.getBackground().setColorFilter(0x440000ff, PorterDuff.Mode.MULTIPLY);

        etLegToDelete = (EditText) findViewById(R.id.idetLegToDelte);
        tvEvent    = (TextView) findViewById(R.id.idtvEvent);
        tvLegs        = (TextView) findViewById(R.id.idtvLegs);
        tvNotReady    = (TextView) findViewById(R.id.idtvNotReady);
        tvMessage     = (TextView) findViewById(R.id.idtvMessage);

        // Listing is a two-step read: the event first, then the Legs collection in refresh.
        btListLegs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                read_event();
            }
        });

        // Cancel button -- cancel out of this screen

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Delete button - confirm and delete the entered leg

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                erase_leg();
            }
        });

        // All marks start false, so nothing can be deleted until List Legs has loaded the legs.
        leg_array = new boolean[rallymaster_constants.MAXCHECKPOINTS + 1];

        for (int i = 1; i < rallymaster_constants.MAXCHECKPOINTS + 1; i++)
        {
            leg_array[i] = false;
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        save_state();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        restore_state();
        // This runs on every resume and replaces any list result shown before the pause.
        tvMessage.setText("Press \"List Legs\" to show leg numbers in use.");
    }

    private void save_state()
    {
        SharedPreferences someData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = someData.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.commit();
    }

    private void restore_state()
    {
        SharedPreferences someData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event   = someData.getString("pv_Event", "");

        tvEvent.setText(pv_Event);

    }

    private void read_event()
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Only a successful read of an existing event leads to refresh; otherwise the screen stays
        // unchanged and shows no message.
        db.collection("Events").document(pv_Event).get().
                addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Event event = documentSnapshot.toObject(Event.class);
                        if (documentSnapshot.exists()) {
                            pv_Ncp = (int) event.getncp();
                            refresh();
                        }

                    }
                });

    }

    private void refresh()
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        tvMessage.setText("Reading Legs...");

        legs_read = 0;

        // The count shows 0 at once and is updated as documents arrive, because the get below
        // completes asynchronously.
        tvMessage.setText(String.format("%d legs read",legs_read));

        db.collection("Events").document(pv_Event).collection("Legs").
          get().addOnCompleteListener(
                new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (DocumentSnapshot document : task.getResult()) {
                                Checkpoint check = document.toObject(Checkpoint.class);
                                if (document.exists()) {
                                    // The array index comes from the document's leg field, not its
                                    // id; a document whose leg is 4 marks leg_array[4].
                                    int leg_to_store = (int) check.getleg();
                                    // refresh only sets marks and never clears them; only a
                                    // successful delete in erase_leg clears one.
                                    leg_array[leg_to_store] = true;
                                    legs_read++;
                                    tvMessage.setText(String.format("%d legs read", legs_read));
                                    // The text list is rebuilt after each document, so it grows
                                    // while the results are walked.
                                    update_ready_list();
                                }
                            }
                        }
                    }
                });
    }
    private void update_ready_list()
    {
        tvLegs.setText("");
        for (int i = 0; i <= rallymaster_constants.MAXCHECKPOINTS; i++)
        {
            // Each marked leg appends a space plus "n, ", so legs 1 and 3 display as " 1,  3, ".
            if (leg_array[i]) tvLegs.setText(tvLegs.getText() + " " + String.format("%d, ", i));
        }
    }

    private void erase_leg()
    {
        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The document id is built from the parsed value, so "03" addresses the document "3".
        final String tmpLeg = etLegToDelete.getText().toString();
        // editInt gives 0 for empty or non-numeric text, so such input is checked as leg 0.
        int leg_number = editInt(etLegToDelete);

        // The bound checks come before the array lookup, so the index is always in range. With
        // legs 1 and 2 listed, entering 5 shows "Leg not in database" and no dialog opens.
        if (leg_number < 0 || leg_number > rallymaster_constants.MAXCHECKPOINTS || leg_array[leg_number] == false)
        {
            tvMessage.setText("Leg not in database");
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setMessage(String.format("Are you sure you want to delete leg %s?",tmpLeg))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // This toast appears as soon as Yes is pressed, before the delete has
                        // completed.
                        Toast.makeText(delete_leg.this.getApplicationContext(),"Rerun Validation Report.  Leg deleted.",Toast.LENGTH_LONG).show();

                        db.collection("Events").document(pv_Event).collection("Legs").
                                document(String.format("%d", leg_number)).
                                delete().
                                addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // Clears the mark for the number now in the field, then
                                        // empties the field and redraws the list so the deleted
                                        // leg disappears.
                                        leg_array[editInt(etLegToDelete)] = false;
                                        etLegToDelete.setText("");
                                        update_ready_list();
                                        tvMessage.setText("Run Validate Event and resolve any errors after deleting a leg.");
                                    }
                                });
                    } } )
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // No only dismisses the dialog; the screen and the entered number stay.
                        Toast.makeText(delete_leg.this.getApplicationContext(),"Cancelled",Toast.LENGTH_LONG).show();
                    }
                }).show();


    }

    /**
     * Returns 0.0 for empty or unparsable text and leaves the field as it is, unlike editInt,
     * which clears bad input.
     */
    public float editFloat(EditText  editText)
    {
        if (editText.getText().toString().length() == 0)  return (float)0.0;
        try {
            return Float.parseFloat(editText.getText().toString());
        } catch (NumberFormatException ex) { // handle your exception
            return (float)0.0;
        }

    }

    /**
     * "7" gives 7, an empty field gives 0, and text such as "7x" clears the field and gives 0.
     */
    public int editInt(EditText  editText)
    {
        if (editText.getText().toString().length() == 0)  return 0;
        try {
            return Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException ex) { // handle your exception
            editText.setText("");
            return 0;
        }

    }


}

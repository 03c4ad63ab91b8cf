/*
 * Removes one car's data from the current event after the user confirms. The Delete button opens a
 * dialog, and Yes reads the event to get its ncp. delete_timeslips_b then sends separate Firestore
 * deletes for each leg's Cars entry, each Timeslips entry and the Registrations entry of the typed
 * car number. The event id is reloaded from the shared preferences file on every resume, and
 * onPause writes it back with the checkpoint and car numbers. The deletes run asynchronously, and
 * nothing waits for them before the screen can be left.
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

public class delete_entry extends AppCompatActivity
{
    private String  pv_Event = new String();
    private Button btDelete, btCancel;
    private EditText etCarNumber;
    /**
     * This value is only carried through preferences: restore_state loads it and save_state writes
     * it back unchanged. onResume always runs before onPause, so it is set before save_state
     * unboxes it.
     */
    private Integer pv_CPNumber;
    /**
     * pv_Ncp is the event's ncp field and the highest leg index the delete loop visits;
     * pv_CarNumber is parsed from the text field at delete time.
     */
    private long    pv_CarNumber, pv_Ncp;
    private TextView tvEvent;

    public final String PREFS_NAME;

    // Constructor - init stuff
    public delete_entry() {
        super();
        PREFS_NAME = "BridelorPreferences";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_entry);

        setTitle("Delete Entry: ");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btDelete  = findViewById(R.id.idbtDelete);
        // The MULTIPLY filter tints the button's own background with a translucent colour rather
        // than replacing it.
        btDelete.getBackground().setColorFilter(0x4400ff00, PorterDuff.Mode.MULTIPLY);

        btCancel  = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44ff0000, PorterDuff.Mode.MULTIPLY);

        tvEvent    = findViewById(R.id.idtvEvent);
        etCarNumber  = findViewById(R.id.idetCarNumber);

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                delete_timeslips();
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

    // Confirm, then delete the car's timeslips and registration
    void delete_timeslips()
    {
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it; No closes the
        // whole screen, not just the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).
                setMessage("Are you sure you want to delete this registration?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        Toast.makeText(delete_entry.this.getApplicationContext(),"Deleting registration",Toast.LENGTH_LONG).show();
                        // The car number is not read yet; delete_timeslips_b parses the field only
                        // after the event read succeeds.
                        delete_timeslips_a();
                    } } )
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
    }

    void delete_timeslips_a()
    {
        // The event document is read only to learn ncp, which bounds the leg loop. If the read
        // fails or the event does not exist, nothing is deleted and a message says so.
        final FirebaseFirestore db3 = FirebaseFirestore.getInstance();

        db3.collection("Events").document(pv_Event).
                get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        Event event = document.toObject(Event.class);

                        pv_Ncp = event.getncp();
                        delete_timeslips_b();
                    } else {
                        Toast.makeText(delete_entry.this.getApplicationContext(),"Event not found, nothing deleted",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(delete_entry.this.getApplicationContext(),"Could not read the event, nothing deleted",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    void delete_timeslips_b()
    {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // editInt returns 0 for an empty or non-numeric field, so such input makes every path
        // below use car 0.
        pv_CarNumber = editInt(etCarNumber);

        int cp;

        // The upper bound is inclusive. With ncp 3 and car 12, the loop deletes Legs/0 to Legs/3
        // under Cars/12 and Timeslips "0-12" through "3-12", four of each, leg 0 included.
        for (cp = 0; cp <= pv_Ncp; cp++)
        {
            // In Firestore, deleting a document that does not exist still succeeds, so legs the
            // car never ran produce no error.
            db.collection("Events").document(pv_Event).collection("Legs").
                    document(String.format("%d",cp)).collection("Cars").
                    document(String.format("%d",pv_CarNumber)).
                    delete().
                    addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    });

            db.collection("Events").document(pv_Event).collection("Timeslips").
                    document(String.format("%d-%d",cp,pv_CarNumber)).
                    delete().
                    addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }
                    });

        }

        // This delete is sent right after the loop without waiting for the leg and timeslip
        // deletes, so all of them may finish in any order.
        db.collection("Events").document(pv_Event).collection("Registrations").
                document(String.format("%d",pv_CarNumber)).
                delete().
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });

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
    }

    private void save_state()
    {
        // commit writes synchronously, so the values are stored before onPause returns.
        SharedPreferences someData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = someData.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.commit();
    }

    private void restore_state()
    {
        SharedPreferences someData = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // "DefaultString" is the fallback id when no event was saved. The car field is cleared on
        // each resume so an earlier number is not reused.
        pv_Event   = someData.getString("pv_Event", "DefaultString");
        pv_CPNumber = someData.getInt("pv_CPNumber",0);
        pv_CarNumber = someData.getLong("pv_CarNumber",0);

        tvEvent.setText(pv_Event);
        etCarNumber.setText("");

    }

    /**
     * "12" gives 12 and an empty field gives 0. "12a", or a value beyond int range, throws
     * NumberFormatException, which clears the field and gives 0.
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

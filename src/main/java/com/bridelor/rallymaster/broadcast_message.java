/*
 * Lets the user write, replace or blank a text message stored in Firestore for the current event.
 * The event name is read from the "pv_Event" preference each time the screen resumes, and then the
 * stored message is fetched into the edit box. Save writes the box's text as the "ebm" field of
 * document "1" in the event's "EBM" subcollection. Clear writes an empty string to the same field
 * and closes the screen once the write succeeds. Both writes are asynchronous and report their
 * outcome with a toast.
 */
package com.bridelor.rallymaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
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
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class broadcast_message extends AppCompatActivity {
    public final String PREFS_NAME = "BridelorPreferences";
    FirebaseFirestore db;

    private Button btSave;
    private Button btCancel;
    private Button btClear;
    /**
     * Empty until restore_state runs in onResume. Every Firestore path in this class is built from
     * it.
     */
    private String pv_Event = new String();
    private TextView tvEvent;
    private EditText etMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_message);
        setTitle("Broadcast Message");
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        btSave = findViewById(R.id.saveButton);
        // Save and Clear share the green tint and Cancel is red, matching the colour use of the
        // advanced menu.
        btSave.getBackground().setColorFilter(0x4400ff00, PorterDuff.Mode.MULTIPLY);
        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44ff0000, PorterDuff.Mode.MULTIPLY);
        btClear = findViewById(R.id.clearButton);
        btClear.getBackground().setColorFilter(0x4400ff00, PorterDuff.Mode.MULTIPLY); // Green
        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        etMessage = (EditText) findViewById(R.id.idetMessage);

        // Setup the save button to save the message to the database
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change_event();
            }
        });

        // Setup the cancel button to leave the activity
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without writing anything, so any text typed into the box is discarded.
                finish();
            }
        });

        // Setup the clear button to clear the message and leave the activity
        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear does not empty the edit box. It blanks the stored message and closes the
                // screen once that write succeeds.
                clear_message();
            }
        });

        final FirebaseFirestore db;
        db = FirebaseFirestore.getInstance();
    } // onCreate


    private void change_event() {
        // Write the message to the event's EBM document
        FirebaseFirestore db;
        db = FirebaseFirestore.getInstance();
        Map<String, Object> data = new HashMap<>();
        // The text is read at tap time. An empty box therefore stores an empty message, the same
        // result as Clear, except that the screen stays open.
        data.put("ebm", etMessage.getText().toString());
        // SetOptions.merge with a one-key map updates only "ebm" and keeps any other fields in the
        // document. It also creates the document if it does not exist yet.
        db.collection("Events").document(pv_Event).collection("EBM")
                .document("1")
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        final Context context = getApplicationContext();
                        final int DURATION = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, "Message update succeeded", DURATION);
                        toast.show();
                        // Only the success path writes a log entry, under the tag "Change
                        // Message".
                        Log.e("Change Message","Success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        final Context context = getApplicationContext();
                        final int DURATION = Toast.LENGTH_LONG;
                        // On failure the screen stays open with the typed text, so the user can
                        // tap Save again.
                        Toast toast = Toast.makeText(context, "Message update failed", DURATION);
                        toast.show();
                    }
                });
    } // change event

    private void clear_message() {
        // Blank the message in the event's EBM document
        FirebaseFirestore db;
        db = FirebaseFirestore.getInstance();
        Map<String, Object> data = new HashMap<>();
        // An empty string rather than a field deletion, so the document keeps an "ebm" field that
        // reads back as blank.
        data.put("ebm", "");

        db.collection("Events").document(pv_Event).collection("EBM")
                .document("1")
                .set(data, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Return to caller
                        final Context context = getApplicationContext();
                        final int DURATION = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, "Message cleared", DURATION);
                        toast.show();
                        Log.e("Clear Message","Success");
                        // The screen closes only after the write succeeds. If it fails, the
                        // failure toast appears and the user stays here.
                        finish(); // back out of this activity
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        final Context context = getApplicationContext();
                        final int DURATION = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(context, "Message update failed", DURATION);
                        toast.show();
                    }
                });
    }

    //The next functions save and load the current state of the App
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first

        // Save the current state
        save_state();
    }

    @Override
    public void onResume(){
        super.onResume();

        restore_state();
    }

    private void save_state () {
        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Unlike advanced_menu, this writes pv_Event even when it is empty. The value is only what
        // restore_state read, so the stored entry changes at most from absent to an empty string.
        editor.putString("pv_Event", pv_Event);

        // Commit the edits!
        editor.commit();
    }

    private void restore_state () {
        // Restore the event based on the previous entry
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Read on every resume, so the label and the fetched message always follow the current
        // preference value.
        pv_Event = settings.getString("pv_Event","");
        tvEvent.setText(pv_Event);
        // Must run after pv_Event is set, because the document path is built from it.
        read_existing_message(); // read and display existing message
    }

    private void read_existing_message() {

        FirebaseFirestore db;
        db = FirebaseFirestore.getInstance();

        // get() is asynchronous. The completion listener runs later on the main thread, so the
        // edit box is filled after the screen is already visible.
        db.collection("Events").document(pv_Event).collection("EBM").document("1").get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        // A failed read or a missing document leaves the edit box unchanged, with
                        // no toast or log.
                        if (task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                // Firestore maps the document's fields onto an EBM object. getebm
                                // supplies the text that is placed in the box for editing.
                                EBM thisEBM = document.toObject(EBM.class);
                                etMessage.setText(thisEBM.getebm());
                            }
                        }
                    }
                });
    } // read_existing_message
} // end of class

/*
 * Lists the timeslips of the current event whose ta value is exactly 10000 or 20000. onResume
 * loads the event id from the shared preferences. Refresh calls read_event, which checks that the
 * event document exists and then calls refresh. refresh reads the event's Timeslips subcollection
 * and appends one "leg-car" entry for each match to the list for its value. Both Firestore reads
 * finish on listener callbacks after the click returns, so the lists fill in later. onPause writes
 * the event id back unchanged.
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

public class util_show_short_tas extends AppCompatActivity {

    private Button btRefresh;
    private Button btCancel;

    private TextView tvEvent;
    private TextView tv10secTAs;
    private TextView tv20secTAs;
    private TextView tvMessage;

    /**
     * Set only by restore_state; the empty string means no event is selected, which read_event
     * checks before any read.
     */
    private String pv_Event = new String();

    public final String PREFS_NAME = "BridelorPreferences";

    /**
     * Counts only the timeslips added to one of the two lists, not every document fetched.
     */
    private int timeslips_read = 0;
    FirebaseFirestore db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.util_show_short_tas);
        setTitle("Show Short TAs");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btRefresh = (Button)findViewById(R.id.idbtRefresh);
        btRefresh.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button)findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tv10secTAs = (TextView) findViewById(R.id.idtv10ta);
        tv20secTAs = (TextView) findViewById(R.id.idtv20ta);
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

        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // An empty default makes read_event stop before reading when no event is stored.
        pv_Event = settings.getString("pv_Event", "");
        tvEvent.setText(pv_Event);
    }

    /**
     * Both lists are cleared first, so each refresh rebuilds them instead of appending. Timeslips
     * are only read when an event is chosen and its document exists. If the get fails, nothing
     * more is shown.
     */
    private void read_event() {
        tv10secTAs.setText("");
        tv20secTAs.setText("");
        if (pv_Event.equals("")) {
            return;
        }

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("Events").document(pv_Event);
        docRef.get()
              .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                  @Override
                  public void onSuccess(DocumentSnapshot documentSnapshot) {
                      Event event = documentSnapshot.toObject(Event.class);
                      // For a missing event document the timeslips are never read, and the lists
                      // stay empty from the clearing above.
                      if (documentSnapshot.exists()) {
                          refresh();
                      }
                  }
              });
    }

     private void refresh() {
        FirebaseFirestore db;
        db = FirebaseFirestore.getInstance();

         tvMessage.setText("Reading Timeslips");
         // Reset so each refresh counts from zero, matching lists that read_event has just
         // cleared.
         timeslips_read = 0;
         tvMessage.setText(String.format("%d timeslips read", timeslips_read));
        db.collection("Events").document(pv_Event).collection("Timeslips")
          .get()
          .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
             @Override
              public void onComplete(@NonNull Task<QuerySnapshot> task) {
                   if (task.isSuccessful()) {
                       for (QueryDocumentSnapshot document : task.getResult()) {
                           Timeslip timeslip = document.toObject(Timeslip.class);
                           if (document.exists()) {
                            // Example: ta 10000, leg 3, car 12 appends " 3-12, " to the 10000 list
                            // and raises the count by one. Any other value leaves the list alone
                            // but still rewrites the message.
                            if (timeslip.getta() == 10000) {
                                tv10secTAs.setText(tv10secTAs.getText() + " " + String.format("%d-%d, ", timeslip.getleg(), timeslip.getcar()));
                                timeslips_read += 1;
                                 tvMessage.setText(String.format("%d timeslips read", timeslips_read));
                            } else {
                                 tvMessage.setText(String.format("%d timeslips read", timeslips_read));
                            }
                            // A separate test rather than else-if; a single ta value can equal
                            // only one of the two, so each timeslip is listed at most once.
                            if (timeslip.getta() == 20000) {
                                tv20secTAs.setText(tv20secTAs.getText() + " " + String.format("%d-%d, ", timeslip.getleg(), timeslip.getcar()));
                                timeslips_read += 1;
                                 tvMessage.setText(String.format("%d timeslips read", timeslips_read));
                            } else {
                                 tvMessage.setText(String.format("%d timeslips read", timeslips_read));
                            }
                           }
                       }
                   } else {
                       // The lists stay empty here, because read_event cleared them before the
                       // read.
                       tvMessage.setText("Reading Timeslips failed");
                   }
               }
             });
    }

    /**
     * Returns 0 for empty text and for text Float.parseFloat rejects; unlike editInt it leaves the
     * field's text as it is.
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
     * Empty text gives 0. Text Integer.parseInt rejects also gives 0 and clears the field.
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

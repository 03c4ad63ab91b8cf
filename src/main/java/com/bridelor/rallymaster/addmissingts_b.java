/*
 * Second screen of the flow: finds the checkpoint legs with no timeslip for the primary car, shows
 * which of those exist for the backup car, and copies those backup slips onto the primary car.
 * onResume loads the event and both car numbers from preferences. read_event fetches the event's
 * checkpoint count, then read_timeslips queries Firestore per leg for both cars; each document
 * found clears a flag in missing_array or missing_onbackup_array and redraws the lists. Add
 * Missing copies eligible legs; the hidden delete controls remove one timeslip. After a successful
 * write, both reset the flags and rescan.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class addmissingts_b extends AppCompatActivity {
    public final String PREFS_NAME = "BridelorPreferences";

    //
    // local variables
    //
    private TextView tvEvent;
    private TextView tvCarNumber,tvBackupCarNumber;
    private TextView tvMissing,tvAvailableonbackup,tvRescoreTheseLegs,tvMessage;
    private TextView tvDebugLabel1,tvDebugLabel2;
    private EditText etdeltecar,etdeleteleg;

    private Button btAddMissing,btCancel,btDelete;
    /**
     * Indexed by leg number 1..MAXCHECKPOINTS with slot 0 unused; true means no timeslip has been
     * seen yet for the primary car (missing_array) or the backup car (missing_onbackup_array).
     */
    private boolean [] missing_array;
    private boolean [] missing_onbackup_array;
    /**
     * Marks legs that use_missing_timeslips queued for copying; cleared at the start of each run.
     */
    private boolean[] replaced_ts_array;
    /**
     * Car and leg parsed for a delete, kept in fields so the success callback can report them.
     */
    int dcar,dleg;

    //
    // persistent variables
    //
    private String pv_Event = new String();
    private long pv_CarNumber,pv_BackupCarNumber,pv_Ncp;

    {
        // Every scan and list loop runs from 1 to pv_Ncp, so until read_event stores the event's
        // count those loops do nothing.
        pv_Ncp = 0;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addmissingts_b);
        setTitle(String.format("Add Missing Timeslips"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btCancel = (Button) findViewById(R.id.btCancel);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btAddMissing = (Button) findViewById(R.id.btAddMissing);
        btAddMissing.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btDelete = (Button) findViewById(R.id.btDelete);
        btDelete.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvCarNumber = (TextView) findViewById(R.id.idtvCarNumber);
        tvBackupCarNumber = (TextView) findViewById(R.id.idtvBackupCarNumber);
        tvMissing = (TextView) findViewById(R.id.idtvMissingts);
        tvAvailableonbackup = (TextView) findViewById(R.id.idtvAvailableonbackup);
        tvRescoreTheseLegs = (TextView) findViewById(R.id.idtvRescoreTheseLegs);

        tvDebugLabel1 = (TextView) findViewById(R.id.idtvDebugLabel1);
        tvDebugLabel2 = (TextView) findViewById(R.id.idtvDebugLabel2);
        etdeltecar = (EditText) findViewById(R.id.idetCarNumber);
        etdeleteleg = (EditText) findViewById(R.id.idetLegNumber);
        tvMessage = (TextView) findViewById(R.id.idtvMessage);

        btCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                finish();
            }

        });

        btAddMissing.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                use_missing_timeslips();
            }
        });

        btDelete.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                delete_timeslip();
            }

        });

        // Sized MAXCHECKPOINTS+1 so a leg number indexes directly. All flags start true, so a leg
        // counts as missing until its document arrives; legs beyond the event's count stay missing
        // on both cars and are never copied.
        missing_array = new boolean[rallymaster_constants.MAXCHECKPOINTS+1];
        missing_onbackup_array = new boolean[rallymaster_constants.MAXCHECKPOINTS+1];

        replaced_ts_array = new boolean[rallymaster_constants.MAXCHECKPOINTS+1];

        for (int i=1; i <= rallymaster_constants.MAXCHECKPOINTS; i++){
            missing_array[i] = true;
            missing_onbackup_array[i] = true;
            replaced_ts_array[i] = false;
        }


    }


    // ...........................................................................................
    //
    //  onPause
    //
    // ...........................................................................................
    public void onPause() {
        // superclass onPause()
        super.onPause();
        //
        // perform the usual tasks
        //
        save_state();                               // save persistent variables
    }

    // ...........................................................................................
    //
    //  onResume
    //
    // ...........................................................................................
    public void onResume() {
        // superclass onResume()
        super.onResume();
        //
        // perform the usual tasks
        //
        restore_state();                            // restore persistent variables
        // The delete controls and their labels are hidden on each resume, and any earlier status
        // message is cleared.
        tvDebugLabel1.setVisibility(View.INVISIBLE);
        tvDebugLabel2.setVisibility(View.INVISIBLE);
        etdeltecar.setVisibility(View.INVISIBLE);
        etdeleteleg.setVisibility(View.INVISIBLE);
        btDelete.setVisibility(View.INVISIBLE);
        tvMessage.setText("");


        // Starts the asynchronous chain from event to timeslips; the flags are not reset here, so
        // on a return to the screen entries already false stay false.
        read_event();


    }

    // ...........................................................................................
    //
    // save persistent variables
    //
    // ...........................................................................................
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only the event and primary car are written; pv_BackupCarNumber keeps whatever value
        // preferences already hold.
        editor.putString("pv_Event", pv_Event);
        editor.putLong("pv_CarNumber", pv_CarNumber);


        editor.commit();
    }

    // ...........................................................................................
    //
    // restore persistent variables
    //
    // ...........................................................................................
    private void restore_state() {
        // restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Missing keys give an empty event name and car 0 here, unlike the first screen's
        // defaults.
        pv_Event  = settings.getString("pv_Event", "");

        pv_CarNumber = settings.getLong("pv_CarNumber", 0);
        pv_BackupCarNumber = settings.getLong("pv_BackupCarNumber", 0);

        //
        // set the widgets
        //
        tvEvent.setText(pv_Event);
        tvCarNumber.setText(String.format("%d", pv_CarNumber));
        tvBackupCarNumber.setText(String.format("%d",pv_BackupCarNumber));
    }

    private void read_event() {

        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("Events").document(pv_Event).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // toObject returns null for an absent document, so e1 is used only inside
                        // the exists branch. When the event is absent nothing is scanned and the
                        // lists stay empty.
                        Event e1 = documentSnapshot.toObject(Event.class);
                        if (documentSnapshot.exists()) {
                            pv_Ncp = (int)e1.getncp();
                            read_timeslips();
                        } else {
                            Log.e("Missing", "Car missing");
                        }
                    }
                });
    }

    // read all timeslips for this car, using primary and backup car numbers. Fill in array of missing timeslips
    private void read_timeslips() {
        // Only clears flags; callers that need a fresh scan set both arrays back to true first, as
        // the copy and delete success handlers do.
        final FirebaseFirestore db = FirebaseFirestore.getInstance();

        // All 2 × pv_Ncp gets are issued at once and complete in any order, each hit redrawing the
        // lists. Ids are leg-car, so leg 3 of car 42 is "3-42".
        for (int i = 1; i <= pv_Ncp; i++) {
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips").document(String.format("%d-%d",i, pv_CarNumber)).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            Timeslip ts = documentSnapshot.toObject(Timeslip.class);
                            if (documentSnapshot.exists()) {
                                // The flag is indexed by the leg field stored in the document, not
                                // by the loop counter.
                                missing_array[(int) ts.getleg()] = false;
                                update_missing_list();
                            }
                        }
                    });
        }
                for (int i = 1; i <= pv_Ncp; i++) {
            db.collection("Events").document(pv_Event)
                    .collection("Timeslips").document(String.format("%d-%d",i, pv_BackupCarNumber)).get()
                    .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            Timeslip ts = documentSnapshot.toObject(Timeslip.class);
                            if (documentSnapshot.exists()) {
                                missing_onbackup_array[(int) ts.getleg()] = false;
                                update_missing_list();
                            }
                        }
                    });
        }

    }

    /**
     * Rebuilds both lists from scratch on each call, appending " n, " per leg. With ncp 3, primary
     * slips for legs 1 and 3 and a backup slip for leg 2, both lists show " 2, "; a leg absent for
     * both cars appears only under Missing.
     */
    private void update_missing_list() {
        tvMissing.setText("");
        tvAvailableonbackup.setText("");
        for (int i=1; i<=pv_Ncp; i++) {
            if (missing_array[i]) {
                tvMissing.setText(tvMissing.getText() + " " + String.format("%d, ",i));
                if (!missing_onbackup_array[i]) {
                    tvAvailableonbackup.setText(tvAvailableonbackup.getText()+" " +String.format("%d, ",i));
                }

            }
        }
    }

    private void use_missing_timeslips(){

        // Nothing in this class shows the button again, so each screen instance allows one run.
        btAddMissing.setVisibility(View.INVISIBLE);

        for (int i = 1; i <= rallymaster_constants.MAXCHECKPOINTS; i++) {
            replaced_ts_array[i] = false;
        }
        for (int i = 1; i <= rallymaster_constants.MAXCHECKPOINTS; i++) {
             // A leg qualifies only if the primary lacks it and the backup has it, judged by the
             // reads completed so far; pressed before any read returns, every backup flag is still
             // true and nothing is copied. A leg joins the rescore list when queued, before the
             // write succeeds.
             if (missing_array[i] && !missing_onbackup_array[i]) {
                 copy_timeslip(i);
                 replaced_ts_array[i] = true;
                 tvRescoreTheseLegs.setText(tvRescoreTheseLegs.getText()+" " +String.format("%d, ",i));
             }
        }

    }
    private void copy_timeslip(final int t_leg) {

        Log.e("COPYING","Timeslip " + t_leg);

         FirebaseFirestore db = FirebaseFirestore.getInstance();

        // The backup slip is fetched again here; if it no longer exists, nothing is written.
        db.collection("Events").document(pv_Event).collection("Timeslips")
                .document(String.format("%d-%d", t_leg, pv_BackupCarNumber)).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        Timeslip t1 = documentSnapshot.toObject(Timeslip.class);

                        if (documentSnapshot.exists()) {
                            Map<String, Object> timeslip_doc = new HashMap<>();

                            timeslip_doc.put("intime", t1.getintime());
                            timeslip_doc.put("outtime", t1.getouttime());
                            timeslip_doc.put("due", t1.getdue());
                            timeslip_doc.put("delta", t1.getdelta());
                            timeslip_doc.put("ideal", t1.getideal());
                            timeslip_doc.put("ta", t1.getta());
                            timeslip_doc.put("sc", t1.getsc());
                            timeslip_doc.put("earlyLate", t1.getearlyLate2());
                            timeslip_doc.put("leg", t1.getleg());
                            timeslip_doc.put("car", pv_CarNumber);
                            // All fields come from the backup slip except car, set to the primary.
                            // The map is written to id leg-primary with SetOptions.merge, so these
                            // keys overwrite and other fields already in that document are kept.
                            timeslip_doc.put("fsc", t1.getfsc());

                            // COPY THE FIELDS INTO THE OTHER TIMESLIP DOCUMENT SPECIFIED BY LEG AND PRIMARY CAR NUMBER

                             FirebaseFirestore.getInstance().collection("Events").document(pv_Event).collection("Timeslips")
                                    .document(String.format("%d-%d", t1.getleg(), pv_CarNumber))
                                    .set(timeslip_doc,SetOptions.merge()) // overwrite OLD
                                     .addOnSuccessListener(new OnSuccessListener<Void>() {
                                         @Override
                                         public void onSuccess(Void aVoid) {
                                             // Each successful copy resets both flag arrays and
                                             // starts a full rescan, so copying k legs starts k
                                             // rescans.
                                             for (int i = 1; i<=rallymaster_constants.MAXCHECKPOINTS; i++) {
                                                 missing_array[i] = true;
                                                 missing_onbackup_array[i] = true;
                                             }

                                            tvMessage.setText(String.format("Go to Edit Timeslips and rescore replaced timeslips if necessary"));
                                             read_timeslips();
                                         }
                                     })
                                     .addOnFailureListener(new OnFailureListener() {
                                         @Override
                                         public void onFailure(Exception e) {
                                             // On failure only a toast appears; the leg stays in
                                             // the rescore list and the flags are untouched.
                                             Toast.makeText(getApplicationContext(),"Update failed!",Toast.LENGTH_LONG).show();
                                         }
                                     });



                        }
                    }

                });

    }
    private void delete_timeslip() {



        // Blank or invalid entries become 0, so empty fields target id "0-0". Firestore's delete
        // succeeds even when no such document exists, so the message appears either way.
        dcar = editInt(etdeltecar);
        dleg = editInt(etdeleteleg);

        Log.e("DeleteTS", " "+ dcar + " " + dleg);
        FirebaseFirestore.getInstance().collection("Events").document(pv_Event).collection("Timeslips")
                .document(String.format("%d-%d", dleg, dcar))
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Resetting the flags before rescanning lets the deleted leg show as
                        // missing again.
                        for (int i = 1; i<=rallymaster_constants.MAXCHECKPOINTS; i++) {
                            missing_array[i] = true;
                            missing_onbackup_array[i] = true;
                        }
                        tvMessage.setText(String.format("Timeslip for leg %d, car %d deleted", dleg, dcar));
                        read_timeslips();
                    }
                });

    }

    // ...........................................................................................
    //
    // return a float from a edit text, checking for illegal entries
    //
    // ...........................................................................................
    public float editFloat(EditText v) {

        // Unlike editInt, an unparsable entry stays in the field; "2.5" gives 2.5f, while "" or
        // "x" gives 0.
        float f;
        String s;

        //
        // get the string from the edit text
        //
        s = v.getText().toString();
        //
        // no text, return 0
        //
        if (s.length()==0) return 0;
        //
        // convert the string to a float
        //
        try { f = Float.parseFloat(v.getText().toString());}
        catch (NumberFormatException e) {f=0;}

        //
        // return a float
        //
        return f;

    }
    // ...........................................................................................
    //
// return an int from a edit text, checking for illegal entries
//
// ...........................................................................................
    public int editInt (EditText v) {

        // Same rule as the first screen: "7" gives 7, while "" gives 0, and "7x" is cleared and
        // gives 0.
        int i;
        String s;

        //
        // get the string from the edit text
        //
        s = v.getText().toString();
        //
        // no text, return 0
        //
        if (s.length()==0) return 0;
        //
        // convert the string to an int
        //
        try { i = Integer.parseInt(v.getText().toString());}
        catch (NumberFormatException e) {v.setText(""); i=0;}

        //
        // return an int
        //
        return i;

    }



}

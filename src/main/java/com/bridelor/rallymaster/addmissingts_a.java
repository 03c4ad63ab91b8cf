/*
 * First screen of the add-missing-timeslips flow. It shows the current event and takes a primary
 * and a backup car number, then opens addmissingts_b. The two screens pass values through the
 * shared preferences file, not the intent. onResume fills the fields from stored values, Go parses
 * them into the pv_ fields, and the finish() that follows leads to onPause, whose save_state
 * writes them for the next screen to read. Tapping either label focuses its field, selects its
 * text and forces the soft keyboard open.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class addmissingts_a extends AppCompatActivity {
    public final String PREFS_NAME = "BridelorPreferences";
    //
    // local variables
    //

    private Button btGo, btCancel;
    private EditText etCarNumber,etBackupCarNumber,etCPNumber;
    private TextView tvEvent,tvCarNumber,tvBackupCarNumber,tvCPNumber;

    //
    // persistent variables
    //

    private String pv_Event = new String();
    /**
     * Held between onResume and onPause and stored as longs under keys of the same name; the int
     * from editInt widens on assignment.
     */
    private long pv_BackupCarNumber,pv_CarNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addmissingts_a);
        setTitle(String.format("Add Missing Timeslips: "));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

       btGo = (Button) findViewById(R.id.idbtGo);
       // Multiplies the button background by a translucent green; Cancel below gets a translucent
       // red the same way.
       btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

       btCancel = (Button) findViewById(R.id.cancelButton);
       btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

       tvEvent = (TextView) findViewById(R.id.idtvEvent);
       tvCarNumber = (TextView) findViewById(R.id.idtvCarNumber);
       tvBackupCarNumber = (TextView) findViewById(R.id.idtvBackupCarNumber);
        etCarNumber = (EditText) findViewById(R.id.idetCarNumber);
        etBackupCarNumber = (EditText)  findViewById(R.id.idetBackupCarNumber);



        btGo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                launch_timeslip_b();
                // Finishing leads to onPause, so save_state persists the numbers launch_timeslip_b
                // has just parsed, and the new screen reads them back from preferences.
                finish();
            }

        });

        btCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Cancel also passes through onPause, but the pv_ fields still hold what onResume
                // loaded, so typed edits are dropped and the stored values are rewritten
                // unchanged.
                finish();
            }

        });


        tvCarNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting all before focusing lets the first keystroke replace the old number
                // instead of appending to it; SHOW_FORCED asks for the keyboard explicitly for
                // this field.
                etCarNumber.selectAll();
                etCarNumber.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etCarNumber, InputMethodManager.SHOW_FORCED);
            }
        });

        tvBackupCarNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etBackupCarNumber.selectAll();
                etBackupCarNumber.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(etBackupCarNumber, InputMethodManager.SHOW_FORCED);
            }
        });

    }

    private void launch_timeslip_b () {
        // An empty or non-numeric entry becomes 0, and a bad one is also cleared in the field; no
        // further check is made, so 0 is stored like any other car number.
        pv_CarNumber = editInt(etCarNumber);
        pv_BackupCarNumber = editInt(etBackupCarNumber);


        // No extras are attached: the next screen takes the car numbers from preferences, which
        // are written only once this activity pauses.
        Intent myIntent = new Intent(this, addmissingts_b.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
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

    }



    private void save_state() {
        // save preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.putLong("pv_BackupCarNumber", pv_BackupCarNumber);

        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }
    private void restore_state() {
        // restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Defaults apply only to keys never saved: the event shows as DefaultString, the car field
        // as 1 and the backup as 0.
        pv_Event  = settings.getString("pv_Event", "DefaultString");

        pv_CarNumber = settings.getLong("pv_CarNumber", 1);
        pv_BackupCarNumber = settings.getLong("pv_BackupCarNumber", 0);


        //
        // set the widgets
        //
        tvEvent.setText(pv_Event);
        // Since onResume runs after onCreate and on every return, the fields are reset to the
        // stored values each time the screen comes back, replacing unsaved typing.
        etCarNumber.setText(String.format("%d",pv_CarNumber));
        etBackupCarNumber.setText(String.format("%d",pv_BackupCarNumber));

    }
    // ...........................................................................................
//
// return an int from a edit text, checking for illegal entries
//
// ...........................................................................................
    public int editInt (EditText v) {

        // Empty text gives 0. Text that is not an integer, such as "12a" or a number beyond int
        // range, clears the field and gives 0.
        int i;
        // Spaces are not trimmed, so " 12" fails to parse and is cleared, while "-5" gives -5.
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

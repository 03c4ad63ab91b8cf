/*
 * Collects a checkpoint number and a car number, then opens either the timeslip editor
 * (edit_timeslip_b) or the timeslip sender (send_timeslips). Go and Email each parse both fields
 * into pv_CPNumber and pv_CarNumber just before starting the next screen. Starting that screen
 * pauses this one, and onPause then runs save_state, which is how the numbers reach the store.
 * onResume runs restore_state, which reloads the stored values and writes them back into both
 * fields. Tapping either label selects its field and brings up the soft keyboard.
 */
package com.bridelor.rallymaster;

import android.content.Context;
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

/**
 * Lets the user pick a checkpoint and a car number before editing or emailing timeslips. The
 * chosen numbers are kept in the shared "BridelorPreferences" store under pv_CPNumber and
 * pv_CarNumber, not sent as intent extras.
 */
public class edit_timeslip_a extends AppCompatActivity {
    private Button btGo;
    private Button btCancel;
    private Button btEmailTimeslips;

    /**
     * Boxed Integer; onResume always runs restore_state before any onPause, so save_state never
     * unboxes it unset.
     */
    private Integer pv_CPNumber;
    /**
     * Kept as a long but filled through editInt, which parses only int range, so a car number
     * above Integer.MAX_VALUE comes back as 0 and is then stored as 1.
     */
    private long pv_CarNumber;
    private String pv_Event = new String();

    private TextView tvEvent;
    private TextView tvCPNumber;
    private TextView tvCarNumber;

    private EditText etCPNumber;
    private EditText etCarNumber;

    /**
     * The same store name event_menu uses, so both screens read and write one shared set of keys.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_timeslip_a);
        setTitle("Edit Timeslips: ");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        btGo = findViewById(R.id.idbtGo);
        btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btEmailTimeslips = (Button) findViewById(R.id.idbtSendTimeslips);
        btEmailTimeslips.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);



        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvCPNumber = (TextView) findViewById(R.id.idtvCPNumber);
        tvCarNumber = (TextView) findViewById(R.id.idtvCarNumber);

        etCPNumber  = (EditText) findViewById(R.id.idetCPNumber);
        etCarNumber  = (EditText) findViewById(R.id.idetCarNumber);

        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_edit_timeslip_b();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btEmailTimeslips.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                launch_emailtimeslips();
            }
        });

        tvCPNumber.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Selecting all before focusing lets the first keystroke replace the old number
                // instead of appending to it.
                etCPNumber.selectAll();
                etCPNumber.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput toggles the keyboard, so tapping a label while the keyboard is
                // already open can hide it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        });

        tvCarNumber.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                etCarNumber.selectAll();
                etCarNumber.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
            }
        });


    }

    private void launch_edit_timeslip_b() {
        // Empty or unparseable input comes back as 0, and 0 is stored as 1, so the edit screen
        // never starts from checkpoint or car 0; a checkpoint past MAXCHECKPOINTS is stored as
        // the last one.
        pv_CPNumber = editInt(etCPNumber);
        pv_CarNumber = editInt(etCarNumber);

        if ( pv_CPNumber == 0 ) pv_CPNumber = 1;
        if ( pv_CPNumber > rallymaster_constants.MAXCHECKPOINTS ) pv_CPNumber = rallymaster_constants.MAXCHECKPOINTS;
        if ( pv_CarNumber == 0 ) pv_CarNumber = 1;
        // No extras are attached; the clamped numbers reach storage only when this screen's
        // onPause runs save_state after the start.
        Intent intent = new Intent(this, edit_timeslip_b.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_emailtimeslips() {
        // Nothing is clamped on this path: an empty field is saved as 0, which restore_state shows
        // as 1 when this screen resumes.
        pv_CPNumber = editInt(etCPNumber);
        pv_CarNumber = editInt(etCarNumber);

        Intent intent = new Intent(this, send_timeslips.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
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
    }

    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event",pv_Event);
        editor.putInt("pv_CPNumber",pv_CPNumber);
        editor.putLong("pv_CarNumber",pv_CarNumber);
        // commit writes synchronously and returns only after the store is updated.
        editor.commit();
    }

    // Restore preferences, set initial state
    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        // With no stored event, the label shows the literal DefaultString.
        pv_Event = settings.getString("pv_Event", "DefaultString");

        pv_CPNumber = settings.getInt("pv_CPNumber",1);
        pv_CarNumber = settings.getLong("pv_CarNumber",1);

        if (pv_CPNumber == 0) pv_CPNumber = 1;
        if (pv_CarNumber == 0) pv_CarNumber = 1;

        tvEvent.setText(pv_Event);
        // Rewriting both fields on every resume discards any typing that was not saved; for
        // example, a stored checkpoint of 0 appears as 1.
        etCPNumber.setText(String.format("%d",pv_CPNumber));
        etCarNumber.setText(String.format("%d",pv_CarNumber));
    }

    public int editInt( EditText edText) {
        // Empty text returns 0 without parsing. Go then turns it into 1, while Email stores the 0.
        if ( edText.getText().toString().length() == 0 ) return 0;
        try {
            return Integer.parseInt(edText.getText().toString());
        } catch (NumberFormatException nfe) {
            edText.setText("");
            return 0;
        }
    }
}

/*
 * Collects a checkpoint number and a car number, then opens either the timeslip entry screen or
 * the send-timeslips screen. onResume fills the fields from the shared preferences file, and
 * onPause writes the values back. The button handlers therefore only parse the fields into
 * pv_CPNumber and pv_CarNumber and start the next activity. This screen is paused before the
 * launched one resumes, so the values are already stored by then. Go also finishes this screen,
 * while the email button leaves it open.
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

/**
 * Start screen for timeslips. It reads a checkpoint number and a car number. They are passed on
 * only through the shared "BridelorPreferences" file, never through the Intent.
 */
public class timeslip_a  extends AppCompatActivity {

    private Button btGo;
    private Button btCancel;
    private Button btEmailTimeslips;

    private EditText etCPNumber;
    private EditText etCarNumber;
    private TextView tvEvent;
    private TextView tvCPNumber;
    private TextView tvCarNumber;

    /**
     * Never edited here: restore_state loads it and save_state writes it back unchanged.
     */
    private String pv_Event = new String();
    /**
     * Boxed, so it is null until restore_state or a launch method sets it; onResume runs before
     * any onPause, so save_state always finds a value to unbox.
     */
    private Integer pv_CPNumber;
    private long pv_CarNumber;

    /**
     * The other screens open the same preferences file name, which is how they share the event,
     * checkpoint and car values with this one.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timeslip_a);
        setTitle("Timeslips: ");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btGo = (Button)findViewById(R.id.idbtGo);
        // Multiplying a translucent green colour over the default background tints Go green;
        // Cancel below is tinted red the same way.
        btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button)findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btEmailTimeslips = (Button)findViewById(R.id.idbtSendTimeslips);
        btEmailTimeslips.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);
        tvCPNumber = (TextView) findViewById(R.id.idtvCPNumber);
        tvCarNumber = (TextView) findViewById(R.id.idtvCarNumber);

        etCPNumber = (EditText)findViewById(R.id.idetCPNumber);
        etCarNumber = (EditText)findViewById(R.id.idetCarNumber);

        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The fields are parsed before finish(); they are saved in the onPause that
                // follows, not here.
                launch_timeslip_b();
                finish();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        btEmailTimeslips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                launch_emailtimeslips();
            }
        });

        // Tapping a label selects the whole field, so the next keystroke replaces the old number,
        // then forces the soft keyboard open for that field.
        tvCPNumber.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        etCPNumber.selectAll();
                        etCPNumber.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etCPNumber, InputMethodManager.SHOW_FORCED);
                    }
                }
        );

        tvCarNumber.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        etCarNumber.selectAll();
                        etCarNumber.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etCarNumber, InputMethodManager.SHOW_FORCED);
                    }
                }
        );
    }

    private void launch_timeslip_b() {
        Intent i;

        // editInt gives 1 for an empty field and 0 for text that is not an int.
        pv_CPNumber = editInt(etCPNumber);
        pv_CarNumber = editInt(etCarNumber);
        // A bad checkpoint entry is turned into checkpoint 1, for example "x" gives 0 and then 1;
        // the car number gets no such correction, so a bad car entry is stored as 0.
        if (pv_CPNumber == 0) pv_CPNumber = 1;

        i = new Intent(timeslip_a.this, timeslip_b.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void launch_emailtimeslips() {
        Intent i;

        pv_CPNumber = editInt(etCPNumber);
        // Unlike Go, a 0 from a bad checkpoint entry is kept here; restore_state shows it as 1 on
        // the next resume.
        pv_CarNumber = editInt(etCarNumber);

        i = new Intent(timeslip_a.this, send_timeslips.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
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

        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.putLong("pv_CarNumber", pv_CarNumber);

        // commit() writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The default applies only while no screen has stored an event under this key.
        pv_Event = settings.getString("pv_Event", "DefaultString");
        pv_CPNumber = settings.getInt("pv_CPNumber", 1);
        pv_CarNumber = settings.getLong("pv_CarNumber", 1);
        // A stored checkpoint of 0 is shown and kept as 1.
        if (pv_CPNumber == 0) pv_CPNumber = 1;

        tvEvent.setText(pv_Event);
        // save_state stores the fields, not the EditText contents, so text typed without pressing
        // a button is replaced here on the next resume.
        etCPNumber.setText(String.format("%d", pv_CPNumber));
        etCarNumber.setText(String.format("%d", pv_CarNumber));
    }

    /**
     * Empty text gives 1. Text that Integer.parseInt rejects, such as letters or a value outside
     * int range, clears the field and gives 0. Any other text gives its parsed value, which may be
     * negative.
     */
    public int editInt(EditText et) {
        int result;

        if (et.getText().toString().length() == 0) {
            result = 1;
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

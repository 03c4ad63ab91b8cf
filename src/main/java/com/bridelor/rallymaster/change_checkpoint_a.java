/*
 * Lets the user enter a checkpoint number for the current event and then opens the
 * change_checkpoint_b screen. onResume loads the event name and last checkpoint number from shared
 * preferences into the form, and onPause writes them back. As a result, the number chosen before
 * Go is saved when this screen pauses, not passed on the Intent.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class change_checkpoint_a extends AppCompatActivity {

    private EditText etCPNumber;
    private Button btGo;
    private Button btCancel;
    private TextView tvEvent;

    private String pv_Event = new String();
    private Integer pv_CPNumber;
    public final String PREFS_NAME = "BridelorPreferences";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_checkpoint_a);
        setTitle("Change Checkpoint Location ");


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btGo = findViewById(R.id.idbtGo);
        // Multiplies the button background by green with alpha 68 out of 255, giving the tint.
        btGo.getBackground().setColorFilter(Color.argb(68, 0, 255, 0), PorterDuff.Mode.MULTIPLY); // transparent green

        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(Color.argb(68, 255, 0, 0), PorterDuff.Mode.MULTIPLY); // transparent red


        tvEvent = findViewById(R.id.idtvEvent);
        etCPNumber = findViewById(R.id.idetCPNumber);

        // add an onclick listener
        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the next screen and then closes this one; closing leads to onPause, which
                // saves the chosen number.
                launch_change_checkpoint_b();
                finish();
            }
        });
        // add an onclick listener
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void launch_change_checkpoint_b() {

        // Empty or non-numeric input gives 0, which becomes checkpoint 1; any other number,
        // including a negative one, passes through unchanged.
        pv_CPNumber = editInt(etCPNumber);
        if (pv_CPNumber == 0) {
            pv_CPNumber = 1;
        }

        // lets change the checkpoint location now
        Intent screen = new Intent(this, change_checkpoint_b.class);

        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(screen);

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
        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pv_Event", pv_Event);
        // pv_CPNumber is an Integer set in restore_state, which onResume runs before any onPause,
        // so the unboxing here always has a value.
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.commit();
    }


    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With no stored event the label shows "DefaultString"; a stored checkpoint of 0 is shown
        // as 1.
        pv_Event = settings.getString("pv_Event", "DefaultString");
        pv_CPNumber = settings.getInt("pv_CPNumber", 1);
        if (pv_CPNumber == 0) {
            pv_CPNumber = 1;
        }
        tvEvent.setText(pv_Event);
        etCPNumber.setText(String.format("%d", pv_CPNumber));
    }

    /**
     * Reads an EditText as an int: empty text gives 0, and text that does not parse, such as "abc"
     * or a number too large for int, clears the field and gives 0.
     */
    public int editInt(EditText et) {
        if (et.getText().toString().length() == 0)
            return 0;
        try {
            return Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException e) {
            et.setText("");
            return 0;
        }
    }


}

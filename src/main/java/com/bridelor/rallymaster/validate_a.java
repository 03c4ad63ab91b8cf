/*
 * Reads a checkpoint number and opens the validate_b screen. The number is not put in the Intent;
 * it is written to the shared preferences file by onPause. onResume loads the event and checkpoint
 * from that file into the screen. Go parses the field into pv_CPNumber and starts validate_b, and
 * the pause caused by the launch and finish() then stores both values with commit().
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class validate_a  extends AppCompatActivity {

    private Button btGo;
    private Button btCancel;

    private EditText etCPNumber;
    private TextView tvEvent;

    /**
     * Loaded by restore_state and written back unchanged; if no event was stored, the default
     * "DefaultString" is what gets written on pause.
     */
    private String pv_Event = new String();
    private Integer pv_CPNumber;

    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validate_a);
        setTitle("Validate Event: ");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btGo = (Button)findViewById(R.id.idbtGo);
        btGo.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = (Button)findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView) findViewById(R.id.idtvEvent);

        etCPNumber = (EditText)findViewById(R.id.idetCPNumber);

        btGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The checkpoint is parsed before finish(); it is stored in the onPause that the
                // launch and finish() cause.
                launch_validate_b();
                finish();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    private void launch_validate_b() {
        Intent i;

        // Empty or non-numeric input gives 0, and 0 is stored as it is; there is no change to 1
        // here.
        pv_CPNumber = editInt(etCPNumber);

        i = new Intent(validate_a.this, validate_b.class);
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

        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        pv_Event = settings.getString("pv_Event", "DefaultString");
        // With no stored checkpoint the field shows 0.
        pv_CPNumber = settings.getInt("pv_CPNumber", 0);

        tvEvent.setText(pv_Event);
        // The field is overwritten on every resume, so only a number that went through
        // launch_validate_b survives leaving the screen.
        etCPNumber.setText(String.format("%d", pv_CPNumber));
    }

    /**
     * Empty text gives 0. Text Integer.parseInt rejects clears the field and gives 0. Otherwise it
     * returns the parsed value.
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

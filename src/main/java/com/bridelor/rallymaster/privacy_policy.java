/*
 * Shows the privacy notice screen and, when Accept is pressed, opens the select_event2 screen and
 * closes itself. The button's click listener is the only way onward from this screen, and it calls
 * the launch method below.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the privacy notice before the event list. Accept opens select_event2.
 */
public class privacy_policy extends AppCompatActivity {

    private Button btAccept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy);
        setTitle(String.format("Privacy Policy - (Rallymaster %s)", rallymaster_constants.getAppRelease));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btAccept = findViewById(R.id.idbtAccept);
        // The MULTIPLY filter tints the button's existing background drawable instead of replacing
        // it.
        btAccept.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launch_select_event2();
            }
        });
    }

    private void launch_select_event2() {
        Intent intent = new Intent(this, select_event2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing here takes the notice off the back stack, so Back from the event list does not
        // return to it.
        finish();
    }
}

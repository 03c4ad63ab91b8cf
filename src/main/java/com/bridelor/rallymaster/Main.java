/*
 * Acts as the launcher screen and decides from saved preferences whether to skip straight to an
 * existing event. onCreate reads the stored event name from the private preferences file. If a
 * name is present, it starts event_menu and finishes. Otherwise the main layout shows, with only
 * the select-event button visible, and that button opens privacy_policy in a new task.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class Main extends AppCompatActivity {

    private Button btNewEvent;
    private Button btSelectEvent;
    /**
     * Starts empty so the isEmpty check is well-defined, though restore_state overwrites it before
     * use.
     */
    private String pv_Event = new String();

    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restore_state();

        // finish() does not return from onCreate, so the layout and button setup below still run
        // after the event menu is launched.
        if (!pv_Event.isEmpty()) {
            launch_event_menu();                                    //Launches the existing event
        }

        setContentView(R.layout.main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle(String.format("Main Menu - (Rallymaster %s)", rallymaster_constants.getAppRelease));

        //Setup all GUI objects
        btNewEvent = findViewById(R.id.newEventButton);
        btSelectEvent = findViewById(R.id.selectEventButton);
        // Multiplies the button background by a translucent ARGB colour to tint it.
        btSelectEvent.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        //Setup on click handlers
        btNewEvent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launch_new_event();
            }
        });

        btSelectEvent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                launch_select_event();
            }
        });

        // Hiding the new-event button leaves the select-event button as the only visible action.
        btNewEvent.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The re-read value is not acted on here; only onCreate launches the event menu when a
        // saved event exists.
        restore_state();
    }

    private void restore_state() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key yields "", which onCreate treats as no saved event.
        pv_Event = settings.getString("pv_Event", "");

    }

    // Builds the intent but never starts it; only finishes this activity
    private void launch_new_event() {
        Intent intent = new Intent(this, privacy_policy.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
    }


    /**
     * Finishing after startActivity removes Main from the back stack, so Back will not return to
     * this menu.
     */
    private void launch_select_event() {
        Intent intent = new Intent(this, privacy_policy.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void launch_event_menu() {                              //Launches an existing event
        Intent intent = new Intent(this, event_menu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


}

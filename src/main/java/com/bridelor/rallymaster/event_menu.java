/*
 * Shows the menu for the current event and routes each of its fifteen buttons to one screen
 * through a launch_ method. onCreate binds and tints the buttons, and shows a toast when fine
 * location permission is missing. onResume reloads pv_Event, pv_RO and pv_ShareTimeslips through
 * restore_state, then hides most buttons in read-only mode. onPause writes the event name back
 * through save_state. Only the Select Event path closes this menu after launching.
 */
package com.bridelor.rallymaster;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static java.lang.String.format;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

/**
 * Top-level menu for the current event. Every button opens another screen. The event name and the
 * read-only flags are reloaded from the shared "BridelorPreferences" store each time the menu
 * resumes.
 */
public class event_menu extends AppCompatActivity {
    private Button btChangeEvent;
    private Button btSelectEvent;
    private Button btTimeslips;
    private Button btChangeCheckpoint;
    private Button btChangeCheckpointTime;
    private Button btValidate;
    private Button btScoreboard;
    private Button btDropLeg;
    private Button btRescore;
    private Button btMap;
    private Button btAdvancedMenu;
    private Button btCars;
    private Button btCheckpoints;
    private Button btManageEntries;
    private Button btRescore1Car;

    private TextView tvEventName;

    /**
     * Starts empty and is replaced by the stored name on each resume; save_state skips writing it
     * while it is empty.
     */
    private String pv_Event = new String();

    /**
     * Read-only flag; restore_state defaults it to true, so when no value is stored the menu
     * starts read-only.
     */
    private boolean pv_RO;
    /**
     * Consulted only in read-only mode, where true brings back the Timeslips button.
     */
    private boolean pv_ShareTimeslips;

    /**
     * The same store name as edit_timeslip_a, so the keys here are shared with the timeslip
     * screens.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_menu);
        // The title carries the release string from rallymaster_constants.getAppRelease.
        setTitle(format("Event Menu - %s",rallymaster_constants.getAppRelease));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tvEventName = findViewById(R.id.idtvEvent);
        btChangeEvent = (Button) findViewById(R.id.idbtChangeEvent);
        btSelectEvent = (Button) findViewById(R.id.idbtSelectEvent);
        btTimeslips = (Button) findViewById(R.id.idbtTimeslips);
        btChangeCheckpoint = (Button) findViewById(R.id.idbtChangeCheckpoint);
        btChangeCheckpointTime = (Button) findViewById(R.id.idbtChangeCheckpointTime);
        btValidate = (Button) findViewById(R.id.idbtValidate);
        btScoreboard = (Button) findViewById(R.id.idbtScoreboard);
        btDropLeg = (Button) findViewById(R.id.idbtDiscardLeg);
        btRescore = (Button) findViewById(R.id.idbtRescore);
        btMap = (Button) findViewById(R.id.idbtMap);
        btAdvancedMenu = (Button) findViewById(R.id.idbtAdvancedMenu);
        btCars = (Button) findViewById(R.id.idbtCars);
        btCheckpoints = (Button) findViewById(R.id.idbtCheckpoints);
        btManageEntries = (Button) findViewById(R.id.idbtManageEntries);
        btRescore1Car = (Button) findViewById(R.id.idbtRescore1Car);

        // Each background is multiplied by a translucent blue, so every menu button gets the same
        // tint.
        btChangeEvent.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btChangeEvent.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btSelectEvent.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btTimeslips.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btChangeCheckpoint.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btChangeCheckpointTime.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btValidate.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btScoreboard.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btRescore.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btDropLeg.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btMap.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btAdvancedMenu.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btCars.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btCheckpoints.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btManageEntries.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);
        btRescore1Car.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        // Scoreboard and Select Event are the only two buttons that read-only mode leaves visible.
        btScoreboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_scoreboard();
            }
        });

        btChangeEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_change_event();
            }
        });

        btSelectEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_select_event();
            }
        });

        btValidate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_validate_event();
            }
        });

        btTimeslips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_timeslips();
            }
        });

        btDropLeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_dropleg();
            }
        });

        btRescore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_rescore();
            }
        });

        btChangeCheckpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_change_checkpoint();
            }
        });

        btChangeCheckpointTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_change_checkpoint_time();
            }
        });

        btMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_map();
            }
        });

        btAdvancedMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_advanced_menu();
            }
        });

        btCars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_cars();
            }
        });

        btCheckpoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_checkpoints();
            }
        });

        btManageEntries.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_manage_entries();
            }
        });

        btRescore1Car.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_rescore1Car();
            }
        });

        // Only a toast is shown and no permission request is made, so the user has to grant
        // location in system settings.
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast toast = Toast.makeText(this, "Insufficient permission.\n Go to Settings and enable Location permission for this app.", Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Every launch_ method builds an explicit intent for one activity class and adds
     * FLAG_ACTIVITY_NEW_TASK; all but launch_select_event leave this menu running.
     */
    private void launch_scoreboard() {
        Intent intent = new Intent(this, scoreboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_change_event() {
        Intent intent = new Intent(this, change_event.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * The Select Event button starts privacy_policy rather than an event screen.
     */
    private void launch_select_event() {
        Intent intent = new Intent(this, privacy_policy.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Finishing here removes this menu, unlike every other launch path.
        finish();
    }
    private void launch_timeslips() {
        Intent intent = new Intent(this, timeslip_a.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_change_checkpoint() {
        Intent intent = new Intent(this, change_checkpoint_a.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_change_checkpoint_time() {
        Intent intent = new Intent(this, change_checkpoint_time_a.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_validate_event() {
        // The Validate button goes straight to validate_b.
        Intent intent = new Intent(this, validate_b.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_manage_entries() {
        Intent intent = new Intent(this, manage_entries.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_rescore() {
        Intent intent = new Intent(this, rescore.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_rescore1Car() {
        Intent intent = new Intent(this, rescore_1_car.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_dropleg() {
        Intent intent = new Intent(this, dropleg.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_map() {
        Intent intent = new Intent(this, map.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_advanced_menu() {
        Intent intent = new Intent(this, advanced_menu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_cars() {
        Intent intent = new Intent(this, cars.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void launch_checkpoints() {
        Intent intent = new Intent(this, checkpoints.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }



    @Override
    public void onPause() {
        super.onPause();
        // The system pauses this screen before a launched screen resumes, so the stored event name
        // is current when the next screen starts.
        save_state();
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore_state has to run first because the visibility rules below read the flags it
        // loads.
        restore_state();
        // Read-only mode hides 13 of the 15 buttons. INVISIBLE keeps their layout space, so
        // Scoreboard and Select Event stay where they were. When pv_RO is false, no visibility is
        // changed here.
        if (pv_RO) {
            btChangeCheckpoint.setVisibility(View.INVISIBLE);
            btChangeCheckpointTime.setVisibility(View.INVISIBLE);
            btChangeEvent.setVisibility(View.INVISIBLE);
            btValidate.setVisibility(View.INVISIBLE);
            btTimeslips.setVisibility(View.INVISIBLE);
            btDropLeg.setVisibility(View.INVISIBLE);
            btRescore.setVisibility(View.INVISIBLE);
            btMap.setVisibility(View.INVISIBLE);
            // Timeslips is hidden just above and shown again here, so when sharing is on,
            // read-only users can still reach timeslip_a.
            if (pv_ShareTimeslips) {
                btTimeslips.setVisibility(View.VISIBLE);
            }
            btAdvancedMenu.setVisibility(View.INVISIBLE);
            btCheckpoints.setVisibility(View.INVISIBLE);
            btCars.setVisibility(View.INVISIBLE);
            btManageEntries.setVisibility(View.INVISIBLE);
            btRescore1Car.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes back only pv_Event, and only when one is stored; this screen never saves pv_RO or
     * pv_ShareTimeslips.
     */
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if (!pv_Event.isEmpty()) editor.putString("pv_Event",pv_Event);
        editor.commit();
    }

    // Restore preferences, set initial state
    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        // The event name is empty until an event has been stored.
        pv_Event = settings.getString("pv_Event", "");
        // Defaults to true, so a store with no pv_RO key makes the menu read-only.
        pv_RO = settings.getBoolean("pv_RO",true);
        // Defaults to false, so Timeslips stays hidden in read-only mode unless sharing was stored
        // as true.
        pv_ShareTimeslips = settings.getBoolean("pv_ShareTimeslips",false);
        // The label is refreshed on every resume, so an event name stored by another screen shows
        // when this menu returns.
        tvEventName.setText(pv_Event);
    }
}

/*
 * Shows the advanced menu, whose buttons open the app's other tool screens, and labels it with the
 * event name kept in shared preferences. onCreate looks up the buttons, tints them and attaches
 * click listeners. Each listener calls a small launch_ method that starts one target activity,
 * except Back, which closes the menu. onResume reloads the event name and two flags from the
 * "BridelorPreferences" file, and onPause writes the event name back under the same "pv_Event"
 * key. A toast warns when fine location permission is missing, but the menu stays usable.
 */
package com.bridelor.rallymaster;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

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
 * View references are set once in onCreate. The preference-backed fields are refreshed on every
 * resume, so they reflect the file rather than anything kept across restarts of the activity.
 */
public class advanced_menu extends AppCompatActivity {
    private TextView tvEventName;
    private Button btTimestampConverter;
    private Button btExportArrivalTimes;
    private Button btEditTimeslips;
    private Button btDeleteLeg;
    private Button btExportEvent;
    private Button btBack;
    private Button btBroadcast_Message;
    private Button btShowShortTAs;
    private Button btAddMissingTimeslips;
    private Button btStartOrder;

    private Button btExportLocations;
    private Button btScoringAudit;

    private boolean pv_RO; // RO =True (read only)
    private boolean pv_ShareTimeslips;
    /**
     * Starts as an empty string, and restore_state replaces it using an empty default, so the
     * isEmpty test in save_state always has a non-null value to check.
     */
    private String pv_Event = new String();

    /**
     * Name of the shared preference file. It must match the name used by the other screens that
     * read or write "pv_Event", such as broadcast_message, or the event name would not carry from
     * one screen to the next.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_menu);
        // The %s is filled with the release value from rallymaster_constants, so the title shows
        // which build is running.
        setTitle(String.format("Advanced Menu - %s", com.bridelor.rallymaster.rallymaster_constants.getAppRelease));
        Toolbar myToolbar = findViewById(R.id.toolbar);
        // Installs the layout's toolbar as the action bar, which then displays the activity title.
        setSupportActionBar(myToolbar);
        tvEventName = (TextView) findViewById(R.id.idtvEvent);

        // Each id must exist in the advanced_menu layout. A missing id returns null, and the tint
        // and listener calls below would then throw during onCreate.
        btTimestampConverter = (Button) findViewById(R.id.idbtTimestampConverter);
        btExportArrivalTimes = (Button) findViewById(R.id.idbtExportArrivalTimes);
        btEditTimeslips = (Button) findViewById(R.id.idbtEditTimeslips);
        btDeleteLeg = (Button) findViewById(R.id.idbtDeleteLeg);
        btExportEvent = (Button) findViewById(R.id.idbtExportEvent);
        btBack = (Button) findViewById(R.id.idbtBack);
        btBroadcast_Message = (Button) findViewById(R.id.idbtBroadcastMessage);
        btShowShortTAs = (Button) findViewById(R.id.idbtutil_short_TA);
        btAddMissingTimeslips = (Button) findViewById(R.id.idbtAddMissingTimeslips);
        btExportLocations = (Button) findViewById(R.id.idbtExportLocations);
        btScoringAudit = (Button) findViewById(R.id.idbtScoringAudit);
        btStartOrder = (Button) findViewById(R.id.idbtStartOrder);

        // Button colors
        int generic_bt_blue = 0x440000ff;
        // Both colours use a low alpha. Under MULTIPLY, the button backgrounds keep their shape
        // and shading while taking a blue or red tint.
        int red_bt = 0x44ff0000;

        // Every action button gets the same blue tint. Only Back, below, is red, which sets the
        // exit apart from the actions.
        btTimestampConverter.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btExportArrivalTimes.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btEditTimeslips.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btDeleteLeg.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btExportEvent.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btBroadcast_Message.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btBack.getBackground().setColorFilter(red_bt, PorterDuff.Mode.MULTIPLY);
        btShowShortTAs.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btAddMissingTimeslips.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btExportLocations.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btScoringAudit.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);
        btStartOrder.getBackground().setColorFilter(generic_bt_blue, PorterDuff.Mode.MULTIPLY);

        // Define what to do when a button is clicked
        btTimestampConverter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_export_arrival_times();
            }
        });
        btExportArrivalTimes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_export_arrival_times();
            }
        });
        btEditTimeslips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_edit_timeslip();
            }
        });
        btExportEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_export_event();
            }
        });
        btDeleteLeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_delete_leg();
            }
        });
        // Replaces the listener attached earlier to btTimestampConverter. From here on, tapping
        // that button opens convert_ts.
        btTimestampConverter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_timestamp_converter();
            }
        });
        btBroadcast_Message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_broadcast_message();
            }
        });
        btShowShortTAs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_util_show_short_tas();
            }
        });
        btAddMissingTimeslips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_add_missing_timeslips();
            }
        });

        btExportLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_export_locations();
            }
        });

        btScoringAudit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_scoring_audit();
            }
        });
        btStartOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launch_start_order();
            }
        });

        // Back only finishes this activity. onPause still runs on the way out, so the event name
        // is saved before the previous screen resumes.
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();    // back out of activity
            }
        });

        // Safety check
        if (ContextCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only a warning: no permission request is made here, and every button keeps working.
            // Screens that need location have to handle the missing permission themselves.
            Toast.makeText(this, "Insufficient permission.\n Go to Settings and enable Location permission for this app.", Toast.LENGTH_LONG).show();
        }

    } // onCreate

    /**
     * All the launch_ methods follow one pattern. An explicit Intent names the target activity
     * class, FLAG_ACTIVITY_NEW_TASK is added, and startActivity returns at once. No extras are put
     * in the Intent, so the target receives no event name from it and has to find the current
     * event some other way, for example from the shared preferences.
     */
    private void launch_export_arrival_times() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.export_arrival_times.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_export_event() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.export_event.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_edit_timeslip() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.edit_timeslip_a.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_delete_leg() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.delete_leg.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_timestamp_converter() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.convert_ts.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_add_missing_timeslips() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.addmissingts_a.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_change_checkpoint_time() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.change_checkpoint_time_a.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_validate_event() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.validate_b.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_manage_entries() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.manage_entries.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_rescore() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.rescore.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_rescore1Car() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.rescore_1_car.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_dropleg() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.dropleg.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_map() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.map.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_broadcast_message() {
    Intent launchActivity = new Intent(this, com.bridelor.rallymaster.broadcast_message.class);
    launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(launchActivity);
}
    private void launch_util_show_short_tas() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.util_show_short_tas.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_export_locations() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.exportlocs.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_scoring_audit() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.scoring_audit.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }
    private void launch_start_order() {
        Intent launchActivity = new Intent(this, com.bridelor.rallymaster.startorder.class);
        launchActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchActivity);
    }



    /**
     * Runs whenever this screen leaves the foreground, including when a launched screen covers it.
     * The previous activity's onPause completes before the next one resumes, so pv_Event is in the
     * file by the time that screen reads it.
     */
    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first


        // Save the current state
        save_state();

    }

    @Override
    public void onResume(){
        // Runs on first display and again on each return from a launched screen. A value stored
        // under "pv_Event" while this screen was hidden is therefore shown in tvEventName.
        super.onResume();

        restore_state();
    }

    /**
     * Writes back only the event read in restore_state, because nothing on this screen changes
     * pv_Event; with no event stored, nothing is written. commit writes synchronously, and its
     * boolean result is ignored.
     */
    private void save_state () {

        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (!pv_Event.isEmpty()) editor.putString("pv_Event", pv_Event);

        // Commit the edits!
        editor.commit();
    }
    /**
     * With no stored event the label is empty. When their keys are absent, pv_RO
     * defaults to true (read only) and pv_ShareTimeslips to false.
     */
    private void restore_state () {
        // Restore preferences

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event = settings.getString("pv_Event","");
        pv_RO = settings.getBoolean("pv_RO",true);
        pv_ShareTimeslips = settings.getBoolean("pv_ShareTimeslips",false);

        tvEventName.setText(pv_Event);
    }

    
} // endof java file

/*
 * Screen for managing rally entries. It shows the current event name, which onResume reads from
 * the shared BridelorPreferences store and onPause writes back. Its buttons open the delete-entry,
 * register-car and who-is-not-ready screens or close this one. It also holds a small time
 * converter: recalc reads a millisecond value from etTimestamp through editInt, moves that value's
 * time of day onto today's date with makeTODtoday, and shows the result formatted by
 * formatTODhhmmsst. The three Calendar fields are scratch objects created in onCreate and shared
 * by these helpers, so they must exist before recalc runs.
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

import java.util.Calendar;

public class manage_entries extends AppCompatActivity {

    /**
     * Event name, shared with other screens through the "pv_Event" key in BridelorPreferences.
     * restore_state reloads it and save_state writes it back.
     */
    private String pv_Event = new String();
    /**
     * Preferences file name; map reads the event key from a file of the same name, so both names
     * must match for the two screens to see one event.
     */
    public  final String PREFS_NAME = "BridelorPreferences";

    private Button btDeleteEntry;
    private Button btRecalc;

    private TextView tvEventName;
    private TextView tvDateTime;
    private EditText etTimestamp;
    /**
     * Incal holds the converted time for display and is reset by formatTODhhmmsst; TODcal1 and
     * TODcal2 are working calendars for makeTODtoday. All three are created at the end of
     * onCreate.
     */
    private Calendar Incal;
    private Calendar TODcal1;
    private Calendar TODcal2;

    private Button btRegisterCar;
    private Button btWhosNotReady;
    private Button btCancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_entries);
        setTitle("Manage Entries");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        tvEventName=(TextView)findViewById(R.id.idtvEvent);
        tvDateTime=(TextView)findViewById(R.id.idtvDateTime);
        etTimestamp=(EditText)findViewById(R.id.idetTimestamp);

        btDeleteEntry = findViewById(R.id.idbtDeleteEntry);
        // Multiplies a translucent blue (alpha 0x44) into the button's background; the Cancel
        // button below gets a red tint the same way.
        btDeleteEntry.getBackground().setColorFilter(
                0x440000FF,
                PorterDuff.Mode.MULTIPLY
        );

        btRegisterCar=findViewById(R.id.idbtRegisterCar);
        btRegisterCar.getBackground().setColorFilter(
                0x440000FF,
                PorterDuff.Mode.MULTIPLY
        );

        btWhosNotReady=findViewById(R.id.idbtWhosNotReady);
        btWhosNotReady.getBackground().setColorFilter(
        0x440000FF,
        PorterDuff.Mode.MULTIPLY
        );

        btCancel = findViewById(R.id.Cancel);
        btCancel.getBackground().setColorFilter(
                0x44FF0000 ,
                PorterDuff.Mode.MULTIPLY
        );

        // btRecalc gets no tint and is hidden in onResume together with the timestamp field and
        // the date label.
        btRecalc=findViewById(R.id.idbtRecalc);
        btDeleteEntry.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launch_delete_entry();
                    }
                }
        );

        btRecalc.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        recalc();
                    }
                }
        );


        btRegisterCar.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launch_register_car();
                    }
                }
        );

        btWhosNotReady.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launch_whosnotready();
                    }
                }
        );

        btCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );



        // Created before any click can be handled, because recalc and its helpers use these
        // calendars directly.
        Incal = Calendar.getInstance();
        TODcal1 = Calendar.getInstance();
        TODcal2 = Calendar.getInstance();

    }

    /**
     * Reads the typed number as epoch milliseconds, keeps only its local time of day on today's
     * date, and shows month, day, year and time. For example, a value whose local time is
     * 14:05:30.250 is shown as today's date followed by " 14:05:30.250 ".
     */
    private void recalc() {

         Incal.setTimeInMillis(
                makeTODtoday(editInt(etTimestamp))
        );

        // Calendar.MONTH is zero-based, hence the +1. Month, date and year are read before
        // formatTODhhmmsst runs; that call resets Incal to the same millis, so the fields already
        // read are unaffected.
        tvDateTime.setText(String.format("%d %s %s %s",
                        (Incal.get(Calendar.MONTH) + 1),
                        Incal.get(Calendar.DATE),
                        Incal.get(Calendar.YEAR),
                        formatTODhhmmsst(Incal.getTimeInMillis())
                        )
        );
    }

    /**
     * Copies hour, minute, second and millisecond from the argument, in the default time zone,
     * onto the current date held in TODcal1, and returns that instant. An input of 0 becomes today
     * at whatever local time the epoch falls on.
     */
    public long makeTODtoday (long nearestSecondTime) {
        TODcal1.setTimeInMillis(System.currentTimeMillis());
        TODcal2.setTimeInMillis(nearestSecondTime);
        TODcal1.set(Calendar.HOUR_OF_DAY, TODcal2.get(Calendar.HOUR_OF_DAY));
        TODcal1.set(Calendar.MINUTE, TODcal2.get(Calendar.MINUTE));
        TODcal1.set(
                Calendar.SECOND,
                TODcal2.get(Calendar.SECOND)
        );
        TODcal1.set(
                Calendar.MILLISECOND,
                TODcal2.get(Calendar.MILLISECOND)
        );
        return(TODcal1.getTimeInMillis());
    }

    public String formatTODhhmmsst(long nearestSecondTime){
        int hour;
        int minute;
        int hundredths;

        // Reuses the shared Incal, so calling this overwrites any value a caller had stored there.
        Incal.setTimeInMillis(nearestSecondTime);
        hour = Incal.get(Calendar.HOUR_OF_DAY);
        minute = Incal.get(Calendar.MINUTE);
        hundredths = (Incal.get(Calendar.SECOND) * 1000 +
                             Incal.get(Calendar.MILLISECOND)
                ) / 600;
        // The leading and trailing spaces are part of the result, and seconds and milliseconds are
        // padded to two and three digits. For example, 9:07:03.040 gives " 09:07:03.040 ".
        return String.format(" %02d:%02d:%02d.%03d ",
                hour,
                minute,
                Incal.get(Calendar.SECOND),
                Incal.get(Calendar.MILLISECOND)
        );
    }

    /**
     * Parses the field as a long. Empty text gives 0. Text that is not a valid long (letters, a
     * decimal point, or a value beyond the long range) clears the field and also gives 0, so a
     * caller cannot tell a typed zero from bad input.
     */
    public long editInt(EditText e){
        long iret;
        String str;

        str=e.getText().toString();
        if (str.length() == 0){
            iret = 0;
        }else{
            try{
                iret = Long.parseLong(e.getText().toString());
            }
            catch (NumberFormatException nfe){
                e.setText("");
                iret = 0;
            }
        }
        return(iret);
    }

    private void launch_delete_entry() {
        Intent I = new Intent(this, delete_entry.class);
        // Each launcher starts its target screen with FLAG_ACTIVITY_NEW_TASK and leaves this
        // screen running underneath.
        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(I);
    }

    private void launch_register_car() {
        Intent I = new Intent(this, RegisterCar.class);
        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(I);
    }

    private void launch_whosnotready() {
        Intent I = new Intent(this, whosnotready.class);
        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(I);
    }

    @Override
    public void onPause(){
        super.onPause();  // Always call the superclass method first
        save_state();
    }

    @Override
    public void onResume(){
        super.onResume();  // Always call the superclass method first
        restore_state();
        // The timestamp field, its result label and the Recalc button are hidden on every resume,
        // whatever the layout sets.
        tvDateTime.setVisibility(View.INVISIBLE);
        etTimestamp.setVisibility(View.INVISIBLE);
        btRecalc.setVisibility(View.INVISIBLE);

    }

    private void save_state() {

        // commit writes synchronously before onPause returns, so the event name is stored by the
        // time this screen is paused.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pv_Event", pv_Event);

        // Commit the edits!
        editor.commit();

    }

    private void restore_state() {

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // "DefaultString" is shown when no event has been saved yet.
        pv_Event = settings.getString("pv_Event", "DefaultString");
        tvEventName.setText(pv_Event);

    }
}

/*
 * Shows one car's registration within a Firestore event and lets the user edit, add or delete it.
 * onResume restores the event id and car number that onPause saved in shared preferences, then
 * reads the event document for its ncp count and the document Events/{event}/Registrations/{car}
 * into the form. Next and Prev step the car number, clear the form and read again. Save merges the
 * form into the registration document, and Delete, after a confirmation dialog, removes each leg's
 * timeslip and then the registration. pv_Event, pv_CarNumber and pv_Ncp are shared between these
 * paths and the Firestore callbacks.
 */
package com.bridelor.rallymaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class RegisterCarV2 extends AppCompatActivity {
    FirebaseFirestore db;
    /**
     * Event document id under Events; restored in onResume and used as the path segment of every
     * Firestore call in this class.
     */
    private String pv_Event=new String();
    /**
     * Car number currently shown; it is also the registration document id (formatted with %d) and
     * the second half of each timeslip id.
     */
    private long pv_CarNumber;
    private long pv_MaxScore=0;
    /**
     * Leg count for the event, filled by read_event_document. delete_timeslips_a loops over legs 1
     * to this value, so while it is still 0 no timeslips are deleted.
     */
    private long pv_Ncp=0;
    private long pv_Precheck_Delay = 0;
    private int pv_StartOrder;
    private boolean bOpen = false;

    private Button btSave, btCancel, btDelete,btNextCar,btPrevCar;
    private EditText etCarNumber, etTeamName, etPassword, etClass, etEmail,etStartOrder,etDevice,etReady,etVersion,etLastLocation,etLastLocationTime,etLastLocationAt,etPhone;
    private TextView tvEvent, tvMessage, tvPassword,tvTeamName,tvEmail,tvClass;

    public final String PREFS_NAME = "BridelorPreferences";

    private String phone;
    /**
     * These calendars are reused by get_date_timestamp and formatTODhhmmss, which overwrite their
     * time on every call; they use the default time zone and locale.
     */
    private Calendar TODcal1;
    private Calendar Incal;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_car);
        this.setTitle("Registrations");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TODcal1 = Calendar.getInstance();
        Incal = Calendar.getInstance();

        btSave= (Button) findViewById(R.id.saveButton);
        // MULTIPLY with a translucent colour tints each button background: green for Save, red for
        // Cancel and Delete, blue for car navigation.
        btSave.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel= (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btDelete =  (Button) findViewById(R.id.deleteButton);
        btDelete.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btCancel=   (Button) findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btDelete =  (Button) findViewById(R.id.deleteButton);
        btDelete.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        btNextCar= (Button)  findViewById(R.id.idbtNextCar);
        btNextCar.getBackground().setColorFilter(0x440000FF,PorterDuff.Mode.MULTIPLY);

        btPrevCar= (Button)  findViewById(R.id.idbtPrevCar);
        btPrevCar.getBackground().setColorFilter(0x440000FF,PorterDuff.Mode.MULTIPLY);

        tvEvent=(TextView)         findViewById(R.id.idtvEvent);
        tvMessage=(TextView)       findViewById(R.id.idtvMessage);
        tvPassword=(TextView)      findViewById(R.id.idtvPassword);
        tvTeamName=(TextView)      findViewById(R.id.idtvTeam);
        tvEmail=(TextView)         findViewById(R.id.idtvEmail);
        tvClass=(TextView)         findViewById(R.id.idtvClass);

        etCarNumber=(EditText)     findViewById(R.id.idetCarNumber);
        etStartOrder=(EditText)    findViewById(R.id.idetStartOrder);
        etPassword=(EditText)      findViewById(R.id.idetPassword);
        etEmail=(EditText)         findViewById(R.id.idetEmail);
        etTeamName=(EditText)      findViewById(R.id.idetTeam);
        etClass=(EditText)         findViewById(R.id.idetClass);
        etReady=(EditText)         findViewById(R.id.idetReady);
        etDevice=(EditText)        findViewById(R.id.idetDevice);
        etVersion=(EditText)       findViewById(R.id.idetVersion);
        etPhone=(EditText)         findViewById(R.id.idetPhone);
        etLastLocation=(EditText)  findViewById(R.id.idetLastLoc);
        etLastLocationTime=(EditText) findViewById(R.id.idetLastLocTime);
        etLastLocationAt=(EditText) findViewById(R.id.idetLastLocAt);

        // With no key listener these fields cannot be typed into; they only show stored values
        // that update_registration never writes back.
        etDevice.setKeyListener(null);
        etReady.setKeyListener(null);
        etVersion.setKeyListener(null);
        etLastLocation.setKeyListener(null);
        etLastLocationTime.setKeyListener(null);

        btSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                update_registration();
            }
        });


        btCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delete_timeslips();
            }
        });



        btNextCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From car rallymaster_constants.MAXCARS the button does nothing. Every field is
                // cleared before the read, so a car with no document does not keep showing the
                // previous car's data.
                if (pv_CarNumber+1 <= rallymaster_constants.MAXCARS) {
                    pv_CarNumber++;
                    etCarNumber.setText(String.format("%s", pv_CarNumber));
                    etStartOrder.setText("");
                    etPassword.setText("");
                    etEmail.setText("");
                    etPhone.setText("");
                    etTeamName.setText("");
                    etClass.setText("");
                    etDevice.setText("");
                    etVersion.setText("");
                    etReady.setText("");
                    etLastLocation.setText("");
                    etLastLocationTime.setText("");
                    etLastLocationAt.setText("");

                    read_existing_registration();
                }
            }
        });

        btPrevCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Car numbers stay at 1 or above: from car 1 the button does nothing.
                if (pv_CarNumber-1 > 0) {
                    pv_CarNumber--;
                    etCarNumber.setText(String.format("%s", pv_CarNumber));
                    etStartOrder.setText("");
                    etPassword.setText("");
                    etEmail.setText("");
                    etPhone.setText("");
                    etTeamName.setText("");
                    etClass.setText("");
                    etDevice.setText("");
                    etVersion.setText("");
                    etReady.setText("");
                    etLastLocation.setText("");
                    etLastLocationTime.setText("");
                    etLastLocationAt.setText("");

                    read_existing_registration();
                }
            }
        });

        // db is first used in onResume, which runs after onCreate, so the listeners set above can
        // rely on it.
        db = FirebaseFirestore.getInstance();
    }

    /**
     * Nothing is deleted until Yes is pressed; No closes the activity instead.
     * setCancelable(false) stops back or an outside tap from dismissing the dialog, so one of the
     * two buttons must be chosen.
     */
    void delete_timeslips(){
            new AlertDialog.Builder(RegisterCarV2.this)
                    .setMessage("Are you sure you want to delete this registration?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getApplicationContext(), "Deleting registration", Toast.LENGTH_LONG).show();
                            delete_timeslips_a();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();

    }

    void delete_timeslips_a(){
        Log.e("RegisterV2" ,"NCP " + pv_Ncp);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Re-reads the car number from its read-only field, which onResume and the navigation
        // buttons keep equal to pv_CarNumber; non-numeric text would give 0 through editInt.
        pv_CarNumber = editInt(etCarNumber);
        // Timeslip ids join leg and car with a dash: with pv_Ncp 3 and car 12, the ids 1-12, 2-12
        // and 3-12 are deleted. The deletes are issued without waiting for one another, and only
        // success is logged.
        for (int leg=1; leg<=pv_Ncp; leg++){
            Log.e("Deleting" , "Leg " + leg + " Car# "+ pv_CarNumber);
            Log.e("Deleting" , "NCP " + pv_Ncp);
            Log.e("RegisterV2" ,"Deleting Registration");
            db.collection("Events").document(pv_Event).collection("Timeslips").
                    document(String.format("%d-%d",leg,pv_CarNumber))
                    .delete()
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.e("Deleted", "Leg ");
                        }
                    });
        }

        // The registration delete starts without waiting for the timeslip deletes. The activity
        // closes only when this delete succeeds; if it fails, the activity stays open.
        db.collection("Events").document(pv_Event).collection("Registrations").
                document(String.format("%d",pv_CarNumber)).
        delete().
                addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        finish();
                    }
                });
    }

    /**
     * SetOptions.merge writes only the keys in the map, so stored fields outside it (device,
     * ready, appVersion, lastKnownLocation, lastKnownTime) keep their values, and a missing
     * document is created. The activity closes on success; on failure it stays open with the
     * entered data.
     */
    private void update_registration() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> RegUpdates = new HashMap<>();
        // Taken from pv_CarNumber rather than the text field, which cannot be edited.
        RegUpdates.put("carnumber", pv_CarNumber);
        // Through editInt a blank or non-numeric start order is stored as 0.
        RegUpdates.put("start_order", editInt(etStartOrder));
        RegUpdates.put("password", etPassword.getText().toString());
        RegUpdates.put("team", etTeamName.getText().toString());
        RegUpdates.put("email",etEmail.getText().toString());
        RegUpdates.put("carclass", etClass.getText().toString());
        RegUpdates.put("phone", etPhone.getText().toString());

        db.collection("Events").document(pv_Event).collection("Registrations").
                document(String.format("%d",pv_CarNumber)).
                set(RegUpdates, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(getApplicationContext(), "Registration added", Toast.LENGTH_LONG).show();
                        tvMessage.setText("Registration updated/added");
                        finish();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure( Exception e) {
                        Toast.makeText(getApplicationContext(), "Registration failed", Toast.LENGTH_LONG).show();

                    }
                    });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets onResume return to the same event and car when the activity comes back.
        save_state();
    }

    @Override
    public void onResume() {
        super.onResume();

        restore_state();
        // The car number field becomes read-only here, so after a resume it changes only through
        // Next and Prev.
        etCarNumber.setText(String.format("%s",pv_CarNumber));
        etCarNumber.setKeyListener(null);
        // Both reads are asynchronous and start together; either callback may run first.
        read_event_document();
        read_existing_registration();

    }



    /**
     * commit writes synchronously, so both values are stored before onPause returns.
     */
    private void save_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("pv_Event", pv_Event);
        editor.putLong("pv_CarNumber", pv_CarNumber);
        editor.commit();
    }

    /**
     * Reads back what save_state wrote; with nothing saved, the car number is 0.
     */
    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        pv_Event = settings.getString("pv_Event", "");
        pv_CarNumber = settings.getLong("pv_CarNumber", 0);
        tvEvent.setText(pv_Event);
    }

    /********************** Routines that access the DATABASE ********************************/

    public void read_event_document() {
        // pv_Ncp is updated only when the event document exists, and the value is cast through int
        // before it is stored as a long.
        db.collection("Events")
                .document(pv_Event)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot doc) {
                        Event event = doc.toObject((Event.class));
                        if (doc.exists()) {
                            pv_Ncp = (int)event.getncp(); ;
                            Log.e("RegisterCarV2", "NCP " + pv_Ncp);
                        };
                    }
                });
        }



    /********************** Routines that access the DATABASE ********************************/

    private void read_existing_registration() {
        // The id check in the callback handles quick navigation: pressing Next twice from car 5
        // sends reads for 6 and 7, and when the reply for 6 arrives pv_CarNumber is already 7, so
        // that reply is dropped.
        db.collection("Events").document(pv_Event).collection("Registrations").
                document(String.format("%d", pv_CarNumber))
                .get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        // On a failed read, or one for a car no longer shown, nothing on screen
                        // changes.
                        if (task.isSuccessful() && task.getResult().getId().equals(String.format("%d", pv_CarNumber))) {
                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {
                                Registration registration = document.toObject(Registration.class);
                                // start_order is an int, so it shows as a number even when the
                                // document lacks it; missing string fields come back null.
                                etStartOrder.setText(String.format("%d",registration.getstart_order()));
                                etTeamName.setText(registration.getteam());
                                etPassword.setText(registration.getpassword());
                                etEmail.setText(registration.getemail());
                                etClass.setText((registration.getcarclass()));
                                etDevice.setText((registration.getdevice()));
                                etVersion.setText((registration.getappVersion()));
                                etPhone.setText((registration.getPhone()));

                                // Location and time fields are filled only when a location is
                                // stored; otherwise they keep what they held. A latitude of
                                // exactly 0 is shown as None.
                                if(registration.getLastKnownLocation()!=null) {
                                    if(registration.getLastKnownLocation().getLatitude()==0) {
                                        etLastLocation.setText("None");
                                    } else {
                                        etLastLocation.setText(String.format("%11.6f, %11.6f", registration.getLastKnownLocation().getLatitude(), registration.getLastKnownLocation().getLongitude()));
                                    }

                                    // A time of 0 shows None; any other value gives the date and
                                    // the hh:mm:ss time of day from the same millisecond value.
                                    if(registration.getLastKnownTime()==0) {
                                        etLastLocationTime.setText("None");
                                        etLastLocationAt.setText("");
                                    } else {
                                        etLastLocationTime.setText(get_date_timestamp(registration.getLastKnownTime()));
                                        etLastLocationAt.setText(formatTODhhmmss(registration.getLastKnownTime()));
                                    }

                                }

                                // The button reads Save for an existing document and Add for a new
                                // one; both call update_registration.
                                btSave.setText("Save");
                                if (registration.getready()) {
                                    etReady.setText("Ready");
                                } else {
                                    etReady.setText("Not ready");
                                }
                                tvMessage.setText("Existing data ....");
                            } else {
                                // With no document for this car, the team, email and class fields
                                // are made visible so a new registration can be entered.
                                tvMessage.setText("Complete registration info and press \"Add\"");
                                btSave.setText("Add");
                                show_registration_fields();
                            }
                        }
                    }
                });
    }


    void show_registration_fields() {
        tvTeamName.setVisibility(View.VISIBLE);
        tvEmail.setVisibility(View.VISIBLE);
        tvClass.setVisibility(View.VISIBLE);
        etTeamName.setVisibility(View.VISIBLE);
        etEmail.setVisibility(View.VISIBLE);
        etClass.setVisibility(View.VISIBLE);
    }

    void hide_registration_fields() {
        // INVISIBLE keeps the space these views take in the layout, unlike GONE.
        tvTeamName.setVisibility(View.INVISIBLE);
        tvEmail.setVisibility(View.INVISIBLE);
        tvClass.setVisibility(View.INVISIBLE);
        etTeamName.setVisibility(View.INVISIBLE);
        etEmail.setVisibility(View.INVISIBLE);
        etClass.setVisibility(View.INVISIBLE);
    }

    /*************************************  REUSABLE ACTIVITY ROUTINES *************************/
    public float editFloat(EditText et)
    {
        float fVal;
        // Blank or unparseable text gives 0; unlike editInt, the field's text is left unchanged.
        if (et.getText().toString().length() == 0) return 0;
        try {
            fVal = Float.parseFloat(et.getText().toString());
        } catch (NumberFormatException nfe) {
            return 0;
        }
        return fVal;
    }

    // Parse an integer from an EditText; invalid input clears the field
    public int editInt(EditText et)
    {
        int iVal = 0;
        if (et.getText().toString().length() == 0) return 0;
        try {
            // Numbers outside the int range also throw NumberFormatException, so they too give 0.
            iVal = Integer.parseInt(et.getText().toString());
        } catch (NumberFormatException nfe) {
            et.setText("");
            return 0;
        }
        return iVal;
    }


    public String get_date_timestamp(long l) {
        // MONTH is 0-based, so mlb[0] names January; DAY_OF_WEEK runs from 1 for Sunday to 7 for
        // Saturday, so wdb[0] is never used.
        String mlb[]={"Jan","Feb","Mar","Apr", "May", "June","July","Aug","Sep", "Oct", "Nov","Dec"};
        String wdb[]={"sno", "Sun","Mon","Tue","Wed", "Thr", "Fri", "Sat"};
        TODcal1.setTimeInMillis(l);
        // The result starts with a space, followed by weekday, day of month, month name and year.
        return String.format(" %s %d %s %d",wdb[TODcal1.get(Calendar.DAY_OF_WEEK)], TODcal1.get(Calendar.DAY_OF_MONTH),mlb[TODcal1.get(Calendar.MONTH)], TODcal1.get(Calendar.YEAR));

    }

    public String formatTODhhmmss(long l) {
        int hr, min,sec;
        Incal.setTimeInMillis(l);
        hr = Incal.get(Calendar.HOUR_OF_DAY);
        min = Incal.get(Calendar.MINUTE);
        sec = Incal.get(Calendar.SECOND);
        // Each field has two digits and there is a space on both ends: 9 h 5 min 7 s gives "
        // 09:05:07 ". HOUR_OF_DAY runs from 0 to 23, so the clock is 24-hour.
        return String.format(" %02d:%02d:%02d ", hr, min, sec);
    }

}

package com.bridelor.rallymaster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

// Entry screen asking for the event password before proceeding to the event menu;
// can also go read-only, ignoring the password.
public class check_password extends AppCompatActivity{

    // GUI buttons etc.
    private Button btCheck;
    private Button btRO;
    private TextView tvPwprompt;
    private TextView tvPwprompt2;
    private EditText etPassword;
    private TextView tvEvent;
    private TextView tvNumCP;
    private TextView tvCPsRead;

    // state variables
    private String pv_Event = new String();
    private Integer pv_CPNumber;
    private boolean pv_RO; // read only mode
    private boolean pv_ShareTimeslips;
    private String saveEvent = new String();
    private long[] cp_idealtimes;
    private long[] cp_cztimes;
    private Location[] cp_locations;
    private int[] cp_control_types;
    private float[] farray;
    File sdDir = Environment.getExternalStorageDirectory();
    String new_logfilename;
    File logFile;
    int pv_Ncp = 0;
    int CPsRead = 0;
    private int MAXENTRIES = 101;	// how long arrays should be
    public static final String PREFS_NAME = "BridelorPreferences";
    Calendar Incal;
    private Calendar TODcal1;
    private Calendar TODcal2;
    String workstring;
    private long filenametimestamp = 0;
    int max_score;
    int latest_CZT_hour;
    int highest_CZT_hour = 0;
    long highest_CZT_TOD = 0;
    Calendar GMTcal;
    // control point types
    public int DO_NOT_SCORE = 0;
    public int TIMED_FROM_PREV_CP	=1;    //from previous control-point
    public int TIMED_FROM_PREV_START = 2; 	//from start time
    public int CZT = 3;			//clock zero test
    public int PASSED =	4;
    public int FLYING_START = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) saveEvent = savedInstanceState.getString("saveEvent", "");	// name kept over a recreate
        setContentView(R.layout.check_password);
        setTitle("Check Password");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        TODcal1 = Calendar.getInstance();// current date/time
        TODcal2 = Calendar.getInstance();// current date/time
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        GMTcal = Calendar.getInstance();
        GMTcal.setTimeZone(timeZone);
        // app initialization code
        btCheck = (Button) findViewById(R.id.idbtCheck);
        btCheck.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btRO = (Button) findViewById(R.id.idbtRO);
        btRO.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        tvEvent = (TextView)findViewById(R.id.idtvEvent);
        tvNumCP = (TextView)findViewById(R.id.idtvNumCP);
        tvCPsRead = (TextView)findViewById(R.id.idtvCPsRead);

        // password prompt stays hidden until the event has been read
        tvPwprompt = (TextView)findViewById(R.id.idtvPwprompt);
        tvPwprompt.setVisibility(View.INVISIBLE);
        tvPwprompt2 = (TextView)findViewById(R.id.idtvPwprompt2);
        tvPwprompt2.setVisibility(View.INVISIBLE);
        etPassword = (EditText)findViewById(R.id.idPassword);
        etPassword.setVisibility(View.INVISIBLE);

        btCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                check();
            }
        });
        btRO.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                read_only_mode();
            }
        });

        cp_control_types = new int[MAXENTRIES];
        cp_idealtimes = new long[MAXENTRIES];
        cp_cztimes = new long[MAXENTRIES];
        cp_locations = new Location[MAXENTRIES];

    }

    @Override
    public void onPause() {
        super.onPause();
        save_state();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("saveEvent", saveEvent);	// the preferences hold the cleared name
    }

    @Override
    public void onResume() {
        super.onResume();
        // restore from SharedPreferences
        restore_state();
        etPassword.requestFocus();
    }
    private void save_state() {
        // used to store app data when the app loses focus
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event", pv_Event);
        editor.putInt("pv_CPNumber", pv_CPNumber);
        editor.putBoolean("pv_RO", pv_RO);
        editor.putBoolean("pv_ShareTimeslips", pv_ShareTimeslips);
        // Commit the edits!
        editor.commit();

    }
    private void restore_state() {
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        pv_Event = settings.getString("pv_Event", "DefaultString");
        pv_CPNumber = settings.getInt("pv_CPNumber", 0);
        pv_RO = settings.getBoolean("pv_RO", false);

        if (pv_Event.isEmpty()) pv_Event = saveEvent;	// onPause stored the cleared name
        tvEvent.setText(pv_Event);	// display the event name
        saveEvent = pv_Event;		// need to use in intent to read database
        pv_Event = "";				// clear the pv_Event variable
        read_database();			// initialize the event
    }
    private void read_only_mode() {
        // go directly into event_menu.class
        pv_RO = true;
        pv_Event = saveEvent;
        Intent i = new Intent(this, event_menu.class);
        // set flag to create fresh new activity
        i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);	// start up new presentation
        this.finish();
    }




    private void read_database() {

        FirebaseFirestore ffs = FirebaseFirestore.getInstance();
        DocumentReference docRef = ffs.collection("Events").document(saveEvent);
        docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                Event myEvent = documentSnapshot.toObject(Event.class);
                if (documentSnapshot.exists()) {
                    workstring = myEvent.getpw();
                    pv_ShareTimeslips = myEvent.getshare_timeslips();

                    etPassword.setVisibility(View.VISIBLE);
                    tvPwprompt.setVisibility(View.VISIBLE);
                    tvPwprompt2.setVisibility(View.VISIBLE);

                } else {
                    // document does not exist
                    finish();
                }
            }
        });
    }
    private void check() { // button was clicked
        String workcomp = etPassword.getText().toString();

        // workstring stays null until the event has been read
        if (workstring != null && workstring.equals(workcomp)) {
            // if password matches
            pv_RO = false;
            // go to event_menu
            Intent i = new Intent(this, event_menu.class);
            // set flag to create fresh new activity
            i.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);		// start up new presentation
            pv_Event = saveEvent;	// need to use in intent to read database
            this.finish();		// getting rid of this activity
        } else{
            tvPwprompt2.setText("Wrong password.");
            pv_Event = "";			// clear the pv_Event variable
        }
    }	// end of check()
    /*
	*********************************************
	****************UTILITY FUNCTIONS************
	*********************************************
	*/
    /*
	notes:
	these either get from or set to the GUI in
	some way, or change formats in some way
    */
    public int editInt(EditText ETName) {
        if (ETName.getText().toString().length()==0){
            return 0;
        }else {
            try {
                return Integer.parseInt(ETName.getText().toString());
            } catch (NumberFormatException e) {
                ETName.setText("");
                return 0;
            }
        }
    }
    public float editFloat(EditText ETName) {
        if (ETName.getText().toString().length()==0){
            return 0.0F;
        }else {
            try {
                return Float.parseFloat(ETName.getText().toString());
            } catch (NumberFormatException e) {
                return 0.0F;
            }
        }
    }
    public float editFloat_tv(TextView tvName) {
        if (tvName.getText().toString().length()==0){
            return 0.0F;
        }else {
            try {
                return Float.parseFloat(tvName.getText().toString());
            } catch (NumberFormatException e) {
                return 0.0F;
            }
        }
    }

    /*
	*		 Make a HH:MM:SS string from milliseconds, read in GMT
	*/
    public String formatElapsedhhmmsst(long timeinmillis)
    {
        GMTcal.setTimeInMillis(timeinmillis);
        int hoursval = GMTcal.get(Calendar.HOUR_OF_DAY);
        int minutesval = GMTcal.get(Calendar.MINUTE);
        int secondsval = GMTcal.get(Calendar.SECOND);
        int millisec = GMTcal.get(Calendar.MILLISECOND);
        millisec  = secondsval*1000 + millisec;
        millisec = millisec/600;
        return(String.format("%02d:%02d:%02d", hoursval, minutesval, secondsval ));
    }

    /*	in: time in milliseconds
		out: the HH:MM:SS time of day; also stores the hour in latest_CZT_hour
    */
    public String formatTODhhmmsst(long timeinmillis)
    {
        Incal.setTimeInMillis(timeinmillis);
        latest_CZT_hour = Incal.get(Calendar.HOUR_OF_DAY);
        int minutesval = Incal.get(Calendar.MINUTE);
        int secondsval = Incal.get(Calendar.SECOND);
        int millisec = Incal.get(Calendar.MILLISECOND);
        millisec  = secondsval*1000 + millisec;
        millisec = millisec/600;
        return(String.format("%02d:%02d:%02d", latest_CZT_hour, minutesval, secondsval ));
    }
    public long makeTODtoday(long ReadTimeHHMMSS){
        // add this one without changing Incal
        TODcal1.setTimeInMillis(System.currentTimeMillis());
        TODcal2.setTimeInMillis(ReadTimeHHMMSS);
        // copy hours, minutes, seconds onto today's date
        TODcal1.set(Calendar.HOUR_OF_DAY,TODcal2.get(Calendar.HOUR_OF_DAY));
        TODcal1.set(Calendar.MINUTE,TODcal2.get(Calendar.MINUTE));
        TODcal1.set(Calendar.SECOND,TODcal2.get(Calendar.SECOND));
        TODcal1.set(Calendar.MILLISECOND,0);
        return(TODcal1.getTimeInMillis());
    }
}

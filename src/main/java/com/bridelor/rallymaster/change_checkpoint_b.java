/*
 * Shows and edits the stored location, bearing and dscp flag of one event checkpoint at a time.
 * onResume restores the event and checkpoint number from shared preferences, allocates the three
 * cp_ arrays and has load_locations fill them from the event's Legs collection in Firestore, while
 * read_database copies the entry for pv_CPNumber into the fields. GPS updates keep thisLat,
 * thisLong and the "here" labels current. The three setCP_ methods write values into the arrays
 * and merge them into the Legs document named by the checkpoint number, and onPause saves the
 * event and number back.
 */
package com.bridelor.rallymaster;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class change_checkpoint_b extends AppCompatActivity {

    private Button btBack;
    private Button btNext;
    private Button btPrev;
    private Button btSetCheckpointHere;
    private Button btSetCheckpointManually;
    private CheckBox cbDSCP;
    /**
     * Parallel arrays indexed by checkpoint number, replaced in every onResume and refilled by
     * load_locations; only index pv_CPNumber is shown and edited.
     */
    private double[] cp_bearings;
    private boolean[] cp_dscps;
    private Location[] cp_locations;
    private EditText etBearing;
    private EditText etCPLat;
    private EditText etCPLong;
    private EditText etCPNumber;
    private float[] farray;
    LocationManager locationManager;
    /**
     * Restored with default 1 in onResume. Next and the set actions stop raising it at
     * MAXCHECKPOINTS and Prev stops lowering it at 1, which keeps the button-driven values inside
     * the arrays' MAXCHECKPOINTS+1 slots.
     */
    private Integer pv_CPNumber;
    double thisAccuracy;
    double thisAltitude;
    /**
     * Holds the bearing of the last fix that had one, since fixes without a bearing leave it
     * unchanged.
     */
    double thisBearing;
    double thisLat;
    double thisLong;
    private ToneGenerator tonegen;
    private LocationListener locationListener;
    private TextView tvAccuracy;
    private TextView tvBearingHere;
    private TextView tvBearingLabel;
    private TextView tvEvent;
    private TextView tvLatHere;
    private TextView tvLongHere;
    /**
     * Id of the document under Events from which every Firestore path in this class is built.
     */
    private String pv_Event = new String();
    boolean DSCP = false;
    int CPsRead = 0;

    /**
     * change_checkpoint_time_a uses the same preference file and the same pv_Event and pv_CPNumber
     * keys, so both screens start from the last saved checkpoint.
     */
    public final String PREFS_NAME = "BridelorPreferences";

    private int rich = 1;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        rich++;
        setContentView( R.layout.change_checkpoint_b );
        setTitle("Change Checkpoint Location");
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        btNext = (Button) findViewById( R.id.idbtNext );
        // Multiply colour filters tint Next and Prev green, Back red and both Set buttons blue.
        btNext.getBackground().setColorFilter( 0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btPrev = (Button) findViewById( R.id.idbtPrev );
        btPrev.getBackground().setColorFilter( 0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btBack = (Button) findViewById( R.id.idbtBack );
        btBack.getBackground().setColorFilter( 0x44FF0000, PorterDuff.Mode.MULTIPLY);
        btSetCheckpointHere = (Button) findViewById( R.id.idbtSetCheckpointHere );
        btSetCheckpointHere.getBackground().setColorFilter( 0x440000FF, PorterDuff.Mode.MULTIPLY);
        btSetCheckpointManually = (Button) findViewById( R.id.idbtSetCheckpointManually );
        btSetCheckpointManually.getBackground().setColorFilter( 0x440000FF, PorterDuff.Mode.MULTIPLY);
        tvEvent = (TextView) findViewById( R.id.idtvEvent );
        tvLatHere = (TextView) findViewById( R.id.idtvLatHere );
        tvLongHere = (TextView) findViewById( R.id.idtvLongHere );
        tvAccuracy = (TextView) findViewById( R.id.idtvAccuracy );
        tvBearingHere = (TextView) findViewById( R.id.idtvBearingHere );
        tvBearingLabel = (TextView) findViewById( R.id.idtvBearingLabel );
        etCPNumber = (EditText) findViewById( R.id.idetCPNumber );
        etCPLat = (EditText) findViewById( R.id.idetCPLat );
        etCPLong = (EditText) findViewById( R.id.idetCPLong );
        etBearing = (EditText) findViewById( R.id.idetBearing );

        // Leaving the bearing field runs setCP_bearing, which writes only the dscp flag and
        // bearing, so the stored location is kept.
        EditText etBearing = (EditText) findViewById(R.id.idetBearing);
        etBearing.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                if (!hasFocus) setCP_bearing();
            }
        } );

        // The number field is display only; the checkpoint changes through Next, Prev and the set
        // actions.
        etCPNumber.setFocusable(false);

        cbDSCP = (CheckBox) findViewById( R.id.idcbDSCP );

        // Provides the confirmation beep played by setCP_from_here.
        tonegen = new ToneGenerator( AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME );

        btNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                etCPLat.setText( "" );
                etCPLong.setText( "" );
                etCPNumber.setText( "" );
                cbDSCP.setChecked( false );
                etBearing.setText( "" );
                // With N = MAXCHECKPOINTS, a value of N-1 becomes N and a value of N stays N, so
                // the index never passes the last array slot.
                if ( pv_CPNumber <= ( rallymaster_constants.MAXCHECKPOINTS - 1 ) ) pv_CPNumber += 1;
                read_database();
            }
        } );

        btPrev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Prev does nothing on checkpoint 1, so the fields are not cleared there.
                if ( pv_CPNumber > 1 ) {
                    etCPLat.setText( "" );
                    etCPLong.setText( "" );
                    etCPNumber.setText( "" );
                    cbDSCP.setChecked( false );
                    etBearing.setText( "" );
                    pv_CPNumber -= 1;
                    read_database();
                }
            }
        } );

        btBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );

        btSetCheckpointHere.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                setCP_from_here();
            }
        } );

        btSetCheckpointManually.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                setCP_from_ET();
            }
        } );

        // A click on the flag saves it at once through setCP_bearing, which unchecks the box again
        // if no usable bearing is available.
        cbDSCP.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                boolean checked = cbDSCP.isChecked();
                setCP_bearing();
            }
        } );

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                makeUseOfNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };

        // Request location updates
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Without either location permission onCreate stops here, so no updates are requested,
            // farray stays null and the keyboard is not hidden.
            return;
        }

        // GPS fixes are requested at a 1 ms minimum interval and 1 m minimum distance, so the
        // "here" labels update almost continuously.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1, 1, locationListener);

        farray = new float[3];

        // Hides the soft keyboard that focusing an edit field may have opened.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etCPLat.getWindowToken(), 0);
    }

    /**
     * Saves the current GPS position as the checkpoint's location together with the typed bearing
     * and the dscp flag, then moves on to the next checkpoint without waiting for Firestore to
     * confirm.
     */
    private void setCP_from_here() {
        tonegen.startTone( ToneGenerator.TONE_CDMA_CONFIRM, 1000 );

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        // The network is disabled before the write and re-enabled after it on every exit path,
        // including the early bearing-range return.
        db.disableNetwork();

        // thisLat and thisLong start at 0.0, so a press before the first fix stores 0,0, which
        // read_database then shows as "No location".
        double lat = thisLat;
        double longitude = thisLong;
        // An empty bearing field reads as 0 and passes the range check.
        double bearing = editFloat(etBearing);

        // Both ends are allowed, so 0 and 360 are accepted while 360.5 is rejected.
        if ( (bearing<0.0) || (bearing>360) )
        {
            Toast.makeText( getApplicationContext(), "Bearing out of range (0-360)", Toast.LENGTH_LONG).show();
            db.enableNetwork();
            return;
        }

        boolean dscp = cbDSCP.isChecked();

        cp_locations[pv_CPNumber].setLatitude( lat );
        cp_locations[pv_CPNumber].setLongitude( longitude );
        cp_dscps[ pv_CPNumber ] = dscp;
        cp_bearings[ pv_CPNumber ] = bearing;

        Map<String, Object> cp_map = new HashMap<>();
        cp_map.put("lat",  lat );
        cp_map.put("longitude", longitude );
        cp_map.put("leg", pv_CPNumber);
        cp_map.put("dscp", dscp);
        cp_map.put("bearing", bearing);

        // The document id is the checkpoint number as text, e.g. 7 becomes "7"; merge keeps fields
        // of that document that the map does not name.
        db.collection("Events").document(pv_Event).collection("Legs").document( String.format( "%d", pv_CPNumber ) ).set(cp_map, SetOptions.merge() )
                .addOnSuccessListener( new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText( getApplicationContext(), "Checkpoint location updated", Toast.LENGTH_LONG).show();
                    }
                })
                .addOnFailureListener( new OnFailureListener() {
                    @Override
                    public void onFailure( @NonNull Exception e ) {
                        Toast.makeText( getApplicationContext(), "Checkpoint location NOT updated", Toast.LENGTH_LONG).show();
                    }
                });

        // Shown straight away, before either completion listener has run.
        Toast.makeText( getApplicationContext(), "Checkpoint location update scheduled.", Toast.LENGTH_LONG).show();

        db.enableNetwork();

        // Advancing and calling read_database here does not wait for the write's outcome, so a
        // later failure toast refers to the previous checkpoint.
        if ( pv_CPNumber <= ( rallymaster_constants.MAXCHECKPOINTS - 1 ) ) pv_CPNumber++;  // Hop on to next checkpoint
        read_database();
    }

    /**
     * Saves the location typed into the latitude and longitude fields; here the move to the next
     * checkpoint happens only inside the success listener.
     */
    private void setCP_from_ET() {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.disableNetwork();

        // "No location" or any unparseable text reads as 0, and the padded values written by
        // read_database parse because surrounding whitespace is ignored.
        double lat = editFloat( etCPLat );
        double longitude = editFloat( etCPLong );

        double bearing = editFloat(etBearing);

        if ( (bearing<0.0) || (bearing>360) )
        {
            Toast.makeText( getApplicationContext(), "Bearing out of range (0-360)", Toast.LENGTH_LONG).show();
            db.enableNetwork();
            return;
        }

        boolean dscp = cbDSCP.isChecked();

        cp_locations[ pv_CPNumber ].setLatitude( lat );
        cp_locations[ pv_CPNumber ].setLongitude( longitude );
        cp_dscps[ pv_CPNumber ] = cbDSCP.isChecked();
        cp_bearings[ pv_CPNumber ] = bearing;

        Map<String, Object> cp_map = new HashMap<>();
        cp_map.put("lat",  lat );
        cp_map.put("longitude", longitude );
        cp_map.put("leg", pv_CPNumber);
        cp_map.put("dscp", dscp);
        cp_map.put("bearing", bearing);

        // Same document and merge rule as in setCP_from_here.
        db.collection("Events").document(pv_Event).collection("Legs").document( String.format( "%d", pv_CPNumber ) ).set(cp_map, SetOptions.merge() )
                .addOnSuccessListener( new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText( getApplicationContext(), "Checkpoint location set from location below", Toast.LENGTH_LONG).show();
                        etCPLat.setText( "" );
                        etCPLong.setText( "" );
                        etCPNumber.setText( "" );
                        // Running in the callback, this advance and redisplay come after the
                        // read_database call at the end of this method.
                        if ( pv_CPNumber <= ( rallymaster_constants.MAXCHECKPOINTS - 1 ) ) pv_CPNumber += 1; // hop on to next CP
                        read_database();
                    }
                })
                .addOnFailureListener( new OnFailureListener() {
                    @Override
                    public void onFailure( @NonNull Exception e ) {
                        Toast.makeText( getApplicationContext(), "Checkpoint location NOT updated", Toast.LENGTH_LONG).show();
                    }
                });

        Toast.makeText( getApplicationContext(), "Checkpoint location update scheduled.", Toast.LENGTH_LONG).show();

        db.enableNetwork();

        // Shows the current checkpoint, whose array entries already hold the new values, while the
        // write is still pending.
        read_database();
    }

    /**
     * Saves only the dscp flag and bearing of the current checkpoint, taking the bearing from the
     * latest GPS bearing label rather than from what the user typed.
     */
    private void setCP_bearing() {
        double bearing = 0.0;

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.disableNetwork();

        // Any typed bearing is discarded; e.g. a label of " 88 " parses to 88.0 because
        // surrounding whitespace is ignored.
        etBearing.setText( tvBearingHere.getText() ); // Copy bearing from here to bearing field for processing below

        bearing = editBearing(etBearing);

        // editBearing returns 999999 when the text does not parse, e.g. when the label has never
        // shown a GPS bearing.
        if ( bearing == 999999.0 )
        {
            Toast.makeText( getApplicationContext(), "You must enter a bearing before checking \"CP uses bearing\"", Toast.LENGTH_LONG).show();
            cbDSCP.setChecked( false );
            db.enableNetwork();
            return;
        }

        // The same inclusive 0 to 360 range as in the other set methods.
        if ( (bearing<0.0) || (bearing>360) )
        {
            Toast.makeText( getApplicationContext(), "Bearing out of range (0-360)", Toast.LENGTH_LONG).show();
            cbDSCP.setChecked( false );
            db.enableNetwork();
            return;
        }

        boolean dscp = false;

        // Unchecking stores bearing 0, so the document and the array never keep a bearing for a
        // checkpoint without the flag.
        if ( cbDSCP.isChecked() ) dscp = true;
        else
        {
            etBearing.setText( "   " );
            bearing = 0;
            cp_bearings[ pv_CPNumber ] = bearing;
            etBearing.setText( "" );
        }

        cp_dscps[ pv_CPNumber ] = cbDSCP.isChecked();
        cp_bearings[ pv_CPNumber ] = bearing;

        // Without lat and longitude in the map, the merge leaves the stored location untouched.
        Map<String, Object> cp_map = new HashMap<>();
        cp_map.put("leg", pv_CPNumber);
        cp_map.put("dscp", dscp);
        cp_map.put("bearing", bearing);

        db.collection("Events").document(pv_Event).collection("Legs").document( String.format( "%d", pv_CPNumber ) ).set(cp_map, SetOptions.merge() )
                .addOnSuccessListener( new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess( Void aVoid ) {
                    }
                })
                .addOnFailureListener( new OnFailureListener() {
                    @Override
                    public void onFailure( @NonNull Exception e ) {
                        Toast.makeText( getApplicationContext(), "Checkpoint location NOT updated", Toast.LENGTH_LONG).show();
                    }
                });

        db.enableNetwork();

        // Redisplays the checkpoint so the bearing field shows the saved value, or blanks when the
        // flag is off.
        read_database();
    }

    /**
     * Persists the event and checkpoint number each time the screen leaves the foreground.
     */
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        save_state();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the updates that onCreate requested.
        locationManager.removeUpdates( locationListener );
    }

    /**
     * restore_state must run first because load_locations builds its Firestore path from pv_Event,
     * and the arrays must exist before read_database indexes them.
     */
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        restore_state();

        cp_locations = new Location[rallymaster_constants.MAXCHECKPOINTS +1];  // Checkpoints are numbered from 1, so we need one more
        cp_dscps = new boolean[rallymaster_constants.MAXCHECKPOINTS +1];
        cp_bearings = new double[rallymaster_constants.MAXCHECKPOINTS +1];

        // Each new Location starts at latitude 0.0, which read_database treats as no stored
        // location.
        for (int cpt=0; cpt<(rallymaster_constants.MAXCHECKPOINTS +1); cpt++) cp_locations[cpt] = new Location("GPSPROVIDER");
        load_locations();
        // Runs before the asynchronous load finishes, so the checkpoint first shows "No location"
        // until load_locations refreshes it.
        read_database();
    }

    /**
     * commit writes synchronously, so the values are stored before onPause returns.
     */
    private void save_state(){
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event", pv_Event);  // String
        editor.putInt("pv_CPNumber", pv_CPNumber);

        // Commit the edits!
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

        // With nothing saved, the event is "DefaultString" and the checkpoint is 1.
        pv_Event = settings.getString("pv_Event", "DefaultString" );
        pv_CPNumber = settings.getInt("pv_CPNumber", 1 );

        tvEvent.setText( pv_Event );
    }

    /**
     * Fills every field from the cached arrays for pv_CPNumber; it makes no Firestore call.
     */
    private void read_database() {
        // Read checkpoint into EditTexts

        if ( cp_locations[ pv_CPNumber ].getLatitude() != 0.0 ) {
            // "%11.6f" pads to 11 characters, e.g. 51.5 becomes "  51.500000". The point is kept
            // in every locale, so that Set Manually can read the shown values back.
            etCPLat.setText( String.format( Locale.US, "%11.6f", cp_locations[ pv_CPNumber ].getLatitude() ) );
            etCPLong.setText( String.format( Locale.US, "%11.6f", cp_locations[ pv_CPNumber ].getLongitude() ) );
            etCPNumber.setText( String.format( "%d", pv_CPNumber ) );
        } else
        {
            etCPNumber.setText( String.format( "%d", pv_CPNumber ) );
            etCPLat.setText( "No location" );
            etCPLong.setText( "No location" );
        }

        // The bearing is shown only when the flag is set, e.g. 87.6 appears as " 88"; otherwise
        // the field gets three spaces.
        if ( cp_dscps[ pv_CPNumber ] == true )
        {
            cbDSCP.setChecked( true );
            etBearing.setText(String.format("%3.0f", cp_bearings[pv_CPNumber] ) );
        }
        else
        {
            cbDSCP.setChecked( false );
            etBearing.setText("   ");
        }
    }

    /**
     * Called for each GPS fix; it stores the fix for setCP_from_here and refreshes the "here"
     * labels.
     */
    protected void makeUseOfNewLocation(Location location) {
        thisLat = location.getLatitude();
        thisLong = location.getLongitude();
        thisAccuracy = location.getAccuracy();
        if ( location.hasBearing() ) thisBearing = location.getBearing();

        tvLatHere.setText( String.format( "%11.6f ", thisLat ) );
        tvLongHere.setText( String.format( "%11.6f ", thisLong ) );
        tvAccuracy.setText( String.format( "%6.1f ", thisAccuracy ) );
        // When a fix lacks a bearing, the label keeps the previous one, and setCP_bearing copies
        // that label.
        if ( location.hasBearing() ) tvBearingHere.setText( String.format( "%3.0f ", thisBearing ) );
    }

    /**
     * Starts an asynchronous read of all Legs documents of the event and stores each one in the
     * arrays at the index given by its leg value.
     */
    public void load_locations()
    {
        int cpt;

        // Resets slots 1 to MAXCHECKPOINTS to 0,0 so checkpoints missing from Firestore show "No
        // location".
        for (cpt=1; cpt<(rallymaster_constants.MAXCHECKPOINTS +1); cpt++) cp_locations[cpt] = new Location("GPSPROVIDER");

        // Read checkpoint from Firebase

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference countRef = db.collection("Events").document(pv_Event);

        CollectionReference rootRef = db.collection("Events").document(pv_Event).collection("Legs");
        rootRef.get().addOnCompleteListener( new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete( @NonNull Task<QuerySnapshot> task ) {
                if ( task.isSuccessful() ) {

                    for ( QueryDocumentSnapshot document: task.getResult() ) {
                        Checkpoint checkpoint = document.toObject(Checkpoint.class);
                        if ( document.exists() ) {
                            // The leg value is used directly as the array index, so leg 3 fills
                            // slot 3.
                            int i = (int) checkpoint.getleg();
                            CPsRead += 1;
                            Log.e("LOAD", "CPs read " + CPsRead);

                            cp_locations[i].setLatitude( checkpoint.getlat() );
                            cp_locations[i].setLongitude( checkpoint.getlongitude() );
                            cp_dscps[i] = checkpoint.getdscp();
                            cp_bearings[i] = checkpoint.getbearing();

                            // Refreshes the fields only when the document for the shown checkpoint
                            // arrives, replacing the "No location" shown by onResume.
                            if ( checkpoint.getleg() == pv_CPNumber ) read_database();
                        }
                    }
                }
            }
        });
    }

    /**
     * Besides returning 0, clears the field when its text is not an integer.
     */
    public int editInt( EditText editText )  // Return zero if editText not a number
    {
        if ( editText.getText().toString().length() == 0 ) return 0;
        try
        {
            return Integer.parseInt( editText.getText().toString() );
        }
        catch ( NumberFormatException e )
        {
            editText.setText( "" );
            return 0;
        }
    }

    /**
     * Empty and unparseable text both give 0, so a bad entry cannot be told apart from a typed 0.
     */
    public float editFloat( EditText editText )  // Return zero if editText not a float
    {
        if ( editText.getText().toString().length() == 0 ) return 0;
        try
        {
            return Float.parseFloat( editText.getText().toString() );
        }
        catch ( NumberFormatException e )
        {
            return 0;
        }
    }

    /**
     * Unlike editFloat, separates empty text (0) from unparseable text (999999), which
     * setCP_bearing tests for.
     */
    public float editBearing( EditText editText )  // Return zero if editText empty, 999999 if not a float
    {
        if ( editText.getText().toString().length() == 0 ) return 0;
        try
        {
            return Float.parseFloat( editText.getText().toString() );
        }
        catch ( NumberFormatException e )
        {
            return 999999;
        }
    }

    /**
     * Same parsing as editFloat, but for a TextView.
     */
    public float editFloat_tv( TextView editText ) // Return zero if editText not a float
    {
        if ( editText.getText().toString().length() == 0 ) return 0;
        try
        {
            return Float.parseFloat( editText.getText().toString() );
        }
        catch ( NumberFormatException e )
        {
            return 0;
        }
    }
}

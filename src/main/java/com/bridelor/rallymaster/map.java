/*
 * Displays a rally event on a Google Map. onResume reads the event key from BridelorPreferences.
 * Once the map is ready, onMapReady fetches the event's Legs collection from Firestore once and
 * draws one coloured, labelled marker per checkpoint according to its control type. It then calls
 * map_car, which keeps a live Firestore listener on the event's Registrations and redraws a white
 * numbered marker for a car whenever its last known location is added or changed. Checkpoint and
 * car data live in fixed arrays indexed directly by leg and car number, and the listener is
 * removed in onDestroy.
 */
package com.bridelor.rallymaster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.maps.android.ui.IconGenerator;

import java.util.Calendar;

public class map extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Same preferences file name as manage_entries; restore_state reads the event key from it.
     */
    public static final String PREFS_NAME = "BridelorPreferences";
    /**
     * Firestore document id of the event under "Events". onMapReady and map_car both build their
     * paths from it, so restore_state must have loaded it by the time the map becomes ready.
     */
    private String pv_Event;

    /**
     * Control-type codes compared with Checkpoint.getcontrol_type(). Some codes share a value:
     * DO_NOT_SCORE and TIME_CHECK are both 0, so a leg of type 0 is drawn as a time check. PASSED
     * and FLYING_START are both 4, so a leg of type 4 is drawn as a flying start.
     */
    public int DO_NOT_SCORE  = 0;
    public int TIME_CHECK  = 0;
    public int TIMED_FROM_PREV_CP  = 1;
    public int TIMED_FROM_PREV_START  = 2;
    public int CZT  = 3;
    public int PASSED  = 4;
    public int FLYING_START  = 4; // same as passed
    public int FLYING_START_TRUNCATE  = 5;
    public int FLYING_START_NEXT_MINUTE  = 6;
    public int ON_COURSE   = 7;
    public int OFF_COURSE   = 8;
    public int FLYING_START_NEAREST_MINUTE   = 9;

    /**
     * Scratch calendar reused by formatTODhhmm on every call.
     */
    Calendar Incal;
    private GoogleMap mMap;
    /**
     * One bubble generator per colour, styled in onCreate. The map draws green for flying starts
     * and CZT restarts, orange for timed and on/off-course checks, blue for time checks and white
     * for cars.
     */
    IconGenerator iconFactoryRed;
    IconGenerator iconFactoryOrange;
    IconGenerator iconFactoryGreen;
    IconGenerator iconFactoryWhite;
    IconGenerator iconFactoryBlue;

    /**
     * Scratch position, rebuilt for each checkpoint or car just before its marker is added.
     */
    private LatLng one;
    /**
     * Per-car arrays indexed by car number, each sized MAXCARS + 1 so that numbers 1..MAXCARS
     * index directly. Slot 0 is never filled, because car number 0 is rejected.
     */
    private String[] phone_array;
    private String[] team_names_array;
    private GeoPoint[] geopoint_array;
    /**
     * Marker currently shown for each car number. It is kept so that a new position can remove the
     * old marker first, leaving one marker per car.
     */
    private Marker[] car_marker_array;
    /**
     * Handle returned by map_car's addSnapshotListener; it is used only to unsubscribe in
     * onDestroy.
     */
    private ListenerRegistration car_listener;

    /**
     * Indexed by leg number and filled from the Legs query. The control type decides which marker
     * is drawn, and the tod value gives the restart time shown for CZT legs.
     */
    private int[] cp_control_types;
    private long[] cp_cztimes;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady runs later, asynchronously, once the map object exists; all drawing waits for
        // that callback.
        mapFragment.getMapAsync(this);
        // Sized one past the maximum, so a leg number equal to MAXCHECKPOINTS is still a valid
        // index.
        cp_control_types  = new int[rallymaster_constants.MAXCHECKPOINTS + 1];
        cp_cztimes = new long[rallymaster_constants.MAXCHECKPOINTS + 1];
        Incal=Calendar.getInstance();
        team_names_array = new String[rallymaster_constants.MAXCARS + 1];
        geopoint_array = new GeoPoint[rallymaster_constants.MAXCARS + 1];
        car_marker_array = new Marker[rallymaster_constants.MAXCARS + 1];
        phone_array = new String[rallymaster_constants.MAXCARS + 1];

        // Each IconGenerator renders a text bubble as a bitmap, which
        // BitmapDescriptorFactory.fromBitmap then turns into a marker icon.
        iconFactoryRed = new IconGenerator(this);
        iconFactoryOrange = new IconGenerator(this);
        iconFactoryGreen = new IconGenerator(this);
        iconFactoryWhite = new IconGenerator(this);
        iconFactoryBlue = new IconGenerator(this);

        iconFactoryRed.setStyle(IconGenerator.STYLE_RED);
        iconFactoryGreen.setStyle(IconGenerator.STYLE_GREEN);
        iconFactoryOrange.setStyle(IconGenerator.STYLE_ORANGE);
        iconFactoryWhite.setStyle(IconGenerator.STYLE_WHITE);
        iconFactoryBlue.setStyle(IconGenerator.STYLE_BLUE);

        // Five pixels of padding on every side keep the label text clear of the bubble edge.
        iconFactoryRed.setContentPadding(5, 5, 5, 5);
        iconFactoryGreen.setContentPadding(5, 5, 5, 5);
        iconFactoryOrange.setContentPadding(5, 5, 5, 5);
        iconFactoryWhite.setContentPadding(5, 5, 5, 5);
        iconFactoryBlue.setContentPadding(5, 5, 5, 5);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for the Firestore callbacks, which add markers after this method has returned.
        mMap = googleMap;


        // Move the camera to a default position
        LatLng midRally = new LatLng(39.030551, -95.207403);
        // Fixed default centre; any checkpoint marker drawn below moves the camera away from it.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(midRally));

        // Legs Collection
        FirebaseFirestore.getInstance().collection("Events").document(pv_Event)
                .collection("Legs")
                .get()
                .addOnCompleteListener(
                        new OnCompleteListener<QuerySnapshot>() {
                            @Override
                            public void onComplete(Task<QuerySnapshot> task) {
                                // A failed Legs fetch is ignored, leaving only the default camera
                                // position and whatever car markers map_car draws.
                                if (task.isSuccessful()) {
                                    // The fetch is a one-time get, so checkpoints changed later
                                    // are not redrawn until onMapReady runs again.
                                    for (DocumentSnapshot d : task.getResult()){
                                        Checkpoint c = d.toObject(Checkpoint.class);
                                        if(d.exists()){
                                            // The leg number, truncated to int, is the array
                                            // index. For example, leg 3 fills cp_control_types[3]
                                            // and cp_cztimes[3].
                                            int i = (int)c.getleg();
                                            cp_control_types[i] = c.getcontrol_type();
                                            cp_cztimes[i] = c.gettod();
                                            one = new LatLng(c.getlat(), c.getlongitude());
                                            // A latitude or longitude of exactly 0.0 means no
                                            // location was set. Such a leg's type and time are
                                            // still stored, but no marker is drawn for it.
                                            if(c.getlat() != 0.0 && c.getlongitude() != 0.0){

                                                // The branches test distinct codes, so each leg gets
                                                // at most one marker, and a code that matches none
                                                // of them gets no marker. Every branch adds its
                                                // marker, then recentres the camera on it and zooms
                                                // to level 10. The view therefore ends on whichever
                                                // drawn leg came last in the query result.
                                                if(cp_control_types[i] == FLYING_START_TRUNCATE){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Flying Start (Truncate time)")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryGreen.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                // The green flying-start variants differ only in
                                                // their snippet text.
                                                if(cp_control_types[i] == FLYING_START_NEXT_MINUTE){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Flying Start (Next Minute)")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryGreen.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                if(cp_control_types[i] == FLYING_START_NEAREST_MINUTE){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Flying Start (Nearest Minute)")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryGreen.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                // Also matches PASSED, which shares the code 4.
                                                if(cp_control_types[i] == FLYING_START){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Flying Start")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryGreen.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                // The snippet shows the leg's tod as local HH:mm.
                                                // For example, a tod falling at 10:30:45 local time
                                                // shows "CZT Restart at 10:30".
                                                if(cp_control_types[i] == CZT){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet(String.format("CZT Restart at %s",formatTODhhmm(cp_cztimes[i])))
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryGreen.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                // Legs timed from the previous checkpoint or from
                                                // the previous restart get orange markers.
                                                if(cp_control_types[i] == TIMED_FROM_PREV_CP){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Timed from previous CP")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryOrange.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                if(cp_control_types[i] == TIMED_FROM_PREV_START){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Timed from previous restart")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryOrange.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                // Code 0, shared with DO_NOT_SCORE, gets the blue
                                                // time-check marker.
                                                if(cp_control_types[i] == TIME_CHECK){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Time check")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryBlue.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                // ON_COURSE and OFF_COURSE legs also use orange.
                                                if(cp_control_types[i] == ON_COURSE){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("On Course")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryOrange.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                                if(cp_control_types[i] == OFF_COURSE){
                                                    mMap.addMarker(
                                                            new MarkerOptions()
                                                                    .position(one)
                                                                    .title(String.format("CP %d",i))
                                                                    .snippet("Off Course")
                                                                    .icon(BitmapDescriptorFactory
                                                                            .fromBitmap(
                                                                                    iconFactoryOrange.makeIcon(String.format("CP %d",i))
                                                                            )
                                                                    )
                                                    );
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(one));
                                                    mMap.animateCamera(CameraUpdateFactory.zoomTo(10.0f));
                                                }
                                              }
                                        }


                                    }
                                }
                            }
                        }

                );
        // Called right after the Legs request is started, not after it completes, so car markers
        // may appear before the checkpoint markers do.
        map_car();
    }

    private void map_car() {
        // The listener first reports every existing registration as ADDED, then each later change.
        // By Firestore's default, callbacks arrive on the main thread, so the arrays and markers
        // are touched from one thread.
        car_listener = FirebaseFirestore.getInstance().collection("Events").document(pv_Event).collection("Registrations")
                .addSnapshotListener(
                        new EventListener<QuerySnapshot>() {
                            @Override
                            public void onEvent(QuerySnapshot snapshots,
                                                FirebaseFirestoreException e) {

                                // On a listener error, the failure is logged under the tag
                                // "MAPPER" and the snapshot is not read.
                                if (e != null) {
                                    Log.e("MAPPER", "listen:error", e);
                                    return;
                                }

                                // Only the documents that changed in this snapshot are processed,
                                // not the whole result set.
                                for (DocumentChange dc: snapshots.getDocumentChanges()) {
                                    DocumentSnapshot d = dc.getDocument();
                                    Registration c = d.toObject(Registration.class);
                                    switch (dc.getType()) {
                                        case ADDED:
                                            // An added car is drawn only if it has a location and
                                            // a team, and a car number from 1 up to MAXCARS that
                                            // is also below 100.
                                            if( c.getLastKnownLocation() != null &&
                                                    c.getcarnumber() != 0 &&
                                                    c.getcarnumber() <= rallymaster_constants.MAXCARS &&
                                                    c.getcarnumber() < 100 &&
                                                    c.getteam() != null){
                                                // Team and phone are cached by car number; the phone
                                                // in the ADDED snippet comes from this cache.
                                                team_names_array[(int)c.getcarnumber()] =  c.getteam();
                                                phone_array[(int)c.getcarnumber()] =  c.getPhone();
                                                one = new LatLng(
                                                        c.getLastKnownLocation().getLatitude(),
                                                        c.getLastKnownLocation().getLongitude()
                                                );
                                                // Only the latitude is tested. A latitude of exactly
                                                // 0.0 is treated as no fix, so team and phone are
                                                // still cached but no marker is drawn.
                                                if(c.getLastKnownLocation().getLatitude() != 0.0 ){
                                                    // Any earlier marker for this car number is removed
                                                    // first, so the map keeps one marker per car.
                                                    if(car_marker_array[(int)c.getcarnumber()] != null){
                                                        car_marker_array[(int)c.getcarnumber()].remove();
                                                    }
                                                    // For example, car 12 of team Blue last seen at
                                                    // 14:05 gets a bubble reading "12", the title "Car
                                                    // 12" and the snippet "Blue at 14:05", with the
                                                    // phone on a second line. A null phone prints as
                                                    // "null".
                                                    car_marker_array[(int)c.getcarnumber()] = mMap.addMarker(new MarkerOptions()
                                                            .position(one)
                                                            .title(String.format("Car %d",c.getcarnumber()))
                                                            .snippet(String.format("%s at %s\n%s",
                                                                            team_names_array[(int)c.getcarnumber()],
                                                                            formatTODhhmm(c.getLastKnownTime()),
                                                                            phone_array[(int)c.getcarnumber()]
                                                                    )
                                                            )
                                                            .icon(BitmapDescriptorFactory
                                                                    .fromBitmap(
                                                                            iconFactoryWhite.makeIcon(String.format("%d",c.getcarnumber()))
                                                                    )
                                                            )
                                                    );
                                                }
                                            }
                                            break;
                                        case MODIFIED:
                                            Registration c1 = d.toObject(Registration.class);
                                            // Updates check the location, the car-number bounds
                                            // and the team.
                                            if( c1.getLastKnownLocation() != null && c1.getcarnumber() > 0 && c1.getcarnumber() <= rallymaster_constants.MAXCARS && c1.getteam() != null){
                                                // Only the team is refreshed on a change;
                                                // phone_array keeps the value cached when the car
                                                // was added.
                                                team_names_array[(int)c1.getcarnumber()] =  c1.getteam();
                                                one = new LatLng(
                                                        c1.getLastKnownLocation().getLatitude(),
                                                        c1.getLastKnownLocation().getLongitude()
                                                );
                                                // As in the ADDED case, a zero latitude leaves the
                                                // previous marker for this car where it was.
                                                if(c1.getLastKnownLocation().getLatitude() != 0.0 &&
                                                        c1.getLastKnownLocation().getLatitude() != 0.0
                                                ){
                                                    if(car_marker_array[(int)c1.getcarnumber()] != null){
                                                        car_marker_array[(int)c1.getcarnumber()].remove();
                                                    }
                                                    // The modified snippet holds only team and time,
                                                    // without the phone line, so after an update the
                                                    // phone no longer shows in the bubble.
                                                    car_marker_array[(int)c1.getcarnumber()] = mMap.addMarker(new MarkerOptions()
                                                            .position(one)
                                                            .title(String.format("Car %d",c1.getcarnumber()))
                                                            .snippet(String.format("%s at %s",
                                                                            team_names_array[(int)c1.getcarnumber()],
                                                                            formatTODhhmm(c1.getLastKnownTime())
                                                                    )
                                                            )
                                                            .icon(BitmapDescriptorFactory
                                                                    .fromBitmap(
                                                                            iconFactoryWhite.makeIcon(String.format("%d",c1.getcarnumber()))
                                                                    )
                                                            )
                                                    );
                                                }
                                            }
                                            break;
                                        // A deleted registration leaves its car marker and cached
                                        // team and phone in place.
                                        case REMOVED:
                                            // do nothing
                                            break;
                                    }
                                }
                            }
                        }
                );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the event key each time the screen returns. The Legs fetch and the Registrations
        // listener keep the paths built from the key they read earlier.
        restore_state();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // map_car subscribes once, when the map of this screen is ready.
        if (car_listener != null) {
            // Stops the Registrations listener, so no further callbacks add markers to the map of
            // a destroyed screen.
            car_listener.remove();
        }
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to "DefaultString" as the event id when no event was saved.
        pv_Event= settings.getString("pv_Event", "DefaultString");

    }

    /**
     * Formats a millisecond time as zero-padded local hours and minutes. Seconds are dropped, not
     * rounded, so 14:05:59 gives "14:05".
     */
    public String formatTODhhmm(long nearestSecondTime){
        int hour;
        int minute;
        int hundredths;

        // Uses the shared Incal, so calls must not interleave; the callers here all run on the
        // main thread.
        Incal.setTimeInMillis(nearestSecondTime);
        hour = Incal.get(Calendar.HOUR_OF_DAY);
        minute = Incal.get(Calendar.MINUTE);
        hundredths = (Incal.get(Calendar.SECOND) * 1000 +
                Incal.get(Calendar.MILLISECOND)
        ) / 600;

        return String.format("%02d:%02d",
                hour,
                minute
        );
    }



}

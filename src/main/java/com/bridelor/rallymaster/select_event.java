/*
 * Shows a fixed list of event names as text views and records which one the user taps. Each tap
 * handler puts the chosen name in pv_Event and opens check_password in a new task. The "no event"
 * entry clears pv_Event and opens Main instead. The choice reaches the rest of the app only
 * through SharedPreferences: onPause writes pv_Event under the key "pv_Event", and onResume reads
 * it back. Because the handler sets the field before the pause that follows the screen change, the
 * saved value is always the latest tap.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class select_event extends AppCompatActivity {

	/**
	 * Holds the selected event name until onPause saves it. After restore_state it is the saved
	 * name, or "" when nothing is stored.
	 */
	private String pv_Event = new String() ;

	/**
	 * select_event2 uses the same file name and the same "pv_Event" key, so both pickers write one
	 * shared stored choice.
	 */
	public final String PREFS_NAME = "BridelorPreferences";

	private TextView tvRoadScamper ;

	private TextView tvSpringScamper ;

	private TextView tvEasttoEaston ;

	private TextView tvAlfabertRally ;

	private TextView tvAlaskaRally;

	private TextView tvMiddletownDemo ;

	private TextView tvFingerLakes ;

	private TextView tvInaugural ;

	private TextView tvCheeseWheel ;

	private TextView tvLaurasRide ;

	private TextView tvNoEvent ;

	private TextView tvOKTestRally ;

	private TextView tvFFNGPS;

	private TextView tvM2C ;

	private TextView tvGAMR;
    private TextView tvSecondHandRoads;
    private TextView tvSummertest;
	private TextView tvMRally;
	private TextView tvISOASpringThing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_event);

		// The title is set before the toolbar becomes the action bar, and the toolbar then shows
		// it.
		setTitle("Select Event");

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		/* Setup the view */

		tvRoadScamper = findViewById(R.id.idRoadsScamper);

		tvSpringScamper = findViewById(R.id.idSpringScamper);

		tvEasttoEaston = findViewById(R.id.idEasttoEaston);

		tvAlfabertRally = findViewById(R.id.idAlfabertRally);
		tvAlaskaRally = findViewById(R.id.idAlaskaRally);

		tvMiddletownDemo = findViewById(R.id.idMiddletonDemo);

		tvFingerLakes = findViewById(R.id.idFingLakesDemo);

		tvInaugural = findViewById(R.id.idInaugural);
		tvCheeseWheel = findViewById(R.id.idCheeseWheel);
		tvLaurasRide = findViewById(R.id.idLaurasRide);

		tvOKTestRally = findViewById(R.id.idOKTestRally);

		tvFFNGPS = findViewById(R.id.idFFNGPS);
		tvM2C = findViewById(R.id.idM2C);
		tvGAMR = findViewById(R.id.idGAMR);
        tvSecondHandRoads = findViewById(R.id.idSecondHandRoads);
        tvSummertest = findViewById(R.id.idSSummertest);
		tvMRally = findViewById(R.id.idMRally);
		tvISOASpringThing = findViewById(R.id.idISOASpringThing);

		/* Setup the view */
		tvNoEvent = findViewById(R.id.idNoEvent);

		// Every event handler below follows the same pattern. It assigns a literal name to
		// pv_Event, starts the next screen, and ends this one. The assigned string, not the view's
		// field name, is what gets saved.
		tvRoadScamper.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Roads Scamper";
				launch_event_menu();
				finish();
			}
		});
		/* Setup the view */
		tvSpringScamper.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Spring Scamper";
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvEasttoEaston.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "East to Easton";
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvAlfabertRally.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Alfabert Rally";
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvMiddletownDemo.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Middleton Demo";
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvFingerLakes.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Finger Lakes Demo";
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvInaugural.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				// The saved value is the exact string, including spaces and capitals, so any
				// reader of "pv_Event" must match it character for character.
				pv_Event = "Inaugural" ;
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvCheeseWheel.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Cheese Wheel" ;
				launch_event_menu();
				finish();
			}
		});

		tvLaurasRide.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Dana's Ride" ;
				launch_event_menu();
				finish();
			}
		});

		tvAlaskaRally.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Alaska Rally" ;
				launch_event_menu();
				finish();
			}
		});

		/* Setup the view */
		tvOKTestRally.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "OK Test Rally" ;
				launch_event_menu();
				finish();
			}
		});

		tvFFNGPS.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "FFN GPS" ;
				launch_event_menu();
				finish();
			}
		});

		tvM2C.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "M2C" ;
				launch_event_menu();
				finish();
			}
		});

		tvGAMR.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Great American Mountain Rally" ;
				launch_event_menu();
				finish();
			}
		});

		tvSecondHandRoads.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Second Hand Roads" ;
				launch_event_menu();
				finish();
			}
		});

		tvSummertest.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "Summertest" ;
				launch_event_menu();
				finish();
			}
		});

		tvMRally.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "MRally" ;
				launch_event_menu();
				finish();
			}
		});

		tvISOASpringThing.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = "ISOA Spring Thing" ;
				launch_event_menu();
				finish();
			}
		});

		// Setting null means that save_state's putString removes the "pv_Event" key rather than
		// storing a value. A later getString with "" as the default then yields "". For example,
		// if "Summertest" was saved and the user then taps "No event", the next read gets "".
		tvNoEvent.setOnClickListener( new View.OnClickListener(){
			public void onClick(View view) {
				pv_Event = null ;
				launch_main();
				finish();
			}
		});		
	}

	private void insert_event() {
	}

	/**
	 * Opens the screen that follows a chosen event. FLAG_ACTIVITY_NEW_TASK starts it in a new
	 * task, and finish() removes this picker so Back does not return to it.
	 */
	private void launch_event_menu(){
		Intent pinst_event_menu = new Intent(this, check_password.class) ;
		pinst_event_menu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(pinst_event_menu);
		finish();
	}

	/**
	 * Same sequence as launch_event_menu, but for the main screen. It is used only when no event
	 * is chosen.
	 */
	private void launch_main(){
		Intent pinst_main = new Intent(this, Main.class) ;
		pinst_main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(pinst_main);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause catches both leaving via a tap and the app going to the
		// background.
		save_state();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the stored name on resume. Without a tap, the next pause then writes that same
		// value back unchanged.
		restore_state();
	}

	private void save_state() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("testint", 3);
		Log.e("Select Save State", "pv_Event: "+pv_Event);
		editor.putString("pv_Event",this.pv_Event);
		// commit() writes synchronously, so the choice is on disk before onPause returns and
		// before the next activity reads the preferences.
		editor.commit();
	}

	private void restore_state(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// An absent key gives "", for example after the "No event" path removed it.
		pv_Event		=	settings.getString("pv_Event","");
	}

}

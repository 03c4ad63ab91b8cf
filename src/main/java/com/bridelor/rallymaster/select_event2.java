/*
 * Builds the event picker from the Firestore "Events" collection instead of a fixed list. Each
 * resume clears the table, resets the counters, restores pv_Event and starts a read that collects
 * the document ids into EventNameArray from index 1. display_all_events rebuilds one button per
 * name, and a tap copies that name into pv_Event and opens check_password. The table is redrawn
 * every tenth name during the read, when the query ends, after a fixed 10-second delay, and from
 * the refresh menu item. onPause saves pv_Event to the same preferences file and key that
 * select_event uses.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Arrays;

public class select_event2 extends AppCompatActivity {

	private String pv_Event = new String() ;

	public final String PREFS_NAME = "BridelorPreferences";

	/**
	 * btEventNameArray, tvPad, trArray and EventNameArray are parallel arrays that share the
	 * indexes 1..numevents.
	 */
	private Button btEventNameArray[];

	private TextView tvPad[];

	private TableLayout tlLegSummary;
	private ScrollView scroll ;
	private TableRow[] trArray;

	/**
	 * numevents is always name_index - 1. Both are reset together and both are incremented
	 * together in add_name.
	 */
	private int numevents = 0 ;

	/**
	 * Holds Firestore document ids, not fields read from the documents.
	 */
	private String[] EventNameArray;

	/**
	 * The arrays are used from index 1 and slot 0 stays empty; add_name doubles them when full.
	 */
	private int name_index = 1;

 	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_event_2);

		setTitle(String.format("Select Event - (Rallymaster %s)", rallymaster_constants.getAppRelease));

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		/*setup the table view */

		tlLegSummary = findViewById(R.id.Row2AContainer);
		scroll = findViewById(R.id.Row2ScrollView);

		// These are only starting sizes. add_name replaces all four arrays with larger copies when
		// they fill.
		trArray 	= new TableRow[rallymaster_constants.MAXEVENTS]	;
		EventNameArray 	= new String[rallymaster_constants.MAXEVENTS];
		btEventNameArray 	= new Button[rallymaster_constants.MAXEVENTS];
		tvPad			= new TextView[rallymaster_constants.MAXEVENTS];

		// In onCreate numevents is still 0, so the loops add nothing and only the scroll to the
		// top is posted. The real rows come from onResume.
		create_tv_arrays();

	}

	private void launch_event_menu(){
		Intent pinst_event_menu = new Intent(this, check_password.class) ;
		pinst_event_menu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(pinst_event_menu);
		finish();
	}

	private void launch_main(){
		Intent pinst_main = new Intent(this, Main.class) ;
		pinst_main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(pinst_main);
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		save_state();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removing the old rows before the new read prevents the names of a previous resume from
		// staying on screen.
		tlLegSummary.removeAllViews();
		// the list is read again from the start on every resume
		numevents = 0;
		name_index = 1;
		restore_state();
		read_all_events();
	}

	private void save_state() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("pv_Event",this.pv_Event);
		editor.commit();
	}

	private void restore_state(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		pv_Event		=	settings.getString("pv_Event","");
	}

	private void create_tv_arrays() {
		for (int i = 1; i <= numevents; i++) {
			trArray[i] = new TableRow(this);
			trArray[i].setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));

			btEventNameArray[i] = new Button(this);
			btEventNameArray[i].setText(EventNameArray[i]);
			btEventNameArray[i].setTextSize(20);
			btEventNameArray[i].setGravity(Gravity.LEFT);
			btEventNameArray[i].setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			trArray[i].addView(btEventNameArray[i]);
		}
		for (int i = 1; i <= numevents; i++) {
			tlLegSummary.addView(trArray[i], new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			trArray[i].setVisibility(View.VISIBLE);
		}
		// Posting the scroll defers it until after layout, so fullScroll acts on the rows that
		// were just added.
		scroll.post(new Runnable() {
			public void run() {
				scroll.fullScroll(ScrollView.FOCUS_UP);
			}
		});
	}

	private void read_all_events(){

		Toast.makeText(select_event2.this, "Reading event list..." , Toast.LENGTH_LONG).show();

		FirebaseFirestore db = FirebaseFirestore.getInstance();

		// get() is asynchronous. The listener runs later on the main thread; a failed query is
		// reported with a toast.
		db.collection("Events").get()
				.addOnCompleteListener(

						new OnCompleteListener<QuerySnapshot>() {
							@Override
							public void onComplete(Task<QuerySnapshot> task){
								if (task.isSuccessful()){
									// A read begun by an earlier resume may end here too; each
									// read lists the events from the start.
									numevents = 0;
									name_index = 1;
									for ( DocumentSnapshot document : task.getResult()){
										Event pv_event = document.toObject(Event.class);
										if(document.exists()){
											// The name shown and later saved as pv_Event is the
											// document's id.
											add_name(document.getId());
										}
									}
									// This redraw shows the names beyond the last multiple of ten.
									display_all_events();
								} else {
									Toast.makeText(select_event2.this, "Could not read the event list", Toast.LENGTH_LONG).show();
								}
							}
						}
				);

		// The table is also redrawn 10 s after the request starts, whether or not the query has
		// finished by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the query has not finished by then, this shows only the names collected so
				// far, possibly none.
				display_all_events();
			}
		}, 10000L); // 10 seconds wait time
	}

	private void add_name(String s){

		// Slot 0 is never used, so an array of length 8 holds 7 names. When the 8th name arrives,
		// name_index is 8, equal to the length, and all four arrays become length 16 before it is
		// stored.
		if (name_index == EventNameArray.length) {
			EventNameArray = Arrays.copyOf(EventNameArray, 2 * name_index);
			// All four arrays must grow together, because display_all_events indexes each of them
			// up to numevents.
			trArray = Arrays.copyOf(trArray, 2 * name_index);
			btEventNameArray = Arrays.copyOf(btEventNameArray, 2 * name_index);
			tvPad = Arrays.copyOf(tvPad, 2 * name_index);
		}
		EventNameArray[name_index] =	s;
		name_index++;
		numevents++;
		// The table is redrawn after every 10th name. With 23 documents it redraws at 10 and 20;
		// the last 3 appear when the query has ended.
		if(numevents%10==0){
			display_all_events();
			scroll.post(new Runnable() {
				public void run() {
					scroll.fullScroll(ScrollView.FOCUS_UP);
				}
			});
		}
	}

	private void display_all_events() {
		tlLegSummary.removeAllViews();
		for (int i = 1; i <= numevents; i++) {
			// Rows and buttons are built fresh on every call. The previous views are dropped by
			// removeAllViews above.
			trArray[i] = new TableRow(this);
			trArray[i].setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));

			btEventNameArray[i] = new Button(this);
			btEventNameArray[i].setText(EventNameArray[i]);
			// Removing the transformation turns off the button's default all-caps, so names appear
			// exactly as the document ids are spelled.
			btEventNameArray[i].setTransformationMethod(null);

			btEventNameArray[i].setTextSize(20);
			btEventNameArray[i].setGravity(Gravity.LEFT);
			btEventNameArray[i].setPadding(40,40,40,40);
			btEventNameArray[i].setBackgroundColor(0x440000FF);
			// The tag carries the row index, which the listener reads back to find the name.
			btEventNameArray[i].setTag(i) ;
			btEventNameArray[i].setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			btEventNameArray[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int tag = (int) v.getTag();
					// The name is looked up at click time. If a later read has since refilled the
					// arrays, the entry now at that index is used.
					pv_Event = EventNameArray[tag];
					launch_event_menu();
				}
			});

			trArray[i].addView(btEventNameArray[i]);

			// An empty text view is added below each row as spacing between the buttons.
			tvPad[i] = new TextView(this);
			tvPad[i].setTextSize(15);
		}

		for (int i = 1; i <= numevents; i++) {
			tlLegSummary.addView(trArray[i], new TableLayout.LayoutParams(
					TableLayout.LayoutParams.WRAP_CONTENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
			tlLegSummary.addView(tvPad[i], new TableLayout.LayoutParams(
							TableLayout.LayoutParams.WRAP_CONTENT,
							TableLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	/* Menu stuff */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_event_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.refresh:
				// Refresh only redraws the names already held. It does not query Firestore again.
				display_all_events();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void insert_event() {
	}
}

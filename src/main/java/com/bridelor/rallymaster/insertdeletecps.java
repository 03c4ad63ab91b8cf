package com.bridelor.rallymaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static android.graphics.Color.BLACK;
import static com.bridelor.rallymaster.rallymaster_constants.MAXCHECKPOINTS;

/**
 * Screen for inserting and deleting checkpoints of the selected event. Edits are kept only in the
 * table widgets until Save, which rewrites the event's Legs documents under their new numbers.
 */
public class insertdeletecps extends AppCompatActivity {

	private int pv_CPNumber;
	/**
	 * pv_Ncp is the leg count read from the event document. new_cp_count is the count after the
	 * pending inserts and deletes. table_rows counts the rows in use, deleted rows included.
	 */
	private long pv_Ncp;
	private long new_cp_count;
	private int table_rows;
	private int pv_Ncars;
	private int highest_car = 0;

	// Pointers to various text widgets

	private TextView tvEventName;
	private TextView tvNumCPs;
	private TextView tvNewNumCPs;

	// Pointers to the Check Point arrays of buttons and text views

	private TextView cpNumberArray[];
	private TextView cpNewNumberArray[];
	private TextView cpTypeArray[];
	private Button cpInsertButtonArray[];
	private Button cpDeleteButtonArray[];
	private TextView cpTimeArray[];
	private TextView cpReadyArray[];
	private TextView cpVerArray[];
	private TableRow trArray[];

	// Pointers LegSummary table and ScrollView

	private TableLayout tlLegSummary;
	private ScrollView scroll;

	public static final String PREFS_NAME = "BridelorPreferences";

    // Arrays to hold ideal times etc

    private String[] class_array;
    private String [] team_names_array;

    private boolean[] ready_array;
    private String [] version_array;

    private long [] cp_idealtimes;
    private long [] cp_czttimes;

	private double[]ed_lat_array;
	private double[]ed_longitude_array;
	private long[]ed_ideal_array;
	private long[]ed_tod_array;
	private int[]ed_control_type_array;
	private int[]ed_scoring_type_array;
	private String[]ed_critique_array;
	private long[]ed_open_time_array;
	private long[]ed_closing_time_array;
	private boolean[]ed_dscps;
	private double[]ed_bearings;
	private int[] ed_maxcp_penalty;
	private int[] ed_points;
	private boolean[] ed_discarded;

	private Calendar Incal;
	private Calendar GMTcal;

    /**
     * Set by any insert or delete. Save and Cancel only write or prompt when this is true.
     */
    private boolean modified = false;

    public int cp_control_type ; // Time check
	/**
	 * Several of these share a value: DO_NOT_SCORE and TIME_CHECK are both 0, and PASSED and
	 * FLYING_START are both 4. The label switch in read_checkpoints uses the same numbers as
	 * literals.
	 */
	public int DO_NOT_SCORE = 0;
	public int TIME_CHECK = 0;
	public int TIMED_FROM_PREV_CP = 1;
	public int TIMED_FROM_PREV_START = 2;
	public int CZT = 3;
	public int PASSED = 4;
	public int FLYING_START = 4;
	public int FLYING_START_TRUNCATE = 5;
	public int FLYING_START_NEXT_MINUTE = 6;
	public int ON_COURSE = 7;
	public int OFF_COURSE = 8;

	String pv_Event = "";

	@SuppressLint("SetTextI18n")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.insertdeletcps);

		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		setTitle("Insert/Delete Checkpoints");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The builder enables no detections, so this installs an empty VM policy.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// Set the media to max volume

		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		// Changes the device's media volume to maximum, and the change stays after this screen
		// closes.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		// Set up time/calendar functions

		Incal = Calendar.getInstance();
		TimeZone gmtZone = TimeZone.getTimeZone("GMT");
		GMTcal = Calendar.getInstance();
		GMTcal.setTimeZone(gmtZone);


		// Set pointers to various widgets we need to access

		tvNumCPs = findViewById(R.id.idtvNumCPs);
		tvNewNumCPs = findViewById(R.id.idtvNewNumCPs);
		tvEventName = findViewById(R.id.idtvEvent);
		tlLegSummary = findViewById(R.id.Row2AContainer);
		scroll = findViewById(R.id.Row2ScrollView);

		// Set up the various arrays we need to track lots of stuff

		class_array = new String[MAXCHECKPOINTS+1];
		team_names_array = new String[MAXCHECKPOINTS+1];
		ready_array = new boolean[MAXCHECKPOINTS+1];
		version_array = new String[MAXCHECKPOINTS+1];

		cpNumberArray = new TextView[MAXCHECKPOINTS+1];
		cpNewNumberArray = new TextView[MAXCHECKPOINTS+1];
		cpTypeArray = new TextView[MAXCHECKPOINTS+1];
		cpInsertButtonArray = new Button[MAXCHECKPOINTS+1];
		cpDeleteButtonArray = new Button[MAXCHECKPOINTS+1];
		cpTimeArray = new TextView[MAXCHECKPOINTS+1];
		cpReadyArray = new TextView[MAXCHECKPOINTS+1];
		cpVerArray = new TextView[MAXCHECKPOINTS+1];
		trArray = new TableRow[MAXCHECKPOINTS+1];

		cp_idealtimes = new long[MAXCHECKPOINTS+1];
		cp_czttimes = new long[MAXCHECKPOINTS+1];

		ed_lat_array = new double[MAXCHECKPOINTS+1];
		ed_longitude_array = new double[MAXCHECKPOINTS+1];
		ed_ideal_array = new long[MAXCHECKPOINTS+1];
		ed_tod_array = new long[MAXCHECKPOINTS+1];
		ed_control_type_array = new int[MAXCHECKPOINTS+1];
		ed_scoring_type_array = new int[MAXCHECKPOINTS+1];
		ed_critique_array = new String[MAXCHECKPOINTS+1];
		ed_open_time_array = new long[MAXCHECKPOINTS+1];
		ed_closing_time_array = new long[MAXCHECKPOINTS+1];
		ed_dscps = new boolean[MAXCHECKPOINTS+1];
		ed_bearings = new double[MAXCHECKPOINTS+1];
		ed_maxcp_penalty = new int[MAXCHECKPOINTS+1];
		ed_points = new int[MAXCHECKPOINTS+1];
		ed_discarded = new boolean[MAXCHECKPOINTS+1];
		team_names_array = new String[MAXCHECKPOINTS+1];
		class_array = new String[MAXCHECKPOINTS+1];

	} //**** End of onCreate ****//

	/**
	 * Builds a row for every slot up to MAXCHECKPOINTS, so an insert can show an extra row without
	 * creating views. Only rows 1..pv_Ncp are added to the table.
	 */
	private void create_tv_arrays() {

		// This creates and initialises all the java textview widgets, adds each text view to the associated
		// tablerow, which in turn is added to a table layout

		tlLegSummary.removeAllViews();

		for (int id=0; id<=MAXCHECKPOINTS; id++){

			// Make the tablerow

			trArray[id] = new TableRow(this);
			TableRow.LayoutParams lp1 = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			trArray[id].setLayoutParams(lp1);

			// Leg number

			cpNumberArray[id] = new TextView(this);
			cpNumberArray[id].setText(String.format(" %d",id));
			cpNumberArray[id].setTextSize(18);
			cpNumberArray[id].setGravity(Gravity.LEFT);
			cpNumberArray[id].setTextColor(BLACK);
			lp1 = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cpNumberArray[id].setLayoutParams(lp1);
			// Ids hold data here, not just layout ids. The cpNumberArray id is the original leg
			// number, or 0 for a new checkpoint. The cpNewNumberArray id is the new leg number, or
			// 0 once the row is marked for deletion. Button and row ids stay equal to the row
			// index.
			cpNumberArray[id].setId(id);
			cpNumberArray[id].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}});
			trArray[id].addView(cpNumberArray[id]);


			// New leg number

			cpNewNumberArray[id] = new TextView(this);
			cpNewNumberArray[id].setText(String.format(" %d",id));
			cpNewNumberArray[id].setTextSize(18);
			cpNewNumberArray[id].setGravity(Gravity.LEFT);
			cpNewNumberArray[id].setTextColor(BLACK);
			lp1 = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cpNewNumberArray[id].setLayoutParams(lp1);
			cpNewNumberArray[id].setId(id);
			trArray[id].addView(cpNewNumberArray[id]);

			// Check point type e.g. TimeCheck

			cpTypeArray[id] = new TextView(this);
			cpTypeArray[id].setText("-");
			cpTypeArray[id].setTextSize(18);
			cpTypeArray[id].setGravity(Gravity.CENTER);
			cpTypeArray[id].setTextColor(BLACK);
			lp1 = new TableRow.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cpTypeArray[id].setLayoutParams(lp1);
			cpTypeArray[id].setId(id);
			trArray[id].addView(cpTypeArray[id]);


			// Insert button under each checkpoint

			cpInsertButtonArray[id] = new Button(this);
			cpInsertButtonArray[id].setText("Insert");
			cpInsertButtonArray[id].getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);
			cpInsertButtonArray[id].setTransformationMethod(null);
			cpInsertButtonArray[id].setId(id);
			cpInsertButtonArray[id].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					insertCP(v);
				}});
			trArray[id].addView(cpInsertButtonArray[id]);

			// Delete button under each checkpoint

			cpDeleteButtonArray[id] = new Button(this);
			cpDeleteButtonArray[id].setText("Delete");
			cpDeleteButtonArray[id].getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);
			cpDeleteButtonArray[id].setTransformationMethod(null);
			cpDeleteButtonArray[id].setId(id);
			cpDeleteButtonArray[id].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView tempTV = cpNewNumberArray[v.getId()];
					// A row already marked deleted is skipped, so pressing Delete twice lowers the
					// count only once.
					if (tempTV.getId()!=0) {
						new_cp_count--;
						tvNewNumCPs.setText(String.format("%d", new_cp_count));
						cpNewNumberArray[v.getId()].setId(0);
						modified = true;
						renumberCPs();
					}
				}});
			trArray[id].addView(cpDeleteButtonArray[id]);

			trArray[id].setId(id);
			trArray[id].setVisibility(View.VISIBLE);

		}

		// Finally, create the entire table


			// Add the row to the fucking table

		for (int r=1; r<=pv_Ncp; r++){
			// Row 0 is never shown. It only exists so that AddCP can pass row 0 when there are no
			// checkpoints.
			tlLegSummary.addView(trArray[r],
					new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
		}

	}

	/**
	 * Example: rows with old legs 1,2,3,4 where row 2 is deleted give new numbers 1, X, 2, 3. Rows
	 * beyond the shown ones still have nonzero ids, so they are numbered on past the last shown
	 * row.
	 */
	void renumberCPs() {
		// Function to renumber the check points after an insertion or deletion. Only those who are
		// not going to be deleted need to be renumbered. Also, make sure that the ids are now set to
		// the new numbers, as these are used in a couple of other places!!!!

		// Debug

		for (int r=1; r<11; r++) { // Limit the debug display to the first 10
			Log.e("Renumber","Before Renumber: Row / Text / ID " + r +
					" " + cpNumberArray[r].getText() +
					" " + cpNumberArray[r].getId());
		}

		// Do the actual re-numbering

		int newnum = 1;
		// Walks every slot, not just the shown rows, because an insert may have pushed entries
		// into hidden rows.
		for (int r=1; r<=MAXCHECKPOINTS; r++) {
			if (cpNewNumberArray[r].getId()==0) {
				cpNewNumberArray[r].setText(" X");
				cpTypeArray[r].setText("Deleted");

			} else {
				cpNewNumberArray[r].setId(newnum);
				cpNewNumberArray[r].setText(String.format(" %d", newnum));
				newnum++;
			}
			if (cpNumberArray[r].getId()==0) {
				cpNumberArray[r].setText(" -");

			} else {
				cpNumberArray[r].setText(String.format(" %d", cpNumberArray[r].getId()));
			}
		}

		// Debug

		for (int r=1; r<11; r++) { // Limit the display to the first 10
			Log.e("Renumber","After Renumber: Row / Text / Old Id / New Id " + r +
					" " + cpNumberArray[r].getText() +
					" " + cpNumberArray[r].getId() +
					" " + cpNewNumberArray[r].getId());
		}

	}

	/**
	 * Inserts a blank checkpoint directly after the row whose Insert button (or table row) was
	 * passed in. The view id gives the row index.
	 */
	void insertCP(View v) {

		// Add new checkpoint - we need to know which row the chap is working on!

		// Every row up to MAXCHECKPOINTS is in use, deleted rows included, so there is no row left.
		if (table_rows >= MAXCHECKPOINTS) {
			Toast.makeText(getApplicationContext(), "No room for another checkpoint", Toast.LENGTH_LONG).show();
			return;
		}

		int row = v.getId();

		modified = true;

		// Debugging
		for (int r=1; r<11; r++) {
			Log.e("Renumber","Before Insert: Row / ID " + r +
					" " + cpNumberArray[r].getText() +
					" " + cpNumberArray[r].getId());
		}

		// All the entries between the row and the last one need moving up by one.

		for (int r=MAXCHECKPOINTS; r>row+1; r--) {
			// Copies downward from the top, so each source row is read before it is overwritten.
			// Whatever sat in row MAXCHECKPOINTS is dropped. The ed_ arrays are not shifted,
			// because they are keyed by the old leg number carried in cpNumberArray ids.
			cpNewNumberArray[r].setId(cpNewNumberArray[r-1].getId());
			cpTypeArray[r].setText(cpTypeArray[r-1].getText());
			cpNumberArray[r].setText(String.format("%d",cpNumberArray[r-1].getId()));
			cpNumberArray[r].setId(cpNumberArray[r-1].getId());
		}

		// Now the actual insert, which is one after the pushed down items

		cpTypeArray[row+1].setText("New CP");
		// Any nonzero id marks the row as kept. renumberCPs replaces it with the real number.
		cpNewNumberArray[row+1].setId(1);
		cpNumberArray[row+1].setText(" - ");
		// An old leg of 0 makes Save write this row as a brand new leg.
		cpNumberArray[row+1].setId(0);

		// Debugging
		for (int r=1; r<11; r++) {
			Log.e("Renumber","After Insert: Row / ID " + r +
					" " + cpNumberArray[r].getText() +
					" " + cpNumberArray[r].getId());
		}

		// Update the new number of check points, refresh the display and then renumber

		new_cp_count++;
		table_rows++;
		tvNewNumCPs.setText(String.format("%d",new_cp_count));
		refresh_all_data();
		renumberCPs();

	}

	@Override
	public void onResume() {
		// When the activity resumes, we need to read the preference file so we can determine which
		// data to display!

		super.onResume();

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);// Read the shared prefs file

		// With no event stored, the table is left empty and nothing is read.
		pv_Event = settings.getString("pv_Event", "");
		// Names longer than 25 characters show only their first 24. A 25 character name is shown
		// in full.
		if (pv_Event.length()>25) {
			tvEventName.setText(" " + pv_Event.substring(0, 24));
		} else {
			tvEventName.setText(" " + pv_Event);
		}


		// If an event is selected, read the event document

		if (!pv_Event.equals("")){
			// Runs on every resume. It rebuilds the table and resets new_cp_count from the
			// database, so unsaved inserts and deletes are lost.
			read_event_document();
		}
	}

	@Override
	public void onPause() {
		// This good practice, because the app may not get called again if the screen saver comes on

		super.onPause();

		// When an activity is pausing, most of the time the user is moving somewhere else, if so we
		// are saving the, so save the preferences

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pv_CPNumber", pv_CPNumber);
		editor.putString("pv_Event", pv_Event);
		// commit writes synchronously, so the values are stored before the activity may be
		// stopped.
		editor.commit();

	}

	public void read_event_document() {
		// This reads the event document and builds the checkpoint table from it

		final FirebaseFirestore db = FirebaseFirestore.getInstance();

		DocumentReference docRef = db.collection("Events").document(pv_Event);
		docRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
			@Override
			public void onSuccess(DocumentSnapshot documentSnapshot) {
				Event eventDoc = documentSnapshot.toObject(Event.class);
				if (documentSnapshot.exists()) {

					// Returning event, so populate the appropriate fields

					pv_Ncp = (int) eventDoc.getncp();
					new_cp_count = pv_Ncp;
					table_rows = (int) pv_Ncp;
					tvNumCPs.setText(String.format("%d", eventDoc.getncp()));
					pv_Ncars = (int) eventDoc.getncars();
					tvNewNumCPs.setText(String.format("%d", new_cp_count));

					// We need to create the table before we populate it with data

                    create_tv_arrays();

					// Then then read all the check point data!

                    read_checkpoints();

				}
			}
		});
	}

	/**
	 * Shows rows 1..table_rows in their current order.
	 */
	public void refresh_all_data() {
		// Clear and re-add all the rows to the table

		tlLegSummary.removeAllViews();

		for (int r=1; r<=table_rows; r++) {
			tlLegSummary.addView(trArray[r],
					new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Each leg number is used directly as the row and array index. It must lie within
	 * 1..MAXCHECKPOINTS, or the array access throws.
	 */
	private void read_checkpoints() {
		final FirebaseFirestore db = FirebaseFirestore.getInstance(); // Connect to the main collection container

		db.collection("Events").document(pv_Event)

				.collection("Legs")
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Checkpoint checkpoint = document.toObject(Checkpoint.class);
						if (document.exists()) {
							int leg = (int) checkpoint.getleg();
							cpNumberArray[leg].setText(String.format(" %d", leg));
							// The numeric type written here is replaced by the label from the
							// switch below.
							cpTypeArray[leg].setText((String.format("%d", checkpoint.getcontrol_type())));
							ed_lat_array[leg] = checkpoint.getlat(); // Read CP No latitude
							ed_longitude_array[leg] = checkpoint.getlongitude(); // Read longitude associated with this CP No
							ed_ideal_array[leg] = checkpoint.getideal(); // Read ideal time for this CP No
							ed_tod_array[leg] = checkpoint.gettod(); // Read time of day for this CP No
							ed_control_type_array[leg] = checkpoint.getcontrol_type(); // Read control type
							ed_scoring_type_array[leg] = checkpoint.getScoring_type(); // Read scoring type
							ed_critique_array[leg] = checkpoint.getCritique(); // Read critique
							ed_open_time_array[leg] = checkpoint.getopen_time(); // Read open time
							ed_closing_time_array[leg] = checkpoint.getclose_time(); // Read closing time
							ed_dscps[leg] = checkpoint.getdscp(); // Read DSCP boolean
							ed_bearings[leg] = checkpoint.getbearing(); // Read bearing
							ed_maxcp_penalty[leg] = checkpoint.getcp_max_score(); // Read CP Max Penalty
							ed_points[leg] = checkpoint.getpoints(); // Read points
							ed_discarded[leg] = checkpoint.getdiscarded(); // Read discarded
							Log.e("Close","time is " + ed_closing_time_array[leg]);
							switch (checkpoint.getcontrol_type()) {
								case 0:
									cpTypeArray[leg].setText("Time Check");
									break;
								case 1:
									cpTypeArray[leg].setText("Timed from prev CP");
									break;
								case 2:
									cpTypeArray[leg].setText("Timed from prev restart");
									break;
								case 3:
									cpTypeArray[leg].setText("Car zero restart");
									break;
								case 4:
									cpTypeArray[leg].setText("Flying start");
									break;
								case 5:
									cpTypeArray[leg].setText("Flying start, truncate");
									break;
								case 6:
									cpTypeArray[leg].setText("Flying start, next minute");
									break;
								case 7:
									cpTypeArray[leg].setText("On course");
									break;
								case 8:
									cpTypeArray[leg].setText("Off Course");
									break;
								default:
									cpTypeArray[leg].setText("Undefined");
									break;							}

						}
                    }
				}
            }
        });
	}

	/**
	 * Example: with old legs 1..4, where row 2 is deleted, document 2 is deleted and rows 3 and 4
	 * are written as legs 2 and 3. The leftover document 4 is then removed. The deletes are issued
	 * first, then the writes row by row, and none of them is waited for.
	 */
	public void save_new_data() {
		// Called from the Save menu item, this deletes removed checkpoints and renumbers the various
		// components of the legs collection

		int higher;

		// Processes every row in use, deleted rows included.
		higher = table_rows;

		Log.e("Updating","Saving new data ..." + modified);
		if (modified) {

			// Deletes go first, so that a kept leg written under a deleted leg's number stays.
			for (int row=1; row<=higher; row++) {
				if (cpNewNumberArray[row].getId()==0) delete_leg(cpNumberArray[row].getId());
			}

			for (int row=1; row<=higher; row++) {
				Log.e("Saving CPs ","New Num id " + row + " " + cpNewNumberArray[row].getId());
				// New id 0 means the row is deleted, and its document was removed above. Old id 0
				// means the row is a new checkpoint. Otherwise the stored fields of the old leg are
				// copied to the new number.
				if (cpNewNumberArray[row].getId()==0) {
					Log.e("Deleting leg ","Leg " + cpNumberArray[row].getId());
				} else if (cpNumberArray[row].getId()==0) {
					Log.e("Updating","calling with parm2 0");
					write_checkpoint(cpNewNumberArray[row].getId(),0);
				} else {
					Log.e("Updating","Calling with parm2 not 0");
					write_checkpoint(cpNewNumberArray[row].getId(),cpNumberArray[row].getId());
				}
			}

			// Remove any left over ones if the new count is less than the original

			if (pv_Ncp>new_cp_count) {
				// After legs are shifted down, documents numbered above the new count would keep
				// stale data.
				for (int row = (int) (new_cp_count + 1); row <= pv_Ncp; row++) {
					delete_leg(row);
				}
			}

			// Now update the whole event document

			update_event();

			// Shown as soon as the writes are issued, not when they complete.
			Toast.makeText(getApplicationContext(), "Checkpoint changes saved", Toast.LENGTH_LONG).show();

			finish();

		} else {
			Toast.makeText(getApplicationContext(), "No checkpoints inserted or deleted", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	//                       *** MENU SECTION ***

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_editcheckpoints, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		if (id == R.id.Save) {
			save_new_data();
			return true;
		}

		if (id == R.id.Cancel) {
			if (modified) {
				new AlertDialog.Builder(this)
						.setMessage("Are you sure you want to discard your changes?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}  })
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.show();
			} else {
				finish();
			}
			return true;

		}
		if (id == R.id.AddCP) {

			// Passing the last row in use appends the new checkpoint after it.
			insertCP(trArray[table_rows]);
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leg documents are keyed by the leg number as a decimal string.
	 */
	private void delete_leg(int e_leg) {

		Log.e("Deleting","Leg "+e_leg);
		final FirebaseFirestore db = FirebaseFirestore.getInstance();
		DocumentReference docRef = db.collection("Events").document(pv_Event).collection("Legs").document(String.format("%d", e_leg));
		docRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				// Nothing to do
			}});

	}

	private void update_event() {
		// Updates the event document with the new number of check points

		final FirebaseFirestore db = FirebaseFirestore.getInstance();
		Map<String, Object> event = new HashMap<>(); // Make a map entry for this result
		// A merge updates only ncp and keeps the event's other fields.
		event.put("ncp",new_cp_count); // New number of check points
		DocumentReference docRef = db.collection("Events").document(pv_Event);
		docRef.set(event, SetOptions.merge()).addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				Toast.makeText(getApplicationContext(), "Event update succeeded", Toast.LENGTH_LONG).show();
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				Toast.makeText(getApplicationContext(), "Event update failed", Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * old_leg selects the source values in the ed_ arrays. new_leg names the document written. An
	 * old_leg of 0 writes a fresh leg instead.
	 */
	public void write_checkpoint(int new_leg, int old_leg) {

		final FirebaseFirestore db = FirebaseFirestore.getInstance(); // Initialise reference to main db
		Map<String, Object> leg_source = new HashMap<>();

		Log.e("Updating","leg entry "+new_leg + " " + old_leg);
		if (old_leg==0) { // Brand new leg
			leg_source.put("leg", new_leg);
			leg_source.put("control_type", TIME_CHECK); // Write the control type
			Log.e("Updating","writing TIME CHECK leg " + new_leg);
			DocumentReference docRef = db.collection("Events").document(pv_Event)
					.collection("Legs").document(String.format("%d", new_leg));
			// This set has no merge, so it replaces any existing document under this number with
			// just leg and control_type.
			docRef.set(leg_source)
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {

						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {

						}
					});

		} else {

			leg_source.put("leg", new_leg);// Write leg No to database
			leg_source.put("lat", ed_lat_array[old_leg]); // Write latitude
			leg_source.put("longitude", ed_longitude_array[old_leg]); // Write longitude
			leg_source.put("ideal", ed_ideal_array[old_leg]); // Write ideal
			leg_source.put("tod", ed_tod_array[old_leg]); // Write time of day
			leg_source.put("control_type", ed_control_type_array[old_leg]); // Write the control type
			leg_source.put("scoring_type", ed_scoring_type_array[old_leg]); // Write the scoring type
			leg_source.put("critique", ed_critique_array[old_leg]); // Write the critique
			leg_source.put("open_time", ed_open_time_array[old_leg]); // Write open time
			leg_source.put("close_time", ed_closing_time_array[old_leg]); // Write closing time
			leg_source.put("dscp", ed_dscps[old_leg]); // Write DSCP
			leg_source.put("bearing", ed_bearings[old_leg]); // Write bearing
			leg_source.put("cp_max_score", ed_maxcp_penalty[old_leg]); // Write cp max score
			leg_source.put("points", ed_points[old_leg]); // Write points
			leg_source.put("discarded", ed_discarded[old_leg]); // Write discarded

			Log.e("Updating"," writing leg "+new_leg + " " + leg_source);
			Log.e("Close", "At update close_time is " + ed_closing_time_array[old_leg]);
			DocumentReference docRef = db.collection("Events").document(pv_Event)
					.collection("Legs").document(String.format("%d", new_leg));
			// A merge keeps any fields in the target document that are not listed above.
			docRef.set(leg_source, SetOptions.merge())
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {

						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {

						}
					});
		}
	}
}

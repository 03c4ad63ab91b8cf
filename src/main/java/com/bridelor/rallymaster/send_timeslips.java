/*
 * An Android screen that builds one car's rally timeslip report and hands it to an email or share
 * app. On resume it restores the event and car number from shared preferences. It then loads the
 * event document from Firestore, and that callback starts the timeslip and checkpoint reads. Those
 * reads fill parallel per-checkpoint arrays indexed by leg number. The Report button turns the
 * arrays into a text file under the app's files directory and shares it through a FileProvider
 * URI. The previous and next buttons clear the arrays and reload for a neighbouring car number.
 */
package com.bridelor.rallymaster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class send_timeslips extends AppCompatActivity
{

	/**
	 * Starts as the app files directory; createlogs replaces it with the "logs" subdirectory where
	 * report files are written.
	 */
	File fileDir;
	/**
	 * Set by createlogs on each report and read afterwards by report and sendlogs; it is null
	 * until the first report is built.
	 */
	File logFile ;
	String new_logfilename ;

	private Toolbar toolbar;

	private Button btReport;
	private Button btCancel;
	private Button btNextCar;
	private Button btPrevCar;
	private Calendar cal;
	private Calendar Incal;
	private Calendar GMTcal;

	private TextView tvEvent;
	private TextView tvNumCP;
	private TextView tvCarNumber;
	private TextView tvCPsRead;
	/**
	 * Counts timeslip documents as their callbacks arrive, so the on-screen count grows while
	 * reads are still in flight; the car buttons reset it.
	 */
	int CPsRead = 0;

	/**
	 * Makes onResume read the database only once. Later resumes only reload the preferences and
	 * keep the arrays already filled.
	 */
	boolean first_time = true;

	private String pv_Event = new String();
	private String pv_Event_filename = new String();
	/**
	 * Only carried through preferences so it survives onPause; nothing on this screen reads it
	 * otherwise.
	 */
	private Integer pv_CPNumber;
	private long pv_CarNumber;
	/**
	 * The event's checkpoint count; report loops run from 1 to this value, so index 0 of every
	 * per-checkpoint array is never printed.
	 */
	int pv_Ncp;
	private  int pv_NumCars;
	private  boolean pv_use_old_timeslip_collection;

	private String email_address;
	/**
	 * Set to true only when the car's registration document supplies an email, so the event
	 * callback does not replace it with the scorer's address.
	 */
	private boolean car_email_read;

	public static final String PREFS_NAME = "BridelorPreferences";

	private int total_score = 0;
	private long filenametimestamp = 0;
	private float total_fscore = 0.0f;

	/**
	 * Taken from the event document; when true the report prints the float scores with "%5.1f" and
	 * totals cp_fscores, otherwise it uses the integer scores.
	 */
	private boolean pv_10Hz = false;

	public PrintStream ps;

	// arrays for summary data
	private long [] cp_intimes ;
	private long [] cp_outtimes ;
	private long [] cp_deltatimes ;
	/**
	 * Holds the early/late text printed after each score; reads prefer earlyLate2 and fall back to
	 * earlylate when that is null. Entries are null until initialize_arrays sets them to an empty
	 * string.
	 */
	private String [] cp_ealrylate;
	private long [] cp_duetimes ;
	private long [] cp_idealtimes ;
	private long [] cp_scores ;
	private float [] cp_fscores ;
	private long [] cp_tas ;
	/**
	 * Defaults to 0 for a leg with no Checkpoint document, which the report treats as TIME_CHECK.
	 */
	private int  [] cp_control_types ;
	/**
	 * True once a timeslip for that leg has been stored; the report's final section lists legs
	 * still false as not found.
	 */
	private boolean [] cp_found_array ;

	/**
	 * Checkpoint control-type codes compared against Checkpoint.getcontrol_type(). Some names
	 * share a value: DO_NOT_SCORE and TIME_CHECK are both 0, and PASSED and FLYING_START are both
	 * 4, so the report handles each pair identically.
	 */
	public int DO_NOT_SCORE=0;
	public int TIME_CHECK=0;;
	public int TIMED_FROM_PREV_CP=1;
	public int TIMED_FROM_PREV_START=2;
	public int CZT=3;;
	public int PASSED=4;
	public int FLYING_START=4;
	public int FLYING_START_TRUNCATE=5;;
	public int FLYING_START_NEXT_MINUTE=6;
	public int ON_COURSE=7;
	public int OFF_COURSE=8;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// cal is never read after this; Incal formats times of day in the device zone, and GMTcal
		// formats durations so that no zone offset is added.
		cal = Calendar.getInstance();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		Incal = Calendar.getInstance();

		TimeZone tz = TimeZone.getTimeZone("GMT");
		GMTcal = Calendar.getInstance();
		GMTcal.setTimeZone(tz);

		fileDir = this.getFilesDir();

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		setContentView(R.layout.send_timeslips);
		setTitle("Send Timeslips: "    );

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);


		btReport = (Button) findViewById(R.id.idbtReport);
		// Alpha 0x44 with MULTIPLY lightly tints each button: green for report, red for cancel,
		// blue for the car buttons.
		btReport.getBackground().setColorFilter(0x4400FF00,PorterDuff.Mode.MULTIPLY);

		btCancel = (Button) findViewById(R.id.cancelButton);
		btCancel.getBackground().setColorFilter(0x44FF0000,PorterDuff.Mode.MULTIPLY);

		btNextCar = (Button) findViewById(R.id.idbtNextCar);
		btNextCar.getBackground().setColorFilter(0x440000FF,PorterDuff.Mode.MULTIPLY);

		btPrevCar = (Button) findViewById(R.id.idbtPrevCar);
		btPrevCar.getBackground().setColorFilter(0x440000FF,PorterDuff.Mode.MULTIPLY);

		tvEvent = (TextView) findViewById(R.id.idtvEvent);
		tvNumCP = (TextView) findViewById(R.id.idtvNumCP);
		tvCarNumber = (TextView) findViewById(R.id.idtvCarNumber);
		tvCPsRead = (TextView) findViewById(R.id.idtvCPsRead);


		// report
		btReport.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				report();
			}
		});


		// Cancel
		btCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});


		// Next car
		btNextCar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No upper bound is checked against pv_NumCars; the counter and arrays are cleared
				// before the reload so the new car's data starts empty.
				tvCPsRead.setText("");
				// read next car
				pv_CarNumber++;
				CPsRead = 0 ;
				tvCPsRead.setText("");

				tvCarNumber.setText(String.format("%d",pv_CarNumber));
				initialize_arrays();
				read_database();

			}
		});



		// Previous car
		btPrevCar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				tvCPsRead.setText("");
				// read prev car
				pv_CarNumber--;
				CPsRead = 0 ;
				tvCPsRead.setText("");
				tvCarNumber.setText(String.format("%d",pv_CarNumber));

				// A car number of 0 or less closes the screen. The decremented value is still
				// written by save_state during the pause that follows.
				if (pv_CarNumber > 0)
				{
					initialize_arrays();
					read_database();

				}
				else
					finish();
			}
		});


		// Sized MAXCHECKPOINTS+1 so leg numbers 1..MAXCHECKPOINTS index the arrays directly, with
		// slot 0 spare.
		cp_intimes = new long[rallymaster_constants.MAXCHECKPOINTS+1];
		cp_outtimes = new long[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_deltatimes = new long[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_ealrylate = new String[rallymaster_constants.MAXCHECKPOINTS+1];
		cp_duetimes = new long[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_idealtimes = new long[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_scores = new long[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_fscores = new float[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_tas = new long[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_control_types = new int[rallymaster_constants.MAXCHECKPOINTS+1] ;
		cp_found_array =new boolean [rallymaster_constants.MAXCHECKPOINTS+1];


	}

	private void report()
	{
		// The file must exist before getUriForFile runs. The authority string has to match a
		// FileProvider declared for the app, and that provider's paths must cover files/logs, or
		// getUriForFile throws IllegalArgumentException.
		createlogs(this);
		Uri uri = FileProvider.getUriForFile( this , "com.bridelor.rallymaster.fileprovider" ,logFile);

		send_logs_And_11(uri);

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the current car so that a car chosen with the next and previous buttons is what
		// restore_state loads on the next resume.
		save_state();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Restore runs before the first read, so read_database sees the event and car chosen
		// elsewhere in the app. "DefaultString" and car 0 are used when nothing was saved.
		restore_state();
		if (first_time)
		{
			first_time = false;
			read_database();
		}
	}

	private void save_state()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pv_Event", pv_Event);
		// pv_CPNumber is an Integer and is unboxed here; restore_state always assigns it in
		// onResume, which precedes any onPause.
		editor.putInt("pv_CPNumber", pv_CPNumber);
		editor.putLong("pv_CarNumber", pv_CarNumber);
		editor.commit();
	}

	private void restore_state()
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		pv_Event = settings.getString("pv_Event", "DefaultString");
		pv_CPNumber = settings.getInt("pv_CPNumber", 0);
		pv_CarNumber = settings.getLong("pv_CarNumber", 0);

		tvEvent.setText(pv_Event);

		tvCarNumber.setText(String.format("%d",pv_CarNumber));

	}

	private void read_database()
	{
		// Starts two independent gets: the event document and the car's registration. Only the
		// event callback continues the chain, because read_timeslips needs pv_Ncp and the
		// collection choice from the event.
		final FirebaseFirestore db = FirebaseFirestore.getInstance();

		// Cleared before the gets so that a registration found for the previous car cannot block
		// the scorer address for this one.
		car_email_read = false;
		DocumentReference docIdRef = db.collection("Events")
				.document(pv_Event);

		docIdRef.get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>()
		{
			@Override
			public void onSuccess(DocumentSnapshot document)
			{
				// Firestore's toObject returns null for a missing document, so EV is only
				// dereferenced inside the exists() check.
				Event EV = document.toObject(Event.class);
				if (document.exists())
				{
					pv_Ncp = (int) EV.getncp();
					tvNumCP.setText(String.format("%d",EV.getncp()));
					pv_NumCars =   (int) EV.getncars() ;
					pv_10Hz =  EV.getten_hertz();
					pv_use_old_timeslip_collection = EV.getuse_old_timeslip_collection();

					// The scorer gets the mail unless the car's registration was read first.
					if (!car_email_read)
						email_address = EV.getscorer_email();

					// Started only after pv_Ncp and pv_use_old_timeslip_collection are set,
					// because the old-layout loop and the report both depend on them.
					read_timeslips();
				}
			}
		});


		DocumentReference docIdRef_car = db.collection("Events")
				.document(pv_Event)
				.collection("Registrations")
				.document(String.format("%d", pv_CarNumber));

		// This get runs alongside the event get, and both write email_address. The registration's
		// email, when that document exists, wins whichever callback finishes last.
		docIdRef_car.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>()
		{
			@Override
			public void onComplete(@NonNull Task<DocumentSnapshot> task)
			{
				if (task.isSuccessful())
				{
					DocumentSnapshot document = task.getResult();
					if (document.exists())
					{
						Registration rego = document.toObject(Registration.class);
						email_address = rego.getemail();
						car_email_read = true;
						Log.e("BIRETA", "email " + email_address);
					}
				}
			}
		});
	}

	private void read_timeslips()
	{

		final FirebaseFirestore db = FirebaseFirestore.getInstance();

		// Chooses where timeslips are stored. The new layout is one Timeslips collection queried
		// by the numeric "car" field. The old layout keeps one document per leg at
		// Legs/<leg>/Cars/<car>, which needs pv_Ncp separate gets.
		if (!pv_use_old_timeslip_collection)
		{

			Log.e("read_timeslips","Using new location");
			db
					.collection("Events")
					.document(pv_Event)
					.collection("Timeslips")
					.whereEqualTo("car",pv_CarNumber)
					.get()
					.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
					{
						@Override
						public void onComplete(@NonNull Task<QuerySnapshot> task)
						{
							if (task.isSuccessful())
							{
								// Each result is stored under its own leg number; when two
								// timeslips share a leg, the one iterated later overwrites the
								// earlier one.
								for (DocumentSnapshot document : task.getResult())
								{
									if (document.exists())
									{
										Timeslip TS = document.toObject(Timeslip.class);

										CPsRead++;
										tvCPsRead.setText(String.format("%d", CPsRead));


										int leg = (int) TS.getleg();


										{
											// A car number of 0 or less still counts the
											// documents, but no data is stored for it.
											if (pv_CarNumber > 0 )
											{
												cp_intimes[leg] = TS.getintime();
												cp_outtimes[leg] = TS.getouttime();
												cp_deltatimes[leg] = TS.getdelta();
												cp_ealrylate[leg] = TS.getearlyLate2();
												if (cp_ealrylate[leg] == null)
												{
													cp_ealrylate[leg] = TS.getearlylate();
												}

												cp_duetimes[leg] = TS.getdue();

												cp_idealtimes[leg] = TS.getideal();
												cp_scores[leg] = TS.getsc();
												cp_fscores[leg] = TS.getfsc();
												cp_tas[leg] = TS.getta();
												cp_found_array[leg] = true;
											}
										}
									}
								}
							}
						}
					});
		}
		else
		{

			// Issues one get per checkpoint from 1 to pv_Ncp; the callbacks may finish in any
			// order, and each writes only the slot named by its own leg field.
			for (int i = 1; i <= pv_Ncp; i++)
			{

				db.collection("Events")
						.document(pv_Event)
						.collection("Legs")
						.document(String.format("%d", i))
						.collection("Cars")
						.document(String.format("%d", pv_CarNumber))
						.get()
						.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>()
						{
							@Override
							public void onSuccess(DocumentSnapshot document)
							{
								if (document.exists())
								{
									Log.e("DOC ", " " + document);
									Timeslip TS = document.toObject(Timeslip.class);

									CPsRead++;
									tvCPsRead.setText(String.format("%d", CPsRead));


									int leg = (int) TS.getleg();
									Log.e("TS", "Leg: " + TS.getleg());

									{
										if (pv_CarNumber > 0)
										{
											cp_intimes[leg] = TS.getintime();
											cp_outtimes[leg] = TS.getouttime();
											cp_deltatimes[leg] = TS.getdelta();
											cp_ealrylate[leg] = TS.getearlyLate2();
											if (cp_ealrylate[leg] == null)
											{
												cp_ealrylate[leg] = TS.getearlylate();
											}

											cp_duetimes[leg] = TS.getdue();

											cp_idealtimes[leg] = TS.getideal();
											cp_scores[leg] = TS.getsc();
											cp_fscores[leg] = TS.getfsc();
											cp_tas[leg] = TS.getta();
											cp_found_array[leg] = true;
										}
									}
								}
							}
						});
			}

		}
			// Runs for both layouts and in parallel with the timeslip reads. It fills
			// cp_control_types, which decides how the report prints each leg.
			db.collection("Events")
					.document(pv_Event)
					.collection("Legs")
					.get()
					.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
					{
						@Override
						public void onComplete(@NonNull Task<QuerySnapshot> task)
						{
							if (task.isSuccessful())
							{
								for (DocumentSnapshot document : task.getResult())
								{
									Checkpoint CP = document.toObject(Checkpoint.class);

									if (document.exists())
									{
										int leg = (int) CP.getleg();

										// A leg outside the arrays is skipped.
										if (leg < 0 || leg > rallymaster_constants.MAXCHECKPOINTS) continue;
										cp_control_types[leg] = CP.getcontrol_type();
									}
								}
							}
						}
					});
		}

	/**
	 * Same old-layout reads as the else branch of read_timeslips, with the extra condition that
	 * the car number must not exceed the event's car count.
	 */
	private void read_timeslips_old()
	{

		final FirebaseFirestore db = FirebaseFirestore.getInstance();

		for (int i =1; i<=pv_Ncp; i++)
		{

			db.collection("Events")
					.document(pv_Event)
					.collection("Legs")
					.document(String.format("%d", i))
					.collection("Cars")
					.document(String.format("%d", pv_CarNumber))
					.get()
					.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>()
					{
						@Override
						public void onSuccess(DocumentSnapshot document)
						{
							if (document.exists())
							{
								Log.e("DOC ", " " + document);
								Timeslip TS = document.toObject(Timeslip.class);

								CPsRead++;
								tvCPsRead.setText(String.format("%d", CPsRead));


								int leg = (int) TS.getleg();
								Log.e("TS", "Leg: " + TS.getleg());

								// Example: with pv_NumCars 20, car 21's documents raise CPsRead
								// but leave the arrays untouched.
								if (pv_CarNumber > 0 && pv_CarNumber <= pv_NumCars)
								{
									cp_intimes[leg] = TS.getintime();
									cp_outtimes[leg] = TS.getouttime();
									cp_deltatimes[leg] = TS.getdelta();
									cp_ealrylate[leg] = TS.getearlyLate2();
									if (cp_ealrylate[leg] == null)
									{
										cp_ealrylate[leg] = TS.getearlylate();
									}

									cp_duetimes[leg] =  TS.getdue();

									cp_idealtimes[leg] =  TS.getideal();
									cp_scores[leg] = TS.getsc();
									cp_fscores[leg] = TS.getfsc();
									cp_tas[leg] =  TS.getta();
									cp_found_array[leg] = true;
								}
							}
						}
					});

		}

		db.collection("Events")
				.document(pv_Event)
				.collection("Legs")
				.get()
				.addOnCompleteListener(new OnCompleteListener<QuerySnapshot>()
				{
					@Override
					public void onComplete(@NonNull Task<QuerySnapshot> task)
					{
						if (task.isSuccessful())
						{
							for (DocumentSnapshot document : task.getResult())
							{
								Checkpoint CP = document.toObject(Checkpoint.class);

								if (document.exists())
								{
									int leg = (int) CP.getleg();

									// A leg outside the arrays is skipped.
									if (leg < 0 || leg > rallymaster_constants.MAXCHECKPOINTS) continue;
									cp_control_types[leg] = CP.getcontrol_type();
								}
							}
						}
					}
				});
	}
					/**
					 * Sends the report as a text/plain share with the content URI from report. The
					 * recipient is whichever of the registration or scorer address was stored last
					 * by read_database, and the subject includes the car number, e.g. "Car 7
					 * Timeslips".
					 */
					private void send_logs_And_11(Uri uri)
				{
					Log.e("And11","send logs and 11");

					Intent sharingIntent = new Intent();
					sharingIntent.setAction(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");

					sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});

					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Car %d Timeslips", pv_CarNumber));
					sharingIntent.putExtra(Intent.EXTRA_TEXT, "Timeslips: \n\n");

					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

					startActivity(sharingIntent);


				}


	private void sendlogs()
	{

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		i.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});

		i.putExtra(Intent.EXTRA_SUBJECT, String.format("Car %d Timeslips", pv_CarNumber));
		i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + logFile.getAbsolutePath()));
		i.putExtra(Intent.EXTRA_TEXT, "Timeslips: \n\n");
		try
		{
			startActivity(Intent.createChooser(i, "Send mail..."));
		}
		catch (android.content.ActivityNotFoundException ex)
		{
		}
	}

	/**
	 * Builds the report from the arrays as they stand; reads still in flight are not waited for.
	 * Legs that have not loaded yet show zero scores and "<No Time>".
	 */
	private void createlogs(Context context)
	{

		new_logfilename = create_log_file_name();

		fileDir = new File(this.getFilesDir(), "logs");
		fileDir.mkdirs(); // no need to check if the directory's already there

		logFile = new File(fileDir, new_logfilename);

		if (fileDir.canWrite())
		{
			try
			{
				FileWriter writer = new FileWriter(logFile);
				PrintWriter out = new PrintWriter(writer);

				// Totals are reset on every call, so pressing Report twice does not double the
				// sums.
				total_score = 0;
				total_fscore = 0 ;

				out.format("Timeslips for car ");
				out.format(String.format("%d on %s \n\n", pv_CarNumber, pv_Event));
				out.format("Scoring Summary: \n\n");

				out.format(  "  Checkpoint     Score\n");
				for (int i = 1; i <= pv_Ncp; i++)
				{
					// Only these legs count toward the total: TIMED_FROM_PREV_CP always,
					// TIMED_FROM_PREV_START only when it has an in time, and OFF_COURSE. Example:
					// leg 1 type 1 scoring 3 and leg 2 type 0 scoring 5 give "Total: 3".
					if  ( (cp_control_types[i] == TIMED_FROM_PREV_CP) ||
							(cp_control_types[i] == TIMED_FROM_PREV_START && cp_intimes[i] != 0) || (cp_control_types[i] == OFF_COURSE)
							)
					{
						out.format("      " + String.format("%d", i));
						total_score += cp_scores[i];
						total_fscore += cp_fscores[i];
						if (pv_10Hz)
							out.format("          " + String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
						else
							out.format("          " + String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));
						out.format("\n");
					}
				}
				out.format("\n");
				if (pv_10Hz)
						out.format(String.format("Total: %5.1f",total_fscore));
				else
						out.format(String.format("Total: %d", total_score));
				out.format("\n\n");





				// Each leg is tested against every control type in turn and printed in the first
				// section whose test matches. The two timed types are skipped when the in time is
				// 0, while every other type prints even without a timeslip.
				for (int i = 1; i <= pv_Ncp; i++)
				{
					if (cp_control_types[i] == TIME_CHECK)
					{
							out.format("Checkpoint " + String.format("%d", i));
							out.format(" - Time Check ");
							out.format("\n");
							out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
							out.format("\n");
							if (pv_10Hz)
								out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
							else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));
							out.format(" (not scored)");
							out.format("\n");
							out.format("\n");
					}

					if (cp_control_types[i] == TIMED_FROM_PREV_CP && cp_intimes[i] != 0)
					{
						out.format("Checkpoint " + String.format("%d", i));
						out.format(" - timed from previous checkpoint");
						out.format("\n");
						out.format("Out time:       " + formatTODhhmmsst(cp_outtimes[i]));
						out.format("\n");
						out.format("Ideal Leg Time: " + formatElapsedhhmmsst(cp_idealtimes[i]));
						out.format("\n");
						out.format("Time Allowance: " + formatElapsedhhmmsst(cp_tas[i]));
						out.format("\n");
						out.format("Due Time:       " + formatTODhhmmsst(cp_duetimes[i]));
						out.format("\n");
						out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
						out.format("\n");
						out.format("Delta Time:     " + formatElapsedhhmmsst(cp_deltatimes[i]));
						out.format("\n");
						if (pv_10Hz)
							out.format("Score:          " + String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
						else
							out.format("Score:          " + String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));
						out.format("\n");
						out.format("\n");
					}
					if (cp_control_types[i] == TIMED_FROM_PREV_START && cp_intimes[i] != 0)
					{
						out.format("Checkpoint " + String.format("%d", i));
						out.format(" - timed from previous start (CZT or Flying Start)");
						out.format("\n");
						out.format("Out time:       " + formatTODhhmmsst(cp_outtimes[i]));
						out.format("\n");
						out.format("Ideal Leg Time: " + formatElapsedhhmmsst(cp_idealtimes[i]));
						out.format("\n");
						out.format("Time Allowance: " + formatElapsedhhmmsst(cp_tas[i]));
						out.format("\n");
						out.format("Due Time:       " + formatTODhhmmsst(cp_duetimes[i]));
						out.format("\n");
						out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
						out.format("\n");
						out.format("Delta Time:     " + formatElapsedhhmmsst(cp_deltatimes[i]));
						out.format("\n");
						if (pv_10Hz)
							out.format("Score:          " + String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
						else
							out.format("Score:          " + String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));
						out.format("\n");
						out.format("\n");
					}
					if (cp_control_types[i] == CZT)
					{
							out.format("Checkpoint " + String.format("%d", i));
							out.format(" - CZT (Car Zero Restart)");
							out.format("\n");
							out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
							out.format("\n");
							if (pv_10Hz)
								out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
							else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));
							out.format(" (not scored)");
							out.format("\n");
							out.format("\n");
					}
					if (cp_control_types[i] == FLYING_START)
					{

							out.format("Checkpoint " + String.format("%d", i));
							out.format(" - Flying Start");
							out.format("\n");
							out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
							out.format("\n");
							if (pv_10Hz)
								out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
							else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));

							out.format(" (not scored)");
							out.format("\n");
							out.format("\n");
					}
					if (cp_control_types[i] == FLYING_START_TRUNCATE)
					{

							out.format("Checkpoint " + String.format("%d", i));
							out.format(" - Flying Start (truncated to previous 30 second TOD)");
							out.format("\n");
							out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
							out.format("\n");
							if (pv_10Hz)
								out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
							else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));

							out.format(" (not scored)");
							out.format("\n");
							out.format("\n");
					}

					if (cp_control_types[i] == FLYING_START_NEXT_MINUTE)
					{
						out.format("Checkpoint " + String.format("%d", i));
						out.format(" - Flying Start (rounded up to the next minute TOD)");
						out.format("\n");
						out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
						out.format("\n");
						if (pv_10Hz)
							out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
						else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));

						out.format(" (not scored)");
						out.format("\n");
						out.format("\n");
					}

					if (cp_control_types[i] == ON_COURSE)
					{

							out.format("Checkpoint " + String.format("%d", i));
							out.format(" - On Course");
							out.format("\n");
							out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
							out.format("\n");
							if (pv_10Hz)
								out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
							else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));

							out.format("\n");
							out.format("\n");
					}

					if (cp_control_types[i] == OFF_COURSE)
					{

						out.format("Checkpoint " + String.format("%d", i));
						out.format(" - Off Course");
						out.format("\n");
						out.format("In time:        " + formatTODhhmmsst(cp_intimes[i]));
						out.format("\n");
						if (pv_10Hz)
							out.format("Score:          " +  String.format("%5.1f %s ", cp_fscores[i], cp_ealrylate[i]));
						else
								out.format("Score:          " +  String.format("%d %s ", cp_scores[i], cp_ealrylate[i]));

							out.format("\n");
							out.format("\n");
					}
				}

				// Lists each leg from 1 to pv_Ncp, starring those with no stored timeslip, so
				// missing slips are visible even when the detail sections omitted them.
				out.format("Timeslips found for these checkpoints:\n");
				for (int i = 1; i <= pv_Ncp; i++)
				{
					if (cp_found_array[i])
						out.format("     %d\n", i);
					else
						out.format("     *** %d *** not found\n", i);

				}
				// Closing the PrintWriter also closes the FileWriter. An IOException skips this
				// close and only prints the stack trace, leaving whatever was written so far.
				out.close();
			}

			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e("Sendlogs", "Can not write");
		}
	}

	/**
	 * Builds Timeslips_<event>_<car>_<yyyy>_<MM>_<dd>_<HH>_<mm>_<ss>.txt in local time, with "?"
	 * stripped from the event name. Calendar months start at 0, hence the +1, and the seconds
	 * field keeps repeated reports from overwriting each other unless they fall in the same
	 * second.
	 */
	private String create_log_file_name()
	{
		Calendar now = Calendar.getInstance();

		// Replaces the shared Incal with a fresh instance; formatTODhhmmsst only ever sets its
		// time before reading it, so nothing carries over.
		Incal = Calendar.getInstance();


		filenametimestamp = System.currentTimeMillis() ;
		now.setTimeInMillis(filenametimestamp);

		pv_Event_filename =  pv_Event.replace("?", "");

		String helpstring= "Timeslips" + "_" + pv_Event_filename + "_" + String.format("%d",pv_CarNumber) + "_"
				+ String.format("%04d",now.get(Calendar.YEAR)) + "_" + String.format("%02d",(now.get(Calendar.MONTH) +1 )) + "_"
				+ String.format("%02d",now.get(Calendar.DATE)) + "_" + String.format("%02d",now.get(Calendar.HOUR_OF_DAY)) + "_"
				+ String.format("%02d",now.get(Calendar.MINUTE)) + "_" + String.format("%02d",now.get(Calendar.SECOND)) + ".txt";

		Log.e("FILENAME", " " + helpstring);

		return helpstring;
	}

	/**
	 * Treats the value as a millisecond duration. Reading it through a GMT calendar adds no zone
	 * offset, so 3723500 ms prints " 01:02:03.500 ". Durations of 24 hours or more wrap, because
	 * only HOUR_OF_DAY is shown.
	 */
	public String formatElapsedhhmmsst( long elapsedTime)
	{

		GMTcal.setTimeInMillis(elapsedTime);

		int hour   = GMTcal.get(Calendar.HOUR_OF_DAY);
		int minute = GMTcal.get(Calendar.MINUTE);
		int second = GMTcal.get(Calendar.SECOND);
		int millis = GMTcal.get(Calendar.MILLISECOND);

		int tenths = ((second * 1000) + millis)/600 ;
		return String.format(" %02d:%02d:%02d.%03d ", hour, minute, second, millis);
	}

	/**
	 * Formats an epoch-millisecond time of day in the device's zone, with milliseconds after the
	 * seconds. A zero value means no time was recorded and prints "<No Time>".
	 */
	public  String formatTODhhmmsst( long TODTime)
	{
		if (TODTime == 0)
			return "<No Time>" ;

		Incal.setTimeInMillis(TODTime);

		int hour   = Incal.get(Calendar.HOUR_OF_DAY);
		int minute = Incal.get(Calendar.MINUTE);
		int second = Incal.get(Calendar.SECOND);
		int millis = Incal.get(Calendar.MILLISECOND);

		int tenths = ((second * 1000) + millis)/600 ;

		return String.format(" %02d:%02d:%02d.%03d ", hour, minute, second, millis);
	}



	/**
	 * Resets every slot, including index 0, before another car is read, so legs the new car lacks
	 * do not keep the previous car's values. Control types drop to 0 until the Legs query refills
	 * them.
	 */
	private void initialize_arrays()
	{

		for (int i = 0 ; i <= rallymaster_constants.MAXCHECKPOINTS; i++)
		{
			cp_intimes[i] = 0;
			cp_outtimes[i] = 0;
			cp_deltatimes[i] = 0;
			cp_ealrylate[i] = "";
			cp_duetimes[i] = 0;
			cp_idealtimes[i] =0;
			cp_scores[i] =0;
			cp_fscores[i] =0;
			cp_tas[i] =0;
			cp_control_types[i] =0;
			cp_found_array[i] = false;
		}
	}
}

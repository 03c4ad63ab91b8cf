/*
 * Registers a car for the current event by reading and writing a Firestore document at
 * Events/{event}/Registrations/{car number}. On each resume the event name is restored from shared
 * preferences and the save button is reset to "Read". The save button's label then drives the
 * flow: Read fetches the document and switches the label to "Save" if it exists or "Add" if it
 * does not; Save or Add merges the form into the document and, on success, switches to "Continue",
 * which closes the screen. The event name and car number are written back to preferences on pause.
 */
package com.bridelor.rallymaster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;
import java.util.Map;

public class RegisterCar extends AppCompatActivity {

    private TextView tvEvent;
    private TextView tvMessage;
    private TextView tvPassword;
    private TextView tvTeamName;
    private TextView tvEmail;
    private TextView tvClass;

    private EditText etCarNumber;
    private EditText etPassword;
    private EditText etEmail;
    private EditText etTeamName;
    private EditText etClass;
    private EditText etReady;
    private EditText etDevice;
    private EditText etVersion;
    private EditText etPhone;
    private String phone;

    private Button btSave;
    private Button btCancel;
    FirebaseFirestore db;

    /**
     * Event id used as the Firestore document key under Events; it is replaced from shared
     * preferences in restore_state on every resume.
     */
    private String pv_Event = new String();
    /**
     * Last parsed car number; also the registration document id, formatted in decimal.
     */
    private long pv_CarNumber;
    private long pv_MaxScore = 0;
    private long pv_Ncp = 0;
    private long pv_Precheck_Delay = 0;

    private boolean bOpen = false;

    public final String PREFS_NAME = "BridelorPreferences";


    @SuppressLint({"ClickableViewAccessibility", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_car);

        setTitle("Registrations");


        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        btSave = findViewById(R.id.saveButton);
        // Multiplying by a translucent colour tints the button background: green for save, red for
        // cancel.
        btSave.getBackground().setColorFilter(0x4400FF00, PorterDuff.Mode.MULTIPLY);

        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        tvEvent = findViewById(R.id.idtvEvent);
        tvMessage = findViewById(R.id.idtvMessage);
        tvPassword = findViewById(R.id.idtvPassword);
        tvTeamName = findViewById(R.id.idtvTeam);
        tvEmail = findViewById(R.id.idtvEmail);
        tvClass = findViewById(R.id.idtvClass);

        etCarNumber = findViewById(R.id.idetCarNumber);
        etPassword = findViewById(R.id.idetPassword);
        etEmail = findViewById(R.id.idetEmail);
        etTeamName = findViewById(R.id.idetTeam);
        etClass = findViewById(R.id.idetClass);
        etReady = findViewById(R.id.idetReady);
        etDevice = findViewById(R.id.idetDevice);
        etVersion = findViewById(R.id.idetVersion);
        etPhone = findViewById(R.id.idetPhone);

        // A null key listener makes these three fields read-only; they are filled only from the
        // stored registration.
        etDevice.setKeyListener(null);
        etReady.setKeyListener(null);
        etVersion.setKeyListener(null);


        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button label is the screen's mode, and the checks run one after another on
                // the current label. The first branch sets "Save" synchronously, so the later
                // "Read" and "Continue" checks do not fire on the same click. The async callbacks
                // change the label later.
                if (btSave.getText().equals("Save") || (btSave.getText().equals("Add"))) {
                    update_registration();
                    btSave.setText("Save");
                }

                if (btSave.getText().equals("Read")) {
                    read_existing_registration();
                    btSave.setText("Read");

                    InputMethodManager inputMethodMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodMgr.isAcceptingText()) {
                        // Hides the soft keyboard after Read so the filled-in fields are visible.
                        inputMethodMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }

                if (btSave.getText().equals("Continue")) {
                    tvMessage.setText("Continuing to main screen ...");
                    launch_main();
                }

            }
        });


        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FirebaseFirestore.getInstance();


    }


    void launch_main() {

        finish();
    }


    private void update_registration() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> registration = new HashMap<>();

        // editInt yields 0 for empty or unparseable text, so input such as "12a" writes to the
        // document named "0".
        pv_CarNumber = editInt(etCarNumber);
        registration.put("carnumber", pv_CarNumber);
        registration.put("password", etPassword.getText().toString());
        registration.put("team", etTeamName.getText().toString());
        registration.put("email", etEmail.getText().toString());
        registration.put("carclass", etClass.getText().toString());
        registration.put("phone", etPhone.getText().toString());

        // For event "E1" and car 12, the path is Events/E1/Registrations/12. The car number is
        // both a stored field and the document id.
        DocumentReference documentReference = db.collection("Events").document(pv_Event)
                .collection("Registrations").document(String.format("%d", pv_CarNumber));

        // Merge keeps fields not in this map, such as device, appVersion and ready, which
        // read_existing_registration displays but this form never writes.
        documentReference
                .set(registration, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Toast.makeText(getApplicationContext(), "Registration added", Toast.LENGTH_LONG).show();
                        tvMessage.setText("Registration updated/added");
                        // Only a successful write moves to "Continue"; on failure the label stays
                        // "Save", so pressing it retries the write.
                        btSave.setText("Continue");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Toast.makeText(getApplicationContext(), "Registration failed", Toast.LENGTH_LONG).show();
                    }
                });


    }


    @Override
    public void onPause() {
        super.onPause();
        save_state();
    }

    @Override
    public void onResume() {
        super.onResume();
        restore_state();

        // Every resume returns to Read mode, so a Save or Add started before leaving the screen
        // must be preceded by a fresh Read.
        btSave.setText("Read");
        tvMessage.setText("Enter car number, press \"Read\"");

    }

    /**
     * commit writes synchronously, so the values are stored before the activity finishes pausing.
     */
    private void save_state() {

        SharedPreferences settings;
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();


        editor.putString("pv_Event", pv_Event);
        editor.putLong("pv_CarNumber", pv_CarNumber);

        editor.commit();

    }

    /**
     * Only the event is restored here; the stored car number is not read back into the form.
     */
    private void restore_state() {

        this.pv_Event = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("pv_Event", "");

        tvEvent.setText(this.pv_Event);
    }


    private void read_existing_registration() {

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        pv_CarNumber = editInt(etCarNumber);
        tvMessage.setText("Reading Registration");

        DocumentReference documentReference = db.collection("Events").document(pv_Event)
                .collection("Registrations").document(String.format("%d", pv_CarNumber));

        // The listener runs after the fetch completes; until then the label stays "Read", and
        // another click starts another fetch.
        documentReference.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                if (task.isSuccessful()) {
                    DocumentSnapshot document = task.getResult();
                    if (document.exists()) {
                        // toObject maps the document's fields onto Registration through its
                        // getters and setters; its getters fill the form.
                        Registration registration = document.toObject(Registration.class);
                        etTeamName.setText(registration.getteam());
                        etPassword.setText(registration.getpassword());
                        etEmail.setText(registration.getemail());
                        etClass.setText(registration.getcarclass());
                        etDevice.setText(registration.getdevice());
                        etVersion.setText(registration.getappVersion());
                        etPhone.setText(registration.getPhone());
                        btSave.setText("Save");
                        // getready is treated as a boolean flag and shown as "Ready" or "Not
                        // ready" text.
                        if (registration.getready()) {
                            etReady.setText("Ready");
                        } else {
                            etReady.setText("Not ready");
                        }
                        tvMessage.setText("Existing data ....");

                    } else {
                        tvMessage.setText("Complete registration info and press \"Add\"");
                        btSave.setText("Add");
                        show_registration_fields();
                    }
                } else {
                    // Only a failed task lands here; the label is still "Read", so pressing it
                    // again retries.
                    tvMessage.setText("Registration read failed, press \"Read\" again");
                }
            }
        });

    }

    /**
     * Makes both the labels and the inputs for team, email and class visible.
     */
    void show_registration_fields() {
        tvTeamName.setVisibility(View.VISIBLE);
        tvEmail.setVisibility(View.VISIBLE);
        tvClass.setVisibility(View.VISIBLE);

        etTeamName.setVisibility(View.VISIBLE);
        etEmail.setVisibility(View.VISIBLE);
        etClass.setVisibility(View.VISIBLE);

    }

    /**
     * INVISIBLE rather than GONE keeps the hidden rows' space, so the layout does not shift.
     */
    void hide_registration_fields() {
        tvTeamName.setVisibility(View.INVISIBLE);
        tvEmail.setVisibility(View.INVISIBLE);
        tvClass.setVisibility(View.INVISIBLE);

        etTeamName.setVisibility(View.INVISIBLE);
        etEmail.setVisibility(View.INVISIBLE);
        etClass.setVisibility(View.INVISIBLE);

    }


    @SuppressLint("SetTextI18n")
    public float editFloat(EditText e) {
        if (e.getText().toString().length() == 0) return (float) 0.0;
        try {
            return Float.parseFloat(e.getText().toString());
        } catch (NumberFormatException ex) {
            return (float) 0.0;
        }

    }

    @SuppressLint("SetTextI18n")
    public int editInt(EditText e) {

        if (e.getText().toString().length() == 0) return 0;
        try {
            return Integer.parseInt(e.getText().toString());
        } catch (NumberFormatException ex) {
            // Clear the invalid input
            e.setText("");
            return 0;
        }
    }


}

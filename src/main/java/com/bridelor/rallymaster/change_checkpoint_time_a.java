/*
 * Asks for a checkpoint number and opens change_checkpoint_time_b. onResume fills the field from
 * the shared preferences that change_checkpoint_b also uses. Go parses the field into pv_CPNumber,
 * starts the next screen and finishes this one. The Intent carries no extras, so the number
 * reaches the preferences only through save_state in onPause.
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

public class change_checkpoint_time_a extends AppCompatActivity {

    private Button btCancel;
    private Button btGo;
    private EditText etCPNumber;
    private Integer pv_CPNumber;
    private TextView tvEvent;
    private String pv_Event = new String();
    public final String PREFS_NAME = "BridelorPreferences";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.change_checkpoint_time_a );
        setTitle("Change Checkpoint Time");
        Toolbar toolbar = findViewById( R.id.toolbar );
        setSupportActionBar( toolbar );

        btGo = (Button) findViewById( R.id.idbtGo );
        btGo.getBackground().setColorFilter( 0x4400FF00, PorterDuff.Mode.MULTIPLY);
        btCancel = (Button) findViewById( R.id.cancelButton );
        btCancel.getBackground().setColorFilter( 0x44FF0000, PorterDuff.Mode.MULTIPLY);
        tvEvent = (TextView) findViewById( R.id.idtvEvent );
        etCPNumber = (EditText) findViewById( R.id.idetCPNumber );

        btGo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // finish after startActivity makes Android pause this activity, and so run
                // save_state, before the new screen resumes.
                launch_change_checkpoint_time_b();
                finish();
            }
        } );

        btCancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finish();
            }
        } );
    }

    private void launch_change_checkpoint_time_b() {

        // Empty or non-numeric text gives 0, which is raised to checkpoint 1.
        pv_CPNumber = editInt( etCPNumber );
        if ( pv_CPNumber == 0 ) pv_CPNumber = 1;

        Intent start_change_checkpoint_time_b = new Intent( this, change_checkpoint_time_b.class);
        // The Intent has no extras, so the checkpoint number travels only through shared
        // preferences.
        start_change_checkpoint_time_b.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity( start_change_checkpoint_time_b );
    }

    public void onPause() {
        super.onPause();  // Always call the superclass method first
        save_state();
    }

    public void onResume() {
        super.onResume();  // Always call the superclass method first

        restore_state();
    }

    private void save_state(){
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("pv_Event", pv_Event);  // String
        // Stores the number parsed on Go, or the restored one if Go was not pressed.
        editor.putInt("pv_CPNumber", pv_CPNumber);

        // Commit the edits!
        editor.commit();
    }

    private void restore_state() {
        SharedPreferences settings = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

        pv_Event = settings.getString("pv_Event", "DefaultString" );
        pv_CPNumber = settings.getInt("pv_CPNumber", 1 );
        // A stored 0 also becomes 1.
        if ( pv_CPNumber == 0 ) pv_CPNumber = 1; // Backstop pv_CPNumber

        tvEvent.setText( pv_Event );
        etCPNumber.setText( String.format( "%d", pv_CPNumber ) );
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
}

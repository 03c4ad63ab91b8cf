/*
 * New-event screen. The green Save button calls insert_event, and the red Cancel button closes the
 * screen without writing anything.
 */
package com.bridelor.rallymaster;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class new_event extends AppCompatActivity {


    private Button btSave;
    private Button btCancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_event);
        setTitle("New Event");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        btSave = findViewById(R.id.saveButton);
        // Translucent green multiplied into the Save button's background, alongside the red tint
        // on Cancel.
        btSave.getBackground().setColorFilter(
                0x4400FF00,
                PorterDuff.Mode.MULTIPLY
        );



        btCancel = findViewById(R.id.cancelButton);
        btCancel.getBackground().setColorFilter(
                0x44FF0000 ,
                PorterDuff.Mode.MULTIPLY
        );

        btSave.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        insert_event();
                    }
                }
        );

        btCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );


    }

    /**
     * Opens the event menu in a new task and then finishes this screen, so going back does not
     * return to it.
     */
    private void launch_event_menu() {

        Intent I = new Intent(this, event_menu.class);
        I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(I);
        finish();
    }


    private void insert_event() {
    }

}

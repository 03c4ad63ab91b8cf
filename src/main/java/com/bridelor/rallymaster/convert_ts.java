/*
 * Converts an epoch-millisecond timestamp typed by the user into readable text. Tapping Convert
 * parses the field with editLong, and get_date_timestamp formats the result as the time, day,
 * month name, year and time zone ID, all in the device's default zone. Back closes the screen.
 */
package com.bridelor.rallymaster;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Calendar;
import java.util.TimeZone;

public class convert_ts extends AppCompatActivity {

    private TextView tvTOD;
    private Button btConvert, btBack;
    private EditText etTimestamp;
    private Calendar Incal, TODcal1;

    //-----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convert_ts);

        setTitle("Convert Timestamp");

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both calendars take the device's default time zone when they are created.
        Incal = Calendar.getInstance();
        TODcal1 = Calendar.getInstance();

        //----------------------------------------------------------------------------
        // connect widgets

        btConvert = findViewById(R.id.idbtConvert);
        // Tints each button background with a multiply colour filter.
        btConvert.getBackground().setColorFilter(0x440000FF, PorterDuff.Mode.MULTIPLY);

        btBack = findViewById(R.id.idbtBack);
        btBack.getBackground().setColorFilter(0x44FF0000, PorterDuff.Mode.MULTIPLY);

        etTimestamp = findViewById(R.id.idetTimestamp);
        tvTOD = findViewById(R.id.idtvTOD);

        //----------------------------------------------------------------------------
        // button touches

        btConvert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long ts;

                // An empty or invalid entry becomes 0, so it is still converted and shown.
                ts = editLong(etTimestamp);
                tvTOD.setText(get_date_timestamp(ts));
            }
        });

        btBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                convert_ts.this.finish();
            }
        });
    }


    //-----------------------------------------------------------------------------------------------------
    public String get_date_timestamp(long tstamp) {

        // Indexed by Calendar.MONTH, which counts from 0, so January is months[0].
        String[] months = new String[]{"January", "February", "March", "April", "May", "June",
                "July", "August", "September", "October", "November", "December"};

        TODcal1.setTimeInMillis(tstamp);

        // The zone ID shown is the one the calendar took when it was created.
        TimeZone tz = TODcal1.getTimeZone();

        return String.format("%02d:%02d:%02d on %d %s %d \n in the %s timezone",
                TODcal1.get(Calendar.HOUR_OF_DAY), TODcal1.get(Calendar.MINUTE),
                TODcal1.get(Calendar.SECOND), TODcal1.get(Calendar.DAY_OF_MONTH),
                months[TODcal1.get(Calendar.MONTH)], TODcal1.get(Calendar.YEAR), tz.getID());

    }

    //-----------------------------------------------------------------------------------------------------
    public String formatTODhhmmsst(long etime) {

        // Paste the timestamp into the local time calendar
        Incal.setTimeInMillis(etime);

        TimeZone tz = Incal.getTimeZone();

        // Extract the hour, minute, second, and millisecond from the Calendar
        int hour = Incal.get(Calendar.HOUR_OF_DAY);
        int minute = Incal.get(Calendar.MINUTE);
        int second = Incal.get(Calendar.SECOND);
        int millisecond = Incal.get(Calendar.MILLISECOND);

        int tenth = (1000 * second + 1 * millisecond) / 600;

        // The output starts with a fixed xxx marker and prints Calendar's 0-based month number, so
        // March appears as 2.
        return String.format("xxx %02d:%02d:%02d.%03d %s \n %s", hour, minute, second, millisecond,
                Incal.get(Calendar.MONTH), tz.getID());
    }

    //-----------------------------------------------------------------------------------------------
    public long editLong(EditText callingeditText) {
        // Returns 0 for an empty field. For text that is not a valid long, such as letters, a
        // decimal point or a value past the long range, it clears the field and also returns 0. So
        // 0 can mean empty, invalid or a typed 0.
        String temp = "";
        long returnLong = 0;
        temp = callingeditText.getText().toString();
        int size = temp.length();
        if (size == 0) {
            return 0;
        }
        try {
            returnLong = Long.parseLong(callingeditText.getText().toString());
        } catch (NumberFormatException e) {
            callingeditText.setText("");
        }
        return returnLong;
    }
}

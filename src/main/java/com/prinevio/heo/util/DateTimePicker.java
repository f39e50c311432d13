package com.prinevio.heo.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.prinevio.heo.R;

import java.util.Calendar;

/**
 * A date picker above a time picker, read back together as one moment. Both start at the current
 * date and time.
 */
public class DateTimePicker extends LinearLayout {

    private DatePicker datePicker;
    private TimePicker timePicker;

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.date_time_picker, this);
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
    }

    /**
     * Shows the year, month, day, hour and minute of the given calendar.
     */
    public void setupDate(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    /**
     * One field (a Calendar constant such as Calendar.MONTH) of the chosen date and time. MONTH is
     * 0-based and HOUR_OF_DAY runs 0 to 23, as in Calendar, whatever the clock shown.
     */
    public int get(int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        return calendar.get(field);
    }

    /**
     * Back to the current date and time.
     */
    public void reset() {
        setupDate(Calendar.getInstance());
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }
}

// Stand-in for the florent37 SingleDateAndTimePicker library (not served by any registry here): a date-time picker, here a text showing the date with buttons to move it by one step or one day.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds a date on the grid of stepMinutes (whole minutes that are a multiple of the step within
 * the hour), kept between the min and max dates and, with mustBeOnFuture, not before now. Only
 * the buttons call the listener; the setters never do.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface Listener {

        void onDateChanged(String displayed, Date date);
    }

    private final TextView txtDate;
    private final Button btnStepBack, btnStepForward;
    private Date date = new Date();
    private Date minDate, maxDate;
    private boolean mustBeOnFuture;
    private boolean isAmPm;
    private int stepMinutes = 1;
    private Listener listener;

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        txtDate = new TextView(context);
        txtDate.setGravity(Gravity.CENTER);
        txtDate.setTextSize(20);
        addView(txtDate, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        buttons.addView(_newButton("-1 day", Calendar.DAY_OF_MONTH, -1), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        btnStepBack = _newButton("", Calendar.MINUTE, -1);
        buttons.addView(btnStepBack, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        btnStepForward = _newButton("", Calendar.MINUTE, 1);
        buttons.addView(btnStepForward, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(_newButton("+1 day", Calendar.DAY_OF_MONTH, 1), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _update();
    }

    /** Wheel looks (curved, cyclic, visible items) do not apply to this picker, which has no wheels. */
    public void setCurved(boolean curved) {
    }

    public void setCyclic(boolean cyclic) {
    }

    public void setVisibleItemCount(int visibleItemCount) {
    }

    public void setMustBeOnFuture(boolean mustBeOnFuture) {
        this.mustBeOnFuture = mustBeOnFuture;
        _update();
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        _update();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        _update();
    }

    public void selectDate(Calendar calendar) {
        date = calendar.getTime();
        _update();
    }

    public void setIsAmPm(boolean isAmPm) {
        this.isAmPm = isAmPm;
        _update();
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes;
        _update();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A button moving the date one day or one step (field MINUTE) back (sign -1) or forward. */
    private Button _newButton(String text, final int field, final int sign) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(field, field == Calendar.MINUTE ? sign * stepMinutes : sign);
                Date previous = date;
                date = cal.getTime();
                _update();
                if (!date.equals(previous) && listener != null) {
                    listener.onDateChanged(txtDate.getText().toString(), date);
                }
            }
        });
        return button;
    }

    /** Puts the date on the grid and in range, and shows it. */
    private void _update() {
        Date lower = minDate;
        if (mustBeOnFuture) {
            Date now = new Date();
            if (lower == null || lower.before(now)) {
                lower = now;
            }
        }
        date = _onGrid(date, true);
        if (lower != null && date.before(lower)) {
            date = _onGrid(lower, true);
        }
        if (maxDate != null && date.after(maxDate)) {
            date = _onGrid(maxDate, false);
        }
        txtDate.setText(new SimpleDateFormat(isAmPm ? "EEE d MMM  h:mm a" : "EEE d MMM  HH:mm", Locale.getDefault()).format(date));
        btnStepBack.setText("-" + stepMinutes + " min");
        btnStepForward.setText("+" + stepMinutes + " min");
    }

    /** The nearest grid time at or after d (up) or at or before d. */
    private Date _onGrid(Date d, boolean up) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        int minute = cal.get(Calendar.MINUTE);
        boolean exact = minute % stepMinutes == 0 && cal.get(Calendar.SECOND) == 0 && cal.get(Calendar.MILLISECOND) == 0;
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.MINUTE, minute / stepMinutes * stepMinutes + (up && !exact ? stepMinutes : 0));
        return cal.getTime();
    }
}

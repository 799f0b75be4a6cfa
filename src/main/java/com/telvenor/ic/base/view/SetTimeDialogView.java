/*
 * Shows a dialog with an hour wheel and a minute wheel. On confirm it builds an AlarmTime, keeps
 * it, and writes its formatted text into the given TextView. Cancel changes nothing, so
 * getAlarmTime goes on returning the previously confirmed value.
 */
package com.telvenor.ic.base.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.adapter.NumericWheelAdapter;
import com.telvenor.ic.base.model.AlarmTime;
import com.telvenor.ic.base.util.AlarmUtil;

/**
 * A dialog with hour and minute wheels; confirming writes the time into timeView.
 */
public class SetTimeDialogView {

    private Context context;
    private TextView timeView;
    /** The last confirmed time, null until one is confirmed */
    private AlarmTime alarmTime;

    public SetTimeDialogView(Context context, TextView timeView) {
        this.context = context;
        this.timeView = timeView;
    }

    /**
     * Opens the dialog with the wheels at time.
     */
    public void showSetTimeDialog(AlarmTime time) {
        // A fresh view and fresh wheels are inflated on each call, so nothing from an earlier
        // dialog carries over.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_settime, null);
        final WheelView hourWheel = (WheelView) view.findViewById(R.id.wheel_hour);
        final WheelView minuteWheel = (WheelView) view.findViewById(R.id.wheel_minute);
        // Both ranges start at 0, so each wheel index equals its value; this lets setCurrentItem
        // take the hour and minute directly and lets getCurrentItem return them.
        hourWheel.setAdapter(new NumericWheelAdapter(0, 23, "%02d"));
        minuteWheel.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        // time must not be null; WheelView.setCurrentItem clamps each index into the adapter's
        // item range.
        hourWheel.setCurrentItem(time.getHour());
        minuteWheel.setCurrentItem(time.getMinute());

        new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_settime_title)
                .setView(view)
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wheels are read only at confirm, and a new AlarmTime replaces the
                        // stored one instead of changing it in place.
                        AlarmTime picked = new AlarmTime();
                        picked.setHour(hourWheel.getCurrentItem());
                        picked.setMinute(minuteWheel.getCurrentItem());
                        alarmTime = picked;
                        timeView.setText(AlarmUtil.formatTime(picked));
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();
    }

    /**
     * The last confirmed time, null until one is confirmed
     */
    public AlarmTime getAlarmTime() {
        return alarmTime;
    }
}

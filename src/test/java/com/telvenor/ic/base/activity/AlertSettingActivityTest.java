/*
 * Tests the reminder settings of one planned task, 2001. The detail screen opens
 * AlertSettingActivity, and the test changes the switch and time there. The result is handed back
 * by hand, and the test then checks the stored row, the shown time and the scheduled alarm. Time
 * is changed by dragging the hour and minute wheels in a dialog, where dragging down by n lowers
 * the value by n. For example, 12:30 with drags of 3 and 25 gives 9:05.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.MyTreatment;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

/** The reminder time and switch, set in AlertSettingActivity and stored by the detail screen. */
public class AlertSettingActivityTest extends AppTestBase {


    /** Drags a wheel down by the given number of items (its five visible rows fill its height), then lets go. */
    private static void drag(View wheel, int items) {
        // The drag starts at y 100, so the finger moves items fifths of the wheel height. With a
        // height of 500 and 3 items, y becomes 400, a 300 px move or three rows of 100.
        float y = 100 + items * wheel.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
        // A second move to the same spot, 900 ms later, makes the drag end without motion, so the
        // wheel settles on the dragged row.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** Opens the alert settings from the detail screen, changes them and hands the result back. */
    private static void set(TreatmentActivity detail, boolean toggle, int hours, int minutes) {
        detail.findViewById(R.id.btn_option).performClick();
        Intent intent = nextStarted(detail);
        AlertSettingActivity alert = start(AlertSettingActivity.class, intent);
        if (toggle) {
            alert.findViewById(R.id.check_alert).performClick();
        }
        // An hours value of 0 skips the time dialog completely, so a minute change alone cannot be
        // made through this helper.
        if (hours != 0) {
            alert.findViewById(R.id.btn_changetime).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The looper is idled before dragging so the dialog is laid out; drag() depends on the
            // wheel's height.
            idle();
            drag(dialog.findViewById(R.id.wheel_hour), hours);
            drag(dialog.findViewById(R.id.wheel_minute), minutes);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // The right button ends the settings screen, and its result is then delivered to the
        // detail screen by hand.
        alert.findViewById(R.id.btn_right).performClick();
        shadowOf(detail).receiveResult(intent, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
    }

    private MyTreatment task() throws Exception {
        return app().myTreatmentDao.queryForEq("ZTREATMENTID", "2001").get(0);
    }

    /**
     * Returns null when no alarm carries the data treatment:2001, as after the reminder is
     * switched off.
     */
    private ScheduledAlarm alarm() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if ("treatment:2001".equals(shadowOf(a.operation).getSavedIntent().getDataString())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void pickedTimeAndSwitchAreStoredAndAlarmsFollow() throws Exception {
        MainActivity main = plan();
        ExpandableListView tasks = main.findViewById(R.id.mainlistview);
        // Child 1 of group 0 on the home list is task 2001, the 12:30 task of the plan, and
        // clicking it starts its detail screen.
        tasks.getExpandableListAdapter().getChildView(0, 1, false, null, tasks).performClick();
        TreatmentActivity detail = start(TreatmentActivity.class, nextStarted(main));

        // 12:30 turned to 9:05 on the wheels.
        set(detail, false, 3, 25);
        // The stored time pads a one-digit hour with a leading space, while the detail screen's
        // text is compared after trimming.
        assertEquals(" 9:05", task().doTime);
        assertEquals("9:05", ((TextView) detail.findViewById(R.id.text_time)).getText().toString().trim());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm().triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        set(detail, true, 0, 0);
        assertEquals(1, task().stopNotification);
        assertNull(alarm());

        detail.findViewById(R.id.btn_option).performClick();
        AlertSettingActivity alert = start(AlertSettingActivity.class, nextStarted(detail));
        // The reopened settings screen shows the switch off and still shows the 9:05 chosen
        // earlier.
        assertFalse(((CheckBox) alert.findViewById(R.id.check_alert)).isChecked());
        assertEquals("9:05", ((TextView) alert.findViewById(R.id.text_time_alert)).getText().toString());

        set(detail, true, 0, 0);
        assertEquals(0, task().stopNotification);
        assertEquals(" 9:05", task().doTime);
        at.setTimeInMillis(alarm().triggerAtTime);
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
    }
}

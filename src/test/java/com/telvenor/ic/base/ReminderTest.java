/*
 * Tests the reminder path from an offline plan to the notifications. RestartAlarmService, started
 * by the home screen, arms one daily alarm per planned task. The shadow AlarmManager fires alarms
 * into notifications, and AlarmReceiver decides when to stay silent. The helpers key alarms by
 * their intent data, fire one alarm and return its single notification, or call the receiver
 * directly and count what it shows. AlarmUtil's time parsing, formatting and next-trigger rule are
 * checked against the current minute.
 */
package com.telvenor.ic.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TreatmentActivity;
import com.telvenor.ic.base.activity.TreatmentPlayActivity;
import com.telvenor.ic.base.model.AlarmTime;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.receiver.AlarmReceiver;
import com.telvenor.ic.base.service.RestartAlarmService;
import com.telvenor.ic.base.util.AlarmUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Daily alarms per task, the reminder notifications and their skip rules, re-arming. */
public class ReminderTest extends AppTestBase {


    private AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The scheduled alarms by their data, e.g. "treatment:2001" or "warning:3". */
    private Map<String, ScheduledAlarm> scheduled() {
        Map<String, ScheduledAlarm> map = new HashMap<String, ScheduledAlarm>();
        for (ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            // The key is the data string of the intent inside the PendingIntent, so the key tells
            // task alarms and warning alarms apart.
            map.put(shadowOf(a.operation).getSavedIntent().getDataString(), a);
        }
        return map;
    }

    /** Fires the alarm and returns the one notification it shows, clearing it. */
    private Notification fire(ScheduledAlarm alarm) {
        // fireAlarm delivers the PendingIntent, and idle() then runs any main-looper work the
        // receiver queued before the notifications are counted.
        shadowOf(alarms()).fireAlarm(alarm);
        idle();
        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        // Clearing the notifications lets the next fire() start again from zero shown.
        notifications().cancelAll();
        return shown.get(0);
    }

    private static String text(Notification n) {
        return shadowOf(n).getContentText().toString();
    }

    private int receive(String data) {
        // The action is chosen by prefix: data starting with "warning" goes to ACTION_WARNING, and
        // anything else goes to ACTION_TREATMENT.
        String action = data.startsWith("warning") ? AlarmUtil.ACTION_WARNING : AlarmUtil.ACTION_TREATMENT;
        // Calling onReceive directly lets the test send data for which no alarm is scheduled. The
        // returned count includes notifications from earlier calls unless they were cancelled.
        new AlarmReceiver().onReceive(app(), new Intent(action, Uri.parse(data)));
        return shadowOf(notifications()).size();
    }

    @Test
    public void serviceArmsEveryTaskAndAlarmsPostReminders() throws Exception {
        MainActivity main = plan();
        // Making the plan alone arms no task alarm. The service that the home screen starts does
        // that.
        assertFalse(scheduled().containsKey("treatment:2001"));
        // The service is built from the exact intent MainActivity started, then created and given
        // one start command with flags 0 and startId 1.
        Robolectric.buildService(RestartAlarmService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);

        Map<String, ScheduledAlarm> armed = scheduled();
        // Each row is {task id, hour, minute}, matching the times plan() documents.
        String[][] tasks = {{"2006", "8", "0"}, {"2001", "12", "30"}, {"2002", "17", "30"}};
        for (String[] task : tasks) {
            ScheduledAlarm alarm = armed.get("treatment:" + task[0]);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(Integer.parseInt(task[1]), at.get(Calendar.HOUR_OF_DAY));
            assertEquals(Integer.parseInt(task[2]), at.get(Calendar.MINUTE));
            // Each trigger must lie in the future and repeat every day.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        // 2006's steps take 60 + 300 s.
        Notification reminder = fire(armed.get("treatment:2006"));
        assertEquals("该做6分钟的午间静坐了", text(reminder));
        // Tapping the reminder opens the play screen for that task, with the notification flag
        // set.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(TreatmentPlayActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2006", open.getStringExtra("treatmentID"));
        assertTrue(open.getBooleanExtra("notification", false));

        // The home screen scheduled the warnings.
        assertEquals(app().getString(R.string.warning3), text(fire(armed.get("warning:3"))));
        assertEquals(app().getString(R.string.warning6), text(fire(armed.get("warning:6"))));
        assertEquals(app().getString(R.string.warning7), text(fire(armed.get("warning:7"))));
    }

    @Test
    public void receiverSkipsDoneOffUnknownAndUnplannedTasks() throws Exception {
        plan();
        // A planned task that is not done yet gives exactly one notification.
        assertEquals(1, receive("treatment:2001"));
        notifications().cancelAll();
        // Finished today on the detail screen.
        start(TreatmentActivity.class, new Intent(app(), TreatmentActivity.class).putExtra("treatmentID", "2001"))
                .findViewById(R.id.btn_finish).performClick();
        app().todayDateStr = null; // as in a process that the alarm starts, where no home screen set it
        // The receiver must still find today's finish record without the cached date, and so shows
        // nothing.
        assertEquals(0, receive("treatment:2001"));
        // Reminder switched off.
        MyTreatment off = app().myTreatmentDao.queryForEq("ZTREATMENTID", "2002").get(0);
        // A stopNotification value of 1 silences that task's reminder even though it is still
        // planned.
        off.stopNotification = 1;
        app().myTreatmentDao.update(off);
        assertEquals(0, receive("treatment:2002"));
        // Not in the plan, or gone from the catalog; a warning day without a text.
        assertEquals(0, receive("treatment:2004"));
        app().dbHelper.getWritableDatabase().execSQL("DELETE FROM ZTREATMENT WHERE ZTREATMENTID = '2006'");
        // 2006 is still planned, but its catalog row has been deleted directly in SQL, and the
        // receiver must stay silent instead of failing.
        assertEquals(0, receive("treatment:2006"));
        // Warning day 5 has no text, so nothing is shown.
        assertEquals(0, receive("warning:5"));
    }

    @Test
    public void timesParseFormatAndMoveToTomorrowWhenPast() throws Exception {
        // Spaces around the hour, the colon and the minute are accepted.
        AlarmTime spaced = AlarmUtil.getDoTime(" 8 : 05");
        assertEquals(8, spaced.getHour());
        assertEquals(5, spaced.getMinute());
        assertEquals(17, AlarmUtil.getDoTime("17:30").getHour());
        // The hour is formatted without padding and the minute with two digits, so 8 and 5 become
        // "8:05".
        assertEquals("8:05", AlarmUtil.formatTime(spaced));
        assertEquals("17:30", AlarmUtil.formatTime(AlarmUtil.getDoTime("17:30")));

        // Now's minute and the one before are past, so tomorrow; two minutes on is still ahead.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // Each pair is {offset in minutes, expected offset}. The current minute counts as past and
        // gives +1440. One minute back gives -1 + 1440 = 1439. Two minutes ahead stays today at
        // +2.
        long[][] cases = {{0, 24 * 60}, {-1, 24 * 60 - 1}, {2, 2}};
        for (long[] c : cases) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(minute + c[0] * 60000);
            AlarmTime time = new AlarmTime();
            time.setHour(at.get(Calendar.HOUR_OF_DAY));
            time.setMinute(at.get(Calendar.MINUTE));
            AlarmUtil.setAlarm(app(), time, "2001");
            // The alarm under treatment:2001 is read again after each call, so each setAlarm must
            // leave its own trigger there, exact to the millisecond.
            assertEquals(minute + c[1] * 60000, scheduled().get("treatment:2001").triggerAtTime);
        }
    }
}

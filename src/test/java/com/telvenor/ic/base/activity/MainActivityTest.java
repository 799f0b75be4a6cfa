/*
 * Tests the home screen: its header date and weekday, the task rows with their times, period
 * labels, colours and finished marks, the daily tip, the advice link, the navigation buttons, the
 * double-back exit and the once-a-day update of the trouble record. Most tests first build a plan
 * from the given tag ids. They then edit stored rows directly through the DAOs and start
 * MainActivity again, so that its start-up work reads the changed data. Expectations that depend
 * on time are computed from the clock while the test runs, so they follow the current hour and
 * date.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SettingPreference;
import com.telvenor.ic.base.common.Constants;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.AlarmUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 14: the home screen with a plan, and its daily update. */
public class MainActivityTest extends AppTestBase {

    /**
     * Gives today's date shifted by offset days as yyyyMMdd, the form stored in lastActiveDate and
     * in the tip preference; day(-1) is yesterday.
     */
    private static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(cal.getTime());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Takes the first stored trouble; the tests expect a single one after a plan is built.
     */
    private MyTrouble trouble() throws Exception {
        return app().myTroubleDao.queryForAll().get(0);
    }

    @Test
    public void homeShowsTodaysTasksTipAdviceAndButtons() throws Exception {
        startServer();
        setConnected(true);
        MainActivity main = mainWithPlan(1001, 1005);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date()), text(main.headerView, R.id.text_date));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a zero-based index into
        // dayNames.
        assertEquals(Constants.dayNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], text(main.headerView, R.id.text_week));

        ExpandableListView list = main.findViewById(R.id.mainlistview);
        ExpandableListAdapter rows = list.getExpandableListAdapter();
        // Treatments sorted by ZDOTIME, the order in which the home list is expected to show them.
        List<MyTreatment> plan = app().myTreatmentDao.queryBuilder().orderBy("ZDOTIME", true).query();
        assertEquals(2, plan.size());
        // The first task is finished on its detail screen, which answers RESULT_OK.
        rows.getChildView(0, 0, false, null, list).performClick();
        // The detail screen is started for a result, and its intent carries the treatment's id.
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(plan.get(0).treatmentID, detail.getStringExtra("treatmentID"));
        // A record dated today is stored before the OK result is delivered, so the reload caused
        // by the result sees the first task as done.
        MyRecord record = new MyRecord();
        record.myTreatment = plan.get(0);
        record.doTime = new Date();
        record.dotimeStr = day(0);
        app().myRecordDao.create(record);
        shadowOf(main).receiveResult(detail, Activity.RESULT_OK, null);

        String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
        // Each time is followed by its period label, so indexOf(time) + 1 finds the label; a time
        // missing from the list would give index -1 + 1 = 0 and compare against "8:00".
        List<String> labels = Arrays.asList("8:00", "早晨", "12:30", "上午", "17:30", "下午", "21:30", "晚间");
        for (int i = 0; i < plan.size(); i++) {
            View row = rows.getChildView(0, i, false, null, list);
            String time = plan.get(i).doTime.trim();
            assertEquals(time, text(row, R.id.text_time));
            assertEquals(labels.get(labels.indexOf(time) + 1), text(row, R.id.text_period));
            TextView name = row.findViewById(R.id.text_task);
            assertEquals(app().treatmentDao.queryForEq("ZTREATMENTID", plan.get(i).treatmentID).get(0).methodName,
                    name.getText().toString());
            // Replacing spaces with zeros turns a padded " 8:00" into "08:00", so a plain string
            // comparison with the HH:mm clock works; "08:00" < "14:05" means the task is past.
            boolean later = plan.get(i).doTime.replace(' ', '0').compareTo(now) > 0;
            // The finished first task must be green, while later unfinished tasks are gray if
            // still ahead of now and red if already past.
            int colour = i == 0 ? R.color.green : later ? R.color.gray : R.color.red;
            assertEquals(main.getResources().getColor(colour), name.getCurrentTextColor());
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.img_finished).getVisibility());
        }
        // One of two done: the happy face and the "partly done" message of the hour.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 6 to 10 pick msg3_1 and all others msg3_2; at 10:59 the hour is 10 (msg3_1), and
        // at 11:00 it is 11 (msg3_2).
        assertEquals(main.getString(hour > 5 && hour <= 10 ? R.string.HomeViewController_msg3_1
                : R.string.HomeViewController_msg3_2), text(main.headerView, R.id.text_detail));
        ImageView mood = main.headerView.findViewById(R.id.img_mood);
        assertEquals(R.drawable.mood_happy, shadowOf(mood.getDrawable()).getCreatedFromResId());

        // The day's tip comes from the tips of the checked tags and is kept with today's date.
        String tip = text(rows.getChildView(1, 0, true, null, list), R.id.text_content);
        // Exactly one tip belonging to the checked tags must have the shown text.
        assertEquals(1, app().tipDao.queryBuilder().where().in("ZTAGID", 1001, 1005).and().eq("ZTIP", tip).countOf());
        SettingPreference pref = SettingPreference.getInstance(app());
        // The preference keeps today's yyyyMMdd date directly followed by the tip text.
        assertEquals(day(0) + tip, pref.getTipForToday());
        // The stored tip is overwritten for today and the screen restarted; showing the new text
        // proves no new tip is picked on the same day.
        pref.setTipForToday(day(0), "今天留下的一句");
        MainActivity again = start(MainActivity.class);
        ExpandableListView list2 = again.findViewById(R.id.mainlistview);
        assertEquals("今天留下的一句", text(list2.getExpandableListAdapter().getChildView(1, 0, true, null, list2), R.id.text_content));

        // The advice row is the server's last advice; it opens its link with the stored parameter.
        View advice = rows.getChildView(0, plan.size(), true, null, list);
        assertEquals("助眠食材：小米和百合", text(advice, R.id.text_title));
        advice.performClick();
        Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The parameter starts with the plan's tags and then lists properties, which
        // adviceParameterHasTagsAndLowestProperties checks in detail.
        assertTrue(pref.getAdviceParam().startsWith("tags=1001,1005&propertys="));
        assertEquals("http://api.example/iC/pages/advice_shicai.html?" + pref.getAdviceParam(), page.getStringExtra("url"));

        main.findViewById(R.id.btn_right).performClick();
        // The result screen and the options screen are started for a result, while the info page
        // and SOS below are started plainly.
        assertEquals(ResultActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.findViewById(R.id.option_about).performClick();
        assertEquals(OptionActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        main.headerView.findViewById(R.id.img_info).performClick();
        assertEquals("http://api.example/iC/pages/introduction.html", nextStarted(main).getStringExtra("url"));
        main.findViewById(R.id.sos).performClick();
        assertEquals(SosActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = start(MainActivity.class);
        // The same ACTION_DOWN event is dispatched each time, so only the gaps between presses
        // decide the outcome.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals(main.getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        Thread.sleep(2100); // the app reads System.currentTimeMillis()
        // More than two seconds after the first press, this press counts as a first press again,
        // and the screen stays open.
        main.dispatchKeyEvent(back);
        assertFalse(main.isFinishing());
        Thread.sleep(500);
        // Only 500 ms after the previous press, which is within two seconds, so the screen
        // finishes.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void dailyUpdateCountsDaysAsksRetestSchedulesWarningsAndSyncs() throws Exception {
        setConnected(false); // the plan's rows stay pending
        mainWithPlan(1001, 1005);
        MyTrouble t = trouble();
        // Last active yesterday with 3 continuous and 4 total days; the restart must move these to
        // 4 and 5 and store today's date.
        t.lastActiveDate = day(-1);
        t.continueDays = 3;
        t.days = 4;
        app().myTroubleDao.update(t);
        startServer();
        setConnected(true);
        MainActivity main = start(MainActivity.class);

        t = trouble();
        assertEquals(4, t.continueDays);
        assertEquals(5, t.days);
        assertEquals(day(0), t.lastActiveDate);
        // At a total of five days the start-up shows the retest dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.dlg_retest_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the click is let run before reading the intent it started.
        idle();
        Intent retest = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TestActivity.class.getName(), retest.getComponent().getClassName());
        // A finished retest is handled as one from the result screen: the plan's tips screen opens.
        shadowOf(main).receiveResult(retest, Activity.RESULT_OK, new Intent());
        assertEquals(FinishTipsActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // A second opening on the same day counts no day and asks no retest again.
        start(MainActivity.class);
        assertEquals(5, trouble().days);
        // assertSame proves that no newer dialog was created on the second start.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        List<String> warnings = new ArrayList<String>();
        // Only warning alarms are collected, as their data strings in scheduling order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmUtil.ACTION_WARNING.equals(intent.getAction())) {
                warnings.add(intent.getDataString());
            }
        }
        assertEquals(Arrays.asList("warning:3", "warning:6", "warning:7"), warnings);

        // t was re-read before the second start; status 1 on the trouble, the user and the test
        // result, plus one post to /iC/UserTestInfo, show that the rows left pending offline were
        // sent once.
        assertEquals(1, t.status);
        assertEquals(1, app().userDao.queryForAll().get(0).status);
        assertEquals(1, app().myTestResultDao.queryForAll().get(0).status);
        assertEquals(1, server.posts("/iC/UserTestInfo").size());
    }

    @Test
    public void continuousDaysResetAfterAMissedDay() throws Exception {
        mainWithPlan(1001, 1005);
        MyTrouble t = trouble();
        // Two days ago means a missed day: the continuous count falls to 0 while the total still
        // goes from 6 to 7.
        t.lastActiveDate = day(-2);
        t.continueDays = 6;
        t.days = 6;
        app().myTroubleDao.update(t);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(MainActivity.class);
        t = trouble();
        assertEquals(0, t.continueDays);
        assertEquals(7, t.days);
        assertEquals(day(0), t.lastActiveDate);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog()); // 7 days: no retest
    }

    @Test
    public void adviceParameterHasTagsAndLowestProperties() throws Exception {
        startServer();
        setConnected(true);
        // Shares: 湿 .5, 寒 .25, 火 .14, 虚 .11 - the lowest three hold 寒 and 火, so all three stay.
        mainWithPlan(1003, 1007, 1009);
        SettingPreference pref = SettingPreference.getInstance(app());
        // Each property is encoded on its own and joined with commas after the tag list.
        assertEquals("tags=1003,1007,1009&propertys=" + URLEncoder.encode("寒") + "," + URLEncoder.encode("火") + ","
                + URLEncoder.encode("虚"), pref.getAdviceParam());

        // A retest (the parameter cleared as after the result screen): 湿 .5, 虚 .33, 寒 .25 - no 火, two stay.
        pref.setAdviceParam("");
        // Tapping 1003 and 1002 swaps 1003 out and 1002 in, giving tags 1002, 1007 and 1009.
        submitTest(new Intent(app(), TestActivity.class), 1003, 1002);
        // The restart builds the cleared parameter again from the new test.
        start(MainActivity.class);
        assertEquals("tags=1002,1007,1009&propertys=" + URLEncoder.encode("虚") + "," + URLEncoder.encode("寒"),
                pref.getAdviceParam());
    }
}

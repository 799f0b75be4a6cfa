/*
 * Runs the step player of a planned treatment on Robolectric's main looper, moving its clock
 * forward with idleFor instead of waiting. The tests follow each countdown and round text and the
 * move to the next page. They also check how the screen ends: RESULT_OK after the last step,
 * RESULT_CANCELED on back. They check where the finish record is written, too: by the detail
 * screen when the run came from it, by the player itself when it came from an alarm notification.
 * The last test covers SOS mode, which has no timer.
 */
package com.telvenor.ic.base.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.receiver.AlarmReceiver;
import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.util.DateUtil;

import java.time.Duration;

import org.junit.Test;

/** Playing a treatment's steps with their countdowns. */
public class TreatmentPlayActivityTest extends AppTestBase {


    /**
     * Moves the paused main looper's clock on by the given seconds and runs every task due in that
     * time, which is how each countdown tick fires.
     */
    private static void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void stepsCountDownAndAdvanceThenDetailFinishes() throws Exception {
        MainActivity main = plan();
        ExpandableListView tasks = main.findViewById(R.id.mainlistview);
        // Child 1 of group 0 is task 2001.
        tasks.getExpandableListAdapter().getChildView(0, 1, false, null, tasks).performClick();
        TreatmentActivity detail = start(TreatmentActivity.class, nextStarted(main));
        detail.findViewById(R.id.btn_play).performClick();
        Intent playIntent = nextStarted(detail);
        TreatmentPlayActivity play = start(TreatmentPlayActivity.class, playIntent);

        // 2001: a single 30 s step, then 120 s repeated twice.
        assertEquals("第1步（共2步）", text(play, R.id.text_title));
        assertEquals("剩余30秒", text(play, R.id.text_time));
        idleFor(1);
        assertEquals("剩余29秒", text(play, R.id.text_time));
        // At 31 s the 30 s first step is over and the pager has moved to page 1.
        idleFor(30);
        assertEquals(1, ((ViewPager) play.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("第2步（共2步）", text(play, R.id.text_title));
        // The 120 s step is split into two rounds of 120 / 2 = 60 s.
        assertEquals("还有1遍，本遍剩60秒", text(play, R.id.text_time));
        idleFor(60);
        assertEquals("最后一遍，剩60秒", text(play, R.id.text_time));
        assertFalse(play.isFinishing());
        // 1 + 30 + 60 + 61 = 152 s in all, past the 30 + 120 = 150 s the two steps take.
        idleFor(61);
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
        // On this path the player writes no record; it appears only once the detail screen gets
        // the result.
        assertEquals(0, app().myRecordDao.countOf());

        shadowOf(detail).receiveResult(playIntent, Activity.RESULT_OK, null);
        assertEquals(1, app().myRecordDao.countOf());
        assertEquals(FinishMethodActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
    }

    /** Opens the play screen of planned task 2001 from its detail screen. */
    private TreatmentPlayActivity play2001() {
        MainActivity main = plan();
        ExpandableListView tasks = main.findViewById(R.id.mainlistview);
        tasks.getExpandableListAdapter().getChildView(0, 1, false, null, tasks).performClick();
        TreatmentActivity detail = start(TreatmentActivity.class, nextStarted(main));
        detail.findViewById(R.id.btn_play).performClick();
        return start(TreatmentPlayActivity.class, nextStarted(detail));
    }

    @Test
    public void roundsLeavingARemainderEndWithTheLastRound() throws Exception {
        // Makes step 2 run 65 s in 3 rounds, which does not divide evenly: 65 / 3 = 21 with 2 s
        // left over.
        app().dbHelper.getWritableDatabase().execSQL("UPDATE ZSTEP SET ZDURATION = 65, ZTIMES = 3 WHERE ZTIMES = 2 AND ZDURATION = 120");
        TreatmentPlayActivity play = play2001();
        idleFor(31);
        // 21 s a round; the last round ends at 63 s and the step with it.
        idleFor(42);
        // After two 21 s rounds of step 2 the third and last round is shown.
        assertEquals("最后一遍，剩21秒", text(play, R.id.text_time));
        // 22 s more passes the end of the last round, 63 s into the step.
        idleFor(22);
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
    }

    @Test
    public void backStopsTheRunningTimer() throws Exception {
        TreatmentPlayActivity play = play2001();
        // Back is pressed during step 1's countdown; 300 s of idling later the code is still
        // RESULT_CANCELED, so the countdown did not go on to set RESULT_OK.
        play.findViewById(R.id.btn_left).performClick();
        idleFor(300);
        assertTrue(play.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(play).getResultCode());
    }

    @Test
    public void fromNotificationWritesTheRecordAndOpensHome() throws Exception {
        plan();
        // The treatment id travels in the intent's data; the receiver posts a notification whose
        // content intent opens the player.
        new AlarmReceiver().onReceive(app(), new Intent(AlarmUtil.ACTION_TREATMENT, Uri.parse("treatment:2006")));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        TreatmentPlayActivity play = start(TreatmentPlayActivity.class, open);

        // 2006: 60 s, then 300 s shown in minutes.
        idleFor(61);
        // 300 s left is shown as 5 minutes, and 299 s as 4 minutes 59 seconds.
        assertEquals("剩余5分钟", text(play, R.id.text_time));
        idleFor(1);
        assertEquals("剩余4分59秒", text(play, R.id.text_time));
        idleFor(300);
        assertTrue(play.isFinishing());
        // Started from a notification, the player opens the home screen when it ends.
        assertEquals(MainActivity.class.getName(), nextStarted(play).getComponent().getClassName());
        MyRecord record = app().myRecordDao.queryForAll().get(0);
        assertEquals("2006", record.myTreatment.treatmentID);
        assertEquals(app().todayDateStr, record.dotimeStr);
        MyTreatment task = app().myTreatmentDao.queryForEq("ZTREATMENTID", "2006").get(0);
        assertEquals(1, task.doCount);
        // Finishing moves the task's beginDate to tomorrow.
        assertEquals(DateUtil.getTomorrowDate(), task.beginDate);

        // A second run the same day writes nothing more.
        play = start(TreatmentPlayActivity.class, open);
        // 400 s covers the whole 60 + 300 = 360 s run again.
        idleFor(400);
        assertTrue(play.isFinishing());
        assertEquals(1, app().myRecordDao.countOf());
        assertEquals(1, app().myTreatmentDao.queryForEq("ZTREATMENTID", "2006").get(0).doCount);
    }

    @Test
    public void sosModeShowsPageDotsAndNoTimer() throws Exception {
        plan();
        // As SosMethodListActivity opens a treatment method.
        Intent sos = new Intent(app(), TreatmentActivity.class).putExtra("sosMethod", true).putExtra("treatmentID", "2001");
        TreatmentActivity detail = start(TreatmentActivity.class, sos);
        // In SOS mode the detail screen hides its footer.
        assertEquals(View.GONE, detail.findViewById(R.id.layout_footer).getVisibility());
        detail.findViewById(R.id.btn_play).performClick();
        TreatmentPlayActivity play = start(TreatmentPlayActivity.class, nextStarted(detail));

        ViewGroup dots = play.findViewById(R.id.viewGroup);
        // One page dot for each of 2001's two steps.
        assertEquals(2, dots.getChildCount());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.text_time).getVisibility());
        // With no timer, 300 s of idling neither ends the screen nor turns the page.
        idleFor(300);
        assertFalse(play.isFinishing());
        ViewPager pager = play.findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        // Turning the page by hand updates the step title and moves the focused dot to the new
        // page.
        pager.setCurrentItem(1);
        assertEquals("第2步（共2步）", text(play, R.id.text_title));
        assertEquals(R.drawable.page_indicator_focused, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.page_indicator, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
    }
}

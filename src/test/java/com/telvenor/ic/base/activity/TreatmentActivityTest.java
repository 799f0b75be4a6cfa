/*
 * Checks the treatment detail screen, opened from a task row of the home screen that plan()
 * builds. The first test covers the step pages, offline and then served by the local server. It
 * also covers the texts the screen fills in, the finish button's record, count, upload and
 * follow-up screen, and the option, play and share buttons. The second test checks that a played
 * run finished on the same day adds nothing, and that a reopened screen shows the task as done.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.LocalStorage;
import com.telvenor.ic.base.view.GifView;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The treatment detail screen; the once-a-day finish rule. */
public class TreatmentActivityTest extends AppTestBase {

    /**
     * An image of a step of task 2001; its cached copy is later compared in size with the file the
     * server sends.
     */
    private static final String GIF = "http://img.healthapp.example/data/xuewei/shenmen_4.gif";


    /** Taps the home screen's task row and opens the detail screen with the intent it sends. */
    private static TreatmentActivity open(MainActivity main, int row) {
        // Clicking a row only records the started intent, so the detail screen is started here by
        // hand from that intent.
        ExpandableListView list = main.findViewById(R.id.mainlistview);
        list.getExpandableListAdapter().getChildView(0, row, false, null, list).performClick();
        return start(TreatmentActivity.class, nextStarted(main));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads the first stored plan row for a treatment id; it fails if the plan has none.
     */
    private MyTreatment task(String id) throws Exception {
        return app().myTreatmentDao.queryForEq("ZTREATMENTID", id).get(0);
    }

    @Test
    public void detailShowsStepsAndSectionsAndFinishes() throws Exception {
        MainActivity main = plan();
        // Offline and nothing cached: each step page is the no-network page.
        ViewPager pager = open(main, 1).findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(pager.getChildAt(0) instanceof GifView);

        startServer();
        setConnected(true);
        TreatmentActivity detail = open(main, 1);
        pager = detail.findViewById(R.id.viewPager);
        // Polls for at most 250 × 20 ms, about 5 s of real time, running main-looper tasks on each
        // turn until the second page has its image.
        for (int i = 0; i < 250 && ((ImageView) pager.getChildAt(1)).getDrawable() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(((ImageView) pager.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) pager.getChildAt(1)).getDrawable());
        // Equal lengths show the download was saved whole under the path LocalStorage gives for
        // that URL.
        assertEquals(new File("stubs/www/data/xuewei/shenmen_4.gif").length(),
                new File(LocalStorage.getFileName(GIF)).length());

        assertEquals("按揉神门穴", text(detail, R.id.text_title));
        assertEquals("12:30", text(detail, R.id.text_time));
        assertEquals("共2个步骤，左右滑动查看", text(detail, R.id.text_viewdetail));
        assertEquals("重点：\n1. 神门穴位于腕横纹小指一侧的凹陷处\n2. 按揉时保持呼吸平稳", text(detail, R.id.text_point));
        // Only the user's level-1 tags: 入睡慢 (1001); 醒后难眠 (1004) is level 2 for 2001.
        ListView tags = detail.findViewById(R.id.list_tag);
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals("入睡慢", tags.getAdapter().getItem(0));
        assertEquals("无需工具", text(detail, R.id.text_tool));
        assertEquals("指甲宜剪短，力度以酸胀为度，不要过度用力。", text(detail, R.id.text_notes));
        assertTrue(text(detail, R.id.text_theory).startsWith("神门穴是心经的原穴"));
        assertEquals("按压处有明显酸胀感。按揉后心情较平静。", text(detail, R.id.text_checkpoint));
        assertEquals("《针灸学》神门穴主治条目", text(detail, R.id.text_ref));

        detail.findViewById(R.id.btn_finish).performClick();
        Intent finish = nextStarted(detail);
        assertEquals(FinishMethodActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals("1", finish.getStringExtra("dateNum"));
        assertEquals("按揉神门穴", finish.getStringExtra("method"));
        // The checkpoint text is split after each 。, so its two sentences arrive as two entries.
        assertArrayEquals(new String[] {"按压处有明显酸胀感。", "按揉后心情较平静。"}, finish.getStringArrayExtra("content"));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        List<MyRecord> records = app().myRecordDao.queryForAll();
        assertEquals(1, records.size());
        assertEquals(app().todayDateStr, records.get(0).dotimeStr);
        assertEquals(1, records.get(0).status);
        assertEquals(1, task("2001").doCount);
        // The server lists only forms it accepted with every required field, over HTTPS, so this
        // shows the finish upload reached it.
        assertEquals("2001", server.posts("/iC/UserTreatmentRecorder").get(0).get("treatmentID"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_finish).getVisibility());

        detail.findViewById(R.id.btn_option).performClick();
        Intent alert = nextStarted(detail);
        assertEquals(AlertSettingActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("12:30", alert.getStringExtra("doTime"));
        detail.findViewById(R.id.btn_play).performClick();
        Intent play = nextStarted(detail);
        assertEquals(TreatmentPlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("2001", play.getStringExtra("treatmentID"));
        detail.findViewById(R.id.btn_share).performClick();
        // The share button starts a chooser; the shared text is in the intent it wraps.
        Intent share = nextStarted(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("我正在用TelvenorIC练习“按揉神门穴”，改善睡眠。", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void secondFinishTheSameDayAddsNoRecordOrCount() throws Exception {
        MainActivity main = plan();
        TreatmentActivity detail = open(main, 1);
        detail.findViewById(R.id.btn_finish).performClick();
        // A played run returns RESULT_OK, which finishes the treatment again the same day.
        detail.findViewById(R.id.btn_play).performClick();
        // Delivers RESULT_OK to the detail screen, as the end of a played run does.
        shadowOf(detail).receiveResult(nextStarted(detail), Activity.RESULT_OK, null);
        assertEquals(1, app().myRecordDao.countOf());
        assertEquals(1, task("2001").doCount);
        assertEquals("1", nextStarted(detail).getStringExtra("dateNum"));
        // Reopened, the screen shows it finished and hides the finish button.
        TreatmentActivity again = open(main, 1);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_finish).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btn_finish).getVisibility());
    }
}

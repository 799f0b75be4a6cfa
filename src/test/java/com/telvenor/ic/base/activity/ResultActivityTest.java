/*
 * Tests the result screen: the drawn score, the tip chosen by score band and by the test's
 * property shares, the order of the checked tags, sharing, retesting from the screen and switching
 * to a new plan. The screen's list holds the tip and score row at position 0 and one row per
 * checked tag after it, and the helpers read from those rows. showResult replaces the stored
 * trouble and test result, so each case starts from a known score, tag list and property map.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The result screen, its score bands and property tips. */
public class ResultActivityTest extends AppTestBase {

    private static ListAdapter rows(ResultActivity r) {
        return ((ListView) r.findViewById(R.id.list_selectTag)).getAdapter();
    }

    /**
     * Row 0 holds the tip; a null convertView and parent inflate a fresh row each time.
     */
    private static String tip(ResultActivity r) {
        return ((TextView) rows(r).getView(0, null, null).findViewById(R.id.text_tipTitle)).getText().toString();
    }

    /** The score as the score view draws it. */
    private static String drawnScore(ResultActivity r) {
        // The score view is drawn onto a 400x400 off-screen bitmap through a Canvas that records
        // every drawText call, so any other text it draws would also appear in the result.
        final StringBuilder drawn = new StringBuilder();
        rows(r).getView(0, null, null).findViewById(R.id.scoreview).draw(
                new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
                    @Override
                    public void drawText(String text, float x, float y, Paint paint) {
                        drawn.append(text);
                    }
                });
        return drawn.toString();
    }

    private static String tags(ResultActivity r) {
        StringBuilder s = new StringBuilder();
        // Starts at 1 to skip the tip row and joins the tag ids with spaces.
        for (int i = 1; i < rows(r).getCount(); i++) {
            s.append(((Tag) rows(r).getItem(i)).tagID).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void resultShowsScoreAndRetestThenChangeShowsNewPlan() throws Exception {
        MainActivity main = start(MainActivity.class);
        // The first home start launches the test for a result; it is submitted with two tags and
        // answered with code 1.
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        submitTest(first, 1001, 1005);
        shadowOf(main).receiveResult(first, 1, null);

        main.findViewById(R.id.btn_right).performClick();
        IntentForResult toResult = shadowOf(main).getNextStartedActivityForResult();
        ResultActivity r = start(ResultActivity.class, toResult.intent);
        // 80 lies in the band 80 to 94, whose tip is tips4, as the band table below shows.
        assertEquals("80", drawnScore(r));
        assertTrue(tip(r).endsWith(r.getString(R.string.ResultController_tips4)));
        assertEquals("1001 1005", tags(r));

        r.findViewById(R.id.btn_share).performClick();
        // The chooser's EXTRA_INTENT is an ACTION_SEND whose text includes the score.
        Intent share = nextStarted(r).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(r.getString(R.string.ResultController_shareTest, 80), share.getStringExtra(Intent.EXTRA_TEXT));

        r.findViewById(R.id.btn_retest).performClick();
        Intent retest = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(TestActivity.class.getName(), retest.getComponent().getClassName());
        // The retest starts from the last picks: untick 1001, add 1007 and 1010.
        TestActivity t = submitTest(retest, 1001, 1007, 1010);
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        shadowOf(r).receiveResult(retest, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        // 65 - 0.25*5 - 0.35*8 - 10 = 50.95
        assertEquals("51", drawnScore(r));
        assertTrue(tip(r).endsWith(r.getString(R.string.ResultController_tips1)));
        assertEquals("1005 1007 1010", tags(r));
        // The change button must be visible after this retest.
        assertEquals(View.VISIBLE, r.findViewById(R.id.btn_change).getVisibility());

        r.findViewById(R.id.btn_change).performClick();
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        // The OK from the change is passed to the home screen, which must then list the new plan's
        // tasks.
        shadowOf(main).receiveResult(toResult.intent, Activity.RESULT_OK, null);
        ExpandableListView home = (ExpandableListView) main.findViewById(R.id.mainlistview);
        ExpandableListAdapter tasks = home.getExpandableListAdapter();
        StringBuilder plan = new StringBuilder();
        // Task names from group 0 in list order, joined with spaces.
        for (int i = 0; i < tasks.getChildrenCount(0); i++) {
            View task = tasks.getChildView(0, i, false, null, home);
            plan.append(((TextView) task.findViewById(R.id.text_task)).getText()).append(' ');
        }
        // The new plan's tasks by time: 2003 is the night task (21:30).
        assertEquals(app().treatmentDao.queryForEq("ZTREATMENTID", "2001").get(0).methodName + " "
                + app().treatmentDao.queryForEq("ZTREATMENTID", "2002").get(0).methodName + " "
                + app().treatmentDao.queryForEq("ZTREATMENTID", "2003").get(0).methodName, plan.toString().trim());
    }

    private ResultActivity showResult(int score, String tags, String propertys) throws Exception {
        TelvenorApplication app = app();
        // All troubles are deleted first, so the new one is the only one the screen can read.
        app.myTroubleDao.deleteBuilder().delete();
        MyTrouble trouble = new MyTrouble();
        trouble.lastscore = score;
        trouble.lasttags = tags;
        app.myTroubleDao.create(trouble);
        MyTestResult result = new MyTestResult();
        result.propertys = propertys;
        app.myTestResultDao.create(result);
        return start(ResultActivity.class);
    }

    @Test
    public void scoreBandsPickTheirTips() throws Exception {
        // Each pair straddles a band edge (59/60, 69/70, 79/80, 94/95); bands[i] indexes the tips
        // for scores[i], so 70 and 79 both use index 2.
        int[] scores = {59, 60, 69, 70, 79, 80, 94, 95};
        int[] bands = {0, 1, 1, 2, 2, 3, 3, 4};
        int[] tips = {R.string.ResultController_tips1, R.string.ResultController_tips2,
                R.string.ResultController_tips3, R.string.ResultController_tips4, R.string.ResultController_tips5};
        int[] details = {R.string.ResultController_tipsDetail1, R.string.ResultController_tipsDetail2,
                R.string.ResultController_tipsDetail3, R.string.ResultController_tipsDetail4,
                R.string.ResultController_tipsDetail5};
        for (int i = 0; i < scores.length; i++) {
            // An empty tag list and an empty property map leave the score as the only input to the
            // tip.
            ResultActivity r = showResult(scores[i], "[]", "{}");
            assertEquals(r.getString(tips[bands[i]]), tip(r));
            assertEquals(r.getString(details[bands[i]]), ((TextView) rows(r).getView(0, null, null)
                    .findViewById(R.id.text_tipDetail)).getText().toString());
        }
    }

    @Test
    public void propertyTipJoinsColdAndHeatAndWordsByJudgePoint() throws Exception {
        // 寒 and 火 among the top three become 交; a score at Property_JudgePoint (60) gets the heavy words.
        ResultActivity r = showResult(60, "[]", "{\"寒\":0.5,\"火\":0.4,\"湿\":0.3}");
        assertEquals("测试显示您有明显的寒热交错而且伴有较重的湿气。\n\n寒热交错时冷时热，饮食起居宜平和，不要过寒过热。\n\n"
                + r.getString(R.string.ResultController_tips2), tip(r));
        // 火 fourth stays out; above the judge point the light words.
        r = showResult(61, "[]", "{\"寒\":0.9,\"湿\":0.8,\"虚\":0.7,\"火\":0.1}");
        assertEquals("测试显示您有轻微的寒象而且伴有轻微的湿气。\n\n寒象多见手脚冰凉、怕冷，睡前可用温水泡脚。\n\n"
                + r.getString(R.string.ResultController_tips2), tip(r));
    }

    @Test
    public void checkedTagsSortByTypeThenId() throws Exception {
        // Raising tag 1003's ZTYPE to 4 makes it sort after 1005 despite its lower id, while 1010
        // stays last.
        app().dbHelper.getWritableDatabase().execSQL("UPDATE ZTAG SET ZTYPE = 4 WHERE ZTAGID = 1003");
        assertEquals("1005 1003 1010", tags(showResult(90, "[1010,1003,1005]", "{}")));
    }
}

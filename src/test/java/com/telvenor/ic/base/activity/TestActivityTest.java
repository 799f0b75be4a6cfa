/*
 * Drives the symptom test screen under Robolectric and checks what it shows and what it stores.
 * The first test walks a whole run: tag groups appear by type, picks toggle the submit button, an
 * info popup opens, and a submit writes the user, trouble, plan and result rows and then opens the
 * result screen. The other tests call the activity's calculateScore, getProperties and
 * matchTreatments directly. They use the score helper, which taps tags, reads the score and untaps
 * them, and the ranking helper, which formats the treatment order.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The symptom test, and the score, property and matching rules it rests on. */
public class TestActivityTest extends AppTestBase {

    /**
     * Casts the found view to TextView, so the id must name a text view inside v; an id not found
     * there fails with a NullPointerException on getText.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void firstTestStoresPendingPlanAndOpensResult() throws Exception {
        setConnected(false);
        TelvenorApplication app = app();
        MainActivity main = start(MainActivity.class);
        // Starts the test screen from the intent MainActivity launched for a result, so it carries
        // the home screen's extras and the result code checked at the end has a caller.
        TestActivity a = start(TestActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        ExpandableListAdapter groups = list(a).getExpandableListAdapter();

        // Types 1-3 are shown, each under its title and in orderId order; type 4 waits for a type-3 tag.
        assertEquals(3, groups.getGroupCount());
        int[] titles = {R.string.TestController_DescForTagType1, R.string.TestController_DescForTagType2,
                R.string.TestController_DescForTagType3};
        for (int g = 0; g < 3; g++) {
            assertEquals(a.getString(titles[g]), text(groups.getGroupView(g, true, null, list(a)), R.id.text_section));
            for (int c = 0; c < 3; c++) {
                // The tag IDs run three to a group in order: group 0 holds 1001 to 1003, group 1
                // holds 1004 to 1006 and group 2 holds 1007 to 1009. For example, g = 2 and c = 1
                // give 1001 + 6 + 1 = 1008.
                int id = 1001 + 3 * g + c;
                assertEquals(app.tagDao.queryForEq("ZTAGID", id).get(0).tag, text(row(a, id), R.id.text_trouble));
            }
        }
        assertFalse(submit(a).isEnabled());
        tap(a, 1001);
        assertTrue(((CheckBox) row(a, 1001).findViewById(R.id.checkbox)).isChecked());
        assertTrue(submit(a).isEnabled());
        tap(a, 1001);
        assertFalse(((CheckBox) row(a, 1001).findViewById(R.id.checkbox)).isChecked());
        assertFalse(submit(a).isEnabled());
        // 1007 is a type-3 tag, and picking it alone is enough to add the fourth group.
        tap(a, 1007);
        assertEquals(4, groups.getGroupCount());
        assertEquals(a.getString(R.string.TestController_DescForTagType4),
                text(groups.getGroupView(3, true, null, list(a)), R.id.text_section));
        // 1010 comes after the nine tags of groups 0 to 2, so it sits in the fourth group; it is
        // picked first, then 1007 is taken back.
        tap(a, 1010, 1007);
        // Hiding the fourth group drops its picks too, so nothing is left to submit.
        assertEquals(3, groups.getGroupCount());
        assertFalse(submit(a).isEnabled());

        row(a, 1003).findViewById(R.id.img_info).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(app.tagDao.queryForEq("ZTAGID", 1003).get(0).explain,
                text(popup.getContentView(), R.id.text_explain));

        // One tag from each of the four types; 1010 can only be tapped after 1007 has brought its
        // group back.
        tap(a, 1003, 1005, 1007, 1010);
        submit(a).performClick();
        // Runs the work the submit posted to the main looper, so the rows read below have been
        // written.
        idle();

        // 65 - 0.15*2 - 0.25*5 - 0.35*8 - 10 = 50.65; everything stays pending offline.
        User user = app.userDao.queryForAll().get(0);
        assertEquals(-1, user.status);
        MyTrouble trouble = app.myTroubleDao.queryForAll().get(0);
        // The stored score is 50.65 rounded to 51, and the picks are kept as a bracketed,
        // comma-separated list of tag IDs with no spaces.
        assertEquals("101 51 [1003,1005,1007,1010] -1",
                trouble.troubleID + " " + trouble.lastscore + " " + trouble.lasttags + " " + trouble.status);
        // Ranks 2001:4, 2003:3, 2005:3, 2002:2; a score up to 75 gets 3 tasks, the night task the last time.
        Map<String, String> plan = new TreeMap<String, String>();
        // A TreeMap orders the rows by treatment id, so the string compared below does not depend
        // on the order the DAO returns them in.
        for (MyTreatment t : app.myTreatmentDao.queryForAll()) {
            plan.put(t.treatmentID, t.doTime);
        }
        // The times are compared as stored, with a single-digit hour padded by a space.
        assertEquals("{2001= 8:00, 2003=21:30, 2005=12:30}", plan.toString());
        MyTestResult result = app.myTestResultDao.queryForAll().get(0);
        assertEquals("51 [2001, 2003, 2005] -1", result.score + " " + result.treatments + " " + result.status);
        assertEquals("1 1 1", app.userDao.countOf() + " " + app.myTroubleDao.countOf() + " " + app.myTestResultDao.countOf());

        Intent next = nextStarted(a);
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("test", false));
        // Result code 1 goes back to MainActivity, which started this screen for a result.
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());

        // A retest keeps the one user.
        submitTest(new Intent(app, TestActivity.class), 1001);
        // submitTest runs a second test on top of the first; the count shows that the existing
        // user row is reused.
        assertEquals(1, app.userDao.countOf());
    }

    @Test
    public void tagsOfOneTypeOpenAsOneGroup() throws Exception {
        // Removes every tag of type 2 and above, so only type-1 tags remain.
        app().dbHelper.getWritableDatabase().execSQL("DELETE FROM ZTAG WHERE ZTYPE > 1");
        TestActivity a = start(TestActivity.class);
        assertEquals(1, list(a).getExpandableListAdapter().getGroupCount());
        assertTrue(list(a).isGroupExpanded(0));
    }

    /**
     * Lists matchTreatments in the order it returns them, each pair as treatmentID:rank, separated
     * by spaces; an empty list gives an empty string.
     */
    private static String ranking(TestActivity a) {
        StringBuilder s = new StringBuilder();
        for (Pair<Integer, Treatment> p : a.matchTreatments()) {
            s.append(p.second.treatmentID).append(':').append(p.first).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Taps the given tags, reads calculateScore, then taps them again in reverse order so the
     * screen ends with no picks. The reverse order undoes a type-4 pick while the type-3 pick that
     * shows its group is still in place.
     */
    private static int score(TestActivity a, int... tagIDs) {
        tap(a, tagIDs);
        int score = a.calculateScore();
        for (int i = tagIDs.length - 1; i >= 0; i--) {
            tap(a, tagIDs[i]);
        }
        return score;
    }

    @Test
    public void scoreWeighsTypesAndFloorsOnlyTheConfiguredType() throws Exception {
        // A heavier type-3 tag, so that a type-3 score can fall below MinScore (40).
        app().dbHelper.getWritableDatabase().execSQL("UPDATE ZTAG SET ZSCORE = -50 WHERE ZTAGID = 1009");
        TestActivity a = start(TestActivity.class);

        // With nothing picked the score is 95. Scores are rounded to the nearest whole number:
        // 79.55 gives 80, 23.75 gives 24 and 52.25 gives 52.
        assertEquals(95, score(a));
        assertEquals(89, score(a, 1001, 1002));
        // 85 - 0.15*3 - 5
        assertEquals(80, score(a, 1001, 1005));
        // 75 - 0.25*5 - 50: no floor, MinScoreOfType is 4
        assertEquals(24, score(a, 1005, 1009));
        // 65 - 0.15*3 - 0.25*6 - 0.35*8 - 8
        assertEquals(52, score(a, 1001, 1004, 1007, 1011));
        // 65 - 0.35*8 - 30 = 32.2, floored to MinScore
        assertEquals(40, score(a, 1007, 1010, 1011, 1012));
    }

    @Test
    public void propertiesSplitPlainEntriesAndUseWeights() {
        TestActivity a = start(TestActivity.class);
        tap(a, 1001, 1003);
        // 火 totals 1001 + 0.5 (1003) + 1006 + 1010 = 3.5; 1001 "火,郁" gives each half, 1003 "火:0.5" its weight.
        Map<String, Double> p = a.getProperties();
        assertEquals(2, p.size());
        // 火 gets 0.5 from 1001 and 0.5 from 1003, 1.0 in all, and 郁 gets 0.5 from 1001; each is
        // divided by the 3.5 total.
        assertEquals(1.0 / 3.5, p.get("火"), 1e-9);
        assertEquals(0.5 / 3.5, p.get("郁"), 1e-9);
    }

    @Test
    public void treatmentsRankByLevelsLessTimesSelected() throws Exception {
        TestActivity a = start(TestActivity.class);
        // Nothing selected: all the trouble's tags count; ties go by name, descending.
        assertEquals("2001:12 2002:12 2003:9 2004:6 2005:6 2006:6", ranking(a));
        tap(a, 1001);
        // With 1001 picked only three treatments are listed; 2004 comes before 2001 on the
        // descending-name rule for the tie at 1.
        assertEquals("2003:2 2004:1 2001:1", ranking(a));
        // The update lands after the screen has started, so the next ranking shows that
        // matchTreatments reads the selected counts afresh.
        app().dbHelper.getWritableDatabase().execSQL("UPDATE ZTREATMENT SET ZSELECTEDCOUNT = 2 WHERE ZTREATMENTID = '2003'");
        // 2003 falls from 2 to 2 - 2 = 0 and moves last, but a rank of 0 is still listed.
        assertEquals("2004:1 2001:1 2003:0", ranking(a));
    }
}

/*
 * Robolectric test that opens the plan's tips screen from the home screen after the first test,
 * then finishes a task on its detail screen and checks the finish screen and its two buttons. Each
 * screen is started from the intent that the previous one launched, read with nextStarted. Results
 * only travel back through explicit receiveResult calls, so the test decides which code the detail
 * screen sees.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;

import org.junit.Test;

/** The plan's treatments after the first test, and the screen after a finished treatment. */
public class FinishScreensTest extends AppTestBase {

    /**
     * Reads the text of a TextView found by id inside a row or window; the cast fails if the id
     * names another kind of view.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tipsListThePlanAndFinishScreenSharesOnRequest() throws Exception {
        MainActivity main = plan();

        FinishTipsActivity tips = start(FinishTipsActivity.class, nextStarted(main));
        ListView plan = tips.findViewById(R.id.list_method);
        // Expected plan rows in list order, each a time label followed by the method name.
        String[][] rows = {{"8:00", "午间静坐"}, {"12:30", "按揉神门穴"}, {"17:30", "按揉三阴交"}};
        assertEquals(rows.length, plan.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            // Passing a null convertView inflates a fresh row for each position, so rows are
            // checked independently.
            View row = plan.getAdapter().getView(i, null, plan);
            assertEquals(rows[i][0], text(row, R.id.text_time));
            assertEquals(rows[i][1], text(row, R.id.text_name));
        }
        tips.findViewById(R.id.btn_confirm).performClick();
        assertTrue(tips.isFinishing());

        ExpandableListView tasks = main.findViewById(R.id.mainlistview);
        // Child 1 of group 0 is the second task row on the home list; clicking it starts that
        // task's detail screen.
        tasks.getExpandableListAdapter().getChildView(0, 1, false, null, tasks).performClick();
        TreatmentActivity detail = start(TreatmentActivity.class, nextStarted(main));
        detail.findViewById(R.id.btn_finish).performClick();
        // The intent is kept because both finish screens are started from it and both
        // receiveResult calls answer it.
        Intent done = nextStarted(detail);
        FinishMethodActivity finish = start(FinishMethodActivity.class, done);
        assertEquals("1", text(finish.getWindow().getDecorView(), R.id.number));
        assertEquals("今天的练习完成了！做完后检查一下：\n按压处有明显酸胀感。\n按揉后心情较平静。",
                text(finish.getWindow().getDecorView(), R.id.text_content));

        // Close returns nothing to share; share returns RESULT_OK and the detail screen opens the share sheet.
        shadowOf(detail).clearNextStartedActivities();
        finish.findViewById(R.id.btn_close).performClick();
        // The close button's result code is handed back unchanged; with it the detail screen must
        // start nothing, which the null check below proves.
        shadowOf(detail).receiveResult(done, shadowOf(finish).getResultCode(), null);
        assertNull(nextStarted(detail));
        // A second finish screen is started from the same intent so the share button is tested on
        // its own.
        finish = start(FinishMethodActivity.class, done);
        finish.findViewById(R.id.btn_share).performClick();
        assertTrue(finish.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
        shadowOf(detail).receiveResult(done, Activity.RESULT_OK, null);
        // The chooser wraps the real send intent in EXTRA_INTENT, and its text names the finished
        // method.
        Intent chooser = nextStarted(detail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("我正在用TelvenorIC练习“按揉神门穴”，改善睡眠。",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}

package com.telvenor.ic.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListView;

import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TreatmentActivity;
import com.telvenor.ic.base.common.DataSyncer;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.TelvenorUtil;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

/** Pending user, trouble, test result and record go to the server and are marked when it accepts them. */
public class SyncTest extends AppTestBase {

    /**
     * The first test MainActivity opens, with the first tag of groups 1-3 checked (plan 2006, 2001, 2002),
     * then 2001 finished on its detail screen: each is posted at once, and fails while the stand-in is down.
     */
    private static void planAndFinish() {
        MainActivity main = mainWithPlan(1001, 1004, 1007);
        ExpandableListView tasks = main.findViewById(R.id.mainlistview);
        // Row 1 of group 0 is 2001, the second task in plan order 2006, 2001, 2002.
        tasks.getExpandableListAdapter().getChildView(0, 1, false, null, tasks).performClick();
        start(TreatmentActivity.class, nextStarted(main)).findViewById(R.id.btn_finish).performClick();
    }

    /** ZSTATUS of the user, trouble, test result and record. */
    private int[] statuses() throws Exception {
        TelvenorApplication app = app();
        // Read in the order user, trouble, test result, record. -1 means pending, 1 means
        // accepted.
        return new int[] {app.userDao.queryForAll().get(0).status, app.myTroubleDao.queryForAll().get(0).status,
                app.myTestResultDao.queryForAll().get(0).status, app.myRecordDao.queryForAll().get(0).status};
    }

    @Test
    public void pendingRowsGoOutAtTheNextStartAndAreMarked() throws Exception {
        setConnected(true);
        planAndFinish();
        assertArrayEquals(new int[] {-1, -1, -1, -1}, statuses());
        // A pending record of a task that is gone (a retest clears the plan) stops nothing.
        MyTreatment gone = new MyTreatment();
        // The record's task is deleted after the record is created, leaving a pending record whose
        // task is gone.
        app().myTreatmentDao.create(gone);
        MyRecord orphan = new MyRecord();
        orphan.myTreatment = gone;
        orphan.doTime = new Date();
        app().myRecordDao.create(orphan);
        app().myTreatmentDao.delete(gone);

        startServer();
        start(MainActivity.class);
        String udid = TelvenorUtil.getIMEI(app());
        assertEquals(udid, server.posts("/iC/User").get(0).get("UDID"));
        assertEquals("101", server.posts("/iC/User/" + udid + "/TroubleInfo").get(0).get("troubleID"));
        Map<String, String> test = server.posts("/iC/UserTestInfo").get(0);
        // The test result is posted with its pending status of -1. The row is marked 1 only after
        // the server accepts it.
        assertEquals("65", test.get("score"));
        assertEquals("\"[1001,1004,1007]\"", test.get("tagIDs"));
        assertEquals("2006,2001,2002", test.get("treatments"));
        assertEquals("-1", test.get("status"));
        assertEquals("2001", server.posts("/iC/UserTreatmentRecorder").get(0).get("treatmentID"));
        assertArrayEquals(new int[] {1, 1, 1, 1}, statuses());
    }

    @Test
    public void unreachableOrRefusedKeepsRowsPending() throws Exception {
        setConnected(true);
        planAndFinish();
        // Unreachable: connected, but the stand-in is down.
        new DataSyncer(app()).dataSync();
        // The sync runs directly, without a home screen.
        assertArrayEquals(new int[] {-1, -1, -1, -1}, statuses());

        // Refused: the stand-in answers status "0" to the trouble and test result without a trouble id.
        MyTrouble trouble = app().myTroubleDao.queryForAll().get(0);
        trouble.troubleID = "";
        app().myTroubleDao.update(trouble);
        startServer();
        new DataSyncer(app()).dataSync();
        // The user and the record are accepted. The trouble and the test result stay pending.
        assertArrayEquals(new int[] {1, -1, -1, 1}, statuses());
        assertEquals(0, server.posts("/iC/UserTestInfo").size());
    }
}

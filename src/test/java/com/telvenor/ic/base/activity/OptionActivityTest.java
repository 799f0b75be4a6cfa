/*
 * Tests the options screen: the alert switch that turns every task reminder off or on, the about,
 * refer and feedback pages chosen by connectivity, the signed feedback link and the account
 * button. The options helper opens the screen the way the home screen does, hands its result back
 * to MainActivity and lets queued work run. Reminder changes made in response are then visible to
 * the reminders helper, which merges the stored stop flags and the scheduled task alarms into one
 * sorted set.
 */
package com.telvenor.ic.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;

import com.telvenor.ic.base.AppTestBase;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SettingPreference;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.AlarmUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The options screen - the alert switch and the reminders, its pages and the account centre. */
public class OptionActivityTest extends AppTestBase {

    /** Opens the options from the home screen, taps the switch if asked, goes back; the result code. */
    private static int options(MainActivity main, boolean flip) {
        main.findViewById(R.id.option_about).performClick();
        // The intent is kept so the options result can be delivered back as the answer to this
        // request.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        OptionActivity option = start(OptionActivity.class, intent);
        if (flip) {
            option.findViewById(R.id.check_alert).performClick();
        }
        option.findViewById(R.id.btn_back).performClick();
        // The result code and intent are passed on unchanged; the test expects RESULT_CANCELED
        // without a tap and RESULT_OK after one.
        shadowOf(main).receiveResult(intent, shadowOf(option).getResultCode(), shadowOf(option).getResultIntent());
        idle();
        return shadowOf(option).getResultCode();
    }

    /** The stored reminder flags and the scheduled task alarms. */
    private Set<String> reminders() throws Exception {
        Set<String> found = new TreeSet<String>();
        for (MyTreatment t : app().myTreatmentDao.queryForAll()) {
            // Entries look like "2003=1": the treatment id and its stop flag.
            found.add(t.treatmentID + "=" + t.stopNotification);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Only task alarms count here; their data strings look like "treatment:2003".
            if (AlarmUtil.ACTION_TREATMENT.equals(intent.getAction())) {
                found.add(intent.getDataString());
            }
        }
        return found;
    }

    /**
     * A TreeSet makes comparisons ignore the order in which entries were found.
     */
    private static Set<String> set(String... items) {
        return new TreeSet<String>(Arrays.asList(items));
    }

    @Test
    public void alertSwitchTurnsEveryTaskReminderOffAndOn() throws Exception {
        MainActivity main = mainWithPlan(1001, 1005);
        SettingPreference pref = SettingPreference.getInstance(app());
        // The plan for these tags holds 2003 and 2004; "=0"/"=1" is each task's stored stop flag.
        assertEquals(Activity.RESULT_CANCELED, options(main, false));
        assertEquals(Activity.RESULT_OK, options(main, true));
        assertFalse(pref.getAlertCheck());
        // Switched off: each task's flag is 1 and no task alarm remains.
        assertEquals(set("2003=1", "2004=1"), reminders());
        assertEquals(Activity.RESULT_OK, options(main, true));
        assertTrue(pref.getAlertCheck());
        // Switched on: the flags return to 0 and each task has one alarm again.
        assertEquals(set("2003=0", "2004=0", "treatment:2003", "treatment:2004"), reminders());
        // A third tap turns reminders off again, so the switch keeps toggling both ways.
        options(main, true);
        assertEquals(set("2003=1", "2004=1"), reminders());
    }

    @Test
    public void pagesOpenOnlineOrTheDisconnectedPageAndFeedbackIsSigned() throws Exception {
        setConnected(false);
        OptionActivity option = start(OptionActivity.class);
        // While offline, each of the three pages opens the bundled disconnect page instead.
        for (int id : new int[] {R.id.text_about, R.id.text_refer, R.id.text_feedback}) {
            option.findViewById(id).performClick();
            assertEquals("file:///android_asset/disconnect.html", nextStarted(option).getStringExtra("url"));
        }
        setConnected(true);
        option.findViewById(R.id.text_about).performClick();
        Intent about = nextStarted(option);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("TelvenorIC", about.getStringExtra("title"));
        assertEquals("http://api.example/iC/pages/about.html", about.getStringExtra("url"));
        option.findViewById(R.id.text_refer).performClick();
        assertEquals("http://api.example/iC/pages/refer.html", nextStarted(option).getStringExtra("url"));

        option.findViewById(R.id.text_feedback).performClick();
        String url = nextStarted(option).getStringExtra("url");
        assertTrue(url, url.startsWith("http://api.example/iC/pages/feedback.html?uuid="));
        String uuid = Uri.parse(url).getQueryParameter("uuid");
        // The uuid must be 32 characters long with no dashes.
        assertTrue(uuid.length() == 32 && !uuid.contains("-"));
        // The sign must be the MD5 of the uuid followed by "101", as 32 lowercase hex digits;
        // %032x restores the leading zeros that BigInteger drops.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((uuid + "101").getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), Uri.parse(url).getQueryParameter("sign"));

        // The account button only shows a toast.
        option.findViewById(R.id.btn_account).performClick();
        assertEquals("账户中心暂不可用", ShadowToast.getTextOfLatestToast());
    }
}

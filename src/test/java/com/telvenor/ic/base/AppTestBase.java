package com.telvenor.ic.base;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import com.google.common.util.concurrent.MoreExecutors;
import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TestActivity;
import com.telvenor.ic.base.data.DataBaseHelper;

import apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test in Robolectric with the application the manifest names. AsyncDataLoader work runs
 * inline (its onFinish still waits for the main looper), external storage is mounted, and the app's own singletons are cleared
 * after each test, since every test gets a new application and data folder.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;

    @Before
    public void runTasksInlineWithStorage() {
        // With a direct executor, background work runs on the calling thread. Results posted to
        // the main looper still need idle().
        ShadowPausedAsyncTask.overrideExecutor(MoreExecutors.directExecutor());
        // The image cache lives on external storage, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void clearAppSingletons() {
        if (server != null) {
            server.stop();
        }
        // The helper is closed before its field is cleared, so the next test's application opens a
        // new helper over its own data folder instead of reusing one over the old file. These
        // fields are found by name, so renaming them in the app breaks this only at run time.
        DataBaseHelper helper = ReflectionHelpers.getStaticField(DataBaseHelper.class, "helper");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "helper", null);
        ReflectionHelpers.setStaticField(SettingPreference.class, "mSettingPreference", null);
    }

    protected TelvenorApplication app() {
        return (TelvenorApplication) RuntimeEnvironment.getApplication();
    }

    /** Brings the API stand-in up on ports 80 and 443, where the hosts file sends the app's hosts. */
    protected ApiServer startServer() throws Exception {
        server = ApiServer.start(80, 443);
        return server;
    }

    /**
     * Sets the host's network state (Robolectric's default is connected). It is kept in the
     * shadow's static state, so it can be set before a lazily created application starts.
     */
    protected static void setConnected(boolean connected) {
        // The network is always reported as available, while connected follows the flag. Its type
        // is Wi-Fi with subtype 0.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        ReflectionHelpers.setStaticField(ShadowConnectivityManager.class, "activeNetworkInfo", info);
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Idles after setup, so posted work and loader callbacks have finished before the test
        // looks at the activity.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return controller.get();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected static ExpandableListView list(TestActivity a) {
        return (ExpandableListView) a.findViewById(R.id.testlistview);
    }

    /** The row of a tag: groups are types 1-4 and rows go by orderId, so tag 1001 + 3g + c is row c of group g. */
    protected static View row(TestActivity a, int tagID) {
        // Worked example: tag 1008 gives (1008 - 1001) / 3 = 2 and 7 % 3 = 1, so row 1 of group 2.
        // With a null convertView, a new row view is built rather than the one on screen.
        return list(a).getExpandableListAdapter().getChildView((tagID - 1001) / 3, (tagID - 1001) % 3, false, null,
                list(a));
    }

    /** Taps the rows of the given tags (1001-1012). */
    protected static void tap(TestActivity a, int... tagIDs) {
        for (int id : tagIDs) {
            // The click goes through the list's flat position, so the list's own click handling
            // runs as it would for a tap on the screen.
            long packed = ExpandableListView.getPackedPositionForChild((id - 1001) / 3, (id - 1001) % 3);
            list(a).performItemClick(row(a, id), list(a).getFlatListPosition(packed), 0);
        }
    }

    /** The submit button, in the list's footer. */
    protected static View submit(TestActivity a) {
        ListAdapter rows = list(a).getAdapter();
        // The footer is the last item of the list's flat adapter, after all groups and rows.
        return rows.getView(rows.getCount() - 1, null, list(a)).findViewById(R.id.btn_submit);
    }

    /** Submits the symptom test opened with the intent, after tapping the given tags. */
    protected static TestActivity submitTest(Intent intent, int... tagIDs) {
        TestActivity test = start(TestActivity.class, intent);
        tap(test, tagIDs);
        // Idles after the click, so the result the submit sets is in place before it is read.
        submit(test).performClick();
        idle();
        return test;
    }

    /** Opens the home screen and makes the plan through the first test it opens. */
    protected static MainActivity mainWithPlan(int... tagIDs) {
        MainActivity main = start(MainActivity.class);
        // The home screen starts the first test for a result. Robolectric does not return that
        // result on its own, so it is handed back below with receiveResult.
        Intent first = shadowOf(main).getNextStartedActivityForResult().intent;
        TestActivity test = submitTest(first, tagIDs);
        shadowOf(main).receiveResult(first, shadowOf(test).getResultCode(), shadowOf(test).getResultIntent());
        idle();
        return main;
    }

    /** An offline plan from the first tag of groups 1-3: 2006 at 8:00, 2001 at 12:30, 2002 at 17:30. */
    protected static MainActivity plan() {
        // Offline, the catalog comes from the assets and nothing is posted.
        setConnected(false);
        return mainWithPlan(1001, 1004, 1007);
    }

    /** The activity an activity started last, or null. */
    protected static Intent nextStarted(Activity activity) {
        // The intent is taken off the shadow's record, so a second call does not return it again.
        return shadowOf(activity).getNextStartedActivity();
    }
}

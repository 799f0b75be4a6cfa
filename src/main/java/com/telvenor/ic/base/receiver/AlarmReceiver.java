/*
 * Receives the alarm broadcasts that AlarmUtil schedules and turns them into status-bar
 * notifications. For a treatment alarm, the treatment id is read from the intent data, and the
 * user's record and the catalog entry are looked up. notifyUser then posts a message built from
 * the summed step durations and the method name, and tapping it opens TreatmentPlayActivity. For a
 * warning alarm, the code in the data picks one of three strings, and warningUser posts it with a
 * tap that opens MainActivity. Both paths post under the same notification id, so a new
 * notification replaces whatever this receiver showed before.
 */
package com.telvenor.ic.base.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.activity.MainActivity;
import com.telvenor.ic.base.activity.TreatmentPlayActivity;
import com.telvenor.ic.base.common.TreatmentUtil;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 定时器广播
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = LogUtil.makeLogTag(AlarmReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The DAOs used below come from the application singleton, so it must be set up before any
        // alarm fires.
        TelvenorApplication application = TelvenorApplication.getInstance();
        LogUtil.i(TAG, intent.getAction());

        // 疾病提醒方案定时器广播
        if (intent.getAction().equals(AlarmUtil.ACTION_TREATMENT)) {
            // For data such as treatment:42, the scheme-specific part is 42, which is the id
            // AlarmUtil put in the URI.
            String treatmentId = intent.getData().getSchemeSpecificPart();
            if (!TextUtils.isEmpty(treatmentId)) {
                QueryBuilder<MyTreatment, Integer> qbMyTreatment = application.myTreatmentDao.queryBuilder();
                QueryBuilder<Treatment, Integer> qbTreatment = application.treatmentDao.queryBuilder();
                try {
                    qbMyTreatment.where().eq("ZTREATMENTID", treatmentId);
                    MyTreatment myTreatment = qbMyTreatment.queryForFirst();
                    // in() with a single value matches the same rows as eq().
                    qbTreatment.where().in("ZTREATMENTID", treatmentId);
                    Treatment treatment = qbTreatment.queryForFirst();
                    // A notification is shown only when the user still has this treatment, the catalog
                    // holds it, its reminders are on and it is not finished for today.
                    if (myTreatment != null && treatment != null && myTreatment.stopNotification == 0
                            && !TreatmentUtil.isFinished(myTreatment,
                                    new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()))) {
                        // Step durations are summed and then divided by 60 with integer division,
                        // so steps of 300 and 240 give 540, which is shown as 9.
                        int duration = 0;
                        for (Step s : treatment.steps) {
                            duration = duration + s.duration;
                        }
                        String content = String.format(context.getString(R.string.notificaition),
                                duration / 60, treatment.methodName);
                        notifyUser(context, content, treatmentId);
                    }
                } catch (SQLException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
            // 本地日常提醒通知
        } else if (intent.getAction().equals(AlarmUtil.ACTION_WARNING)) {
            LogUtil.i(TAG, "alert waring");
            // The codes 3, 6 and 7 come from the warning URIs that setWarningNotification
            // registers; any other code leaves content empty and nothing is shown.
            String warning = intent.getData().getSchemeSpecificPart();
            String content = "";
            if (warning.equals("3")) {
                content = context.getString(R.string.warning3);
            }
            if (warning.equals("6")) {
                content = context.getString(R.string.warning6);
            }
            if (warning.equals("7")) {
                content = context.getString(R.string.warning7);
            }
            if (!TextUtils.isEmpty(content)) {
                warningUser(context, content);
            }
        }

    }

    private void notifyUser(Context context, String content, String treatmentId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.ic_launcher, context.getResources().getText(R.string.app_name),
                0);
        // The sound is a raw resource addressed by its numeric id inside an android.resource URI.
        n.sound = Uri.parse("android.resource://com.telvenor.ic/" + R.raw.dingding);
        n.flags = Notification.FLAG_AUTO_CANCEL;
        Intent i = new Intent(context, TreatmentPlayActivity.class);
        // The tapped notification hands TreatmentPlayActivity the treatment id and a true
        // notification extra.
        i.putExtra("treatmentID", treatmentId);
        i.putExtra("notification", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with this request
        // code, so the tap always carries the latest treatment id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(context, context.getResources().getText(R.string.app_name), content, contentIntent);
        // Using R.string.app_name as the id means each call replaces the previous notification,
        // including one posted by warningUser.
        nm.notify(R.string.app_name, n);

    }

    private void warningUser(Context context, String warning) {
        LogUtil.i(TAG, warning);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.ic_launcher, context.getResources().getText(R.string.app_name),
                0);
        // Unlike notifyUser, this sound URI is built from the running package name.
        n.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.dingding);
        n.flags = Notification.FLAG_AUTO_CANCEL;
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, R.string.app_name, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        n.setLatestEventInfo(context, context.getResources().getText(R.string.app_name), warning, contentIntent);
        nm.notify(R.string.app_name, n);

    }

}

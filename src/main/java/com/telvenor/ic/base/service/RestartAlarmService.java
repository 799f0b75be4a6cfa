/*
 * Keeps the treatment alarms registered. Each start re-registers the alarm of every stored
 * treatment, the sticky return asks the system to recreate the service after it is killed, and
 * onDestroy posts a restart four seconds later.
 */
package com.telvenor.ic.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.util.LogUtil;

public class RestartAlarmService extends Service {
    private static final String TAG = LogUtil.makeLogTag(RestartAlarmService.class);
    private Context context;
    private Handler handler = new Handler();
    
    /**
     * Runs on the main looper after onDestroy and starts this service again, which re-registers
     * the alarms through onStartCommand.
     */
    private Runnable runService = new Runnable() {
        public void run() {
            LogUtil.v(TAG, "restart run");
            System.gc();
            startService(new Intent(RestartAlarmService.this.context, RestartAlarmService.class));
        }
    };

    @Override
    public void onCreate() {
        this.context = this;
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AlarmUtil.setAllAlarm(this);

        return START_STICKY;
    }

    public void onDestroy() {
        handler.postDelayed(runService, 4000);
        super.onDestroy();
    }
}

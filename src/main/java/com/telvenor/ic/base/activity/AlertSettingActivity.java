/*
 * Shows a treatment's reminder time and an on/off box, both read from the launching intent, and
 * lets the user pick a new time through SetTimeDialogView. currentAlarmTime holds the time parsed
 * at start, newAlarmTime the time taken from the dialog on confirm, and stopNotification the
 * starting reminder state, where 0 means on and 1 means off. Confirming may schedule an alarm
 * through AlarmUtil.setAlarm or cancel one through cancelNotify, and puts only the changed values
 * into the result intent before finishing with RESULT_OK.
 */
package com.telvenor.ic.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.model.AlarmTime;
import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.view.SetTimeDialogView;
import com.umeng.analytics.MobclickAgent;

public class AlertSettingActivity extends BaseActivity implements OnClickListener{
	private TextView showTimeTextView=null;
	private CheckBox alertCheckBox=null;
	private AlarmTime currentAlarmTime=null;
	private AlarmTime newAlarmTime=null;
	private SetTimeDialogView setTimeDialogView;
	/**
	 * A value of 0 starts the box checked and any other value starts it unchecked, but the confirm
	 * branch acts only on exactly 0 or 1.
	 */
	private int stopNotification=0;
	private String treatmentId=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_alertsetting);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 全屏显示
		TextView tvTitle = (TextView) findViewById(R.id.text_title);
		tvTitle.setText(R.string.alertsetting);
		String dotime=getIntent().getStringExtra("doTime");
		stopNotification=getIntent().getIntExtra("stopnotification",0);
		treatmentId=getIntent().getStringExtra("treatmentID");
		alertCheckBox=(CheckBox) findViewById(R.id.check_alert);
		if(stopNotification==0){
			alertCheckBox.setChecked(true);
		}else {
			alertCheckBox.setChecked(false);
		}
		showTimeTextView=(TextView) findViewById(R.id.text_time_alert);
		showTimeTextView.setText(dotime);
		// The time is parsed from the same string shown in the label; it seeds the dialog and is
		// the baseline for detecting a changed time.
		currentAlarmTime=AlarmUtil.getDoTime(dotime);
		setTimeDialogView=new SetTimeDialogView(context,showTimeTextView);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.btn_changetime){//显示时间选择对话框
			// newAlarmTime is assigned only in the confirm branch, so the dialog otherwise opens
			// at the starting time.
			if(newAlarmTime==null){
				setTimeDialogView.showSetTimeDialog(currentAlarmTime);
			}else{
				setTimeDialogView.showSetTimeDialog(newAlarmTime);
			}
		}else if(id==R.id.btn_left){//返回
			finish();
		}else if(id==R.id.btn_right){//确认设置
			Intent intent=new Intent();
			// A null pick means the user chose nothing; doTime is added only when the pick differs
			// from the current time.
			newAlarmTime=setTimeDialogView.getAlarmTime();
			if(newAlarmTime!=null&&!newAlarmTime.equals(currentAlarmTime)){
				currentAlarmTime=newAlarmTime;
				intent.putExtra("doTime", AlarmUtil.formatTime(currentAlarmTime));
			}
			if(alertCheckBox.isChecked()){
				// Only a switch from off to on schedules an alarm. For example, with
				// stopNotification 1, the box checked and no pick, the original time is reused,
				// the alarm is set, and doTime plus stopnotification 0 are returned.
				if(stopNotification==1){
					if(newAlarmTime==null){
						newAlarmTime=currentAlarmTime;
						intent.putExtra("doTime", AlarmUtil.formatTime(currentAlarmTime));
					}
					AlarmUtil.setAlarm(this,newAlarmTime,treatmentId);
					intent.putExtra("stopnotification",0);
				}
			}else{//选中不提醒，取消闹钟
				// Only turning off an active reminder cancels it; an unchecked box with
				// stopNotification 1 adds nothing.
				if(stopNotification==0){
					AlarmUtil.cancelNotify(this,treatmentId);
					intent.putExtra("stopnotification",1);
				}
			}
			// RESULT_OK is returned even when the intent carries no extras, so the caller must
			// check which extras are present.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

}

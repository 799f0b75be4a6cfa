/*
 * Settings screen whose checkbox mirrors the alert flag in SettingPreference, and whose text items
 * open WebViewActivity with an about, recommendation or feedback URL, or
 * Constants.URL_DISCONNECTED when offline. The account button opens the Umeng social user center.
 * Leaving through btn_back or the hardware back key saves the checkbox and sets RESULT_OK only
 * when it differs from the value loaded in onCreate.
 */
package com.telvenor.ic.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SettingPreference;
import com.telvenor.ic.base.common.Constants;
import com.telvenor.ic.base.util.DeviceUuidFactory;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.util.MD5Util;
import com.telvenor.ic.base.util.ManifestUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;

import java.net.URLEncoder;

public class OptionActivity extends BaseActivity implements OnClickListener{	

	private final static String TAG= LogUtil.makeLogTag(OptionActivity.class);
	/**
	 * Alert flag as loaded at creation; compared on exit to decide whether to report a change.
	 */
	boolean isChecked;
	SettingPreference setting; 
	CheckBox checkAlert;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_option);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 全屏显示
		setting=SettingPreference.getInstance(context);
		checkAlert=(CheckBox) findViewById(R.id.check_alert);
		isChecked=setting.getAlertCheck();
		checkAlert.setChecked(isChecked);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if (id == R.id.text_about) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("title", getString(R.string.app_name));
			if (HttpUtil.isConnected(context)) {
			
				intent.putExtra("url", getString(R.string.AboutAppURL));
			
			} else {
				intent.putExtra("url", Constants.URL_DISCONNECTED);
			}
			startActivity(intent);
		} else if (id == R.id.text_refer) { // 推荐应用
			Intent i = new Intent(this, WebViewActivity.class);
			i.putExtra("title", getString(R.string.app_name));
			if (HttpUtil.isConnected(context)) {
				// When the UMENG_CHANNEL manifest value is "Android007", the recommendation page
				// is replaced by Constants.URL_APPLICATION_ERROR.
				if(ManifestUtil.getString(this, "UMENG_CHANNEL").equals("Android007")){
					i.putExtra("url", Constants.URL_APPLICATION_ERROR);
				}else{
					i.putExtra("url", getString(R.string.ReferAppURL));
				}
			} else {
				i.putExtra("url", Constants.URL_DISCONNECTED);
			}
			startActivity(i);
		} else if (id == R.id.text_feedback) {// 意见和反馈
			Intent intentfeedback = new Intent(this, WebViewActivity.class);
			intentfeedback.putExtra("title", getString(R.string.app_name));
			// Hyphens are stripped from the device UUID, so "ab-cd" becomes "abcd", and the
			// signature is the lowercase MD5 of that UUID concatenated with the TroubleID string.
			String uuid = new DeviceUuidFactory(this).getDeviceUuid().replace("-", "");
			String key = getString(R.string.TroubleID);
			String sign = MD5Util.md5(uuid + key).toLowerCase();
			// The client parameter is the device model and OS release, each URL-encoded and joined
			// by a comma; the single-argument URLEncoder.encode uses the platform default charset.
			String url = getString(R.string.FeedbackURL) + "?uuid=" + uuid + "&sign=" + sign + "&client="
					+ URLEncoder.encode(android.os.Build.MODEL) + ","
					+ URLEncoder.encode(android.os.Build.VERSION.RELEASE) + "&version="
					+ URLEncoder.encode(getVersion(this));
			// The URL is built even when offline but is used only when a connection exists.
			if (HttpUtil.isConnected(context)) {
				intentfeedback.putExtra("url", url);
			} else {
				intentfeedback.putExtra("url", Constants.URL_DISCONNECTED);
			}
			startActivity(intentfeedback);
		} else if (id == R.id.btn_account) {
			UMServiceFactory.getUMSocialService(getString(R.string.AppName), RequestType.SOCIAL).openUserCenter(context);
		} else if (id == R.id.btn_back) {
			// The preference is written on every exit, whether or not the value changed.
			setting.setAlertCheck(checkAlert.isChecked());
			if(checkAlert.isChecked()!=isChecked){
				setResult(Activity.RESULT_OK);
			}
			finish();
		}
	}

	/**
	 * Repeats the btn_back exit logic; returning true consumes the key so the default back
	 * handling does not run as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setting.setAlertCheck(checkAlert.isChecked());
			if(checkAlert.isChecked()!=isChecked){
				setResult(Activity.RESULT_OK);
			}
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Returns the installed versionName, or null after logging when the package lookup fails.
	 */
	private static String getVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		String version = null;
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (NameNotFoundException e) {
			LogUtil.e(TAG, e.getLocalizedMessage());
		}
		return version;
	}
}

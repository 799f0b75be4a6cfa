/*
 * Full-screen completion screen that shows a prefix string followed by each entry of the "content"
 * array extra, together with the "dateNum" extra. Close finishes without setting a result, while
 * share finishes with RESULT_OK.
 */
package com.telvenor.ic.base.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.umeng.analytics.MobclickAgent;

public class FinishMethodActivity  extends BaseActivity implements OnClickListener{	
	
	String methodName,dateNum;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_finishmethod);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 全屏显示
		String content="";
		// The "content" extra is iterated directly, so it must be present. Each entry is preceded
		// by a newline, so ["a","b"] becomes "\na\nb" after the prefix.
		String[] contentArray=getIntent().getStringArrayExtra("content");
		for(String s:contentArray){
			content+="\n"+s;
		}
		methodName=getIntent().getStringExtra("method");
		dateNum=getIntent().getStringExtra("dateNum");
		TextView text_content=(TextView) findViewById(R.id.text_content);
		text_content.setText(getString(R.string.share_finish_prefix)+content);
		TextView numberTextView=(TextView) findViewById(R.id.number);
		numberTextView.setText(dateNum);
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.btn_close){
			finish();
			System.gc();
		}else if(id==R.id.btn_share){
			// Only this branch sets RESULT_OK; closing leaves the default canceled result for the
			// caller.
			setResult(Activity.RESULT_OK);
			finish();
			System.gc();
		}
	}
	
	
}

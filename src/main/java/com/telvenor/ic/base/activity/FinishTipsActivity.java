/*
 * Loads every MyTreatment row through the application's DAO, sorted ascending by the ZDOTIME
 * column, and shows them in a ListView through ListTipAdapter. The confirm button only closes the
 * screen.
 */
package com.telvenor.ic.base.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.adapter.ListTipAdapter;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.List;

public class FinishTipsActivity extends BaseActivity implements OnClickListener{
	private final static String TAG= LogUtil.makeLogTag(FinishTipsActivity.class);
	private ListView listView=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.activity_finishtips);
		listView=(ListView) findViewById(R.id.list_method);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 全屏显示
		try {
			// In the ORMLite query builder, true requests ascending order, so the earliest ZDOTIME
			// value is listed first.
			List<MyTreatment> myTreatments = application.myTreatmentDao.queryBuilder().orderBy("ZDOTIME",true).query();
			// The adapter is attached only when at least one row exists; otherwise the list stays
			// without an adapter and shows nothing.
			if(myTreatments!=null&&myTreatments.size()>0){

				ListTipAdapter listtipAdapter=new ListTipAdapter(context,myTreatments);
				listView.setAdapter(listtipAdapter);
			}
		} catch (SQLException e) {
			// A query failure is only logged, so the screen stays open with an empty list.
			LogUtil.e(TAG,e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.btn_confirm){
			finish();
		}
	}
}

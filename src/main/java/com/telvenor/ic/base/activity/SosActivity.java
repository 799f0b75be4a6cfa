/*
 * Lists all SosInfo rows below a header that cannot be selected, and opens SosMethodListActivity
 * for the tapped entry, passing that SosInfo as the "sos" extra.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.adapter.SosListAdapter;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.util.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SosActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private static final String TAG=LogUtil.makeLogTag(SosActivity.class);

    private ListView sosListView=null;
    private List<SosInfo> sosInfosList=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_sos);
        initView();
        // The list starts empty. If the DAO is null or queryForAll throws, it stays empty and only
        // the header shows.
        sosInfosList=new ArrayList<SosInfo>();
        try {
            if(application.sosInfoDao!=null){
                sosInfosList=application.sosInfoDao.queryForAll();
            }
        } catch(Exception e){
            LogUtil.e(TAG, e.getMessage());
        }

        SosListAdapter sosListAdapter=new SosListAdapter(this, sosInfosList);
        View headView= getLayoutInflater().inflate(R.layout.head_sos, null);
        // The header cannot be selected but still takes list position 0, which onItemClick has to
        // allow for.
        sosListView.addHeaderView(headView,null,false);
        sosListView.setAdapter(sosListAdapter);
        sosListView.setOnItemClickListener(this);
        // Setting no divider together with zero divider height removes the lines between rows.
        sosListView.setDivider(null);

        sosListView.setDividerHeight(0);
    }

    private void initView() {
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        TextView titleTextView=(TextView)findViewById(R.id.text_title);
        titleTextView.setText(R.string.sosString);
        sosListView=(ListView)findViewById(R.id.soslist);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btn_left){
            this.finish();
            System.gc();
            System.runFinalization();
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

        // Position 0 is the header, so list position p maps to sosInfosList index p-1. For
        // example, position 3 opens entry 2.
        if(position!=0){
             SosInfo sosInfo=sosInfosList.get(position -1);
            Intent intent=new Intent(this,SosMethodListActivity.class);

            // The SosInfo is sent as a Serializable extra, and SosMethodListActivity reads it back
            // under the same key.
            intent.putExtra("sos",sosInfo);
            startActivity(intent);



        }
    }




}

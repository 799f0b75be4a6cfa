/*
 * Shows one SosInfo's name and explanation in a list header and lists its methods through
 * SosMethodListAdapter. The SosInfo arrives as the "sos" extra and must be read before initView,
 * which uses it directly. Tapping a method of type "treatment" starts TreatmentActivity with the
 * method id. A "pianfang" or "yaoshan" method looks up its row by id, renders it to HTML with
 * WriteHtml and passes that HTML as "urldata" to TemplateWebViewActivity.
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
import com.telvenor.ic.base.adapter.SosMethodListAdapter;
import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.SosInfo;
import com.telvenor.ic.base.json.SosMethod;
import com.telvenor.ic.base.json.YaoShan;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.util.WriteHtml;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;

public class SosMethodListActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private static final String TAG=LogUtil.makeLogTag(SosMethodListActivity.class);
    private ListView methodListView=null;
    SosInfo sosInfo=null;
    SosMethodListAdapter sosMethodListAdapter=null;
    private TextView methodnameTextView=null;
    private TextView methoddetailTextView=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_sos_method);
        // The extra must hold a non-null SosInfo, because initView and the adapter read its fields
        // right away.
        sosInfo=(SosInfo)this.getIntent().getSerializableExtra("sos");
        initView();


        addContentMethodAdapter();
        methodListView.setOnItemClickListener(this);
    }

    private void initView() {
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        TextView titleTextView=(TextView)findViewById(R.id.text_title);
        titleTextView.setText(R.string.sosString);

        View headView=getLayoutInflater().inflate(R.layout.sos_method_head, null);
        methodListView=(ListView)findViewById(R.id.sosmethodlist);
        methodnameTextView=(TextView)headView.findViewById(R.id.methodname);
        methoddetailTextView=(TextView)headView.findViewById(R.id.methoddetail);
        methodnameTextView.setText(sosInfo.name);
        // explain must be non-null, because it is trimmed before display.
        methoddetailTextView.setText(sosInfo.explain.trim());
        // The header cannot be selected but still takes list index 0.
        methodListView.addHeaderView(headView, null, false);
        methodListView.setDivider(null);

        methodListView.setDividerHeight(0);
    }

    @Override
    public void onClick( View v) {
        if(v.getId()==R.id.btn_left){
            this.finish();
            System.gc();
        }
    }
    private void addContentMethodAdapter() {
        sosMethodListAdapter=new SosMethodListAdapter(this, sosInfo);
        methodListView.setAdapter(sosMethodListAdapter);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index,
                            long id) {
        // Adapter items are one behind list indexes because of the header. For example, a tap at
        // index 1 is adapter item 0, and index 0 is ignored.
        int position=index-1;
        String type;
      if(index!=0){
          SosMethod sosMethod=sosMethodListAdapter.getItem(position);
          type=sosMethod.type;
          String methodId=sosMethod.ID;

          // The type is compared with exact, case-sensitive strings. Any other type does nothing
          // on tap.
          if(type.equals("treatment")){
              Intent intent=new Intent();
              // The boolean "sosMethod" extra and the method id under "treatmentID" go to
              // TreatmentActivity.
              intent.putExtra("sosMethod", true);
              intent.putExtra("treatmentID", methodId);
              intent.setClass(this, TreatmentActivity.class);
              startActivity(intent);
          }else if(type.equals("pianfang")){
              PianFang pianFang=null;
              try {
                  QueryBuilder<PianFang, Integer> qbPianFang=application.pianFangDao.queryBuilder();
                  // in() with one value matches rows whose ZPFID equals methodId, and
                  // queryForFirst returns the first match or null. After a query error, pianFang
                  // stays null and is still passed to WriteHtml.
                  qbPianFang.where().in("ZPFID", methodId);
                  pianFang=qbPianFang.queryForFirst();
              } catch (SQLException e) {
                  LogUtil.e(TAG, e.getMessage());
              }
              WriteHtml wh=new WriteHtml( this);
              String data=wh.writePianFangHtml(pianFang);


              Intent intent=new Intent();
              // The rendered HTML is sent as a string extra under "urldata", the key
              // TemplateWebViewActivity reads.
              intent.putExtra("urldata", data);
              intent.setClass(this, TemplateWebViewActivity.class);
              startActivity(intent);
          }else if(type.equals("yaoshan")){
              YaoShan yaoShan=null;
              try {
                  QueryBuilder<YaoShan, Integer> qbYaoShan=application.yaoShanDao.queryBuilder();
                  // This is the same one-value lookup as above, on ZYAOSHANID.
                  qbYaoShan.where().in("ZYAOSHANID", methodId);
                  yaoShan=qbYaoShan.queryForFirst();
              } catch (SQLException e) {
                  LogUtil.e(TAG, e.getMessage());
              }
              WriteHtml wh=new WriteHtml(this);
              String data=wh.writeYaoShanHtml(yaoShan);

              Intent intent=new Intent();
              intent.putExtra("urldata", data);
              intent.setClass(this, TemplateWebViewActivity.class);
              startActivity(intent);
          }




      }
    }



}

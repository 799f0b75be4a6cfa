/*
 * Shows the latest test score in a score gauge, with tip text and a list of the user's selected
 * tags, and lets the user retest, share or leave. onCreate builds lookup maps from four parallel
 * string arrays, reads the first MyTrouble row for the score and tag ids, and calls ShowTips.
 * onActivityResult repeats the same path with the values TestActivity returns. ShowTips joins a
 * property paragraph from the newest MyTestResult with a score-band tip, then loads the Tag rows
 * for selectTag, sorts them and sets a fresh ResultAdapter. The fields score, selectTag and
 * tagList carry state between these steps, so they must be set before ShowTips runs.
 */
package com.telvenor.ic.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.view.ScoreView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG=LogUtil.makeLogTag(ResultActivity.class);
    private static final int REQUEST_TEST=1001;
    ListView listViewSelectTag;
    View headerView;
    /**
     * Score shown in the gauge and used for the tips and share text. It stays 0 until it is read
     * from the database or returned by a retest.
     */
    int score=0;
    /**
     * Screen width in pixels, taken in onCreate and passed to ScoreView.setScore on every redraw.
     */
    int width=0;
    TextView textTipTitle;
    TextView textTipDetail;
    ScoreView scoreView;
    MyTrouble myTrouble;
    /**
     * 上次选中的tag
     */
    ArrayList<Integer> selectTag;
    /**
     * 上次第一次体验，第二次选中的tag
     */
    ArrayList<Integer> improveTag;
    /**
     * Tags shown by ResultAdapter. ShowTips only appends to it, so any reload must clear it first.
     */
    List<Tag> tagList;
    ImageView shareFriendImageView;
    /**
     * These three maps are keyed by the entries of properties_array. The zhong and qing maps give
     * the long names used below and above the judge point, and the info map gives the description
     * paragraph.
     */
    Map<String, String> property_zhongMap =new HashMap<>();
    Map<String, String> property_qingMap =new HashMap<>();
    Map<String, String> property_infoMap =new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        System.gc();
        setContentView(R.layout.activity_result);
        TextView tvTitle=(TextView)findViewById(R.id.text_title);
        tvTitle.setText(R.string.ResultController_title);
        findViewById(R.id.btn_right).setVisibility(View.GONE);
        // The boolean "test" extra switches the screen to post-test mode. Only the change button
        // and the header share icon stay visible, and back, share and retest are hidden.
        boolean isTest=getIntent().getBooleanExtra("test", false);
        headerView=getLayoutInflater().inflate(R.layout.header_result, null);
        scoreView=(ScoreView)headerView.findViewById(R.id.scoreview);
        textTipTitle=(TextView)headerView.findViewById(R.id.text_tipTitle);
        textTipDetail=(TextView)headerView.findViewById(R.id.text_tipDetail);
        shareFriendImageView=(ImageView)headerView.findViewById(R.id.shareforfriend);
        if (isTest) {

            findViewById(R.id.btn_change).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_share).setVisibility(View.GONE);
            findViewById(R.id.btn_retest).setVisibility(View.GONE);
            findViewById(R.id.btn_left).setVisibility(View.GONE);
            findViewById(R.id.back_icon).setVisibility(View.INVISIBLE);
            shareFriendImageView.setVisibility(View.VISIBLE);

        }
        listViewSelectTag=(ListView)findViewById(R.id.list_selectTag);

        // The header is added here, before ShowTips sets the adapter, because older ListView
        // versions reject headers added after an adapter is set.
        listViewSelectTag.addHeaderView(headerView);
        shareFriendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share text is formatted when the icon is tapped, so it uses the score from
                // the latest retest.
                String content=getString(R.string.ResultController_shareTest,score);
                UMSocialService mController = UMServiceFactory.getUMSocialService(content, RequestType.SOCIAL);
                mController.setShareContent(content);
                mController.openShare(context, false);
            }
        });

        // The four arrays are read as parallel lists: entry i of each belongs to property[i]. The
        // other three arrays must therefore be at least as long as properties_array.
        String[] property=context.getResources().getStringArray(R.array.properties_array);
        String[] property_zhong=context.getResources().getStringArray(R.array.properties_zhong);
        String[] property_qing=context.getResources().getStringArray(R.array.properties_qing);
        String[] property_info=context.getResources().getStringArray(R.array.properties_info);
        if(property!=null){
            int count=property.length;
            for(int i=0;i<count;i++){
                property_zhongMap.put(property[i], property_zhong[i]);
                property_qingMap.put(property[i], property_qing[i]);
                property_infoMap.put(property[i], property_info[i]);
            }
        }


        DisplayMetrics displaymetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width=displaymetrics.widthPixels;
        tagList=new ArrayList<Tag>();
        /**第一次选择症状 */
        try {
            // Only the first row is read. With no row, score stays 0 and selectTag stays null, and
            // no tips or tags are shown.
            MyTrouble myTrouble= application.myTroubleDao.queryBuilder().queryForFirst();
            if(myTrouble!=null){
                score=myTrouble.lastscore;
                // lasttags holds a JSON array of integers, so "[3,7]" becomes the list [3, 7].
                selectTag=JacksonUtil.getInstance().readValue(myTrouble.lasttags,
                        new TypeReference<ArrayList<Integer>>() {
                        });
                ShowTips();

                scoreView.setScore(score, width);
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        // Back detaches the header's drawables and drops the header reference before finishing.
        if(id==R.id.btn_left){
            if(headerView!=null){
                unbindDrawables(headerView);
                headerView=null;
            }
            finish();
            System.gc();
            System.runFinalization();
        }else if(id==R.id.btn_retest){
            // The retest result comes back through onActivityResult with REQUEST_TEST.
            startActivityForResult(new Intent(this, TestActivity.class
            ), REQUEST_TEST);
        }else if(id==R.id.btn_share){
            String content=getString(R.string.ResultController_shareTest,score);
            UMSocialService mController = UMServiceFactory.getUMSocialService(content, RequestType.SOCIAL);
            mController.setShareContent(content);
            mController.openShare(context, false);
            if(improveTag!=null){
            }
        }else if(id==R.id.btn_change){
            // Reports RESULT_OK to the caller, releases the header and finishes, the same way back
            // does.
            setResult(Activity.RESULT_OK);
            if(headerView!=null){
                unbindDrawables(headerView);
                headerView=null;
            }
            finish();
            System.gc();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful retest reloads the screen. A cancelled test leaves the current score
        // and tags as they are.
        if(requestCode==REQUEST_TEST&&resultCode==Activity.RESULT_OK){
            // The gauge is cleared before setScore draws the new value further down.
            scoreView.clearScore();
            // If the "score" extra is missing, the previous score is kept.
            score=data.getIntExtra("score", score);
            findViewById(R.id.btn_change).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_share).setVisibility(View.GONE);
            findViewById(R.id.btn_retest).setVisibility(View.GONE);
            findViewById(R.id.btn_left).setVisibility(View.GONE);
            findViewById(R.id.back_icon).setVisibility(View.INVISIBLE);
            shareFriendImageView.setVisibility(View.VISIBLE);



            // Both tag lists are replaced by the retest's extras, so the ids read from the
            // database are no longer used.
            selectTag=data.getIntegerArrayListExtra("selectTag");
            improveTag=data.getIntegerArrayListExtra("improveTag");
            // ShowTips appends to tagList, so the list is cleared here to keep the old tags from
            // appearing twice.
            tagList.clear();
            ShowTips();
            scoreView.setScore(score, width);
        }
    }
    /**
     * Sets the tip title and detail texts, then rebuilds the tag list and adapter. It requires
     * score to be set and selectTag to be non-null.
     */
    private void ShowTips() {
        String tips="";
        String tipsDetail="";
        //属性 加一段
        MyTestResult myTestResult=null;
        try {
            // Takes the result with the highest id. A query error is logged, and the tips are then
            // built without the property paragraph.
            myTestResult=application.myTestResultDao.queryBuilder().orderBy("id",false).queryForFirst();
        } catch (SQLException e) {
            LogUtil.e(TAG,e.getMessage());
        }

        if (myTestResult!=null){
        String propertys= myTestResult.propertys ;

        if(!TextUtils.isEmpty(propertys)){
            // propertys is a JSON object that maps each property name to a numeric value.
            Map<String,Double> mapProperties=JacksonUtil.getInstance().readValue(propertys,
                    new TypeReference<Map<String,Double>>() {});
            if(mapProperties!=null&&mapProperties.size()>0){
                String properTip=getPropertyTipsStr(mapProperties, score);
                if(!TextUtils.isEmpty(properTip)){
                    tips=properTip+"\n\n";
                }
            }
        }
        }


        // Exactly one of these five bands matches any int score: below 60, 60 to 69, 70 to 79, 80
        // to 94, and 95 and up. For example, 75 appends tips3 and sets tipsDetail3.
        if(score<60){
            tips=tips+getString(R.string.ResultController_tips1);
            tipsDetail=getString(R.string.ResultController_tipsDetail1);
        }
        if(score>=60&&score<70){
            tips=tips+getString(R.string.ResultController_tips2);
            tipsDetail=getString(R.string.ResultController_tipsDetail2);
        }
        if(score>=70&&score<80){
            tips=tips+getString(R.string.ResultController_tips3);
            tipsDetail=getString(R.string.ResultController_tipsDetail3);
        }
        if(score>=80&&score<95){
            tips=tips+getString(R.string.ResultController_tips4);
            tipsDetail=getString(R.string.ResultController_tipsDetail4);
        }
        if(score>=95){
            tips=tips+getString(R.string.ResultController_tips5);
            tipsDetail=getString(R.string.ResultController_tipsDetail5);
        }
        // Empty title text uses a different layout. The detail goes into text_tipDetailt, and both
        // header text views are hidden.
        if(tips==null||tips.equals("")){
            textTipTitle.setVisibility(View.GONE);
            TextView text_tipDetailt=(TextView)findViewById(R.id.text_tipDetailt);
            text_tipDetailt.setVisibility(View.VISIBLE);
            text_tipDetailt.setText(tipsDetail);
            textTipDetail.setVisibility(View.GONE);
        }else{
            textTipTitle.setText(tips);
            textTipDetail.setText(tipsDetail);
        }
        try {
            // Each id in selectTag is matched against ZTAGID, and ids with no row are skipped. A
            // database error is logged and stops the loop, but the tags found so far are kept.
            QueryBuilder<Tag, Integer> qbTag=application.tagDao.queryBuilder();
            int tagId;
            for(Integer integer:selectTag){
                tagId=integer;
                qbTag.where().eq("ZTAGID", tagId);
                Tag tag=qbTag.queryForFirst();
                if(tag!=null){
                    tagList.add(tag);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        // Sorts by type, then by tagID within the same type, both ascending. For example, (type 2,
        // id 1), (1, 9), (1, 4) become (1, 4), (1, 9), (2, 1).
        Collections.sort(tagList, new Comparator<Tag>() {
            @Override
            public int compare(Tag object1, Tag object2) {
                if(object1.type==object2.type){
                    return object1.tagID-object2.tagID;
                }else{
                    return object1.type-object2.type;
                }
            }
        });
        // A new adapter is set on each call, so the list shows the rebuilt tagList.
        listViewSelectTag.setAdapter(new ResultAdapter());
    }
    /**
     * Positions here do not count the header, because ListView shifts them itself. Item 0 is
     * therefore the first sorted tag.
     */
    private class ResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tagList.size();
        }

        @Override
        public Tag getItem(int position) {
            return tagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when ListView hands one back, and only a missing row is inflated.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_result, null);
            }
            TextView textTitle=(TextView)convertView.findViewById(R.id.text_title);
            TextView textDetail=(TextView)convertView.findViewById(R.id.text_detail);
            textTitle.setText(getItem(position).tag);
            textDetail.setText(getItem(position).explain);
            return convertView;
        }

    }
    /**
     * Picks up to two long names from the highest-valued properties and joins them into one
     * sentence. It then adds the first key's description, or returns an empty string when no name
     * matches.
     */
    private String getPropertyTipsStr(Map<String,Double> mapProperties,int hScore){
        List<Map.Entry<String, Double>> list =  new ArrayList<Map.Entry<String, Double>>(
                mapProperties.entrySet());
        final String[]  strs = getResources().getStringArray(R.array.properties_array);
        Collections.sort(list, new Comparator<Map.Entry<String,Double>>() {
            @Override
            public int compare(Map.Entry<String, Double> object1, Map.Entry<String, Double> object2) {
                // Values are sorted in descending order. For two specific AppName values, equal
                // values are ordered by their position in properties_array, and keys missing from
                // that array get index -1, so they sort first among ties.
                if(!getString(R.string.AppName).equals("iCYanjing")&&!getString(R.string.AppName).equals("iCWei")){
                    return  object2.getValue().compareTo(object1.getValue());
                }else{
                    if(object1.getValue().doubleValue()==object2.getValue().doubleValue()){
                        return getIndex(object1.getKey(),strs)-getIndex(object2.getKey(),strs);
                    }else
                        return  object2.getValue().compareTo(object1.getValue());
                }
            }
        });
        // 取分值最高的至多3个属性
        int count=mapProperties.size();
        // Only the three highest-valued properties are considered. A map with fewer entries uses
        // all of them.
        if(count>=3){
            count=3;
        }
        List<String> sortedKeys = new ArrayList<String>();
        for(Map.Entry<String, Double> entry:list.subList(0,count)){
            sortedKeys.add(entry.getKey());
        }

        //得到缩写 判断交阴

        Map<String,String> longNames;
        // Property_JudgePoint must parse as an integer, or Integer.valueOf throws. A score at or
        // below it uses the zhong names, and a higher score uses the qing names.
        int judgepoint=Integer.valueOf(getString(R.string.Property_JudgePoint));
        if(hScore<=judgepoint){
            longNames=property_zhongMap;
        }else{
            longNames=property_qingMap;
        }

        // The two keys "寒" and "火" are merged only when both are among the top three.
        boolean jiao=false;
        if(sortedKeys.contains("寒")&&sortedKeys.contains("火")){
            jiao=true;
        }
        List<String> resultKeys = new ArrayList<String>();
        List<String> resultLongNames=new ArrayList<>();

        int i=0;
        // The loop stops once two entries are counted. For example, values 寒 5, 火 4, X 3 give keys
        // [寒, 火, X]: 寒 adds "交" (i=1), 火 adds nothing, X adds its name (i=2), and the loop breaks.
        for(String property:sortedKeys){
            if((property.equals("火")||property.equals("寒"))&&jiao){
                if(!resultKeys.contains("交")){
                    resultKeys.add("交");
                    resultLongNames.add(longNames.get("交"));
                    i++;
                }
            }else{
                if(longNames.containsKey(property)){
                    resultKeys.add(property);
                    resultLongNames.add(longNames.get(property));
                }else{
                    LogUtil.e(TAG,"无法获得正确的属性:"+property);
                }
                // A key with no long name is logged but still counted, so the result can have
                // fewer than two names.
                i++;
            }
            if(i>=2){
                break;
            }
        }
        String propertyTip="";
        if(resultLongNames.size()==2){
            // With two names the sentence joins them with "而且伴有", and a single name is used alone.
            propertyTip=resultLongNames.get(0)+"而且伴有"+resultLongNames.get(1);
        }else{
            if(resultLongNames.size()==1){
                propertyTip=resultLongNames.get(0);
            }
        }
        if(!TextUtils.isEmpty(propertyTip)){
            // The prefix and the closing full stop are added only when a name was found.
            propertyTip=this.getString(R.string.Property_TargetString)+propertyTip+"。" ;
        }

        if(resultKeys.size()>0){
           // The description comes from the first result key, so a merged pair shows the info
           // entry for "交".
           String desc=property_infoMap.get(resultKeys.get(0));
            if(!TextUtils.isEmpty(desc)){
                propertyTip=propertyTip+"\n\n"+desc;
            }
        }
        return propertyTip;
    }

    /**
     * Recursively clears background drawable callbacks and empties every ViewGroup, so the
     * drawables no longer keep the view tree reachable.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are visited before removeAllViews, because after it getChildCount would be
            // 0.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    /**
     * Returns the key's position in order, or -1 when the key is absent. A list wrapper is built
     * around the array on each call.
     */
    private int getIndex(String key,String[] order){
        List<String> keyList= Arrays.asList(order);
        return  keyList.indexOf(key);
    }

}

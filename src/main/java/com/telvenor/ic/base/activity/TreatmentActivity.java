/*
 * Shows one treatment method, chosen by the "treatmentID" intent extra. onCreate loads the
 * Treatment and the user's MyTreatment from the database and fills the optional sections,
 * inflating each ViewStub only when its data exists. It also builds image URLs from the sorted
 * steps, which StepPageAdapter pages through. The "sosMethod" extra hides the footer and takes the
 * user's tags from the first MyTrouble row instead of the one linked to MyTreatment. Buttons open
 * the play, reminder-time and finish screens, whose results come back through onActivityResult; a
 * successful play runs finishTreatment, and a successful finish screen opens sharing.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.common.DataSyncer;
import com.telvenor.ic.base.common.TreatmentUtil;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Tag;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Treatment_Tag;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.util.DateUtil;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LocalStorage;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.view.FixedListView;
import com.telvenor.ic.base.view.GifView;
import com.telvenor.ic.base.view.UnderlinePageIndicator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TreatmentActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtil.makeLogTag(TreatmentActivity.class);
    /**
     * Request codes tell onActivityResult which child activity returned, so each result reaches
     * the right handler.
     */
    private static final int REQUEST_PLAY = 1001;
    private static final int REQUEST_SETTIME = 1002;
    private static final int REQUEST_FINISH = 1003;
    private Button btn_play = null;
    private String treatmentID = null;
    View finishTagView;
    TextView tvTime;
    ViewPager viewPager;
    UnderlinePageIndicator pageIndicator;
    ArrayList<String> urlList = new ArrayList<String>();
    Treatment treatment;
    MyTreatment myTreatment;
    /**
     * Read from the "sosMethod" extra; it selects the tag source in loadTreatmentInfo, skips the
     * completion and time display, and is forwarded to the play screen.
     */
    boolean isSos = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_treatment);
        findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
        btn_play = (Button) findViewById(R.id.btn_play);
        btn_play.setOnClickListener(this);
        TextView tvViewDetail = (TextView) findViewById(R.id.text_viewdetail);

        treatmentID = getIntent().getStringExtra("treatmentID");
        isSos = getIntent().getBooleanExtra("sosMethod", false);
        // isSos must be set before loadTreatmentInfo runs, because that method reads it to decide
        // where the user's tags come from.
        if(isSos){
            showFromSOS();
            isSos = true;

        }
        // finishTagView has to be found before loadTreatmentInfo, which may make it visible when
        // today's treatment is already finished.
        finishTagView = findViewById(R.id.layout_finish);
        loadTreatmentInfo();
        if (treatment.steps != null) {
            // Sorts a copy, so the treatment's own step collection keeps its order; steps with
            // orders 3, 1, 2 yield URLs in the order 1, 2, 3.
            List<Step> stepList = new ArrayList<Step>(treatment.steps);
            Collections.sort(stepList, new Comparator<Step>() {

                @Override
                public int compare(Step object1, Step object2) {
                    return object1.order - object2.order;
                }
            });
            // The copy has the same size, so counting the original gives the same number; one step
            // shows the plain label, and two or more show the formatted label with the count.
            int stepCount = treatment.steps.size();
            if (stepCount > 1) {
                tvViewDetail.setText(String.format(getString(R.string.view_treatment_detail_format),
                        stepCount));
            } else {
                tvViewDetail.setText(R.string.view_treatment_detail);
            }
            String url;
            // The image source is picked by priority: xuewei first, then meridian, then img. A
            // step with xuewei X gives ".../xuewei/X_4.gif", and one with only meridian M gives
            // ".../xuewei/M.gif".
            for (Step step : stepList) {
                if (!TextUtils.isEmpty(step.xuewei)) {
                    url = String.format("http://img.healthapp.example/data/xuewei/%s_4.gif", step.xuewei);
                } else if (!TextUtils.isEmpty(step.meridian)) {
                    url = String.format("http://img.healthapp.example/data/xuewei/%s.gif", step.meridian);
                } else {
                    url = "http://img.healthapp.example/data/jiankangrenwu/" + step.img;
                }
                // When img is empty or null, the URL ends in "/" or "null"; it is still added, and
                // instantiateItem later shows the no-network layout for it because it has no image
                // extension.
                if (!TextUtils.isEmpty(url)) {
                    urlList.add(url);
                }
            }
        }
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new StepPageAdapter());
        pageIndicator = (UnderlinePageIndicator) findViewById(R.id.pageIndicator);
        pageIndicator.setViewPager(viewPager);
    }

    /**
     * One page per entry in urlList. Pages are created on demand and removed in destroyItem, and
     * isViewFromObject can compare by identity because instantiateItem returns the added view
     * itself.
     */
    private class StepPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urlList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String url = urlList.get(position);
            View view;
            // Only all-lowercase or all-uppercase extensions match, so a URL ending in "Gif" falls
            // through to the placeholder page.
            if (url.endsWith("gif") || url.endsWith("GIF") || url.endsWith("jpg")
                    || url.endsWith("JPG") || url.endsWith("png") || url.endsWith("PNG")) {

                // Without a cached copy and without a connection the image cannot be shown
                if (!LocalStorage.isExist(url) && !HttpUtil.isConnected(context)) {
                    view = getLayoutInflater().inflate(R.layout.nonetwork, null);
                    container.addView(view);
                } else {
                    // A GifView is used when the image is cached locally or the device is online;
                    // the false flag is passed to GifView as given.
                    GifView gifView = new GifView(context);
                    gifView.setUrl(url, false);
                    container.addView(gifView);
                    view = gifView;
                }
            } else {
                view = getLayoutInflater().inflate(R.layout.nonetwork, null);
                container.addView(view);
            }

            return view;
        }
    }

    /**
     * Loads the first Treatment and MyTreatment rows whose ZTREATMENTID matches, collects related
     * tag names and fills the detail sections. An SQLException is logged, and the sections after
     * the failing query stay unfilled.
     */
    private void loadTreatmentInfo() {
        try {
            QueryBuilder<Treatment, Integer> qbTreatment = application.treatmentDao.queryBuilder();
            qbTreatment.where().eq("ZTREATMENTID", treatmentID);
            treatment = qbTreatment.queryForFirst();
            QueryBuilder<MyTreatment, Integer> qbMyTreatment = application.myTreatmentDao
                    .queryBuilder();
            qbMyTreatment.where().eq("ZTREATMENTID", treatmentID);
            myTreatment = qbMyTreatment.queryForFirst();
            ArrayList<Integer> myTags;

            // lasttags holds a JSON array of integer tag IDs, which Jackson parses into a list.
            if(isSos){
            	QueryBuilder<MyTrouble, Integer> qbMyTrouble = application.myTroubleDao
                        .queryBuilder();
            	MyTrouble myTrouble = qbMyTrouble.queryForFirst();
            	myTags = JacksonUtil.getInstance().readValue(
                        myTrouble.lasttags,
                        new TypeReference<ArrayList<Integer>>() {
                        });
            }else{
            	myTags = JacksonUtil.getInstance().readValue(
                        myTreatment.myTrouble.lasttags,
                        new TypeReference<ArrayList<Integer>>() {
                        });
            }
            // One query builder is reused for each matching tag, and its where clause is set again
            // before each lookup.
            QueryBuilder<Tag, Integer> qbTag = application.tagDao.queryBuilder();
            Tag t;
            
            ArrayList<String> relateTag = new ArrayList<String>();
            for (Treatment_Tag tag : treatment.tags) {
                // Only level-1 tags the user also has are shown. For example, with user tags [5,
                // 7] and treatment tags 5 (level 1), 7 (level 2) and 9 (level 1), only tag 5 is
                // looked up.
                if (myTags != null && myTags.contains(tag.tagID) && tag.level == 1) {
                    qbTag.where().eq("ZTAGID", tag.tagID);
                    t = qbTag.queryForFirst();
                    if (t != null) {
                        relateTag.add(t.shortTag);
                    }
                }
            }
            // The completion marker and the reminder time exist only outside SOS mode, where
            // myTreatment supplies them.
            if (!isSos) {
                if (TreatmentUtil.isFinished(myTreatment, application.todayDateStr)) {
                    finishTagView.setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_finish).setVisibility(View.GONE);
                }
                tvTime = (TextView) findViewById(R.id.text_time);
                // Stored times may carry a leading space for padding (see updateDoTime), and it is
                // removed for display.
                tvTime.setText(myTreatment.doTime.replace(" ", ""));
            }
            // Key points are numbered from 1 after the header: ["a", "b"] becomes "\n1. a\n2. b".
            if (treatment.point != null && treatment.point.length > 0) {
                ((ViewStub) findViewById(R.id.vsPoint)).inflate();
                TextView tvPoint = (TextView) findViewById(R.id.text_point);
                tvPoint.append(getString(R.string.important));
                for (int i = 1; i <= treatment.point.length; i++) {
                    tvPoint.append("\n" + i + ". " + treatment.point[i - 1]);
                }
            }

            if (relateTag != null && relateTag.size() > 0) {
                ((ViewStub) findViewById(R.id.vsTags)).inflate();
                FixedListView listTag = (FixedListView) findViewById(R.id.list_tag);
                listTag.setAdapter(new TagAdapter(relateTag));
            }
            if (!TextUtils.isEmpty(treatment.methodName)) {
                // Names shorter than 12 characters use the normal title view, and longer ones use
                // the long-title view; the other view is hidden in each case.
                if (treatment.methodName.length() < 12) {
                    findViewById(R.id.text_title_long).setVisibility(View.GONE);
                    TextView tvTitle = (TextView) findViewById(R.id.text_title);
                    tvTitle.setText(treatment.methodName);
                } else {
                    findViewById(R.id.text_title).setVisibility(View.GONE);
                    TextView tvTitleLong = (TextView) findViewById(R.id.text_title_long);
                    tvTitleLong.setText(treatment.methodName);
                }
            }
            if (!TextUtils.isEmpty(treatment.tools)) {

                ((ViewStub) findViewById(R.id.vsTool)).inflate();

                TextView tvTools = (TextView) findViewById(R.id.text_tool);
                tvTools.setText(treatment.tools);

            }

            if (!TextUtils.isEmpty(treatment.attention)) {
                ((ViewStub) findViewById(R.id.vsNote)).inflate();
                TextView tvNotes = (TextView) findViewById(R.id.text_notes);
                tvNotes.setText(treatment.attention);
            }

            if (!TextUtils.isEmpty(treatment.theory)) {
                ((ViewStub) findViewById(R.id.vsKnowledge)).inflate();
                TextView tvTheory = (TextView) findViewById(R.id.text_theory);
                tvTheory.setText(treatment.theory);
            }

            if (treatment.checkpoint != null && treatment.checkpoint.length > 0) {

                ((ViewStub) findViewById(R.id.vsCheckpoint)).inflate();
                TextView tvCheckpoint = (TextView) findViewById(R.id.text_checkpoint);
                // Checkpoint entries are appended one after another with no separator added
                // between them.
                for (int i = 1; i <= treatment.checkpoint.length; i++) {
                    tvCheckpoint.append(treatment.checkpoint[i - 1]);
                }
            }

            if (!TextUtils.isEmpty(treatment.ref)) {
                ((ViewStub) findViewById(R.id.vsRef)).inflate();
                TextView tvRef = (TextView) findViewById(R.id.text_ref);
                tvRef.setText(treatment.ref);
            }

        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_left) {
            if (viewPager != null) {
                viewPager = null;
            }
            finish();
        } else if (viewId == R.id.btn_finish) {
        	finishTreatment();
        } else if (viewId == R.id.btn_share) {
            String content = getString(R.string.DetailViewController_shareMethod,
                    treatment.methodName);
            UMSocialService service = UMServiceFactory.getUMSocialService(content, RequestType.SOCIAL);
            service.setShareContent(content);
            service.openShare(context, false);
        } else if (viewId == R.id.btn_option) {
            Intent intentSet = new Intent(this, AlertSettingActivity.class);
            // Spaces are stripped here the same way as for display, so the settings screen sees
            // the unpadded time.
            intentSet.putExtra("doTime", myTreatment.doTime.replace(" ", ""));
            intentSet.putExtra("treatmentID", treatmentID);
            intentSet.putExtra("treatmentContent", treatment.methodName);
            intentSet.putExtra("stopnotification", myTreatment.stopNotification);
            // The chosen time and notification flag come back through REQUEST_SETTIME and are
            // applied by updateDoTime.
            startActivityForResult(intentSet, REQUEST_SETTIME);
        } else if (viewId == R.id.btn_play) {
            Intent intentTreat = new Intent(this, TreatmentPlayActivity.class);
            intentTreat.putExtra("sosMethod", isSos);
            intentTreat.putExtra("treatmentID", treatmentID);
            // A RESULT_OK from the play screen counts as completing the treatment, and
            // onActivityResult then calls finishTreatment.
            startActivityForResult(intentTreat, REQUEST_PLAY);
        }
    }
    
    /**
     * Marks the treatment as done today. It looks for a record of today that belongs to this
     * MyTreatment and inserts one only if none is found, then sets RESULT_OK and posts the new
     * record through DataSyncer. Finally it updates the count and opens FinishMethodActivity with
     * the count, the method name and the checkpoints.
     */
    private void finishTreatment(){
    	finishTagView.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_finish).setVisibility(View.GONE);
        try {
            MyRecord myRecord = null;
            List<MyRecord> results = application.myRecordDao
                    .queryForEq("ZDOTIMESTR", application.todayDateStr);
            boolean finished = false;
            for (MyRecord record : results) {
                // Duplicate detection depends on MyTreatment.equals matching the treatment loaded
                // with each record.
                if (myTreatment.equals(record.myTreatment)) {
                    finished = true;
                    break;
                }
            }
            if (!finished) {
                myRecord = new MyRecord();
                myRecord.doTime = new Date();
                myRecord.dotimeStr = application.todayDateStr;
                myRecord.myTreatment = myTreatment;
                application.myRecordDao.create(myRecord);
                // RESULT_OK is set only when a new record was created, so the caller sees a change
                // only for a first completion that day.
                setResult(RESULT_OK);
                DataSyncer dataSyncer = new DataSyncer(context);
                dataSyncer.postRecord(myRecord);
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        // This runs even when the record already existed or the insert failed. updateDoCount
        // guards against counting the same day twice.
        updateDoCount();
        Intent intent = new Intent(this, FinishMethodActivity.class);
        System.out.println(myTreatment.doCount);
        intent.putExtra("dateNum", "" + myTreatment.doCount);
        intent.putExtra("method", treatment.methodName);
        intent.putExtra("content", treatment.checkpoint);
        startActivityForResult(intent, REQUEST_FINISH);
    	
    }
    /**
     * Applies the result of the settings screen. A four-character time is padded with a leading
     * space, so "7:30" becomes " 7:30" and is compared in the same five-character form as the
     * stored time. A changed time cancels the old alarm, is stored and shown, and sets RESULT_OK.
     */
    private void updateDoTime(Intent data) {
        String doTime = data.getStringExtra("doTime");
        boolean timeChange = false;
        if (!TextUtils.isEmpty(doTime)) {
            if (doTime.length() == 4) {
                doTime = " " + doTime;
            }

            if (!doTime.equals(myTreatment.doTime)) {
                timeChange = true;
                AlarmUtil.cancelNotify(this, treatmentID);
                myTreatment.doTime = doTime;
                tvTime.setText(doTime);
                setResult(RESULT_OK);
            }
        }
        // An explicit notification flag decides the alarm: 0 schedules it at doTime, and anything
        // else cancels it. Without the flag, the alarm is rescheduled only when the time changed
        // and notifications are on. The row is then written back in every case.
        if ((data.hasExtra("stopnotification"))) {
            myTreatment.stopNotification = data.getIntExtra("stopnotification", 0);
            if (myTreatment.stopNotification == 0) {
                AlarmUtil.setAlarm(this, AlarmUtil.getDoTime(doTime), treatmentID);
            } else {
                AlarmUtil.cancelNotify(this, treatmentID);
            }
        } else if (myTreatment.stopNotification == 0 && timeChange) {
            AlarmUtil.setAlarm(this, AlarmUtil.getDoTime(doTime), treatmentID);
        }
        try {
            application.myTreatmentDao.update(myTreatment);
        } catch (SQLException e) {
            LogUtil.e(TAG, e.toString());
        }

    }

    /**
     * beginDate works as a once-per-day marker. After counting, it is set to tomorrow's date
     * string, so a second call on the same day finds it equal and skips. On the next day, tomorrow
     * differs again and the count goes up by one. This relies on getTomorrowDate producing the
     * same format that beginDate stores.
     */
    private void updateDoCount() {
        String tomorrow = DateUtil.getTomorrowDate();
        if (!myTreatment.beginDate.equals(tomorrow)) {
            myTreatment.doCount++;
            myTreatment.beginDate = tomorrow;
            try {
                application.myTreatmentDao.update(myTreatment);
            } catch (SQLException e) {
                LogUtil.e(TAG, e.toString());
            }
        }
    }

    /**
     * Each result is acted on only when the child returned RESULT_OK. A successful finish screen
     * opens the same share panel as the share button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_PLAY:
            if (resultCode == RESULT_OK) {
            	finishTreatment();
            }
            break;
        case REQUEST_SETTIME:
            if (resultCode == RESULT_OK) {
                updateDoTime(data);
            }
            break;
        case REQUEST_FINISH:
            if (resultCode == RESULT_OK) {
                String content = getString(R.string.DetailViewController_shareMethod,
                        treatment.methodName);
                UMSocialService service = UMServiceFactory.getUMSocialService(content, RequestType.SOCIAL);
                service.setShareContent(content);
                service.openShare(context, false);
            }
            break;
        }
    }

    private void showFromSOS() {
        findViewById(R.id.layout_footer).setVisibility(View.GONE);
    }

    /**
     * Lists the short names of the related tags and reuses convertView when the list recycles
     * rows.
     */
    private class TagAdapter extends BaseAdapter {
        private ArrayList<String> tagList;

        public TagAdapter(ArrayList<String> tags) {
            tagList = tags;
        }

        @Override
        public int getCount() {
            return tagList.size();
        }

        @Override
        public String getItem(int position) {
            return tagList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_relatetag, null);
            }
            TextView tvTag = (TextView) convertView.findViewById(R.id.text_tags);
            tvTag.setText(getItem(position));
            return convertView;
        }
    }
}

/*
 * Plays a treatment's steps one page at a time. onCreate loads the Treatment by ID, sorts its
 * steps by order and builds image URLs that StepPageAdapter turns into pager pages. Each page
 * change goes through showPage, which updates the title and detail text and, outside SOS mode,
 * replaces the running StepTimer with one for that step. When a timer finishes it moves the pager
 * on, and after the last page it sets RESULT_OK and finishes. If the activity was opened from a
 * notification, leaving it opens MainActivity, and finishing the last step also records the
 * completion in finishFromNotification.
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.common.Constants;
import com.telvenor.ic.base.common.DataSyncer;
import com.telvenor.ic.base.json.Step;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.util.DateUtil;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.LocalStorage;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.view.GifView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TreatmentPlayActivity extends BaseActivity implements
        View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String TAG = LogUtil
            .makeLogTag(TreatmentPlayActivity.class);
    private ImageView imageView;
    /**
     * One dot indicator per step, built only in SOS mode; onPageSelected marks the current step's
     * dot as focused.
     */
    private ImageView[] imageViews;
    /**
     * Loaded once in onCreate and null when no row matches treatmentID, in which case no adapter
     * is set and no page is shown.
     */
    private Treatment treatment = null;
    private TextView tvTitle = null;
    private TextView tvDetail = null;
    private TextView tvTime = null;
    private ViewGroup viewPoints = null;

    private String treatmentID = null;
    private ViewPager viewPager = null;
    /**
     * Comes from the "notification" extra and decides whether leaving the activity returns to
     * MainActivity and whether completion is recorded.
     */
    boolean fromNotification = false;
    /**
     * Comes from the "sosMethod" extra: SOS mode hides the countdown text, shows the dot row and
     * never starts a StepTimer.
     */
    boolean isSos = false;

    Animation animationContent;
    Animation animationShadow;

    /**
     * Page image URLs in step order; its size is the pager's page count and the bound onFinish
     * uses to detect the last page.
     */
    ArrayList<String> urlList = new ArrayList<String>();

    /**
     * Steps sorted by ascending order; showPage reads it by pager position.
     */
    List<Step> stepList;
    /**
     * The timer for the page on screen; showPage cancels it before creating the next, so only one
     * counts down at a time.
     */
    StepTimer stepTimer;
    /**
     * The countdown formats are loaded only outside SOS mode, the only mode in which StepTimer
     * runs; titleFormat is loaded in both modes.
     */
    String timeCountFormatRepeat;
    String timeCountFormatLast;
    String timeCountFormatSingleFen;
    String timeCountFormatSingleFenMiao;
    String timeCountFormatSingleMiao;
    String titleFormat;

    float oldTouchValue;

    // 倒计时中变量
    private int duration = 0;
    /**
     * StepTimer's constructor and onTick share these: duration is the seconds per repetition (0
     * means a single countdown), timesCounter is the number of rounds still to run after the
     * current one, and timerCounter is the value shown on the next tick.
     */
    private int timesCounter = 1;
    private int timerCounter = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.onError(this);
        setContentView(R.layout.activity_treatmentplay);
        // Keeps the screen on while this activity is visible, so it does not dim during a
        // countdown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findViewById(R.id.btn_right).setVisibility(View.GONE);

        isSos = getIntent().getBooleanExtra("sosMethod", false);
        tvTitle = (TextView) findViewById(R.id.text_title);
        tvDetail = (TextView) findViewById(R.id.text_detail);
        tvTime = (TextView) findViewById(R.id.text_time);

        animationContent = AnimationUtils.loadAnimation(context,
                R.anim.push_bottom_in);
        animationShadow = AnimationUtils.loadAnimation(context,
                R.anim.push_bottom_in_shadow);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(this);

        titleFormat = getString(R.string.stepplay_title);

        // SOS mode shows the dot row instead of the countdown text.
        if (isSos) {
            RelativeLayout imageGroup = (RelativeLayout) findViewById(R.id.imagegroup);
            viewPoints = (ViewGroup) findViewById(R.id.viewGroup);
            tvTime.setVisibility(View.INVISIBLE);
            imageGroup.setVisibility(View.VISIBLE);
        } else {
            timeCountFormatRepeat = getString(R.string.stepplay_timecountrepeat);
            timeCountFormatLast = getString(R.string.stepplay_timecountlast);
            timeCountFormatSingleFenMiao = getString(R.string.stepplay_timecountsinglefenmiao);
            timeCountFormatSingleFen = getString(R.string.stepplay_timecountsinglefen);
            timeCountFormatSingleMiao = getString(R.string.stepplay_timecountsinglemiao);
        }

        treatmentID = getIntent().getStringExtra("treatmentID");
        fromNotification = getIntent().getBooleanExtra("notification", false);

        try {
            QueryBuilder<Treatment, Integer> qbTreatment = application.treatmentDao
                    .queryBuilder();
            qbTreatment.where().eq("ZTREATMENTID", treatmentID);
            treatment = qbTreatment.queryForFirst();
            if (treatment != null) {
                if (treatment.steps != null) {
                    // Sets the "step 1 of N" title before any page callback fires.
                    tvTitle.setText(String.format(titleFormat, 1,
                            treatment.steps.size()));

                    stepList = new ArrayList<Step>(treatment.steps);
                    // Sorts ascending by order, so a step with order 1 comes before a step with
                    // order 3, whatever their stored sequence.
                    Collections.sort(stepList, new Comparator<Step>() {
                        @Override
                        public int compare(Step object1, Step object2) {
                            return object1.order - object2.order;
                        }
                    });

                    if (isSos) {
                        // Each dot is 12 by 12 pixels with a 10-pixel left margin, and only the
                        // first dot starts focused.
                        imageViews = new ImageView[stepList.size()];
                        for (int i = 0; i < stepList.size(); i++) {
                            imageView = new ImageView(this);
                            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
                                    12, 12);
                            lParams.setMargins(10, 0, 0, 0);
                            imageView.setLayoutParams(lParams);
                            imageViews[i] = imageView;
                            if (i == 0) {
                                imageViews[i]
                                        .setBackgroundResource(R.drawable.page_indicator_focused);
                            } else {
                                imageViews[i]
                                        .setBackgroundResource(R.drawable.page_indicator);
                            }
                            viewPoints.addView(imageViews[i]);
                        }
                    }
                    // The image source is chosen by priority: an acupoint name, then a meridian
                    // name, then the step's own image path.
                    for (Step step : stepList) {
                        String url = null;
                        if (!TextUtils.isEmpty(step.xuewei)) {
                            url = String
                                    .format(Constants.IMAGE_URL_XUEWEI,
                                            step.xuewei);
                        } else if (!TextUtils.isEmpty(step.meridian)) {
                            url = String.format(
                                    "http://img.example/data/xuewei/%s.gif",
                                    step.meridian);
                        } else {
                            url = Constants.IMAGE_URL_JIANKANGRENWU + step.img;
                        }
                        if (!TextUtils.isEmpty(url)) {
                            urlList.add(url);
                        }
                    }
                    // The pager does not report its initial page through onPageSelected, so
                    // showPage(0) shows the first step and starts its timer here.
                    viewPager.setAdapter(new StepPageAdapter());
                    showPage(0);
                }
            }
        } catch (SQLException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the header's back button.
        if (v.getId() == R.id.btn_left) {
            // The running step's timer stops with the pager, so its onFinish never reads it.
            if (stepTimer != null) {
                stepTimer.cancel();
            }
            if (viewPager != null) {
                viewPager = null;
            }
            // When opened from a notification, MainActivity is started so the user does not leave
            // the app.
            if (fromNotification) {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showPage(position);
        if (isSos) {
            for (int i = 0; i < imageViews.length; i++) {
                // Highlights the selected dot and resets every other dot to the plain indicator.
                imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
                if (position != i) {
                    imageViews[i].setBackgroundResource(R.drawable.page_indicator);
                }
            }
        }
    }

    /**
     * Builds one page per entry in urlList.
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
            // Pages leaving the pager's range are taken out of the container.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String url = urlList.get(position);
            View pageView = null;
            // Only URLs ending in gif, jpg or png (all lower or all upper case) can become image
            // pages; any other URL shows the no-network layout.
            if (url.endsWith("gif") || url.endsWith("GIF") || url.endsWith("jpg")
                    || url.endsWith("JPG") || url.endsWith("png") || url.endsWith("PNG")) {

                // Shows the image when it is cached locally or a network connection exists;
                // otherwise the no-network layout takes the page's place.
                if (LocalStorage.isExist(url) || HttpUtil.isConnected(context)) {
                    GifView gif = new GifView(context);
                    gif.setUrl(url, true);
                    pageView = gif;
                    container.addView(pageView);
                } else {
                    pageView = getLayoutInflater().inflate(R.layout.nonetwork, null);
                    container.addView(pageView);
                }
            } else {
                pageView = getLayoutInflater().inflate(R.layout.nonetwork, null);
                container.addView(pageView);
            }

            return pageView;
        }

    }

    /**
     * Refreshes the text for the step at this pager position, and outside SOS mode restarts the
     * countdown with that step's times and duration.
     */
    private void showPage(int position) {
        Step step = stepList.get(position);
        tvDetail.setText(step.content);
        tvDetail.startAnimation(animationContent);

        // For example, position 2 of a five-step treatment gives the values 3 and 5 to the title
        // format.
        tvTitle.setText(String.format(titleFormat, position + 1,
                treatment.steps.size()));

        if (!isSos) {
            if (stepTimer != null) {
                stepTimer.cancel();
            }
            // A step with times equal to 0 runs as one single countdown instead of repeated
            // rounds.
            if (step.times == 0) {
                stepTimer = new StepTimer(0, step.duration);
            } else {
                stepTimer = new StepTimer(step.times, step.duration);
            }
            stepTimer.start();
        }


    }

    @Override
    protected void onDestroy() {
        if (stepTimer != null) {
            stepTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Counts down one step, either as one countdown of dura seconds or as times rounds of
     * dura/times seconds each, and moves the pager on when it ends.
     */
    private class StepTimer extends CountDownTimer {
        public StepTimer(int times, int dura) {
            // The timer runs dura+1 seconds with one-second ticks, so the first tick can show the
            // full value and the count still reaches 1. For example, dura=30 gives 31000 ms and 31
            // ticks. Repeated rounds run only the whole seconds that the rounds share out.
            super(((times == 0 ? dura : dura - dura % times) + 1) * 1000, 1000);
            // A duration of 0 makes onTick use the single-countdown formats.
            if (times == 0) {
                duration = 0;
                timerCounter = dura;
                // Only durations over 60 seconds get their minutes text shown at once; shorter
                // ones appear at the first tick.
                if (timerCounter > 60) {
                    int fen = timerCounter / 60;
                    int miao = timerCounter % 60;
                    if (miao == 0) {
                        tvTime.setText(String.format(timeCountFormatSingleFen, fen));
                    } else {
                        tvTime.setText(String.format(timeCountFormatSingleFenMiao, fen, miao));
                    }

                }
            } else {
                // The current round counts as started, so times=3 leaves 2 rounds still to go.
                timesCounter = times - 1;
                // Integer division spreads the step duration over the repetitions and drops any
                // remainder, as the timer does. For example, dura=65 and times=3 gives 21 seconds per
                // round and 2 rounds still to go.
                duration = dura / times;
                timerCounter = duration;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // For a repeated step with dura=65 and times=3, ticks show 21 down to 1 with 2 rounds
            // left, then 1 left, then the last-round format from 21 down to 1.
            if (duration > 0) {
                if (timesCounter == 0) {
                    tvTime.setText(String.format(timeCountFormatLast, timerCounter));
                } else {
                    tvTime.setText(String.format(timeCountFormatRepeat, timesCounter, timerCounter));
                }
            } else {
                // A single countdown over 60 seconds shows minutes and seconds: 90 gives 1 and 30,
                // while 120 gives 2 with the minutes-only format; 60 or less shows seconds only.
                if (timerCounter > 60) {
                    int fen = timerCounter / 60;
                    int miao = timerCounter % 60;
                    if (miao == 0) {
                        tvTime.setText(String.format(timeCountFormatSingleFen, fen));
                    } else {
                        tvTime.setText(String.format(timeCountFormatSingleFenMiao, fen, miao));
                    }
                } else {
                    tvTime.setText(String.format(timeCountFormatSingleMiao, timerCounter));
                }
            }
            // Decrements after showing the value, so the first tick shows the full count.
            --timerCounter;

            // At the end of a round, if rounds remain, the counter reloads the per-round seconds;
            // in the last round it falls to 0 and stays there.
            if (timerCounter <= 0 && timesCounter > 0) {
                timesCounter--;
                timerCounter = duration;
            }
        }

        @Override
        public void onFinish() {
            tvTime.setText(R.string.finish);
            // Moves to the next page while one exists, which runs showPage and starts that step's
            // timer through onPageSelected.
            int current = viewPager.getCurrentItem() + 1;
            if (current < urlList.size()) {
                viewPager.setCurrentItem(current, true);
            } else {
                if (viewPager != null) {
                    viewPager = null;
                }
                // The last step has finished, so the caller gets RESULT_OK.
                setResult(RESULT_OK);

                if (fromNotification) {
                    Intent intent = new Intent(TreatmentPlayActivity.this,
                            MainActivity.class);
                    startActivity(intent);

                    finishFromNotification();
                }
                finish();
            }
        }
    }

    private void finishFromNotification() { // 通知打开完成之后的流程

        // Records one completion of the user's treatment and moves its begin date to tomorrow.
        try {
            QueryBuilder<MyTreatment, Integer> qbMyTreatment = application.myTreatmentDao
                    .queryBuilder();
            qbMyTreatment.where().eq("ZTREATMENTID", treatmentID);
            MyTreatment myTreatment = qbMyTreatment.queryForFirst();
            String tomorrow = DateUtil.getTomorrowDate();

            // After a completion is recorded beginDate equals tomorrow, so a second completion
            // before the date changes records nothing.
            if (!myTreatment.beginDate.equals(tomorrow)) {
                MyRecord record = new MyRecord();
                record.doTime = new Date();

                // Fills in the shared today string as yyyyMMdd if no other code has set it yet.
                if (TextUtils.isEmpty(application.todayDateStr)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyyMMdd", Locale.ENGLISH);
                    application.todayDateStr = dateFormat.format(new Date());
                }
                record.dotimeStr = application.todayDateStr;
                record.myTreatment = myTreatment;
                // The record is stored locally first and then sent through DataSyncer.
                application.myRecordDao.create(record);
                DataSyncer dataSyncer = new DataSyncer(context);
                dataSyncer.postRecord(record);

                // The count and the new begin date are saved only after the record is created.
                myTreatment.doCount++;
                myTreatment.beginDate = tomorrow;
                application.myTreatmentDao.update(myTreatment);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
    }

}

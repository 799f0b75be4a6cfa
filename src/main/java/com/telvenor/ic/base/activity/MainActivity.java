/*
 * Home screen that shows today's treatment tasks in an expandable list under a header with a
 * time-of-day background, the date, the weekday and a mood summary. onCreate fills the header and
 * loads the stored treatments ordered by ZDOTIME through updateListView; if there are none, it
 * starts the first test instead. Several AsyncDataLoader callbacks update the activity streak,
 * pick a daily tip, fetch advice and sync notification flags. Their results land in the shared
 * fields myTreatments, isRefer, tipForToday and adviceInfo, which TreatmentAdapter reads. Results
 * from child activities trigger a full rebuild (updateListView) or a data-only refresh
 * (updateTaskList).
 */
package com.telvenor.ic.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.telvenor.ic.base.BaseActivity;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.SettingPreference;
import com.telvenor.ic.base.common.Constants;
import com.telvenor.ic.base.common.DataSyncer;
import com.telvenor.ic.base.common.TreatmentUtil;
import com.telvenor.ic.base.json.AdviceInfo;
import com.telvenor.ic.base.json.Tip;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.net.HttpDownloadUtil;
import com.telvenor.ic.base.service.RestartAlarmService;
import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.util.AsyncDataLoader;
import com.telvenor.ic.base.util.DateUtil;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.util.TimeCompareUtil;
import com.telvenor.ic.base.util.TimeFormatUtil;
import com.telvenor.ic.base.view.AdviceItemView;
import com.telvenor.ic.base.view.PinnedHeaderListView;
import com.telvenor.ic.base.view.ReTestDialogView;
import com.telvenor.ic.base.view.TaskItemView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

  private static final String TAG = LogUtil.makeLogTag(MainActivity.class);
  SettingPreference settingPreference;
  /** 上次按返回键的时间 */
  long mExitTime = 0;
  PinnedHeaderListView mainListView;
  View headerView;
  TreatmentAdapter treatmentAdapter;
  /**
   * Query sorted ascending by ZDOTIME, built once in onCreate and rerun by updateListView and
   * updateTaskList; it stays null if myTreatmentDao was null at creation.
   */
  QueryBuilder<MyTreatment, Integer> qbMyTreatment;
  /**
   * Shared list read by the adapter, the status counters, notification sync and tip/advice
   * generation; it is replaced on every reload, never edited in place.
   */
  List<MyTreatment> myTreatments;
  /** 今日已完成任务数 */
  int finishedCount;
  /** 已过时间但未完成的任务数 */
  int unfinishedCount;

  private TextView taskTextView;
  private ImageView imgMood;
  /**
   * Request codes that onActivityResult uses to tell which child activity returned.
   */
  private static final int REQUEST_OPTION = 1004;
  private static final int REQUEST_RESULT = 1001;
  private static final int REQUEST_TEST = 1002;
  private static final int REQUEST_TREATMENT = 1003;
  ReTestDialogView reTestDialogView;
  /** 是否需要展开参考 */
  boolean isRefer = false;
  String tipForToday;
  AdviceInfo adviceInfo;
  String adviceUrlParam;
  /**
   * Set only when the test is launched because there are no tasks, so the finish tips screen
   * appears once after that first test.
   */
  boolean isFirst = false;

  /**
   * Adapter over the shared activity fields: group 0 holds the task rows plus an optional trailing
   * advice row, and group 1 holds a single tip row when isRefer is set.
   */
  public class TreatmentAdapter extends BaseExpandableListAdapter
      implements PinnedHeaderListView.PinnedHeaderListViewAdapter {
    @Override
    public int getGroupCount() {
      // Example: with a tip loaded, isRefer is true and there are 2 groups; otherwise only the
      // task group exists.
      return isRefer ? 2 : 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

      int count = 0;
      if (groupPosition == 0) {
        // Group 0 size is tasks plus one for advice: 4 tasks with adviceInfo set gives 5 rows, and
        // index 4 becomes the advice row in getChildView.
        count = myTreatments.size();

        if (adviceInfo != null) {
          count++;
        }
      } else {
        if (isRefer) {
          count = 1;
        }
      }
      return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
      return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public boolean hasStableIds() {
      // Ids are plain positions, and the row count changes when advice or a tip arrives, so they
      // are not stable.
      return false;
    }

    // 表头
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
      // convertView is ignored here and a header is inflated on each call; the first group uses
      // its own layout.
      View view = null;
      if (groupPosition == 0) {
        view = LayoutInflater.from(context).inflate(R.layout.header_section_main_first, null);
      } else {
        view = LayoutInflater.from(context).inflate(R.layout.header_section_main, null);
      }
      TextView tvTitle = (TextView) view.findViewById(R.id.text_section);
      if (groupPosition == 0) {
        tvTitle.setText(R.string.today_task);
      } else {
        tvTitle.setText(R.string.today_refer);

      }
      return view;
    }

    // 表子项
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {


      // 今日任务
      if (groupPosition == 0) {

        int treatmentCount = myTreatments.size();

        // Positions below the task count are task rows; the single position after them is the
        // advice row.
        if (childPosition < treatmentCount) {
          TaskItemView taskItemView = null;
          // A recycled view without a TaskItemView tag came from the advice or tip layout, so a
          // new task layout is inflated.
          if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_task, null);
            taskItemView = new TaskItemView(context, convertView);
            convertView.setTag(taskItemView);
          } else {
            taskItemView = (TaskItemView) convertView.getTag();

          }
          final MyTreatment treatment = myTreatments.get(childPosition);
          // 去掉时间中的空格
          String doTime = treatment.doTime.replace(" ", "");
          taskItemView.tvPeriod.setText(TimeFormatUtil.getLabelByTime(doTime));
          taskItemView.tvTime.setText(doTime);

          // 通过治疗方案拿到方法名
          QueryBuilder<Treatment, Integer> qbTreatment = application.treatmentDao.queryBuilder();
          Treatment theTreatment = null;
          try {
            // Looks up the treatment definition row whose ZTREATMENTID matches this task, only to
            // get its display name.
            qbTreatment.where().in("ZTREATMENTID", treatment.treatmentID);
            theTreatment = qbTreatment.queryForFirst();
          } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
          }

          // If the lookup above fails or finds nothing, theTreatment stays null and this line
          // throws.
          taskItemView.tvTask.setText(theTreatment.methodName);// 治疗名字

          // Colour order: finished is green; otherwise a time still ahead today is gray; a passed
          // time is red only if the task's begin date is not in the future.
          if (TreatmentUtil.isFinished(treatment, application.todayDateStr)) {
            taskItemView.tvTask.setTextColor(getResources().getColor(R.color.green));
            taskItemView.setFinished(true);
          } else {
            taskItemView.setFinished(false);
            if (TimeCompareUtil.isLaterThanNow(doTime)) {
              taskItemView.tvTask.setTextColor(getResources().getColor(R.color.gray));
            } else {
              Date beginDate = DateUtil.StringToDate(treatment.beginDate);
              if (!beginDate.after(new Date())) {
                taskItemView.tvTask.setTextColor(getResources().getColor(R.color.red));
              }
            }
          }

          convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              Intent intent =
                  new Intent(MainActivity.this.context, TreatmentActivity.class);
              // The id lets TreatmentActivity open this task; a RESULT_OK return triggers
              // updateTaskList.
              intent.putExtra("treatmentID", treatment.treatmentID);
              startActivityForResult(intent, REQUEST_TREATMENT);
            }
          });
        } else if (adviceInfo != null) {
          // A recycled task or tip row lacks the advice views and must not be reused for the advice
          // layout.
          if (convertView == null || convertView.findViewById(R.id.img_type) == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.advice, null);
          }

          // The helper is rebuilt on each call instead of being cached in a tag, because the tag
          // is how task rows recognise their own layout.
          AdviceItemView adviceItemView = new AdviceItemView(context, convertView);

          String type = adviceInfo.type;

          // 配图
          // 匹配
          if ("match".equals(type)) {
            adviceItemView.imgType.setBackgroundResource(R.drawable.cell_icon_match);
            adviceItemView.tvTitle.setTextColor(getResources().getColor(R.color.gray));
          } else
            // 偏方
            if ("pianfang".equals(type)) {
              adviceItemView.imgType.setBackgroundResource(R.drawable.cell_icon_pianfang);
              adviceItemView.tvTitle.setTextColor(getResources().getColor(R.color.green));
            } else
              // 食材
              if ("shicai".equals(type)) {
                adviceItemView.imgType.setBackgroundResource(R.drawable.cell_icon_shicai);
                adviceItemView.tvTitle.setTextColor(getResources().getColor(R.color.green));
              }

          // 设置title
          adviceItemView.tvTitle.setText(adviceInfo.title);
          // 点击方法
          // 注意跳转url参数
          convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              String url = adviceInfo.link;
              // A link without a query gets "?" before the stored parameter and one with a query
              // gets "&", so the result is always a well-formed query; an empty link does nothing.
              if (!TextUtils.isEmpty(url)) {
                if (url.contains("?")) {
                  url += "&";
                } else {
                  url += "?";
                }
                // The parameter is read at click time, so a value made later by
                // generateAdviceParam is still used.
                String urlParam = settingPreference.getAdviceParam();
                url += urlParam;
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                LogUtil.i(TAG, url);

                intent.putExtra("title", adviceInfo.title);
                intent.putExtra("url", url);
                startActivity(intent);
              }
            }
          });

        }
      } else { // 参考
        // 如果有参考的话
        if (getString(R.string.HomeViewController_showTips).equals("true")) {
          if (convertView == null || convertView.findViewById(R.id.text_content) == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.tips, null);
          }
          TextView tvContent = (TextView) convertView.findViewById(R.id.text_content);
          tvContent.setText(tipForToday);
        }
      }
      return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      // Rows are not selectable; clicks go through the listeners set on each row view.
      return false;
    }

    /**
     * Returns 0 when groupPosition is -1, 2 on the last child of a group, and 1 on every other
     * child.
     */
    @Override
    public int getPinnedHeaderState(int groupPosition, int childPosition) {
      // Test the state of the header.
      if (groupPosition == -1) {
        return 0;
      } else {
        // If we have reached the turning point for the two views.
        int childCount = getChildrenCount(groupPosition);

        // Example: with 5 rows in group 0, child 4 returns 2 and children 0 to 3 return 1.
        int pos = childCount - 1;
        if (childPosition == pos) {
          return 2;
        } else {
          return 1;
        }
      }
    }

    @Override
    public void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha) {
      // The pinned header is one shared view, so its title is reset on each call to match the
      // group now on top.
      TextView tvTitle = (TextView) header.findViewById(R.id.text_section);
      if (groupPosition == 0) {
        tvTitle.setText(R.string.today_task);
      } else {
        tvTitle.setText(R.string.today_refer);
      }
    }



  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MobclickAgent.onError(this);
    MobclickAgent.setDebugMode(false);
    UmengUpdateAgent.update(this);// umeng更新

    setContentView(R.layout.activity_main);

    ImageView sosImageView = (ImageView) findViewById(R.id.sos);

    sosImageView.setOnClickListener(this);
    reTestDialogView = new ReTestDialogView(context);
    settingPreference = SettingPreference.getInstance(this);
    mainListView = (PinnedHeaderListView) findViewById(R.id.mainlistview);
    headerView = getLayoutInflater().inflate(R.layout.header_main, null);

    ImageView imgBg = (ImageView) headerView.findViewById(R.id.img_background);
    imgMood = (ImageView) headerView.findViewById(R.id.img_mood);
    taskTextView = (TextView) headerView.findViewById(R.id.text_detail);

    // The hour ranges below cover 0 to 23 without overlap; 21 to 23 and 0 to 5 share the same
    // night background.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    if (hour >= 6 && hour < 10) {
      imgBg.setBackgroundResource(R.drawable.bg1);
    }
    if (hour >= 10 && hour < 11) {
      imgBg.setBackgroundResource(R.drawable.bg2);
    }
    if (hour >= 11 && hour < 13) {
      imgBg.setBackgroundResource(R.drawable.bg4);
    }
    if (hour >= 13 && hour < 15) {
      imgBg.setBackgroundResource(R.drawable.bg9);
    }
    if (hour >= 15 && hour < 17) {
      imgBg.setBackgroundResource(R.drawable.bg5);
    }
    if (hour >= 17 && hour < 18) {
      imgBg.setBackgroundResource(R.drawable.bg7);
    }
    if (hour >= 18 && hour < 19) {
      imgBg.setBackgroundResource(R.drawable.bg3);
    }
    if (hour >= 19 && hour < 21) {
      imgBg.setBackgroundResource(R.drawable.bg6);
    }
    if (hour >= 21 && hour <= 23) {
      imgBg.setBackgroundResource(R.drawable.bg8);
    }
    if (hour >= 0 && hour < 6) {
      imgBg.setBackgroundResource(R.drawable.bg8);
    }

    // 设置日期
    TextView text_date = (TextView) headerView.findViewById(R.id.text_date);
    text_date.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH).format(new Date()));
    // todayDateStr must be set before updateListView, since the finished checks and the tip date
    // test compare against it.
    application.todayDateStr =
        new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    // 设置星期
    TextView text_week = (TextView) headerView.findViewById(R.id.text_week);
    // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives a 0-based index into dayNames.
    text_week.setText(Constants.dayNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);

    mainListView.addHeaderView(headerView);
    mainListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.header_section_main_first,
        mainListView, false));
    // Returning true consumes group clicks, so the user cannot collapse a group; groups are
    // expanded only in code.
    mainListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
      }
    });

    // The query and list exist only when the treatment DAO is already available here.
    if (application.myTreatmentDao != null) {
      qbMyTreatment = application.myTreatmentDao.queryBuilder();
      qbMyTreatment.orderBy("ZDOTIME", true);
      updateListView();
    }

    // The trouble DAO is fetched if needed before updateDataCallback runs, because updateData
    // queries it; if fetching throws, the loader is not started.
    if (application.myTroubleDao == null) {
      try {
        application.myTroubleDao = application.dbHelper.getMyTroubleDao();
        new AsyncDataLoader(updateDataCallback).execute();
      } catch (SQLException e) {
        LogUtil.e(TAG, e.getMessage());
      }
    } else {
      new AsyncDataLoader(updateDataCallback).execute();
    }

  }

  @Override
  public void onClick(View v) {
    Intent intent = null;
    int id = v.getId();
    if (id == R.id.btn_right) {
      intent = new Intent(MainActivity.this, ResultActivity.class);
      startActivityForResult(intent, REQUEST_RESULT);

    } else if (id == R.id.option_about) {
      intent = new Intent(this, OptionActivity.class);
      startActivityForResult(intent, REQUEST_OPTION);
    } else if (id == R.id.img_info) {
      intent = new Intent(this, WebViewActivity.class);
      intent.putExtra("title", getString(R.string.app_name));
      // 当前网络，url去服务器。没网络url去本地
      if (HttpUtil.isConnected(context)) {
        intent.putExtra("url", getString(R.string.IntroductionURL));
      } else {
        intent.putExtra("url", Constants.URL_INTRODUCE_IC);
      }
      startActivity(intent);
    } else if (id == R.id.sos) {

      intent = new Intent(this, SosActivity.class);
      startActivity(intent);

    }
  }

  /**
   * Full rebuild: requery, make a new adapter, expand the task group, then start the tip and
   * advice loads and the alarm service; with no tasks it starts the first test.
   */
  private void updateListView() {

    try {
      myTreatments = qbMyTreatment.query();
      if (myTreatments != null && myTreatments.size() > 0) {
        changeDetailView();
        treatmentAdapter = new TreatmentAdapter();
        mainListView.setAdapter(treatmentAdapter);
        mainListView.expandGroup(0);

        // 获取每日一句
        if (getString(R.string.HomeViewController_showTips).equals("true")) {

          String tip = settingPreference.getTipForToday();
          // The stored tip is read as an 8-character yyyyMMdd date followed by the tip text: a
          // match with more text reuses the tip after substring(8), a value equal to the date
          // alone holds no tip, and any other value starts a new lookup.
          if (tip.startsWith(application.todayDateStr)) {

            if (!tip.equals(application.todayDateStr)) {
              isRefer = true;
              tipForToday = tip.substring(8);

              if (treatmentAdapter != null) {
                treatmentAdapter.notifyDataSetChanged();
              }
              mainListView.expandGroup(1);
            }
          } else {
            new AsyncDataLoader(getTipsCallback).execute();
          }
        } else {
          isRefer = false;
        }

        // Advice is fetched on every rebuild, whether or not the tip came from storage.
        new AsyncDataLoader(getAdviceInfoCallback).execute();
        startService(new Intent(context, RestartAlarmService.class));
      } else {
        Intent intent = new Intent(MainActivity.this, TestActivity.class);
        intent.putExtra("FIRST", true);
        isFirst = true;
        // TestActivity's result comes back as REQUEST_TEST, which finishes this screen on cancel
        // or rebuilds the list on RESULT_FIRST_USER.
        startActivityForResult(intent, REQUEST_TEST);
      }
    } catch (SQLException e) {
      LogUtil.e(TAG, e.getMessage());
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {

      case REQUEST_RESULT:
        if (resultCode == RESULT_OK) {
          Intent intent = new Intent(MainActivity.this, FinishTipsActivity.class);
          startActivity(intent);

          // 结束的时候清空对应的
          settingPreference.setTipForToday("", "");
          // 结束的时候清空对应的
          settingPreference.setAdviceParam("");

          updateListView();

        }
        break;

      case REQUEST_TEST:
        // A cancelled test closes this screen; RESULT_FIRST_USER is the success code from the
        // test.
        if (resultCode == RESULT_CANCELED) {
          finish();
        } else if (resultCode == RESULT_FIRST_USER) {
          if (isFirst) {
            isFirst = false;
            Intent intent = new Intent(MainActivity.this, FinishTipsActivity.class);
            startActivity(intent);
          }
          updateListView();
        }
        break;
      case REQUEST_TREATMENT:

        if (resultCode == RESULT_OK) {

          // Only the task data changed, so the existing adapter is refreshed instead of rebuilt.
          updateTaskList();
        }
        break;

      case REQUEST_OPTION:
        if (resultCode == RESULT_OK) {
          // Runs after the options screen returns RESULT_OK so the task flags follow the alert
          // preference set there.
          new AsyncDataLoader(updateTaskNotificationCallback).execute();
        }
        break;
    }
  }

  /**
   * Makes each task's stopNotification match the alert preference (0 when alerts are on, 1 when
   * off); only rows whose flag changes are written and get their alarm set or cancelled.
   */
  private void updateTaskNotification() {
    boolean notify = SettingPreference.getInstance(context).getAlertCheck();

    try {
      if (notify) {
        for (MyTreatment t : myTreatments) {
          if (t.stopNotification != 0) {
            t.stopNotification = 0;
            application.myTreatmentDao.update(t);
            AlarmUtil.setAlarm(context, AlarmUtil.getDoTime(t.doTime), t.treatmentID);
          }
        }
      } else {
        for (MyTreatment t : myTreatments) {
          if (t.stopNotification != 1) {
            t.stopNotification = 1;
            application.myTreatmentDao.update(t);
            AlarmUtil.cancelNotify(context, t.treatmentID);
          }
        }
      }
    } catch (SQLException e) {
      LogUtil.e(TAG, e.getMessage());
    }


  }



  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Two back presses within 2000 ms close the screen; the first only shows a toast and records
      // its time.
      if ((System.currentTimeMillis() - mExitTime) > 2000) {
        Toast.makeText(context, R.string.back_exit, Toast.LENGTH_SHORT).show();
        mExitTime = System.currentTimeMillis();
      } else {
        finish();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * 重新查询任务并刷新列表
   */
  public void updateTaskList() {


    try {
      myTreatments = qbMyTreatment.query();
      if (myTreatments != null && myTreatments.size() > 0) {
        changeDetailView();
        treatmentAdapter.notifyDataSetChanged();

      }
    } catch (SQLException e) {
      LogUtil.e(TAG, e.getMessage());
    }

  }

  /**
   * 根据任务完成情况和时段更换detail内容
   */
  public void changeDetailView() {

    // Must run first, because the branches below read the counters it fills.
    getTaskFinishedStatus();

    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    // 未完成任务
    if (finishedCount == 0) {
      // 清晨
      if (hour > 5 && hour <= 10) {
        taskTextView.setText(R.string.HomeViewController_msg1_1);
      } else if (hour > 10 && hour <= 18) { // 白天
        if (unfinishedCount == 0) {
          taskTextView.setText(R.string.HomeViewController_msg1_4);
          imgMood.setImageResource(R.drawable.mood_happy);
        } else {
          taskTextView.setText(getString(R.string.HomeViewController_msg1_2, unfinishedCount));
          imgMood.setImageResource(R.drawable.mood_normal);
        }
      } else if (hour > 18 && hour < 24) { // 晚上
        taskTextView.setText(R.string.HomeViewController_msg1_3);
        imgMood.setImageResource(R.drawable.mood_sad);
      } else { // 午夜
        taskTextView.setText(R.string.HomeViewController_msg1_4);
        imgMood.setImageResource(R.drawable.mood_sad);
      }
    } else if (finishedCount == myTreatments.size()) { // 完成全部
      imgMood.setImageResource(R.drawable.mood_happy);
      // 清晨
      if (hour > 5 && hour <= 10) {
        taskTextView.setText(R.string.HomeViewController_msg2_1);
      } else if (hour > 10 && hour <= 18) { // 白天
        taskTextView.setText(R.string.HomeViewController_msg2_2);
      } else if (hour > 18 && hour < 24) { // 晚上
        taskTextView.setText(R.string.HomeViewController_msg2_3);
      } else { // 午夜
        taskTextView.setText(R.string.HomeViewController_msg2_1);
      }
    } else {
      imgMood.setImageResource(R.drawable.mood_happy);
      if (hour > 5 && hour <= 10) {
        taskTextView.setText(R.string.HomeViewController_msg3_1);
      } else {
        taskTextView.setText(R.string.HomeViewController_msg3_2);
      }
    }

  }

  /**
   * 计算已完成和未完成的情况
   */
  private void getTaskFinishedStatus() {

    unfinishedCount = 0;
    finishedCount = 0;

    // Both sides are zero-padded HH:mm, so string order matches time order.
    String timeStr = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());
    for (MyTreatment t : myTreatments) {
      // 完成的
      if (TreatmentUtil.isFinished(t, application.todayDateStr)) {
        finishedCount++;
      } else {
        // 未完成的
        if (t.doTime.replace(" ", "0").compareTo(timeStr) < 0) {
          unfinishedCount++;
        }
      }

    }

  }


  // 更新连续天数和总天数，返回是否需要提示重新测试
  public boolean updateData() {

    boolean showReset = false;
    Calendar cal = Calendar.getInstance();

    application.todayDateStr =
        new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(cal.getTime());

    cal.add(Calendar.DATE, -1);
    String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(cal.getTime());

    try {
      MyTrouble myTrouble = application.myTroubleDao.queryBuilder().queryForFirst();

      if (myTrouble != null) {
        // 比较活跃日期
        if (myTrouble.lastActiveDate.compareTo(application.todayDateStr) < 0) {
          // 昨天
          if (myTrouble.lastActiveDate.equals(yesterday)) {
            myTrouble.continueDays++;
          } else {
            // 重置连续天数
            myTrouble.continueDays = 0;
          }

          // 总天数++
          myTrouble.days++;
          myTrouble.lastActiveDate = application.todayDateStr;

          // 看看次数是否够了 5的倍数显示
          if (myTrouble.days % 5 == 0) {
            showReset = true;
          }
        }
        application.myTroubleDao.update(myTrouble);

        new DataSyncer(context).dataSync();
      }
    } catch (SQLException e) {
      LogUtil.e(TAG, e.getMessage());
    }

    return showReset;
  }

  /**
   * 获取每日一句
   */
  private AsyncDataLoader.Callback getTipsCallback = new AsyncDataLoader.Callback() {
    @Override
    public void onStart() {

      // Leaves tipForToday unchanged when no tip is found, so onFinish then skips the tip group.
      getTagContent();// 获取每日一句

    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onFinish() {

      if (!TextUtils.isEmpty(tipForToday)) {
        isRefer = true;
        // Stores the tip under today's date so later rebuilds on the same day reuse it instead of
        // picking again.
        settingPreference.setTipForToday(application.todayDateStr, tipForToday);
        if (treatmentAdapter != null) {
          treatmentAdapter.notifyDataSetChanged();
        }
        mainListView.expandGroup(1);
      }
    }

  };

  private AsyncDataLoader.Callback getAdviceInfoCallback = new AsyncDataLoader.Callback() {

    @Override
    public void onStart() {
      // 没有联网的话，直接返回，不进行操作
      if (HttpUtil.isConnected(context)) {
        // 获取、更新建议信息
        String result = HttpDownloadUtil.adviceInfosDownload(context);
        if (!TextUtils.isEmpty(result)) {
          List<AdviceInfo> adviceInfoListWeb =
              JacksonUtil.getInstance().readValue(result,
                  new TypeReference<List<AdviceInfo>>() {});
          if (adviceInfoListWeb != null && adviceInfoListWeb.size() > 0) {
            try {
              List<AdviceInfo> adviceInfoList = application.adviceDao.queryForAll();
              // The counter marks the last downloaded entry: with 3 entries, the one at i == 3
              // becomes the advice shown.
              int i = 0;
              for (AdviceInfo advice : adviceInfoListWeb) {
                i++;
                // 直接取最后一条消息
                if (i == adviceInfoListWeb.size()) {
                  adviceInfo = advice;
                }
                // 保存到本地，但是不更新
                boolean contain = false;
                // New entries are matched by title against the rows loaded before the loop; a
                // title already stored is neither added again nor updated.
                for (AdviceInfo existingAdvice : adviceInfoList) {
                  if (existingAdvice.title.equals(advice.title)) {
                    contain = true;
                    break;
                  }
                }
                if (!contain) {
                  application.adviceDao.create(advice);
                }

              }
            } catch (SQLException e) {
              LogUtil.e(TAG, e.getMessage());
            }
          }
        }

        // 如果没有建议参数
        if (TextUtils.isEmpty(settingPreference.getAdviceParam())) {
          // 生成建议参数
          generateAdviceParam();
        }
      }
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onFinish() {

      if (adviceInfo != null) {

        if (treatmentAdapter != null) {
          treatmentAdapter.notifyDataSetChanged();
        }

        // Expands group 1 once advice is present, alongside the expansion done when a tip loads.
        mainListView.expandGroup(1);
      }

    }
  };

  /**
   * Re-applies the alert preference to every task through updateTaskNotification.
   */
  private AsyncDataLoader.Callback updateTaskNotificationCallback = new AsyncDataLoader.Callback() {

    @Override
    public void onStart() {

      updateTaskNotification();
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onFinish() {

    }
  };

  public AsyncDataLoader.Callback updateDataCallback = new AsyncDataLoader.Callback() {
    // Carries the result of updateData from onStart to onFinish, where the retest dialog may be
    // shown.
    boolean showReset = false;

    @Override
    public void onStart() {
      showReset = updateData();
      // The warning notification is scheduled on every run, whatever updateData returns.
      AlarmUtil.setWarningNotification(context);
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onFinish() {

      if (showReset) {
        reTestDialogView.showRetestDialog();
      }
    }
  };

  /**
   * 获取每日一句 标签
   */
  private void getTagContent() {
    if (myTreatments == null || myTreatments.size() == 0) {
      return;
    }


    try {
      QueryBuilder<Tip, Integer> qbMyTip = application.tipDao.queryBuilder();
      // The tag ids come from the JSON array in the first task's trouble record; tips are then
      // filtered to those ZTAGID values.
      Integer[] tagIDs =
          JacksonUtil.getInstance().readValue(myTreatments.get(0).myTrouble.lasttags,
              new TypeReference<Integer[]>() {});

      qbMyTip.where().in("ZTAGID", (Object[]) tagIDs);

      List<Tip> myTips = qbMyTip.query();
      // 每日一句
      if (myTips != null && myTips.size() > 0) {
        Random random = new Random();// 定义随机类
        // nextInt is bounded by the list size, so the index is always valid for the non-empty
        // list.
        int index = random.nextInt(myTips.size());// 生成下标
        tipForToday = myTips.get(index).tip;
      }
    } catch (SQLException e) {
      LogUtil.e(TAG, e.getMessage());
    }

  }

  /**
   * 生成最终建议url的参数
   */
  private void generateAdviceParam() {
    // url stays empty unless tags are present, and an empty value is stored, so a later advice
    // load tries again.
    String url = "";
    MyTreatment myTreatment = myTreatments.get(0);
    // myTreatment.myTrouble.lasttags取出来
    MyTrouble myTrouble = myTreatment.myTrouble;
    String tempTags = myTrouble.lasttags;

    LogUtil.i(TAG, tempTags);
    // 存在这个值，并且不是[]
    if (!TextUtils.isEmpty(tempTags) && !tempTags.equals("[]")) {
      if (tempTags.startsWith("[")) {
        // Example: "[1,2,3]" becomes "1,2,3", which gives "tags=1,2,3".
        tempTags = tempTags.substring(1, tempTags.length() - 1);
      }
      // tags=1,2,3
      url += "tags=" + tempTags;
      LogUtil.i(TAG, url);

      // propertys=1,2,3
      MyTestResult testResult = null;
      try {
        // Uses the newest test result, found by sorting id in descending order.
        testResult =
            application.myTestResultDao.queryBuilder().orderBy("id", false).queryForFirst();
      } catch (SQLException e) {
        LogUtil.e(TAG, e.getMessage());
      }
      if (testResult != null) {
        // 获取属性json
        String properties = testResult.propertys;
        // 如果属性json不为空
        if (!TextUtils.isEmpty(properties)) {
          Map<String, Double> propertyMap =
              JacksonUtil.getInstance().readValue(properties,
                  new TypeReference<Map<String, Double>>() {});
          if (propertyMap != null && propertyMap.size() > 0) {

            ArrayList<Map.Entry<String, Double>> sortedPro =
                new ArrayList<Map.Entry<String, Double>>(propertyMap.entrySet());
            Collections.sort(sortedPro, new Comparator<Map.Entry<String, Double>>() {

              @Override
              public int compare(Map.Entry<String, Double> object1, Map.Entry<String, Double> object2) {
                // Sorts values from highest to lowest, so the last entries are the lowest-valued
                // properties.
                return object2.getValue().compareTo(object1.getValue());
              }
            });

            List<String> sortedProStr = new ArrayList<String>();
            for (Map.Entry<String, Double> entry : sortedPro) {
              sortedProStr.add(entry.getKey());
            }
            List<String> tempPro = null;
            int size = sortedPro.size();
            // Example: {A:0.9, B:0.5, C:0.2} sorts to [A, B, C]; the last three are kept only if
            // they include both checked keys, otherwise [B, C], which gives "&propertys=B,C".
            if (size == 2) {
              tempPro = sortedProStr.subList(size - 2, size);
            } else if (size < 2) {
              tempPro = sortedProStr;
            } else {
              // 只有寒和火同时出现时才取后三个，否则取后两个
              tempPro = sortedProStr.subList(size - 3, size);
              if (!tempPro.contains("寒") || !tempPro.contains("火")) {
                tempPro = sortedProStr.subList(size - 2, size);
              }
            }
            url += "&propertys=";
            for (String prop : tempPro) {
              // Each name is URL-encoded because the keys may be non-ASCII, and the trailing comma
              // is removed after the loop.
              url += URLEncoder.encode(prop) + ",";
            }
            url = url.substring(0, url.length() - 1);
            LogUtil.i(TAG, url);
          }
        }
      }
    }
    settingPreference.setAdviceParam(url);
  }

}

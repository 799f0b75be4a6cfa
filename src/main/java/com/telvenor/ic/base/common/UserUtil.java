/*
 * Builds and stores the local user, the user's trouble, the scheduled treatments and each test
 * result, and passes new rows to DataSyncer for upload. Callers set selectedTagIDs and now first:
 * the tag list is serialized into troubles, treatments and results, and now becomes the test time.
 * setUser and setMyTroubleFor keep exactly one row in their tables and rebuild it otherwise.
 * setMyTreatments replaces every treatment and its alarms.
 */
package com.telvenor.ic.base.common;

import android.content.Context;
import android.util.Pair;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.Treatment;
import com.telvenor.ic.base.json.Trouble;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTreatment;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.util.AlarmUtil;
import com.telvenor.ic.base.util.TelvenorUtil;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 设定用户信息和各种记录的 类
 */
public class UserUtil {
  private static final String TAG = LogUtil.makeLogTag(UserUtil.class);
  Context context = null;
  TelvenorApplication application;
  public List<Integer> selectedTagIDs;
  public Date now;
  public DataSyncer dataSyncer;

  public UserUtil(Context con) {
    this.context = con;
    // One DataSyncer, built with the same context, handles every upload made by this object.
    this.dataSyncer = new DataSyncer(context);
    this.application = TelvenorApplication.getInstance();
  }

  /**
   * Returns null when counting or clearing fails before a user object is made.
   */
  public User setUser() {
    User user = null;
    try {
      // Exactly one row is reused; otherwise the table is cleared and a fresh user is created.
      if (application.userDao.countOf() != 1) {
        TableUtils.clearTable(application.dbHelper.getConnectionSource(), User.class);
        // The user is stored pending before it is posted, so postUser's update finds its row.
        user = createUserObject();
        application.userDao.create(user);
        dataSyncer.postUser(user);
      } else {
        user = application.userDao.queryBuilder().queryForFirst();
      }
    } catch (SQLException e) {
      LogUtil.e(TAG,e.getMessage());
    }
    return user;
  }

  /**
   * The last-test fields are set on the returned object only. Nothing here updates its row, so a
   * caller that wants them kept must save it.
   */
  public MyTrouble setMyTroubleFor(User user, int finalScore) {
    MyTrouble trouble = null;
    try {
      if (application.myTroubleDao.countOf() != 1) {
        TableUtils.clearTable(application.dbHelper.getConnectionSource(), MyTrouble.class);
        trouble = createMyTroubleObject(finalScore, user);
        // createMyTroubleObject has already stored the row, so the post's status update has a row
        // to match.
        dataSyncer.postTrouble(trouble);
      } else {

        QueryBuilder<MyTrouble, Integer> queryBuilder = application.myTroubleDao.queryBuilder();
        trouble = queryBuilder.queryForFirst();
        // A finalScore of -1 marks a trial, so trial becomes 1.
        trouble.trial = (finalScore == -1) ? 1 : 0;
      }
      // For a trial score of -1, the last tags, score and test time keep their old values.
      if (finalScore != -1) {
        trouble.lasttags = JacksonUtil.getInstance().writeValueAsString(selectedTagIDs);
        trouble.lastscore = finalScore;
        trouble.lastTestTime = new Date();
      }
    } catch (SQLException e) {
      LogUtil.e(TAG,e.getMessage());
    }
    return trouble;
  }

  /**
   * 治疗方法更新
   */
  public List<String> setMyTreatments(MyTrouble myTrouble,
      List<Pair<Integer, Treatment>> matchedTreatments, int maxDoCount) {
    List<String> recommendedTreatments = new ArrayList<String>();
    try {
      /*
       * 清掉所有的对时间闹钟
       */
      AlarmUtil.cancelAllNotify(context);
      // All stored treatments are removed and all alarms were cancelled just before, so the new
      // plan starts with no old schedule.
      TableUtils.clearTable(application.dbHelper.getConnectionSource(), MyTreatment.class);
      // Time slots come from a comma-separated string resource. The LinkedList copy lets each slot
      // be removed as it is assigned.
      List<String> doTimes =
          new LinkedList<String>(Arrays.asList(context.getString(R.string.TreamentDotimes).split(
              ",")));
      int doTimeCount = doTimes.size();
      boolean haveNightTask = false;
      // At most maxDoCount treatments are scheduled, and never more than there are slots.
      if (doTimeCount > maxDoCount) {
        doTimeCount = maxDoCount;
      }
      // Each scheduled treatment removes one slot and count stays below the slot total, so a slot
      // always remains. For example, with slots 08:00,12:00,21:00 and maxDoCount 2, a day task
      // takes 08:00, a night task takes 21:00, and the loop stops at count 2.
      for (int i = 0, count = 0; (i < matchedTreatments.size()) && (count < doTimeCount); i++) {
        Treatment theTreatment = matchedTreatments.get(i).second;
        String toTime;
        if (theTreatment.isNightTask == 1) {
          if (!haveNightTask) {
            // 只取一天中的的最后一个时间
            toTime = doTimes.get(doTimes.size() - 1);
            doTimes.remove(toTime);
            count++;
            haveNightTask = true;
          } else {
            // Later night tasks are skipped without using a slot, so at most one night task is
            // scheduled.
            continue;
          }
        } else {
          toTime = doTimes.get(0);
          doTimes.remove(0);
          count++;
        }
        // Full-width colons in the slot text become ASCII colons before the time is stored.
        MyTreatment myTreatment = makeMyTreatment(theTreatment, toTime.replace("：", ":"));
        myTreatment.myTrouble = myTrouble;
        application.myTreatmentDao.create(myTreatment);
        // 方法被选次数加一
        theTreatment.selectedCount++;
        // The raised selection count is written back to the treatment table.
        application.treatmentDao.update(theTreatment);
        recommendedTreatments.add(theTreatment.treatmentID);
      }
    } catch (SQLException e) {
      LogUtil.e(TAG,e.getMessage());
    }
    // Holds the IDs of the scheduled treatments in scheduling order, and only those saved before
    // any database failure.
    return recommendedTreatments;
  }

  /**
   * 生成用户选中的方法
   */
  public MyTreatment makeMyTreatment(Treatment theTreatment, String todotime) {
    MyTreatment myTreatment = new MyTreatment();
    myTreatment.treatmentID = theTreatment.treatmentID;
    // The English locale keeps the yyyyMMdd digits in ASCII.
    myTreatment.beginDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date());
    myTreatment.tagIDs = JacksonUtil.getInstance().writeValueAsString(selectedTagIDs);
    // A four-character time gets a leading space, so 8:00 becomes " 8:00" and matches the width of
    // 12:00.
    myTreatment.doTime = (todotime.length() == 4 ? " " + todotime : todotime);
    // 设置外链
    myTreatment.treatment = theTreatment;
    return myTreatment;
  }

  public void setTestResult(int finalScore, List<Pair<Integer, Treatment>> matchedTreatments,
      MyTrouble myTrouble, List<String> treatmentIDs, Map<String, Double> myPropertys) {
    MyTestResult testResult = new MyTestResult();
    testResult.tagIDs = JacksonUtil.getInstance().writeValueAsString(selectedTagIDs);
    testResult.score = finalScore;
    testResult.testTime = now;
    testResult.myTrouble = myTrouble;
    testResult.treatments = treatmentIDs;
    testResult.propertys = JacksonUtil.getInstance().writeValueAsString(myPropertys);
    try {
      application.myTestResultDao.create(testResult);
    } catch (SQLException e) {
      LogUtil.e(TAG,e.getMessage());
    }
    // The result is posted after create, so a reply with status 1 can update the stored row.
    dataSyncer.postTestResult(testResult);
  }

  public User createUserObject() {
    User me = new User();
    me.createTime = new Date();
    me.udid = TelvenorUtil.getIMEI(context);
    me.lastActiveDate = me.dateFormatter.format(me.createTime);
    // suid is always 1 here; setUser saves the user to the database.
    me.suid = 1;
    return me;
  }

  public MyTrouble createMyTroubleObject(int finalScore, User userInfo) {
    MyTrouble myTrouble = null;
    try {
      // The first row of the trouble table supplies the trouble ID.
      QueryBuilder<Trouble, Integer> queryBuilder = application.troubleDao.queryBuilder();
      Trouble theTrouble = queryBuilder.queryForFirst();
      myTrouble = new MyTrouble();
      myTrouble.user = userInfo;
      myTrouble.troubleID = theTrouble.troubleID;
      myTrouble.addTime = new Date();
      // A score of -1 gives trial 1; any other score gives 0.
      myTrouble.trial = (finalScore != -1 ? 0 : 1);
      myTrouble.lastActiveDate = userInfo.dateFormatter.format(myTrouble.addTime);
      // Both day counters start at 1 for a new trouble.
      myTrouble.continueDays = 1;
      myTrouble.days = 1;
      application.myTroubleDao.create(myTrouble);
    } catch (SQLException e) {
      // Returns null if the trouble query fails, or the unsaved object if create fails.
      LogUtil.e(TAG,e.getMessage());
    }
    return myTrouble;
  }
}

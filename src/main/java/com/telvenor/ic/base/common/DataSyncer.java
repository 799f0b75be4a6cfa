/*
 * Uploads locally stored rows that the server has not yet accepted, then marks them as sent.
 * dataSync runs only while HttpUtil reports a connection. It selects rows whose ZSTATUS is -1 and
 * hands each one to a post method. Each post method sends the row's fields through HttpUploadUtil
 * and parses the JSON reply into a RequestResult. When that status is "1", it sets the row's
 * status to 1 and updates the row. Any failure leaves the status unchanged, so a later call can
 * try the row again.
 */
package com.telvenor.ic.base.common;

import android.content.Context;

import com.telvenor.ic.base.TelvenorApplication;
import com.telvenor.ic.base.R;
import com.telvenor.ic.base.json.RequestResult;
import com.telvenor.ic.base.model.MyRecord;
import com.telvenor.ic.base.model.MyTestResult;
import com.telvenor.ic.base.model.MyTrouble;
import com.telvenor.ic.base.model.User;
import com.telvenor.ic.base.net.HttpUploadUtil;
import com.telvenor.ic.base.util.HttpUtil;
import com.telvenor.ic.base.util.TelvenorUtil;
import com.telvenor.ic.base.util.JacksonUtil;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.util.StringUtil;
import com.telvenor.ic.base.util.TimeFormatUtil;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据与服务器同步的类
 */
public class DataSyncer {
  private static final String TAG = LogUtil.makeLogTag(DataSyncer.class);
  Context context = null;
  String udid = null;
  TelvenorApplication application;
  
  public DataSyncer(Context context) {
    this.context = context;
    // The device identifier is read once here and is sent with every upload.
    this.udid = TelvenorUtil.getIMEI(context);
    this.application = TelvenorApplication.getInstance();
  }

  /**
   * 同步数据
   */
  public void dataSync() {
    if (HttpUtil.isConnected(context)) {
      try {

        QueryBuilder<User, Integer> queryBuilderUser = application.userDao.queryBuilder();
        // Only the first pending user, and below the first pending trouble, is posted, while every
        // pending test result and record is posted.
        queryBuilderUser.where().eq("ZSTATUS", -1);
        User user = queryBuilderUser.queryForFirst();
        if (user != null) {
          postUser(user);
        }

        QueryBuilder<MyTrouble, Integer> queryBuilderMyTrouble =
            application.myTroubleDao.queryBuilder();
        queryBuilderMyTrouble.where().eq("ZSTATUS", -1);
        MyTrouble trouble = queryBuilderMyTrouble.queryForFirst();
        if (trouble != null) {
          postTrouble(trouble);
        }

        QueryBuilder<MyTestResult, Integer> queryBuilderMyTestResult =
            application.myTestResultDao.queryBuilder();
        queryBuilderMyTestResult.where().eq("ZSTATUS", -1);
        List<MyTestResult> testResults = queryBuilderMyTestResult.query();
        for (MyTestResult mt : testResults) {
          postTestResult(mt);
        }

        QueryBuilder<MyRecord, Integer> queryBuilderMyRecord = application.myRecordDao.queryBuilder();
        queryBuilderMyRecord.where().eq("ZSTATUS", -1);
        List<MyRecord> records = queryBuilderMyRecord.query();
        for (MyRecord mr : records) {
          // A record of a task that a retest removed has no treatment to send; it stays pending.
          if (mr.myTreatment != null) {
            postRecord(mr);
          }
        }

      } catch (SQLException e) {
        // A database error here stops the remaining steps of this sync, and rows already marked
        // stay marked.
        LogUtil.e(TAG,e.getMessage());
      }

    }
  }

  public void postUser(User user) {
    String response =
        HttpUploadUtil.addUser(context, udid, "-1", TimeFormatUtil.formatTime(user.createTime));
    // A null response changes nothing, so the row keeps its old status.
    if (response != null) {
      try {
        RequestResult requestResult = JacksonUtil.getInstance().readValue(response, RequestResult.class);
        // A reply without a status makes equals throw, and the catch below logs it like a parse or
        // update failure.
        if (requestResult.status.equals("1")) {
          user.status = 1;
          application.userDao.update(user);
        }
      } catch (Exception e) {
        LogUtil.e(TAG,e.getMessage());
      }
    }
  }

  public void postTrouble(MyTrouble trouble) {
    String response =
        HttpUploadUtil.addTrouble(context, trouble.troubleID,
            TimeFormatUtil.formatTime(trouble.addTime), udid);
    if (response != null) {
      try {
        RequestResult requestResult = JacksonUtil.getInstance().readValue(response, RequestResult.class);
        if (requestResult.status.equals("1")) {
          trouble.status = 1;
          application.myTroubleDao.update(trouble);
        }
      } catch (Exception e) {
        LogUtil.e(TAG,e.getMessage());
      }
    }
  }

  public void postTestResult(MyTestResult result) {
    // Sends the trouble ID, tag IDs, score, the treatment IDs joined by StringUtil and the current
    // status as strings, so result.myTrouble must be set.
    String response =
        HttpUploadUtil.addTest(context, udid, result.myTrouble.troubleID,
            TimeFormatUtil.formatTime(result.testTime), result.tagIDs, result.score + "",
            StringUtil.ListToString(result.treatments), result.status + "");
    if (response != null) {
      try {
        RequestResult requestResult = JacksonUtil.getInstance().readValue(response, RequestResult.class);
        if (requestResult.status.equals("1")) {
          result.status = 1;
          application.myTestResultDao.update(result);
        }
      } catch (Exception e) {
        LogUtil.e(TAG,e.getMessage());
      }
    }
  }

  public void postRecord(MyRecord record) {
    String response =
        HttpUploadUtil.completeRecord(context, udid, context.getString(R.string.TroubleID),
            record.myTreatment.treatmentID, TimeFormatUtil.formatTime(record.doTime), record.status
                + "");
    if (response != null) {
      try {
        RequestResult requestResult = JacksonUtil.getInstance().readValue(response, RequestResult.class);
        if (requestResult.status.equals("1")) {
          record.status = 1;
          application.myRecordDao.update(record);
        }
      } catch (Exception e) {
        LogUtil.e(TAG,e.getMessage());
      }
    }
  }
}

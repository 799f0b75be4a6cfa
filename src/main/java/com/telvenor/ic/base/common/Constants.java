/*
 * Gathers the app's shared constant values: storage key names, image address templates, bundled
 * page addresses, day limits for retest reminders and treatment changes, and weekday names
 * starting from Sunday. SECONDS_PER_DAY works out as 60 × 60 × 24 = 86400.
 */
package com.telvenor.ic.base.common;

public class Constants {
  //版本更新日期记录
  public static final String PREVIOUS_APP_UPDATE_DATE="appUpdateDate";
  
  /**
   * Key names for stored login details; each value is only a name string, not the stored data.
   */
  public final static String KEYCHAIN_SERVICE_NAME = "com.telvenor.apps.login";
  public final static String KEYCHAIN_TELVENOR_EMAIL = "com.telvenor.email";
  public final static String KEYCHAIN_TELVENOR_PASSWORD = "com.telvenor.password";
  public final static String KEYCHAIN_TELVENOR_UID = "com.telvenor.uid";
  public final static String KEYCHAIN_TELVENOR_TIZHI = "com.telvenor.tizhi";

  /**
   * Template with one %s slot that String.format fills with an identifier. The jiankangrenwu base
   * below has no slot and ends in a slash, so a file name is appended to it.
   */
  public static final String IMAGE_URL_XUEWEI = "http://img.example/data/xuewei/%s_4.gif";
  public static final String IMAGE_URL_MERIDIAN = "http://img.example/data/xuewei/%@.gif";
  public static final String IMAGE_URL_JIANKANGRENWU = "http://img.example/data/jiankangrenwu/";

  /**
   * These load HTML pages bundled in the app's assets folder through Android's asset file scheme.
   */
  public static final String URL_APPLICATION_ERROR = "file:///android_asset/applicationerrorPage.html";
  public static final String URL_ABOUT_LOCAL = "file:///android_asset/about.html";
  public static final String URL_INTRODUCE_IC = "file:///android_asset/introduction.html";
  public static final String URL_DISCONNECTED = "file:///android_asset/disconnect.html";
  public static final String URL_ERRORPAGE = "file:///android_asset/errorPage.html";

  //复测提醒超过检测结果的最大天数
  public static final int MAX_NOTIFICATION_DAYS =7;
  //疗法未变化的最小天数
  public static final int min_days_of_not_change_treatment=7;
  //一天的秒数
  public static final int SECONDS_PER_DAY = 60 * 60 * 24;
  
  //登入界面加载过的最大天数不需要复测,就不会加载测试数据
  public static final int HOME_LOAD_RETEST_DAYS=5;
  
  public static final String IC_AUTH_WORD="YOUR_IC_AUTH_WORD"; //网络访问权证

  public static final String DB_LAST_UPDATE_DATE="DB_LAST_UPDATE_DATE";  
  
  //星期名称
  public static final String[] dayNames = { "星期日", "星期一", "星期二", "星期三", "星期四",
      "星期五", "星期六" };
    

}

/*
 * Posts user, trouble, test and completion records as URL-encoded forms over HTTPS through
 * HttpAPIUtil.requestPostAPI, which signs each body and returns the reply text or null. Each
 * method only builds the parameter list in a fixed order and picks the endpoint.
 */
package com.telvenor.ic.base.net;

import android.content.Context;

import com.telvenor.ic.base.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 网络提交工具
 * <p>
 * 所有数据提交
 * </p>
 */
public class HttpUploadUtil {
    // Personal data goes over HTTPS only.
    private static final String HOSTURLC = "https://api.example/iC/";
    private static final String AddUser = HOSTURLC + "User";
    private static final String AddTrouble = HOSTURLC + "User/";
    private static final String AddTest = HOSTURLC + "UserTestInfo";
    private static final String CompleteRecord = HOSTURLC + "UserTreatmentRecorder";
    private static final String TAG = LogUtil.makeLogTag(HttpUploadUtil.class);

    /**
     * 添加用户udid
     * 
     * @param udid 设备标识
     * @param userid 服务器返回的当前用户id
     * @param createTime 创建时间
     * @return postResult JSON字符串
     */
    public static String addUser(Context cx, String udid, String userid, String createTime) {
        // Parameter order sets the encoded body and so the signature computed over it.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", udid));
        params.add(new BasicNameValuePair("suid", userid));
        params.add(new BasicNameValuePair("createTime", createTime));
        return HttpAPIUtil.requestPostAPI(cx, params, AddUser);
    }

    /**
     * @param troubleID 病症id
     * @param addTime 记录时间
     * @return postResult JSON字符串
     */
    public static String addTrouble(Context cx, String troubleID, String addTime, String userId) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("troubleID", troubleID));
        params.add(new BasicNameValuePair("addTime", addTime));
        // The user ID goes in the path: user 7 posts to User/7/TroubleInfo.
        return HttpAPIUtil.requestPostAPI(cx, params, AddTrouble + userId + "/TroubleInfo");
    }

    /**
     * @return postResult JSON字符串
     */
    public static String addTest(Context cx, String udid, String troubleID, String testTime, String tagIDS,
            String score, String treatments, String status) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", udid));
        params.add(new BasicNameValuePair("troubleID", troubleID));
        params.add(new BasicNameValuePair("testTime", testTime));
        // The tag list is wrapped in double quotes, so 3,5 is sent as "3,5" with the quote marks
        // included.
        params.add(new BasicNameValuePair("tagIDs", "\"" + tagIDS + "\""));
        params.add(new BasicNameValuePair("score", score));
        params.add(new BasicNameValuePair("treatments", treatments));
        params.add(new BasicNameValuePair("status", status));
        return HttpAPIUtil.requestPostAPI(cx, params, AddTest);
    }

    /**
     * Records one finished treatment, and every argument is sent as text exactly as the caller
     * gives it.
     */
    public static String completeRecord(Context cx, String udid, String troubleID, String treatmentID, String doTime,
            String status) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("UDID", udid));
        params.add(new BasicNameValuePair("troubleID", troubleID));
        // doTime is added before treatmentID, which fixes their places in the signed body.
        params.add(new BasicNameValuePair("doTime", doTime));
        params.add(new BasicNameValuePair("treatmentID", treatmentID));
        params.add(new BasicNameValuePair("status", status));

        return HttpAPIUtil.requestPostAPI(cx, params, CompleteRecord);
    }
}

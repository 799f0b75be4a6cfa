/*
 * Builds download URLs for one trouble ID and fetches each over plain HTTP through
 * HttpAPIUtil.requestGetAPI, returning its JSON text or null on failure. All trouble endpoints
 * share the Trouble/ prefix and differ only by the suffix added after the ID. The advice endpoint
 * takes no ID.
 */
package com.telvenor.ic.base.net;

import android.content.Context;

import com.telvenor.ic.base.util.LogUtil;

/**
 * 动态获取信息
 * {@link #treatmentsDataDownload(Context, String)
 * }{@link #diseaseDataDownload(Context, String)},
 * {@link #adviceInfosDownload(Context)}
 */
public class HttpDownloadUtil {

    private static final String HOSTURLC = "http://api.example/iC/";
    /**
     * These constants hold equal values, so changing one affects only the methods that use it.
     */
    private static final String DiseaseDataDownloadUrl = HOSTURLC + "Trouble/";
    private static final String TreatmentsDataDownloadUrl = HOSTURLC + "Trouble/";
    private static final String TipsUrl = HOSTURLC + "Trouble/";
    private static final String AdviceInfosUrl = HOSTURLC + "AdviceInfos";
    private static final String SOSInfoUrl = HOSTURLC + "Trouble/";
    private static final String PUBLICINFOURL = HOSTURLC + "Trouble/";
    private static final String TreatmentsAndProblemRelLoadUrl = HOSTURLC + "Trouble/";

    /**
     * 下载病症信息
     * 
     * @param troubleID 病症id
     * @return 病症数据，JSON字符串
     */
    public static String diseaseDataDownload(Context cx, String troubleID) {
        // With no suffix, this fetches the trouble record itself; for example, ID 12 gives
        // Trouble/12 under the base.
        StringBuffer sb = new StringBuffer(DiseaseDataDownloadUrl);
        // The ID is appended as given, without URL encoding, so it must already be valid in a
        // path.
        sb.append(troubleID);
        return HttpAPIUtil.requestGetAPI(cx, sb.toString());
    }

    /**
     * 下载治疗方案信息
     * 
     * @param troubleID 病症id
     * @return 该病症对应的治疗方案JSON字符串
     */
    public static String treatmentsDataDownload(Context cx, String troubleID) {
        StringBuffer sb = new StringBuffer(TreatmentsDataDownloadUrl);
        sb.append(troubleID);
        // For example, ID 12 gives Trouble/12/Treatment.
        sb.append("/Treatment");
        return HttpAPIUtil.requestGetAPI(cx, sb.toString());
    }

    public static String treatmentsAndProblemDownload(Context cx, String troubleID) {
        StringBuffer sb = new StringBuffer(TreatmentsAndProblemRelLoadUrl);
        sb.append(troubleID);
        // Fetches the treatment-tag links for the trouble from Trouble/<id>/TreatmentTags.
        sb.append("/TreatmentTags");
        return HttpAPIUtil.requestGetAPI(cx, sb.toString());
    }

    public static String tipDataDownload(Context cx, String troubleID) {
        StringBuffer sb = new StringBuffer(TipsUrl);
        sb.append(troubleID);
        sb.append("/Tips");
        return HttpAPIUtil.requestGetAPI(cx, sb.toString());
    }

    /**
     * 下载静态小贴士内容
     * 
     * @return 小贴士JSON字符串
     */
    public static String adviceInfosDownload(Context cx) {
        return HttpAPIUtil.requestGetAPI(cx, AdviceInfosUrl);
    }

    /**
     * 下载日计划急诊室疗法信息
     * 
     * @param troubleID 病症id
     * @return 急诊室疗法JSON字符串
     */
    public static String sosInfosDownload(Context cx, String troubleID) {
        StringBuffer sb = new StringBuffer(SOSInfoUrl);
        sb.append(troubleID);
        sb.append("/SosList");
        String result = HttpAPIUtil.requestGetAPI(cx, sb.toString());
        // Logs the raw reply, which is null when the request failed.
        LogUtil.d("急诊室下载数据", result);
        return result;
    }

    /**
     * 下载药膳方疗法数据
     * 
     * @param troubleID 病症ID
     * @return 药膳方疗法JSON字符串
     */
    public static String yaoShanInfoDownLoad(Context cx, String troubleID) {
        // PUBLICINFOURL carries the same prefix, so this yields Trouble/<id>/YaoShan.
        StringBuffer sb = new StringBuffer(PUBLICINFOURL);
        sb.append(troubleID);
        sb.append("/YaoShan");
        return HttpAPIUtil.requestGetAPI(cx, sb.toString());
    }

    /**
     * Follows the same pattern with the PianFang suffix.
     */
    public static String pianFangInfoDownLoad(Context cx, String troubleID) {
        StringBuffer sb = new StringBuffer(PUBLICINFOURL);
        sb.append(troubleID);
        sb.append("/PianFang");
        return HttpAPIUtil.requestGetAPI(cx, sb.toString());
    }


}

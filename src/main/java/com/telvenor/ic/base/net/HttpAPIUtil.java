/*
 * Sends signed HTTP requests and returns the response body as text, or null on any failure. Both
 * methods build a fresh client with the same timeouts and add headers for the app name, the
 * version, a fixed user name and an MD5 signature. Any status other than 200 counts as a failure.
 * The POST signature covers the encoded form body plus a constant key, and the GET signature
 * covers the key alone. The app version is read from the package manager once and kept in a static
 * field.
 */
package com.telvenor.ic.base.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.telvenor.ic.base.R;
import com.telvenor.ic.base.util.LogUtil;
import com.telvenor.ic.base.util.MD5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 数据接口
 */
public class HttpAPIUtil {
    /**
     * GET replies containing this fixed message are treated as failures and turned into null.
     */
    private final static String ErrorResult = "报歉，由于程序问题导致出错，请联系示例网";

    private static String TAG = LogUtil.makeLogTag(HttpAPIUtil.class);
    private static String version;
    //HttpClient连接的超时参数
    private static int sGetConnectionTimeOut = 10 * 1000;
    /**
     * Connect and read limits are 30 s each, in milliseconds, while the pool wait above is 10 s.
     */
    private static int sConnectTimeOut = 30 * 1000;
    private static int sReadTimeOut = 30 * 1000;
    /**
     * Appended to the signed content before hashing; the key itself is never put in a header.
     */
    private static final String publicKey = "YOUR_PUBLIC_KEY";

    /**
     * 发送POST请求
     * 
     * @return success:返回json字符串<br/>
     *         fail:null
     */
    public static String requestPostAPI(Context cx, List<NameValuePair> postParameters, String url) {
        // Stays null unless a 200 reply is read in full, so every failure path returns null.
        String result = null;
        BufferedReader reader = null;
        try {

            //HttpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            //获得HttpParams对象
            HttpParams httpParameters = httpClient.getParams();
            //从连接池获取连接的超时
            ConnManagerParams.setTimeout(httpParameters, sGetConnectionTimeOut);
            //连接超时
            HttpConnectionParams.setConnectionTimeout(httpParameters, sConnectTimeOut);
            //读取超时
            HttpConnectionParams.setSoTimeout(httpParameters, sReadTimeOut);
            HttpPost httpPost = new HttpPost(url);
            // The form is encoded as UTF-8 once, and this same entity is both hashed and sent as
            // the body.
            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters, "utf-8");
            String content = inputStream2String(formEntity.getContent());
            // Signature is the MD5 of the encoded body followed by the key; for example, body
            // a=1&b=2 is hashed as a=1&b=2 plus the key, then lowercased.
            String password = MD5Util.md5(content + publicKey);
            httpPost.addHeader("X-TELVENOR-APPNAME", cx.getString(R.string.AppName));
            httpPost.addHeader("X-TELVENOR-APPVERSION", getVersion(cx));
            httpPost.addHeader("X-TELVENOR-USERNAME", "app_user");
            httpPost.addHeader("X-TELVENOR-PASSWORD", password.toLowerCase());
            httpPost.setEntity(formEntity);
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // An error status is a failure, whatever its body says.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Returning here still runs finally, where reader is still null, so nothing is
                // closed.
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            // Each line gets the platform separator, so a non-empty body always ends with one and
            // an empty body yields an empty string.
            String NL = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + NL);
            }
            result = sb.toString();
        } catch (ConnectTimeoutException e1) {
            //这里可以不用处理，也可以根据业务进行处理
            LogUtil.e(TAG, "ConnectionTimeoutExecption=======");
        } catch (Exception e2) {
            // Any other error, including an I/O failure or a missing entity, is logged and leaves
            // result null.
            LogUtil.e(TAG, "Error Exception" + e2.getMessage());
        } finally {
            if (null != reader) {
                try {
                    // A failure to close is only logged; a result already read is still returned.
                    reader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Error Exception" + e.getMessage());
                }
            }
        }
        return result;

    }

    /**
     * 发送GET请求
     * 
     * @return success:JSON字符串<br />
     *         fail:null
     */
    public static String requestGetAPI(Context cx, String url) {
        BufferedReader reader = null;
        String result = null;

        try {
            //HttpClient对象
            HttpClient httpClient = new DefaultHttpClient();
            //获得HttpParams对象
            HttpParams httpParameters = httpClient.getParams();
            //从连接池获取连接的超时
            ConnManagerParams.setTimeout(httpParameters, sGetConnectionTimeOut);
            //连接超时
            HttpConnectionParams.setConnectionTimeout(httpParameters, sConnectTimeOut);
            //读取超时
            HttpConnectionParams.setSoTimeout(httpParameters, sReadTimeOut);
            // GET has no body, so the signature is the MD5 of the key alone and is identical for
            // every GET.
            String password = MD5Util.md5(publicKey);
            HttpGet httpGet = new HttpGet(url);

            httpGet.addHeader("X-TELVENOR-APPNAME", cx.getString(R.string.AppName));
            httpGet.addHeader("X-TELVENOR-APPVERSION", getVersion(cx));
            httpGet.addHeader("X-TELVENOR-USERNAME", "app_user");
            httpGet.addHeader("X-TELVENOR-PASSWORD", password.toLowerCase());
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // An error status is a failure, whatever its body says.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            StringBuffer sb = new StringBuffer("");
            String line = "";
            String NL = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line + NL);
            }
            result = sb.toString();
        } catch (ConnectTimeoutException e1) {
            //这里可以不用处理，也可以根据业务进行处理
            LogUtil.e(TAG, "ConnectionTimeoutExecption=======");
        } catch (Exception e2) {
            LogUtil.e(TAG, "Error Exception" + e2.getMessage());
        } finally {
            if (null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, "Error Exception" + e.getMessage());
                }
            }
        }

        // Only GET replies are checked for the error message; requestPostAPI returns POST bodies
        // as read.
        if (result != null && result.contains(ErrorResult))
            result = null;
        return result;

    }

    /**
     * Keeps versionName in a static field after the first successful lookup. If the lookup fails,
     * the field stays empty, this call returns null and the next call tries again.
     */
    private static String getVersion(Context context) {
        if (TextUtils.isEmpty(version)) {

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {

            }
        }
        return version;
    }

    /**
     * Reads the stream line by line, joins the lines with no separator and closes both streams. On
     * a read error it returns what was read so far.
     */
    private static String inputStream2String(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }
        return buffer.toString();
    }
}

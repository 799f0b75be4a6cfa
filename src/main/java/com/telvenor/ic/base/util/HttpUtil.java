/*
 * Reports network connectivity and reads an HTTP response body into a string. getConnectionState
 * maps the active network to one of four codes, isConnected returns a plain yes or no, and
 * retrieveInputStream decodes an entity's content as UTF-8.
 */
package com.telvenor.ic.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

public class HttpUtil {

    /**
     * These are the result codes of getConnectionState; DISCONNECTED is also returned when there
     * is no ConnectivityManager or no active network.
     */
    public static final int DISCONNECTED = 1001;
    public static final int CONNECTED = 1000;
    public static final int WIFICONNECTED = 1002;
    public static final int MOBILECONNECTED = 1003;

    private static final String TAG = LogUtil.makeLogTag(HttpUtil.class);

    /**
     * 检测当前的网络状态 返回 一个int 值：networkinfo.getType() 为1（wifi网络）时返回WIFICONNECTED，
     * 为0（移动网络）时返回MOBILECONNECTED，其他类型返回CONNECTED，未连接返回DISCONNECTED
     */
    public static int getConnectionState(Context context) {
        // Wi-Fi gives WIFICONNECTED, mobile gives MOBILECONNECTED, and any other type gives
        // CONNECTED.
        int state = DISCONNECTED;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
            // isAvailable is checked here, while isConnected below requires an established
            // connection, so the two methods can disagree while a connection is being set up.
            if (networkinfo != null && networkinfo.isAvailable()) {
                switch (networkinfo.getType()) {
                    // Placing default first changes nothing: it still only catches types other
                    // than Wi-Fi and mobile, because case order does not affect matching.
                    default:
                        state = CONNECTED;
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        state = WIFICONNECTED;
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        state = MOBILECONNECTED;
                        break;
                }
            }
        }
        return state;
    }

    public static boolean isConnected(Context context) {
        boolean flag = false;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                flag = true;
            }
        }
        return flag;
    }

    public static String retrieveInputStream(HttpEntity httpEntity) {
        // getContentLength returns -1 when the length is unknown, and the cast to int can turn
        // very large lengths negative; both fall under the cap, so -1 becomes a 10000-character
        // buffer.
        int length = (int) httpEntity.getContentLength();
        // the content may be very large, so the buffer size is capped
        if (length < 0 || length > 10000)
            length = 10000;
        StringBuffer stringBuffer = new StringBuffer(length);
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(httpEntity.getContent(), "UTF-8");
            char[] charBuffer = new char[length];
            int count;
            // Reads until the stream ends; a read error returns null, not the text read so far.
            while ((count = inputStreamReader.read(charBuffer, 0, length)) > 0) {
                stringBuffer.append(charBuffer, 0, count);
            }
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, e.getMessage());
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
            return null;
        } finally {
            // The reader is closed on every path, which also closes the entity's content stream.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
        return stringBuffer.toString();
    }
}

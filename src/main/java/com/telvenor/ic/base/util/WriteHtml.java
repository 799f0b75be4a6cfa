/*
 * Builds HTML pages by loading a template from the app assets and replacing @:name:@ placeholders
 * with fields of a PianFang or YaoShan object. Both writers depend on assetToString, which returns
 * null if the asset cannot be read.
 */
package com.telvenor.ic.base.util;

import android.content.Context;

import com.telvenor.ic.base.json.PianFang;
import com.telvenor.ic.base.json.YaoShan;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class WriteHtml {
    Context context;
    private static final String TAG = LogUtil.makeLogTag(WriteHtml.class);

    public WriteHtml(Context context) {
        this.context = context;
    }

    public String writePianFangHtml(PianFang pianFang) {
        String result = assetToString("pianfang_template.html");
        // String.replace swaps every occurrence; a null field or a null template throws
        // NullPointerException.
        result = result.replace("@:pfname:@", pianFang.pfname);
        result = result.replace("@:zhuliao:@", pianFang.zhuliao);
        result = result.replace("@:zuofa:@", pianFang.zuofa);
        result = result.replace("@:pfid:@", pianFang.pfid);
        result = result.replace("@:gongxiao:@", pianFang.gongxiao);
        return result;
    }

    public String writeYaoShanHtml(YaoShan yaoShan) {
        String result = assetToString("yaoshan_template.html");
        // The @:id:@ marker takes yaoShanId.
        result = result.replace("@:name:@", yaoShan.name);
        result = result.replace("@:id:@", yaoShan.yaoShanId);
        result = result.replace("@:shicai:@", yaoShan.shicai);
        result = result.replace("@:method:@", yaoShan.method);
        result = result.replace("@:effect:@", yaoShan.effect);
        result = result.replace("@:contime:@", yaoShan.contime);
        result = result.replace("@:ref:@", yaoShan.ref);
        return result;
    }

    private String assetToString(String filename) {
        String result = null;
        // Null until opened so the finally block can tell whether to close.
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);

            // The buffer is sized from available() and filled by one read, then decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            result = EncodingUtils.getString(buffer, "UTF-8");
        } catch (IOException e) {
            LogUtil.e(TAG,e.getMessage());
        } finally {
            // Closing in finally runs on success and failure; a close error is only logged.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                LogUtil.e(TAG,e.getMessage());
            }
        }
        return result;
    }
}

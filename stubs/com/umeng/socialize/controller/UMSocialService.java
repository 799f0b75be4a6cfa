package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Stand-in for the Umeng social SDK's share service (not served by any registry): sharing goes
 * through Android's own share sheet, and the account centre is not available.
 */
public class UMSocialService {
    private String shareContent;

    UMSocialService() {
    }

    /** Sets the text that openShare hands on. */
    public void setShareContent(String content) {
        shareContent = content;
    }

    /** Opens Android's share sheet with the share text; the flag the callers pass changes nothing. */
    public void openShare(Context context, boolean flag) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, shareContent);
        Intent chooser = Intent.createChooser(send, "分享");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** The account centre is a sign-in service that is not available here: says so in a Toast. */
    public void openUserCenter(Context context) {
        Toast.makeText(context, "账户中心暂不可用", Toast.LENGTH_SHORT).show();
    }
}
